/*
 * Reports whether geometric property calculations with units are supported for a dataset's
 * geometry field. The spatial type comes from the dataset's own field when the dataset is a
 * PostgresDataset from this connector, and from the spatial type given to the constructor
 * otherwise. Only the SDE type is checked with a probe query; every other type is reported as
 * supported.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertySupport;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

public class CheckGeometricPropertiesSupportTool implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(CheckGeometricPropertiesSupportTool.class);

    private final CheckGeometricPropertiesSupportParameters.Params params;
    private final Dataset<? extends Field> inDataset;
    private final PostgreSQLRunner sqlRunner;
    private final SpatialType spatialType;
    /**
     * Set by the caller; only when true is the input dataset's field used to pick the spatial
     * type.
     */
    private final boolean inDatasetConnectorIsSameAsThisConnector;

    public CheckGeometricPropertiesSupportTool(Dataset<? extends Field> inDataset,
                                               CheckGeometricPropertiesSupportParameters.Params params,
                                               PostgreSQLRunner sqlRunner,
                                               boolean inDatasetConnectorIsSameAsThisConnector,
                                               SpatialType spatialType) {
        this.inDataset = inDataset;
        this.params = params;
        this.sqlRunner = sqlRunner;
        this.spatialType = spatialType;
        this.inDatasetConnectorIsSameAsThisConnector = inDatasetConnectorIsSameAsThisConnector;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                        CancellationService cancellationService) {

        SpatialType spType = spatialType;
        // The field is cast to PostgresField only after checking that the dataset is a
        // PostgresDataset from this connector.
        if (inDataset instanceof PostgresDataset && inDatasetConnectorIsSameAsThisConnector) {
            PostgresField geometryField = (PostgresField) inDataset.getField(params.getField());
            spType = geometryField.getSpatialType();
        }

        boolean supported = true;
        if (spType == SpatialType.SDE) {
            // Probe query: calling the SDE area function with a unit argument on a null geometry
            // succeeds only where that signature exists.
            String sql = "SELECT sde.st_area(null, 'meter')";

            try {
                sqlRunner.execute(sql, cancellationService);
            } catch (InsightsException e) {
                supported = false;
                LOG.trace("st_area with unit is not supported", e);
            }
        }

        // The result carries the input dataset's connector id together with the flag.
        GeometricPropertySupport result = new GeometricPropertySupport(supported, inDataset.getConnectorId());

        resultReceiver.update(result);
    }
}

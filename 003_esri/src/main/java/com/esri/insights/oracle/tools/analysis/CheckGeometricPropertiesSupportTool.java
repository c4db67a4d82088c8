/*
 * Reports whether the dataset's geometry field can compute areas in metres. It does this by
 * running one test query when the field uses the SDE ST_GEOMETRY type. Fields of any other spatial
 * type are reported as supported without querying. The result, tagged with the dataset's connector
 * id, goes to the receiver.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertySupport;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.db.OracleRunner;

public class CheckGeometricPropertiesSupportTool implements Tool {

    private final static Logger LOG = LoggerFactory.getLogger(CheckGeometricPropertiesSupportTool.class);

    private final CheckGeometricPropertiesSupportParameters.Params params;
    private final Dataset<? extends Field> dataset;
    private final OracleRunner sqlRunner;

    public CheckGeometricPropertiesSupportTool(Dataset<? extends Field> dataset, CheckGeometricPropertiesSupportParameters.Params params, OracleRunner sqlRunner) {
        this.dataset = dataset;
        this.params = params;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // The field named in the parameters must be an OracleField. Otherwise the cast throws.
        OracleField geometryField = (OracleField) dataset.getField(params.getField());
        boolean supported = true;
        if (geometryField.getSpatialType() == SpatialType.ST_GEOMETRY) {
            // an area equal to the planar value of the test polygon means the unit conversion is not applied
            String sql = "SELECT SDE.ST_AREA(area, 'meter') AS area FROM" +
                    " (SELECT sde.ST_GEOMETRY ('polygon ((0 0, 0 1000, 1000 1000, 1000 0, 0 0))', 4326) AS area FROM dual)";
            try {
                // The query returns a single row, so the cursor is moved once before reading. The
                // area is read as an int, so a fractional area is truncated.
                int area = sqlRunner.query(sql, rs -> {rs.next(); return rs.getInt("area");}, cancellationService);
                supported = area != 1000000;
            } catch (Exception e) {
                LOG.debug("Failed to execute SDE.ST_AREA(<shape>, 'meter')", e);
                supported = false;
            }
        }

        GeometricPropertySupport result = new GeometricPropertySupport(supported, dataset.getConnectorId());

        resultReceiver.update(result);
    }
}

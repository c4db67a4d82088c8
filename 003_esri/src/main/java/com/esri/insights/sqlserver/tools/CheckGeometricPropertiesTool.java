/*
 * Reports whether geometric properties are supported for the field named in the parameters.
 * Support is false when the core spatial reference of the field's extent has a coordinate system
 * type named "Projected", and true for any other type. The answer is sent with the dataset's
 * connector id.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertySupport;
import com.esri.insights.sqlserver.dataset.SqlServerField;

public class CheckGeometricPropertiesTool implements Tool  {

    private final Dataset<? extends Field> dataset;
    private final CheckGeometricPropertiesSupportParameters.Params params;

    public CheckGeometricPropertiesTool(Dataset<? extends Field> dataset,
                                        CheckGeometricPropertiesSupportParameters.Params params) {
        this.dataset = dataset;
        this.params = params;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // The cast requires the named field to be a SqlServerField. The extent and its spatial
        // reference are used without a null check.
        final SqlServerField geometryField = (SqlServerField) dataset.getField(params.getField());
        boolean supported = true;
        // The check compares the enum constant's name() against the text "Projected".
        if ("Projected".equals(geometryField.getExtent().getSpatialReference().toCoreSpatialReference().getCoordinateSystemType().name())) {
            supported = false;
        }
        resultReceiver.update(new GeometricPropertySupport(supported, dataset.getConnectorId()));
    }
}

/*
 * Configures the density-calculation analysis on top of the shared geoprocessing flow in
 * GeoprocessingTool. It names the remote service and result key, builds the request map from the
 * tool's parameter object, and chooses which dataset fields are published as input. The spatial
 * context sent with the request comes from the extent of the chosen geometry field, so that field
 * must resolve in inDataset and carry an extent. Subclasses still supply the input dataset and
 * build the result.
 */
package com.esri.insights.gp;

import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.buffer.DistanceUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CalcDensityTool<F extends Field> extends GeoprocessingTool<F> {
    /**
     * Read by getParameters to find the geometry field's extent, separately from the dataset that
     * the base flow passes to getFieldsToInclude.
     */
    protected final Dataset<? extends Field> inDataset;
    protected final CalcDensityParameters.Params parameters;

    public CalcDensityTool(final RequestService requestService, final Dataset<? extends Field> inDataset, final CalcDensityParameters toolParameters) {
        super(requestService);
        this.inDataset = inDataset;
        // Only the inner params object is kept; the wrapper is not retained.
        this.parameters = toolParameters.getParams();
    }

    /**
     * Left empty, so the base flow's feature-limit step does nothing for this tool.
     */
    @Override
    protected void checkDatasetFeatureLimit(Dataset<? extends Field> dataset) {
        //not needed for calc density
    }

    @Override
    protected String getServiceName() {
        return "CalculateDensity";
    }

    @Override
    protected String getResultParamKey() {
        return "resultLayer";
    }

    @Override
    protected Map<String, Object> getParameters() {
        // A fresh mutable map is built on each call because the base flow later adds inputLayer
        // and GpService adds outputName to it.
        Map<String, Object> gpParams = new HashMap<>();
        gpParams.put("field", parameters.getField());
        gpParams.put("radius", parameters.getRadius());
        // Radius units are converted through DistanceUnit.from before being sent.
        gpParams.put("radiusUnits", DistanceUnit.from(parameters.getRadiusUnits()));
        gpParams.put("numClasses", parameters.getNumClasses());
        // Area units and classification type are optional and are left out when null, while field,
        // radius and numClasses are always put, even when null.
        if (parameters.getAreaUnits() != null) {
            gpParams.put("areaUnits", parameters.getAreaUnits().getName());
        }
        if (parameters.getClassificationType() != null) {
            gpParams.put("classificationType", parameters.getClassificationType().getName());
        }

        Field geomField = inDataset.getField(parameters.getGeometryField());
        Extent extent = geomField.getExtent();

        // The extent's spatial reference becomes the processing spatial reference, wrapped so it
        // serializes under processSR.
        SpatialReference spatialRef = extent.getSpatialReference();
        SpatialContext spatialContext = new SpatialContext(spatialRef);

        gpParams.put("context", spatialContext);

        return gpParams;
    }

    @Override
    protected Collection<F> getFieldsToInclude(Dataset<F> dataset) {

        // Collects the geometry entity's key fields, then the geometry field, then the optional
        // analysis field. The LinkedHashSet keeps that order and drops a repeat, for example a
        // geometry field that is also a key field.
        F geometryField = dataset.getField(parameters.getGeometryField());
        EntityType<F> entityType = dataset.getEntityTypeForField(geometryField);
        Set<F> includeFields = new LinkedHashSet<>(entityType.getKeyFields(dataset.getFields()));
        includeFields.add(geometryField);
        if (parameters.getField() != null) {
            includeFields.add(dataset.getField(parameters.getField()));
        }

        return includeFields;

    }
}

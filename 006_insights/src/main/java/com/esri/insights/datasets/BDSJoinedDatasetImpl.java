/*
 * Describes the result of joining a left and a right simple dataset, holding the join parameters
 * and both source datasets for internal serialization. Its state is always MIXED, and counting and
 * extraction are rejected with NotImplementedException. Its main logic maps field names between
 * the right dataset and the joined output: join.renameFields pairs an original right-side name
 * with its output name. Right-field lookups translate forward before calling getField, and
 * fromRightDatasetField translates backward before asking the right dataset.
 */
package com.esri.insights.datasets;

import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Class representing a joined dataset
 */

class BDSJoinedDatasetImpl extends MultiDatasetImpl implements BDSDataset.Joined {

    /**
     * Shared message for the unsupported count methods.
     */
    private static final String NOT_SUPPORTED = "not supported for bds deferred datasets";

    /**
     * These fields are written only in the Internal JSON view, so the public form of the dataset
     * leaves out its join inputs.
     */
    @JsonView(View.Internal.class)
    private final JoinParameters joinParameters;
    @JsonView(View.Internal.class)
    private final SimpleDataset rightDataset;
    @JsonView(View.Internal.class)
    private final Field rightField;
    @JsonView(View.Internal.class)
    private final SimpleDataset leftDataset;
    @JsonView(View.Internal.class)
    private final JoinParameters.Join join;
    /**
     * The only mutable field; the constructor never sets it, so it stays null until
     * setGaFeatureLayerQuery is called.
     */
    @JsonView(View.Internal.class)
    private FeatureLayerQuery gaFeatureLayerQuery;

    public BDSJoinedDatasetImpl(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("fields") List<Field.Multi> fields,
                                @JsonProperty("entities") Map<String, Entity> entities,
                                @JsonProperty("joinParameters") JoinParameters joinParameters,
                                @JsonProperty("rightDataset") SimpleDataset rightDataset,
                                @JsonProperty("rightField") Field rightField,
                                @JsonProperty("leftDataset") SimpleDataset leftDataset,
                                @JsonProperty("join") JoinParameters.Join join,
                                @JsonProperty("created") Long created,
                                @JsonProperty("progress") Integer progress,
                                @JsonProperty("error") Error error,
                                @JsonProperty("warnings") List<Warning> warnings,
                                @JacksonInject Workspace workspace) {
        // The state is fixed at MIXED regardless of the JSON, since the constructor takes no state
        // property.
        super(id, name, fields, null, entities, created, progress, error, warnings, Dataset.State.MIXED, null, null, null, workspace);
        this.joinParameters = joinParameters;
        this.rightDataset = rightDataset;
        this.rightField = rightField;
        this.leftDataset = leftDataset;
        this.join = join;
    }

    @Override
    public Type getType() {
        return Type.BDSJoined;
    }

    @Override
    public FeatureLayerQuery getGaFeatureLayerQuery() {
        return gaFeatureLayerQuery;
    }

    @Override
    public void setGaFeatureLayerQuery(FeatureLayerQuery gaFeatureLayerQuery) {
        this.gaFeatureLayerQuery = gaFeatureLayerQuery;
    }

    @Override
    public Integer getFeatureCount(String geoField) {
        // Counting is not available for joined datasets; callers get an exception instead of a
        // value.
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    public Integer getFeatureCount() {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    public JoinParameters getJoinParameters() {
        return joinParameters;
    }

    @Override
    public SimpleDataset getLeftDataset() {
        return leftDataset;
    }

    @Override
    public SimpleDataset getRightDataset() {
        return rightDataset;
    }

    @Override
    public Field getRightJoinField() {
        // The right field's own name is converted to its output name before the lookup; with a
        // rename of "id" to "id_1" this calls getField("id_1"), and with no matching rename it
        // looks up "id" unchanged.
        return getField(getRenameFieldOutField(join.renameFields, rightField.getName()));
    }

    @Override
    public Field getRightKeyField() {
        // Same forward translation as the join field, applied to the right dataset's key field so
        // it is found under its name in the joined output.
        return getField(getRenameFieldOutField(join.renameFields, rightDataset.getKeyField().getName()));
    }

    @Override
    public boolean fromRightDatasetField(String name) {
        // Reverse translation: an output name such as "id_1" is turned back into "id" before
        // asking the right dataset whether it has that field.
        return rightDataset.hasField(getRenameFieldOriginal(join.renameFields, name));
    }

    /**
     * Returns the original field name of the first rename whose output name matches; a null list
     * or no match gives back the name it was passed.
     */
    private static String getRenameFieldOriginal(List<JoinParameters.FieldRename> renameFields, String name) {
        String fieldName = name;
        if (renameFields != null) {
            String originalName = renameFields.stream()
                    .filter(r -> r.outField.equals(name))
                    .findFirst()
                    .map(r -> r.field)
                    .orElse(null);
            if (originalName != null) {
                fieldName = originalName;
            }
        }
        return fieldName;
    }

    /**
     * Mirror of getRenameFieldOriginal: returns the output name of the first rename whose original
     * name matches, else the input name.
     */
    private static String getRenameFieldOutField(List<JoinParameters.FieldRename> renameFields, String name) {
        String fieldName = name;
        if (renameFields != null) {
            String adjustedName = renameFields.stream()
                    .filter(r -> r.field.equals(name))
                    .findFirst()
                    .map(r -> r.outField)
                    .orElse(null);
            if (adjustedName != null) {
                fieldName = adjustedName;
            }
        }
        return fieldName;
    }
    @Override
    public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
        // Extraction is unsupported for joined datasets and always throws.
        throw new NotImplementedException("not supported for bds datasets");
    }
}

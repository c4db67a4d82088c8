/*
 * A concrete dataset of BaseField entries, registered as the result type "base-dataset". It adds
 * no state of its own over AbstractDataset. Jackson deserializes it through Builder, and
 * getBuilderClone starts a Builder from this instance so that a changed copy can be built.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ResultType;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@ResultType(name = "base-dataset")
@JsonDeserialize(builder = BaseDataset.Builder.class)
public class BaseDataset extends AbstractDataset<BaseField> {

    protected BaseDataset(Builder builder) {
        super(builder);
    }

    @Override
    public BaseDataset.Builder getBuilderClone() {
        return new BaseDataset.Builder(this);
    }

    @JsonPOJOBuilder
    public static class Builder extends AbstractDataset.Builder<BaseField, Builder> {

        public Builder() {
        }

        public Builder(BaseDataset from) {
            super(from);
        }

        public Builder(Dataset dataset) {
            super(dataset);
        }

        /**
         * Returns this, so the setters inherited from AbstractDataset.Builder keep the
         * BaseDataset.Builder type when chained.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BaseDataset build() {
            return new BaseDataset(this);
        }
    }
}

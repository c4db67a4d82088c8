/*
 * Binds a named list of coded values from feature-layer JSON to its parent dataset type, and
 * Jackson reads it through a custom deserializer.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using = CVDDeserializer.class)
public class CodedValueDomain extends CodedValueDomainDataset {

    public CodedValueDomain(@JsonProperty("name") String name, @JsonProperty("codedValues") List<CodedValue> codedValues) {
        super(name, codedValues);
    }

}

/*
 * Represents a coded-value domain in JSON form: a name, its list of coded values and the fixed
 * type "codedValue". It is created either by Jackson from JSON or from an existing
 * CodedValueDomain. The identity annotation lets repeated references to one domain share a single
 * serialized object keyed by name.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.featurelayer.CodedValueDomain;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.List;
import java.util.Objects;

/**
 * With a property-based id, Jackson writes a domain in full the first time and later references as
 * its name alone; names read back are resolved through EntityTypeDomainResolver.
 */
@JsonIdentityInfo(
        scope = CodedValueDomainDataset.class,
        resolver = EntityTypeDomainResolver.class,
        generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "name"
)
public class CodedValueDomainDataset {

    private static final String TYPE = "codedValue";

    private final List<CodedValue> codedValues;
    @JsonProperty("name")
    private final String name;

    public CodedValueDomainDataset(@JsonProperty("name") String name,
                                   @JsonProperty("codedValues") List<CodedValue> codedValues) {
        this.name = name;
        this.codedValues = ListUtils.newList(codedValues);
    }

    public CodedValueDomainDataset(CodedValueDomain codedValueDomain) {
        name = codedValueDomain.getName();
        // Uses the list the domain returns directly, without the ListUtils.newList call the JSON
        // constructor applies.
        codedValues = codedValueDomain.getCodedValues();
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "codedValues")
    public List<CodedValue> getCodedValues() {
        return ListUtils.newList(codedValues);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "name")
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "type")
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CodedValueDomainDataset)) return false;
        CodedValueDomainDataset that = (CodedValueDomainDataset) o;
        // Equality uses only codedValues and name, and hashCode hashes the same two fields so
        // equal domains hash alike.
        return codedValues.equals(that.codedValues) &&
                name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(codedValues, name);
    }
}

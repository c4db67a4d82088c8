/*
 * Describes one entity of a dataset: the names of its key fields and its fields, plus, for
 * geodatabase sources, an optional type-id field, subtypes and coded value domains. Jackson gives
 * each instance an integer _id and resolves references through EntityTypeDomainResolver. When no
 * domains are supplied, the constructor derives them from the fields that carry one. Equality and
 * hashing cover all five properties.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Entity type ids are generated as integer sequences and resolved by a resolver that also
 * keeps track of the coded value domains referenced under the entity type
 */
@JsonIdentityInfo(scope = EntityType.class, resolver = EntityTypeDomainResolver.class, generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "_id")
@JsonPropertyOrder({"gdbTypeIdField", "gdbDomains", "gdbTypes", "keyFieldNames", "fields"})
public class EntityType<F extends Field> {

    // Held as sets, so a key name or field given twice is kept only once.
    private final Set<String> keyFieldNames;
    private final Set<F> fields;
    private final String gdbTypeIdField;
    private final Set<SubtypeDataset> gdbTypes;
    private final Set<CodedValueDomainDataset> gdbDomains;

    // Leaves every GDB property unset; with no domains passed, the constructor derives them from
    // the fields.
    public EntityType(Collection<String> keyFields, Collection<F> fields) {
        this(keyFields, fields, null, null, null);
    }

    public EntityType(
            @JsonProperty("keyFields") Collection<String> keyFields,
            @JsonProperty("fields") Collection<F> fields,
            @JsonProperty("gdbTypeIdField") String gdbTypeIdField,
            @JsonProperty("gdbTypes") Collection<SubtypeDataset> gdbTypes,
            @JsonProperty("gdbDomains") Collection<CodedValueDomainDataset> gdbDomains
    ) {
        this.keyFieldNames = ListUtils.newSet(keyFields);
        this.fields = ListUtils.newSet(fields);
        this.gdbTypeIdField = gdbTypeIdField;
        this.gdbTypes = ListUtils.newSet(gdbTypes);
        // An empty domain collection is treated like null. Each field implementing WithDomains
        // with a non-null domain adds a new CodedValueDomainDataset rebuilt from that domain's
        // name and coded values. The results go into a set, so equal domains shared by several
        // fields appear once.
        if (gdbDomains == null || gdbDomains.isEmpty()) {
            this.gdbDomains = this.fields.stream()
                    .filter(f -> f instanceof WithDomains)
                    .filter(f -> ((WithDomains) f).getGdbDomain() != null)
                    .map(f -> {
                        CodedValueDomainDataset cvd = ((WithDomains) f).getGdbDomain();
                        return new CodedValueDomainDataset(cvd.getName(), cvd.getCodedValues());
                    }).collect(Collectors.toSet());
        } else {
            this.gdbDomains = ListUtils.newSet(gdbDomains);
        }
    }

    @JsonIgnore
    public List<F> getKeyFields(Collection<F> allTheFields) {
        return keyFieldNames.stream().map(kf -> allTheFields.stream()
                .filter(f -> f.getName().equals(kf))
                .collect(StreamUtils.exactlyOne()))
                .collect(Collectors.toList());
    }

    // Written as keyFields, the same name the JSON constructor reads, so key names survive a round
    // trip.
    @JsonView(RestApi.Visible.class)
    @JsonProperty("keyFields")
    public List<String> getKeyFieldNames() {
        return ListUtils.newList(keyFieldNames);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("fields")
    public List<F> getFields() {
        return ListUtils.newList(fields);
    }

    /**
     * for GDB based datasets the GDB field containing the type (or label) of each feature of this entity
     */
    @Nullable
    @JsonView(RestApi.Visible.class)
    @JsonProperty("gdbTypeIdField")
    public String getGdbTypeIdField() {
        return gdbTypeIdField;
    }

    /**
     * for GDB based datasets the list of geo-data-base types supported by this entity
     */
    @Nullable
    @JsonView(RestApi.Visible.class)
    @JsonProperty("gdbTypes")
    public Collection<SubtypeDataset> getGdbTypes() {
        return ListUtils.newList(gdbTypes);
    }

    @Nullable
    @JsonView(RestApi.Visible.class)
    @JsonProperty("gdbDomains")
    public Collection<CodedValueDomainDataset> getGdbDomains() {
        return ListUtils.newList(gdbDomains);
    }

    @Override
    public String toString() {
        // Example: key name id and fields id and name give EntityType[key={id},fields={id,name}],
        // with names in set order. A subclass prints its own simple name.
        return new StringJoiner(",", getClass().getSimpleName() + "[", "]")
                .add("key=" + getKeyFieldNames().stream().collect(Collectors.joining(",", "{", "}")))
                .add("fields=" + getFields().stream().map(Field::getName).collect(Collectors.joining(",", "{", "}")))
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntityType)) return false;
        EntityType<?> that = (EntityType<?>) o;
        // Compares the list forms returned by the getters and ignores the type argument, so entity
        // types with different F but equal contents are equal.
        return getKeyFieldNames().equals(that.getKeyFieldNames()) &&
                getFields().equals(that.getFields()) &&
                Objects.equals(getGdbTypeIdField(), that.getGdbTypeIdField()) &&
                Objects.equals(getGdbTypes(), that.getGdbTypes()) &&
                Objects.equals(getGdbDomains(), that.getGdbDomains());
    }

    @Override
    public int hashCode() {
        // Hashes the same five properties that equals compares; change both together.
        return Objects.hash(getKeyFieldNames(), getFields(), getGdbTypeIdField(), getGdbTypes(), getGdbDomains());
    }

}

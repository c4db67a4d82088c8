/*
 * Dataset for a big data file share that holds only metadata: name, fields, url, where and time.
 * Feature counts and extraction throw NotImplementedException, and it never has a key field.
 * Fields are built as FieldImpl instances and added through the inherited addField. equals
 * compares only name, url and the ordered field name and type list, and validate uses it to check
 * that re-reading the share under the same id still gives matching metadata.
 */
package com.esri.insights.datasets;

import com.esri.insights.BDSService;
import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.AddBDFS;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.BDFSSource;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

@SuppressWarnings("unchecked")
class BDFSImpl extends DatasetImpl<Dataset.Field.Simple> implements BDFS {

  @JsonIgnore
  private String url;
  @JsonIgnore
  private BDSService.Time time;
  @JsonIgnore
  private String where;

  /**
   * Jackson creator; the workspace is not read from JSON but injected, as
   * AGSDatasetJsonSerializer.fromJson supplies it.
   */
  BDFSImpl(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("fields") List<Dataset.Field.Simple> fields,
      @JsonProperty("entities") Map<String, Entity> entities,
      @JsonProperty("created") Long created,
      @JsonProperty("progress") Integer progress,
      @JsonProperty("error") Dataset.Error error,
      @JsonProperty("warnings") List<Dataset.Warning> warnings,
      @JsonProperty("state") Dataset.State state,
      @JsonProperty("url") String url,
      @JsonProperty("where") String where,
      @JsonProperty("time") BDSService.Time time,
      @JacksonInject Workspace workspace) {
    super(id, name, fields, null, entities, created, progress, error, warnings, state, null, null, null, workspace);
    this.url = url;
    this.where = where;
    this.time = time;
  }

  /**
   * Url and time are tagged for the internal view, while where is tagged for the public view.
   */
  @JsonView(View.Internal.class)
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @JsonView(View.Public.class)
  public String getWhere() {
    return where;
  }

  public void setWhere(String where) {
    this.where = where;
  }

  @JsonView(View.Internal.class)
  public BDSService.Time getTime() {
    return time;
  }

  public void setTime(BDSService.Time time) {
    this.time = time;
  }

  public Type getType() {
    return Type.BDFS;
  }

  @Override
  public Integer getFeatureCount(String geoField) {
    return getCount();
  }

  @Override
  public Integer getFeatureCount() {
    return getCount();
  }

  /**
   * Shared by both count overloads, so any feature count request throws.
   */
  private static Integer getCount() {
    throw new NotImplementedException("not supported for big data file share metadata");
  }

  public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
    throw new NotImplementedException("not supported for big data file share metadata");
  }

  /**
   * There is no key field: the getter returns null, setKeyField ignores its argument and
   * hasKeyField reports false.
   */
  @Override
  public Field.Simple getKeyField() {
    return null;
  }

  @Override
  public void setKeyField(String field) {
  }

  @Override
  public boolean hasKeyField() {
    return false;
  }

  /**
   * Builds a detached field with no role and no geometry details; it is not added to the dataset.
   */
  @Override
  public Field.Simple createField(String name, String alias, esriFieldType type) {
    return new FieldImpl(
        name,
        null,
        alias, type,
        null,
        null,
        null,
        null,
        null);
  }

  /**
   * The field type is always esriFieldTypeGeometry, and the geometry type and extent fill their
   * own slots.
   */
  @Override
  public GeometryField.Simple createField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent) {
    return new FieldImpl(
        name,
        null,
        alias,
        esriFieldType.esriFieldTypeGeometry,
        null,
        type,
        extent,
        null,
        null);
  }

  @Override
  public Dataset.Field.Simple createField(final Dataset.Field fromField) {
    return SingleEntity.createFieldFrom(fromField);
  }

  @Override
  public Field.Simple addField(String name, String alias, esriFieldType type) {
    return addField(name, alias, type, (fieldRole) null);
  }

  @Override
  public GeometryField.Simple addField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent) {
    GeometryField.Simple geometryField = createField(name, alias, type, extent);
    addField(geometryField);
    return geometryField;
  }

  /**
   * Relies on createField returning FieldImpl so the role can be set directly before the field is
   * added.
   */
  public Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role) {
    FieldImpl field = (FieldImpl) createField(name, alias, type);
    field.role = role;
    addField(field);
    return field;
  }

  /**
   * Equality means same class and equal values. Only name, url and the ordered field name/type
   * list are compared; where and time are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    BDFSImpl other = (BDFSImpl) o;
    return Objects.equals(getName(), other.getName())
        && Objects.equals(getUrl(), other.getUrl())
        && fieldKeys().equals(other.fieldKeys());
  }

  /**
   * Each entry is the field name, a dot and the type's string form, kept in field order. The same
   * fields in another order therefore make two datasets unequal.
   */
  private List<String> fieldKeys() {
    return getFields().stream()
        .map(f -> String.format("%s.%s", f.getName(), f.getType()))
        .collect(Collectors.toList());
  }

  @Override
  public int hashCode() {
    // Built from the same three parts as equals, so equal datasets hash the same.
    return Objects.hash(getName(), getUrl(), fieldKeys());
  }

  /**
   * Re-reads the share at this url through AddBDFS under the same id. Differences in where or time
   * do not fail the check, because equals ignores them. Any other difference in name, url or field
   * list throws BDFS_METADATA_INVALID with the url.
   */
  public void validate(Context context) throws Exception {

    // validate that metadata is still similar/the same
    AddDataParameters<BDFSSource> params = new AddDataParameters<>(BDFSSource.class);

    params.data.url = this.getUrl();

    AddBDFS addBDFS = new AddBDFS(params, context);
    // The cast assumes AddBDFS returns a BDFS; any other dataset type throws ClassCastException.
    BDFS bdfsNew = (BDFS) addBDFS.execute(getId());

    if (!bdfsNew.equals(this)) {
      throw new InsightsException(LogCode.BDFS_METADATA_INVALID,
          ImmutableMap.of("dataset", String.format("%s", getUrl())));
    }
  }

  @Override
  public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
    throw new NotImplementedException("not supported for BDFS datasets");
  }
}

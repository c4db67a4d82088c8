/*
 * Builds the result entity type for an uploaded table, adding file geodatabase metadata when the
 * table is an FgdbTable and otherwise using the inherited result. For a geodatabase table, fields
 * first receive coded-value domains gathered from the table's subtypes. The entity type then also
 * gets the subtype field name, the subtypes and the table domains, but only when the table defines
 * a subtype field with at least one subtype.
 */
package com.esri.insights.desktop.connector.tools;

import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.esri.insights.fgdbparser.model.FgdbTable;
import com.esri.insights.fgdbparser.model.xml.FgdbTableBean;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class UploadFileDesktop extends UploadFile {

  public UploadFileDesktop(final DataSource datasource,
                           final SpatialReferenceService spatialReferenceService,
                           final SpatialType spatialType,
                           final String connectorId) {
    super(datasource, spatialReferenceService, spatialType, connectorId);
  }

  @Override
  protected EntityType<PostgresField> createResultEntityType(CommonTable commonTable,
                                                             List<PostgresField> datasetFields,
                                                             PostgresField oidField) {
    if (commonTable instanceof FgdbTable) {
      final FgdbTable fgdbTable = (FgdbTable) commonTable;
      final FgdbTableBean fgdbTableBean = fgdbTable.getFgdbTableMetaInfo().getFgdbTableBean();

      // Subtype domains are merged into the fields even when the table has no subtype field, so
      // both branches below use updatedFields.
      final List<PostgresField> updatedFields = getUpdatedFields(datasetFields,
          fgdbTable.getFgdbTableMetaInfo().getSubtypeDatasets());
      // Needs both a subtype field name and a non-empty subtype list; otherwise the entity type
      // carries only the object-id key and the fields.
      if (fgdbTableBean.getSubtypeFieldName() != null && !fgdbTableBean.getFgdbSubtypeList().isEmpty()) {
        final List<CodedValueDomainDataset> gdbDomains = fgdbTable.getFgdbTableMetaInfo().getGdbDomains();
        final List<SubtypeDataset> subtypeDatasets = fgdbTable.getFgdbTableMetaInfo().getSubtypeDatasets();

        return new EntityType<>(Collections.singletonList(oidField.getName()), updatedFields, fgdbTableBean.getSubtypeFieldName(), subtypeDatasets, gdbDomains);
      } else {
        return new EntityType<>(Collections.singletonList(oidField.getName()), updatedFields);
      }
    } else {
      return super.createResultEntityType(commonTable, datasetFields, oidField);
    }
  }

  /**
   * Collects field-name to domain pairs across all subtypes and keeps only the first domain seen
   * for each name in stream order. The distinctByKey filter drops later entries with a repeated
   * name, which keeps toMap from failing on duplicate keys. For example, if two subtypes give
   * areaname different domains, the first subtype's domain is used.
   */
  private static List<PostgresField> getUpdatedFields(final List<PostgresField> fields,
                                                      final Collection<SubtypeDataset> subtypeDatasets) {
    // get domains in subtypes and
    // form a single domain for a particular field from its subtypes; usecase: areaname having different domain in subtype
    final Map<String, CodedValueDomainDataset> attributeDomains = subtypeDatasets.stream()
        .map(s -> s.getGdbDomains().entrySet())
        .flatMap(Collection::stream)
        .filter(StreamUtils.distinctByKey(Map.Entry::getKey))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    return fields.stream()
        .map(f -> {
          // A field that already has its own domain keeps it. Only fields with no domain and a
          // matching subtype domain are rebuilt through the builder, and all fields keep their
          // original order.
          if (attributeDomains.containsKey(f.getName()) && f.getGdbDomain() == null) {
            return new PostgresField.Builder(f).withGdbDomain(attributeDomains.get(f.getName()))
                .build();
          } else {
            return f;
          }
        }).collect(Collectors.toList());
  }
}

/*
 * Parses a table definition XML into an FgdbTableBean. From it, builds one map per subtype from
 * field to coded value domain, plus a list of all domains with one entry per domain name. The
 * constructor does all the work once: it reads the XML, then builds the subtype datasets, then the
 * domain list, which reads those datasets. Both steps look domains up among the ones declared on
 * fields, indexed by domain name.
 */
package com.esri.insights.fgdbparser.model;

import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.fgdbparser.model.xml.FgdbCodedValue;
import com.esri.insights.fgdbparser.model.xml.FgdbDomainBean;
import com.esri.insights.fgdbparser.model.xml.FgdbFieldBean;
import com.esri.insights.fgdbparser.model.xml.FgdbSubtypeBean;
import com.esri.insights.fgdbparser.model.xml.FgdbSubtypeFieldInfoBean;
import com.esri.insights.fgdbparser.model.xml.FgdbTableBean;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class FgdbTableMetaInfo {

  private final List<SubtypeDataset> subtypeDatasets;
  private final List<CodedValueDomainDataset> gdbDomains;

  private final FgdbTableBean fgdbTableBean;

  public FgdbTableMetaInfo(String tableDefinitionXml) throws IOException {
    final XmlMapper xmlMapper = new XmlMapper();
    // Case-insensitive property matching and ignoring unknown elements let the bean classes bind
    // only the elements they name; malformed XML still throws IOException from readValue.
    xmlMapper.setConfig(xmlMapper.getDeserializationConfig().with(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true));
    xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    fgdbTableBean = xmlMapper.readValue(tableDefinitionXml, FgdbTableBean.class);
    // Order matters: computeGdbDomains streams subtypeDatasets, which is still null until this
    // line has run.
    subtypeDatasets = computeSubtypeDatasets();
    gdbDomains = computeGdbDomains();
  }


  public FgdbTableBean getFgdbTableBean() {
    return fgdbTableBean;
  }

  public List<SubtypeDataset> getSubtypeDatasets() {
    return ListUtils.newList(subtypeDatasets);
  }

  public List<CodedValueDomainDataset> getGdbDomains() {
    return ListUtils.newList(gdbDomains);
  }


  /**
   * With a subtype field and at least one subtype, each subtype gets its own map. Otherwise one
   * dataset with code 0, named by the possibly null subtype field name, maps every field whose
   * domain resolves to a field-level domain. Example: no subtypes, and fields Status and Owner
   * where only Status has domain StatusDomain, gives one dataset mapping status to StatusDomain.
   */
  private List<SubtypeDataset> computeSubtypeDatasets() {
    final Map<String, CodedValueDomainDataset> fieldDomains = getCodedValueDomainDatasetMap();
    if (fgdbTableBean.getSubtypeFieldName() != null && !fgdbTableBean.getFgdbSubtypeList().isEmpty()) {
      return generateSubtypeDatasetList(fieldDomains);
    } else {
      final Map<String, CodedValueDomainDataset> domainDatasetMap = new HashMap<>();
      fgdbTableBean.getFgdbFieldArray().getFgdbFieldBeans().stream()
              .filter(fgdbFieldBean -> fgdbFieldBean.getFgdbDomainBean() != null)
              .forEach(field -> {
                final FgdbDomainBean domainBean = field.getFgdbDomainBean();
                final CodedValueDomainDataset codedValueDomainDataset = fieldDomains.get(domainBean.getDomainName());
                if (codedValueDomainDataset != null) {
                  // Field names are lowercased in this branch, while the subtype branch keeps each
                  // FieldName as read.
                  domainDatasetMap.put(field.getName().toLowerCase(), codedValueDomainDataset);
                }
              });
      return Collections.singletonList(new SubtypeDataset(0L, fgdbTableBean.getSubtypeFieldName(), domainDatasetMap));
    }
  }

  /**
   * Field infos missing either name, or naming a domain not declared on any field, are skipped, so
   * a subtype may end with an empty map; a repeated field name keeps the last domain put.
   */
  private List<SubtypeDataset> generateSubtypeDatasetList(Map<String, CodedValueDomainDataset> fieldDomains) {
    final List<SubtypeDataset> subtypeDatasetList = new ArrayList<>();
    fgdbTableBean.getFgdbSubtypeList().forEach(fgdbSubtypeBean -> {
      final Map<String, CodedValueDomainDataset> gdbDomainMap = new HashMap<>();
      fgdbSubtypeBean.getSubtypeFieldInfoBeanList().forEach(fgdbSubtypeFieldInfoBean -> {
        final String domainName = fgdbSubtypeFieldInfoBean.getDomainName();
        final String fieldName = fgdbSubtypeFieldInfoBean.getFieldName();
        if (domainName != null && fieldName != null) {
          final CodedValueDomainDataset codedValueDomainDataset = fieldDomains.get(domainName);
          if (codedValueDomainDataset != null) {
            gdbDomainMap.put(fieldName, codedValueDomainDataset);
          }
        }
      });
      subtypeDatasetList
              .add(new SubtypeDataset(fgdbSubtypeBean.getSubtypeCode(), fgdbSubtypeBean.getName(), gdbDomainMap));
    });

    return subtypeDatasetList;
  }

  /**
   * Subtype maps are filled from the same name map as the field domains, so the merged list is
   * filtered with distinctByKey on the domain name.
   */
  private List<CodedValueDomainDataset> computeGdbDomains() {
    final List<CodedValueDomainDataset> fieldDomains = getFieldCodedValueDomainDatasets();
    final List<CodedValueDomainDataset> subtypeDomains = subtypeDatasets.stream()
            .map(s -> s.getGdbDomains().values())
            .flatMap(Collection::stream)
            .distinct()
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    return ListUtils.merge(fieldDomains, subtypeDomains).stream()
            .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
            .collect(Collectors.toList());
  }

  /**
   * Collectors.toMap throws on a repeated key, so this relies on getFieldCodedValueDomainDatasets
   * having already filtered by domain name.
   */
  private Map<String, CodedValueDomainDataset> getCodedValueDomainDatasetMap() {
    return getFieldCodedValueDomainDatasets().stream()
            .collect(Collectors.toMap(CodedValueDomainDataset::getName, codedValueDomainDataset -> codedValueDomainDataset));
  }

  /**
   * Builds a CodedValueDomainDataset for each field that has a Domain element, converting its
   * coded values. Fields that share a domain produce repeats, which distinctByKey filters on the
   * name.
   */
  private List<CodedValueDomainDataset> getFieldCodedValueDomainDatasets() {
    return fgdbTableBean.getFgdbFieldArray().getFgdbFieldBeans().stream()
            .map(FgdbFieldBean::getFgdbDomainBean)
            .filter(Objects::nonNull)
            .map(fgdbDomainBean -> new CodedValueDomainDataset(fgdbDomainBean.getDomainName(),
                    fgdbDomainBean.getFgdbCodedValues().stream()
                            .map(FgdbCodedValue::toCodedValue)
                            .collect(Collectors.toList())))
            .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
            .collect(Collectors.toList());
  }
}

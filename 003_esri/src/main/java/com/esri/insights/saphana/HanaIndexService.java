/*
 * Asks the HANA SQL runner to create indexes and reports each created index name to a result
 * receiver as an INDEX reference. One entry point indexes a catalog object directly; the other
 * finds the column from a predicate and acts only when the connection details allow writes. When
 * the runner returns a null name, nothing is reported.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.jdbc.CatalogId;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.List;
import java.util.stream.Collectors;

public class HanaIndexService {

  private final HanaSQLRunner sqlRunner;
  private final HanaConnectionDetails hanaConnectionDetails;

  public HanaIndexService(HanaSQLRunner sqlRunner, HanaConnectionDetails hanaConnectionDetails) {
    this.sqlRunner = sqlRunner;
    this.hanaConnectionDetails = hanaConnectionDetails;
  }

  public void newIndex(CatalogId catalogId, ResultReceiver resultReceiver) {
    // Unlike the predicate overload, this path makes no write-permission check.
    String indexName = sqlRunner.createIndex(catalogId, null);
    if (indexName != null) {
      resultReceiver.addReference(new Reference(Reference.Type.INDEX, indexName));
    }
  }

  public void newIndex(Expression.Predicate predicate, HanaDataset dataset, ResultReceiver resultReceiver) {
    if (hanaConnectionDetails.hasWritePermission()) {
      // Only direct children are examined, so exactly one field reference is needed; a predicate
      // comparing two columns, or one with none, adds nothing.
      List<FieldReference> fieldReferences = predicate.getChildren().stream()
          .filter(e -> e instanceof FieldReference).map(FieldReference.class::cast).collect(Collectors.toList());
      // Don't attempt to create index on functions or expressions right now
      if (fieldReferences.size() == 1) {
        FieldReference fieldReference = fieldReferences.get(0);
        // The cast assumes the dataset's fields are HanaField instances, whose catalog id is
        // passed to the runner.
        HanaField field = (HanaField) dataset.getField(fieldReference.getName());
        String indexName = sqlRunner.createIndex(field.getCatalogId());
        if (indexName != null) {
          resultReceiver.addReference(new Reference(Reference.Type.INDEX, indexName));
        }
      }
    }
  }
}

/*
 * Computes the box plot inside the database instead of in Java: the query generator emits common
 * table expressions over the value and optional category columns of the input's source query, plus
 * a result query. That result query, combined with the input dataset's own query specification,
 * becomes the query of a result dataset built by BoxPlotUtils that keeps the input's state.
 */
package com.esri.insights.connector.jdbc.tools.boxplot;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.List;

public class BoxPlotSQLTool implements Tool {
  private final DatasetJDBC inDataset;
  private final BoxPlotParameters.Params boxPlotParameters;
  private final IdentifierEnquoter enquoter;
  private final BoxPlotQueryGenerator queryGenerator;
  private final FieldJDBC categoryField;

  public BoxPlotSQLTool(DatasetJDBC inDataset, BoxPlotParameters.Params boxPlotParameters, SQLDialect sqlDialect) {
    this.inDataset = inDataset;
    this.boxPlotParameters = boxPlotParameters;
    this.enquoter = sqlDialect.getIdentifierEnquoter();
    String categoryName = null;
    if (boxPlotParameters.getCategoryField() != null) {
      categoryField = inDataset.getField(boxPlotParameters.getCategoryField());
      categoryName = categoryField.getInternalName();
    } else {
      categoryField = null;
    }
    queryGenerator = new BoxPlotQueryGenerator(sqlDialect, categoryName);
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    FieldJDBC valueField = inDataset.getField(boxPlotParameters.getValueField());

    // Unlike BoxPlotJavaTool, the whisker length here comes from the parameters.
    List<String> ctes = queryGenerator.createCommonTableExpressions(valueField.getInternalName(),
            BoxPlotUtils.createSourceQuery(inDataset, categoryField, valueField, enquoter).getTableSource(),
            boxPlotParameters.getWhiskerLength());
    String resultSql = queryGenerator.resultQuery();
    // resultSql is used both inside this combined specification and as the text of the final
    // QuerySpecification built from it.
    QuerySpecification combinedQuery = QuerySpecification.gatherParamsAndCTEs(
            new QuerySpecification(resultSql, null, ctes),
            inDataset.getQuerySpecification(enquoter));

    DatasetJDBC outDataset = BoxPlotUtils.createResultDataset(inDataset, categoryField, valueField, QuerySpecification.newInstance(resultSql, combinedQuery), inDataset.getState());
    resultReceiver.update(outDataset);
  }
}

/*
 * Computes box plot statistics for a numeric field inside the relational data store by generating
 * and running one PL/pgSQL DO block. The constructor resolves the value field and the optional
 * category field from the hosted dataset and rejects a non-numeric value field. execute builds the
 * SQL with generateSql, runs it to create and fill a new table, and then wraps that table as a
 * static hosted dataset with a feature layer. Each output row holds the quartiles, the whisker
 * ends, and the count and range of outliers below and above, either per category or for the whole
 * table.
 */
package com.esri.insights.tools.boxplot;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.AGSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;
import com.google.common.base.Throwables;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import static com.esri.insights.enums.esriFieldType.esriFieldTypeString;
import static com.esri.insights.utils.SQLUtils.escapeIdentifier;

public class BoxPlotToolSQL extends RelationalDataStoreDependentTool<BoxPlotParameters> {

    private final HostedDataset dataset;
    private final Dataset.Field valueField;
    private final Dataset.Field categoryField;
    /**
     * Multiplier applied to the interquartile range to place the whisker bounds; it is substituted
     * into the SQL as a number.
     */
    private final double whiskerLength;

    /**
     * Resolves both fields once so that execute and generateSql share them. A missing category
     * parameter leaves categoryField null, which makes generateSql build the single ungrouped row.
     */
    public BoxPlotToolSQL(BoxPlotParameters parameters, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(parameters, context);
        this.dataset = dataset;


        this.valueField = this.dataset.getField(params.valueField);
        this.categoryField = params.categoryField != null ? this.dataset.getField(params.categoryField) : null;
        this.whiskerLength = params.whiskerLength;

        // Checked here so a bad request fails before any table is created, because the SQL does
        // numeric arithmetic on the aggregated values.
        if(!valueField.getType().isNumeric()) {
            throw new RuntimeException("field type is not numeric: " + params.valueField);
        }
    }

    @Override
    protected Dataset execute(String outDataset) {
        // The name is generated first because the DO block itself creates this table, and the
        // result dataset must point at the same name.
        String targetTable = relationalDataStoreService.generateSchemaTableName();
        String boxPlotSql = generateSql(dataset.getTable(), categoryField, valueField.getInternalName(), targetTable);
        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {
            // One execute runs the whole anonymous block, so the table creation, the loop and
            // every insert happen on the database side.
            stmt.execute(boxPlotSql);
        } catch (SQLException e) {
            // Throwables.propagate rethrows the checked SQLException wrapped in a
            // RuntimeException, so a failed block stops the tool before any result dataset is
            // built.
            throw Throwables.propagate(e);
        }
        HostedDataset.Simple resultDataset = AGSDatasetFactory.createHostedDataset(
                outDataset, dataset.getName(), targetTable, null, Dataset.State.STATIC,
                dataset.getTimestamp(), workspace, relationalDataStoreService
        );
        workspace.addTableReference(resultDataset, targetTable);
        // The output fields come from BoxPlotUtils for the given category field, and each one is
        // bound to targetTable.
        BoxPlotUtils.getFields(categoryField).forEach(f -> resultDataset.addField(f.name, f.alias, f.type, true, targetTable));
        resultDataset.createAndSetFeatureLayer(featureServiceService);
        return resultDataset;
    }

    /**
     * Builds the DO block: one CREATE TABLE, then a loop over sorted non-null values, one record
     * per category or a single record without grouping. Quartiles use 1-based array positions and
     * integer division. For 8 values, q1=(v2+v3)/2, median=(v4+v5)/2 and q3=(v6+v7)/2. For 6
     * values, q1=v2, median=(v3+v4)/2 and q3=v5. For 5 values, q1=v2, median=v3 and q3=v4. For 7
     * values, q1=(v2+v3)/2, median=v4 and q3=(v5+v6)/2. One or two values skip the whiskers, so
     * counts stay 0 and minimum/maximum are the end values.
     */
    private String generateSql(String sourceTable, Dataset.Field groupByField, String valueField, String targetTable) {
        boolean groupBy = groupByField != null;
        // groupFieldType is null only when the ungrouped template is used, and that template has
        // no category column.
        String groupByFieldType = groupBy ? groupByField.getType().toDBFieldType() : null;
        // The whisker bounds are q1 and q3 widened by whiskerLength times the IQR, and two binary
        // searches find where the sorted values cross them. The output minimum and maximum are the
        // last values inside the bounds. Take values 1,10,11,12,13,14,15,40 with length 1.5: q1 is
        // 10.5, q3 is 14.5, and the bounds are 4.5 and 20.5. The low search stops at 2, giving
        // minimum 10 and lowcount 1. The high search, starting from q3_index 6, stops at 8, giving
        // maximum 15 and highcount 1.
        StringTemplate sqlTemplate = new StringTemplate(
        // create one feature for every category in the group
        "DO $$\n" +
        "DECLARE\n" +
        "  rec RECORD;\n" +
        "  q1_index int;\n" +
        "  q3_index int;\n" +
        "  median_index int;\n" +
        "  q1 numeric;\n" +
        "  q3 numeric;\n" +
        "  median numeric;\n" +
        "  lowmin numeric;\n" +
        "  lowmax numeric;\n" +
        "  lowcount int;\n" +
        "  highmin numeric;\n" +
        "  highmax numeric;\n" +
        "  highcount int;\n" +
        "  lowextreme numeric;\n" +
        "  highextreme numeric;\n" +
        "  min numeric;\n" +
        "  max numeric;\n" +
        "  oneAndAHalfIQR numeric;\n" +
        "  total int;\n" +
        "  low int;\n" +
        "  high int;\n" +
        "  mid int;\n" +
        "BEGIN\n" +
        (groupBy ? (
            // prepare table for output
            "  CREATE TABLE ${targetTable} (objectid serial primary key, category ${groupFieldType}, lowmin numeric(38,8), lowmax numeric(38,8), lowcount int, minimum numeric(38,8), maximum numeric(38,8), q1 numeric(38,8), median numeric(38,8), q3 numeric(38,8), highmin numeric(38,8), highmax numeric(38,8), highcount int);\n" +
            // retrieve sorted values for each category
            "  FOR rec IN EXECUTE 'SELECT ${groupFieldSelect} AS group, array_agg(${valueField} ORDER BY ${valueField}) AS values FROM ${sourceTable} WHERE ${valueField} IS NOT NULL GROUP BY ${groupField}' LOOP\n"
        ) : (
            // prepare table for output
            "  CREATE TABLE ${targetTable} (objectid serial primary key, lowmin numeric(38,8), lowmax numeric(38,8), lowcount int, minimum numeric(38,8), maximum numeric(38,8), q1 numeric(38,8), median numeric(38,8), q3 numeric(38,8), highmin numeric(38,8), highmax numeric(38,8), highcount int);\n" +
            // retrieve sorted values
            "  FOR rec IN EXECUTE 'SELECT array_agg(${valueField} ORDER BY ${valueField}) AS values FROM ${sourceTable} WHERE ${valueField} IS NOT NULL' LOOP\n"
        )) +
        // initialise defaults for this category
        "    lowcount := 0;\n" +
        "    lowmin := NULL;\n" +
        "    lowmax := NULL;\n" +
        "\n" +
        "    highcount := 0;\n" +
        "    highmin := NULL;\n" +
        "    highmax := NULL;\n" +
        "\n" +
        // work out indices in array for q1, median and q3
        "    total := array_length(rec.values,1);\n" +
        "    q1_index := total / 4;\n" +
        "    median_index := total / 2;\n" +
        "    q3_index := total * 3 / 4;\n" +
        "\n" +
        "    lowextreme := rec.values[1];\n" +
        "    highextreme := rec.values[total];\n" +
        "\n" +
        // handle trivial cases (1 or 2 values)
        "    IF total = 1 THEN\n" +
        "      q1 := rec.values[1];\n" +
        "      q3 := rec.values[1];\n" +
        "      median := q1;\n" +
        "    ELSEIF total = 2 THEN\n" +
        "      q1 := rec.values[1];\n" +
        "      q3 := rec.values[2];\n" +
        "      median := (q1 + q3) / 2.0;\n" +
        "    ELSE\n" +

        // calculate q1, median and q3
        "      IF total % 4 = 0 THEN\n" +
        "        q1 := (rec.values[q1_index]+rec.values[q1_index+1]) / 2.0;\n" +
        "        q3 := (rec.values[q3_index]+rec.values[q3_index+1]) / 2.0;\n" +
        "        median := (rec.values[median_index]+rec.values[median_index+1]) / 2.0;\n" +
        "      ELSIF total % 2 = 0 THEN\n" +
        "        q1 := rec.values[q1_index+1];\n" +
        "        q3 := rec.values[q3_index+1];\n" +
        "        median := (rec.values[median_index]+rec.values[median_index+1]) / 2.0;\n" +
        "      ELSIF (total-1) % 4 = 0 THEN\n" +
        "        q1 := rec.values[q1_index+1];\n" +
        "        q3 := rec.values[q3_index+1];\n" +
        "        median := rec.values[median_index+1];\n" +
        "      ELSE\n" +
        "        q1 := (rec.values[q1_index+1]+rec.values[q1_index+2]) / 2.0;\n" +
        "        q3 := (rec.values[q3_index]+rec.values[q3_index+1]) / 2.0;\n" +
        "        median := rec.values[median_index+1];\n" +
        "      END IF;\n" +

        // calculate whisker bounds from the whisker length times the IQR
        "      oneAndAHalfIQR := ${whiskerLength} * (q3-q1);\n" +
        "      min := q1 - oneAndAHalfIQR;\n" +
        "      max := q3 + oneAndAHalfIQR;\n" +
        "  \n" +

        // find index of last outlier on the low end
        "      IF rec.values[1] < min THEN \n" +
        "        low := 1;\n" +
        "        high := q1_index + 1;\n" +
        "        WHILE low != high LOOP\n" +
        "          mid := (low+high) / 2;\n" +
        "          IF rec.values[mid] < min THEN\n" +
        "            low := mid + 1;\n" +
        "          ELSE\n" +
        "            high := mid;\n" +
        "          END IF;\n" +
        "        END LOOP;\n" +
        "        lowextreme := rec.values[low];\n" +
        "        lowmin := rec.values[1];\n" +
        "        lowmax := rec.values[low-1];\n" +
        "        lowcount := low-1;\n" +
        "      END IF;\n" +
        "  \n" +

        // find index of first outlier on the high end
        "      IF rec.values[total] > max THEN\n" +
        "        low := q3_index;\n" +
        "        high := total;\n" +
        "        WHILE low != high LOOP\n" +
        "          mid := (low+high) / 2;\n" +
        "          IF rec.values[mid] < max THEN\n" +
        "            low := mid + 1;\n" +
        "          ELSE\n" +
        "            high := mid;\n" +
        "          END IF;\n" +
        "        END LOOP;\n" +
        "        highextreme := rec.values[low-1];\n" +
        "        highmin := rec.values[low];\n" +
        "        highmax := rec.values[total];\n" +
        "        highcount := total - low + 1;\n" +
        "      END IF;\n" +
        "    END IF;\n" +
        "\n" +
        (groupBy ? (
            // write the statistics row for this category
            "    EXECUTE 'INSERT INTO ${targetTable}(category, lowmin, lowmax, lowcount, minimum, q1, median, q3, maximum, highmin, highmax, highcount) VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11,$12)' USING rec.group, lowmin, lowmax, lowcount, lowextreme, q1, median, q3, highextreme, highmin, highmax, highcount;\n"
        ) : (
            // write the statistics row
            "    EXECUTE 'INSERT INTO ${targetTable}(lowmin, lowmax, lowcount, minimum, q1, median, q3, maximum, highmin, highmax, highcount) VALUES ($1,$2,$3,$4,$5,$6,$7,$8,$9,$10,$11)' USING lowmin, lowmax, lowcount, lowextreme, q1, median, q3, highextreme, highmin, highmax, highcount;\n"
        )) +
        // close the loop and the block
        "  END LOOP;\n" +
        "END\n" +
        "$$;")
                .put("sourceTable", escapeIdentifier(sourceTable))
                .put("targetTable", escapeIdentifier(targetTable))
                .put("valueField", escapeIdentifier(valueField))
                .put("groupFieldType", groupByFieldType)
                .put("whiskerLength", whiskerLength);
        if (groupBy) {
            String groupFieldName = groupByField.getInternalName();
            // For text fields the grouping key is the trimmed lower-case value with NULL coalesced
            // to a literal, so categories that differ only in case or padding merge. The quotes
            // are doubled once for MessageFormat and again because the query sits inside the
            // quoted EXECUTE string.
            String groupByName = groupByField.getType().equals(esriFieldTypeString)
                    ? MessageFormat.format("COALESCE(lower(trim({0})),'''''''')", escapeIdentifier(groupFieldName))
                    : escapeIdentifier(groupFieldName);
            // Without exactMatchText, the category shown comes from MAX of the raw column. A
            // normalised GROUP BY key leaves the raw value ungrouped, so it must be aggregated,
            // and MAX picks one spelling per group.
            sqlTemplate.put("groupFieldSelect", !(params.exactMatchText) ? MessageFormat.format("MAX({0})", escapeIdentifier(groupFieldName))
                                                                         : escapeIdentifier(groupFieldName));
            // With exactMatchText the raw column is used for both the select and the grouping, so
            // text values that differ only in case or padding stay separate.
            sqlTemplate.put("groupField", !(params.exactMatchText) ? groupByName : escapeIdentifier(groupFieldName));
        }
        return sqlTemplate.build();
    }

}

/*
 * Helpers for calculated fields on ADS analytic datasets. Date formats and decimal separators are
 * guessed by sampling values, either from a feature-layer query against the dataset's catalog or
 * from a single string. The samples are scored against a fixed set of date patterns or fed to a
 * DecimalGuesser. The Calced variants first add the expression as a calculated field on a cloned
 * dataset, so the sampled column exists without changing the caller's dataset. The rest build
 * SQL-style expression text: quoted catalog ids, date-part extraction fields, trimmed or
 * case-folded group-by fields and entity-escaped comparison operators.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.InsightsParameterBuilder;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.DateComponentUtils;
import com.esri.insights.utils.IdGenerator;
import com.esri.insights.utils.Utils;

import java.text.DecimalFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.text.WordUtils;

public class ADSCalcUtils {
    /**
     * Marker returned instead of a pattern when a sampled value is made only of digits.
     */
    private static final String DIGITS = "DIGITS";
    /**
     * Candidate parse patterns; several strings repeat, and the repeats collapse to a single entry
     * in the map built from this array.
     */
    private static final String[] ADS_FORMATS = new String[]{
            "M-d-yy",
            "M/d/yy",
            "M-d-yyyy",
            "M/d/yyyy",
            "yyyy-M-d",
            "yyyy/M/d",
            "M-d-yy H:m",
            "M/d/yy H:m",
            "M-d-yyyy H:m",
            "M/d/yyyy H:m",
            "yyyy-M-d H:m",
            "yyyy/M/d H:m",
            "M-d-yy H:m:s",
            "M/d/yy H:m:s",
            "M-d-yyyy H:m:s",
            "M/d/yyyy H:m:s",
            "yyyy-M-d H:m:s",
            "yyyy/M/d H:m:s",
            "M-d-yy h:m a",
            "M/d/yy h:m a",
            "M-d-yy h:m a",
            "M/d/yy h:m a",
            "M-d-yyyy h:m a",
            "M/d/yyyy h:m a",
            "M-d-yyyy h:m a",
            "M/d/yyyy h:m a",
            "yyyy-M-d h:m a",
            "yyyy/M/d h:m a",
            "yyyy-M-d h:m a",
            "yyyy/M/d h:m a",
            "M-d-yy h:m:s a",
            "M/d/yy h:m:s a",
            "M-d-yy h:m:s a",
            "M/d/yy h:m:s a",
            "M-d-yyyy h:m:s a",
            "M/d/yyyy h:m:s a",
            "M-d-yyyy h:m:s a",
            "M/d/yyyy h:m:s a",
            "yyyy-M-d h:m:s a",
            "yyyy/M/d h:m:s a",
            "yyyy-M-d h:m:s a",
            "yyyy/M/d h:m:s a"};

    /**
     * Maps each pattern string to its compiled formatter and is filled once by the static block;
     * HashMap iteration has no fixed order, which decides ties in getDateFormatADS.
     */
    private static Map<String, DateTimeFormatter> ADS_DATE_FORMATS = new HashMap<>();

    static {
        ADS_DATE_FORMATS = getADSDateFormats();
    }

    ADSCalcUtils() {
    }

    private static Map<String, DateTimeFormatter> getADSDateFormats() {
        Map<String, DateTimeFormatter> adsDateFormats = new HashMap<>();

        for (String format : ADS_FORMATS) {
            DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern(format);
            adsDateFormats.put(format, dateFormat);
        }

        return adsDateFormats;
    }


    /**
     * Queries up to 500 non-null values of expr without geometry, trims each into a string and
     * scores every candidate pattern against the whole sample; a failure while reading the results
     * is rethrown as a RuntimeException.
     */
    public static String getDateFormatADS(String expr, AnalyticDataset dataset) throws Exception {
        String dateFormat = "MM-dd-yy";
        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(dataset.sourceCatalog);
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(rcs, dataset, null);

        ArrayList<String> records = new ArrayList<>();

        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(rcs)) {
            IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo).setReturnGeometry("false")
                    .setResultRecordCount("500").setWhere(expr + " IS NOT NULL")
                    .setOutFields(expr)
                    .build();

            try {
                for (Iterator<Feature> query = dialect.query(featureLayerInfo, parameters); query.hasNext(); ) {
                    Object val = query.next().attributes.get(expr);
                    // Doubles are formatted with the "#" pattern, so 20210315.0 becomes "20210315"
                    // and is then caught by the digits check instead of failing every pattern.
                    if (val instanceof Double) {
                        val = new DecimalFormat("#").format(val).toString();
                    }
                    String value = val.toString();
                    value = value == null ? "" : value.trim();
                    records.add(value);
                }
            } catch (Exception e) {
                throw new RuntimeException("Error parsing date format", e);
            }
        }

        AtomicInteger lastSuccess = new AtomicInteger(0);

        // testFormat accepts any count at least equal to the best so far, so the pattern kept is
        // the last one in map order that reaches the highest count. When nothing parses, every
        // count is 0, each pattern qualifies and the last one visited is kept. Any all-digit value
        // in the sample makes the first pattern tested return DIGITS, which is returned at once.
        for (Map.Entry<String, DateTimeFormatter> format : ADS_DATE_FORMATS.entrySet()) {
            String outFormat = testFormat(format.getKey(), format.getValue(), records, lastSuccess);
            if (outFormat == null) {
                continue;
            }
            if (outFormat.equals(DIGITS)) {
                return outFormat;
            } else {
                dateFormat = outFormat;
            }
        }

        // Converts the pattern letters to the uppercase token style, e.g. "M/d/yyyy H:m" becomes
        // "MM/DD/YYYY HH:mm" and "M/d/yy h:m a" becomes "MM/DD/YY hh:mm AM".
        return dateFormat.replace("y", "Y")
                .replace("d", "DD")
                .replace("M", "MM")
                .replace("H", "HH")
                .replace("h", "hh")
                .replace("m", "mm")
                .replace("s", "ss")
                .replace("a", "AM");
    }


    /**
     * Works on a clone so the temporary calculated field never reaches the caller's dataset, then
     * samples that field by its generated name.
     */
    public static String getCalcedDateFormat(Expression expression, AnalyticDataset dataset) throws Exception {
        AnalyticDataset copiedDataset = ADSConfigManager.cloneAnalyticDataset(dataset);
        AnalyticDataset.CalculatedField newField = applyCalculatedField(expression, copiedDataset);
        return getDateFormatADS(newField.name, copiedDataset);
    }


    /**
     * Same scoring as the query version but over the single string newexpr. The count per pattern
     * is 0 or 1, so the kept pattern is the last one in map order that parses it, or the last one
     * visited when none does.
     */
    public static String getDateFormatADS(String newexpr) {
        String dateFormat = "MM-dd-yy";

        AtomicInteger lastSuccess = new AtomicInteger(0);

        for (Map.Entry<String, DateTimeFormatter> format : ADS_DATE_FORMATS.entrySet()) {
            String outFormat = testFormat(format.getKey(), format.getValue(), Collections.singletonList(newexpr), lastSuccess);
            if (outFormat == null) {
                continue;
            }
            if (outFormat.equals(DIGITS)) {
                return outFormat;
            } else {
                dateFormat = outFormat;
            }
        }

        return dateFormat.replace("y", "Y")
                .replace("d", "DD")
                .replace("M", "MM")
                .replace("H", "HH")
                .replace("h", "hh")
                .replace("m", "mm")
                .replace("s", "ss")
                .replace("a", "AM");
    }


    /**
     * Counts records that parse with format, skipping empty ones, and returns DIGITS as soon as a
     * record is all digits. Otherwise it returns formatString and raises lastSuccess when the
     * count is at least the previous best, or returns null when it falls short. For example, with
     * a best of 3, a count of 3 is kept and 2 is rejected.
     */
    private static String testFormat(String formatString, DateTimeFormatter format, List<String> records, AtomicInteger lastSuccess) {
        int successes = 0;

        for (String record : records) {
            if (NumberUtils.isDigits(record)) {
                return DIGITS;
            } else {
                if (!record.isEmpty() && parse(record, format)) {
                    successes++;
                }
            }
        }

        if (successes >= lastSuccess.get()) {
            lastSuccess.set(successes);
            return formatString;
        } else {
            return null;
        }
    }

    /**
     * True only when the formatter parses the whole string without throwing; a null string or any
     * parse exception gives false.
     */
    private static boolean parse(String date, DateTimeFormatter df) {
        try {
            if (date == null || df.parse(date) == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Catalog fields become the quoted pair "entity"."source", e.g. entity t1 and source col give
     * "t1"."col"; calculated fields become their expression in parentheses; any other field type
     * gives null.
     */
    public static String fieldToCalcId(AnalyticDataset.Field field) {
        if (field instanceof AnalyticDataset.CatalogField) {
            return String.format("\"%s\".\"%s\"",
                    ((AnalyticDataset.CatalogField) field).entityName,
                    ((AnalyticDataset.CatalogField) field).getSource());
        } else if (field instanceof AnalyticDataset.CalculatedField) {
            return String.format("(%s)", ((AnalyticDataset.CalculatedField) field).expression);
        } else {
            return null;
        }
    }

    /**
     * Reverses fieldToCalcId for catalog ids: splitting "t1"."col" on the quote-dot-quote
     * separator leaves col once its trailing quote is cut, and a lone "col" loses its first and
     * last characters. The match uses the entity argument rather than the entity inside the id,
     * and returns the matching field's name or null.
     */
    public static String calcIdToField(List<AnalyticDataset.Field> fields, String field, String entity) {
        String catalog;

        String[] entityCatalog = field.split("\"\\.\"");

        if (entityCatalog.length == 1) {
            catalog = entityCatalog[0].substring(1, entityCatalog[0].length() - 1);
        } else {
            catalog = entityCatalog[1].substring(0, entityCatalog[1].lastIndexOf('\"'));
        }

        final String finalCatalog = catalog;

        AnalyticDataset.Field outField = ADSConfigManager.getCatalogFields(fields).filter(f -> {

            if (entity.equals(f.entityName) && finalCatalog.equals(f.getSource())) {
                return true;
            }
            return false;
        }).findFirst().orElse(null);

        return (outField == null ? null : outField.name);
    }

    public static List<AnalyticDataset.Field> addDatePartFields(AnalyticDataset.Field
                                                                        field, List<AnalyticDataset.Field> sourceFields) {
        // Builds one integer calculated field per entry of DateComponentUtils.parts, named from
        // the part label and the field name and made unique against the source field names.
        List<AnalyticDataset.Field> calcFields = new LinkedList<>();

        for (DateComponentUtils.DateComponentField part : DateComponentUtils.parts) {
            AnalyticDataset.CalculatedField yearField = new AnalyticDataset.CalculatedField();
            yearField.alias = field.alias + " - " + WordUtils.capitalize(part.label);
            yearField.name = Utils.getUniqueNameFor(part.label + "_" + field.name,
                    sourceFields.stream().map(f -> f.name).collect(Collectors.toList()),
                    30,
                    Utils.Suffixer.UNDERSCORE);
            yearField.type = esriFieldType.esriFieldTypeInteger.name();
            yearField.role = part.role.name();
            String calcId = fieldToCalcId(field);
            // EXTRACT is the default expression; day of week uses DAYOFWEEK instead, and quarter
            // is derived from the month, so month 5 gives CEILING(5.0 / 3) = 2.
            yearField.expression = String.format("EXTRACT( %s FROM %s )", part.component, calcId);
            if ("DOW".equals(part.component)) {
                yearField.expression = String.format("DAYOFWEEK( %s )", calcId);
            } else if ("DAY".equals(part.component)) {
                yearField.expression = String.format("EXTRACT( %s FROM %s )", part.component, calcId);
            } else if ("QUARTER".equals(part.component)) {
                yearField.expression = String.format("CEILING(CAST(EXTRACT( %s FROM %s ) AS FLOAT) / 3 )", "MONTH", calcId);
            }
            calcFields.add(yearField);

        }

        // The source field is changed in place to list the names of the new part fields.
        field.relatedFields = calcFields.stream().map(f -> f.name).collect(Collectors.toList());
        return calcFields;
    }

    /**
     * Feeds up to 100 values of expr, nulls included, to a DecimalGuesser and returns its verdict;
     * String.valueOf turns a null value into the text "null" before it is trimmed and matched.
     */
    public static CalcFieldUtilsBase.DecimalSeparator getDecimalSeparator(String expr, AnalyticDataset dataset) throws Exception {
        CalcFieldUtilsBase.DecimalGuesser guesser = new CalcFieldUtilsBase.DecimalGuesser();
        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(dataset.sourceCatalog);
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(rcs, dataset, null);

        try (IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(rcs)) {
            IFeatureLayerParameters parameters = new InsightsParameterBuilder(featureLayerInfo).setReturnGeometry("false")
                    .setResultRecordCount("100")
                    .setOutFields(expr).build();

            for (Iterator<Feature> query = dialect.query(featureLayerInfo, parameters); query.hasNext(); ) {
                Object val = query.next().attributes.get(expr);
                String value = String.valueOf(val);

                value = value == null ? "" : value.trim();
                guesser.match(value);
            }
        }

        return guesser.getSeparator();
    }

    /**
     * Escapes comparison operators as entities, e.g. "a <> b and c >= 2" becomes "a &ne; b and c
     * &ge; 2".
     */
    public static String cleanIf(String in) {

        // Two-character operators must be replaced first. Otherwise "<=" would become "&lt;=".
        return in.replace("<>", "&ne;")
                .replace(">=", "&ge;")
                .replace("<=", "&le;")
                .replace(">", "&gt;")
                .replace("<", "&lt;");


    }

    /**
     * Single-string form: the guess rests on st alone.
     */
    public static CalcFieldUtilsBase.DecimalSeparator getDecimalSeparator(String st) {
        CalcFieldUtilsBase.DecimalGuesser guesser = new CalcFieldUtilsBase.DecimalGuesser();
        guesser.match(st);
        return guesser.getSeparator();
    }

    public static CalcFieldUtilsBase.DecimalSeparator getDecimalCalcedSeparator(Expression expression, AnalyticDataset dataset) throws Exception {
        AnalyticDataset copiedDataset = ADSConfigManager.cloneAnalyticDataset(dataset);
        AnalyticDataset.CalculatedField newField = applyCalculatedField(expression, copiedDataset);
        return getDecimalSeparator(newField.name, copiedDataset);
    }

    /**
     * Adds the expression to the given dataset as a calculated field named by IdGenerator with
     * prefix "f" and typed from the expression.
     */
    private static AnalyticDataset.CalculatedField applyCalculatedField(Expression expression, AnalyticDataset copiedDataset) {
        AnalyticDataset.CalculatedField newField = new AnalyticDataset.CalculatedField();
        newField.expression = expression.expression;

        newField.name = IdGenerator.generate("f");
        newField.type = expression.type.name();
        copiedDataset.fields.add(newField);
        return newField;
    }

    /**
     * Adds a hidden string field that trims spaces from the column, turns blank values into null
     * and lowercases the rest, so values differing only in case or padding become equal. Its name
     * is fieldName made unique among the dataset's fields.
     */
    public static AnalyticDataset.CalculatedField applyCaseInsensitveField(String fieldCatalogId, String fieldName, AnalyticDataset ads) {
        final AnalyticDataset.CalculatedField newField = new AnalyticDataset.CalculatedField();
        newField.expression = String.format("case when char_length(trim(BOTH ' ' from %s))=0 then null else lower(trim(BOTH ' ' from %s)) END",
                fieldCatalogId, fieldCatalogId);
        final String groupByFieldName = com.esri.insights.Utils.getUniqueNameFor(fieldName,
                ads.fields.stream().map(f -> f.name).collect(Collectors.toList()),
                com.esri.insights.Utils.Suffixer.UNDERSCORE);
        newField.name = groupByFieldName;
        newField.alias = newField.name;
        newField.type = esriFieldType.esriFieldTypeString.name();
        ads.fields.add(newField);
        ads.hiddenFields.add(newField.name);

        return newField;
    }

    /**
     * Like the case-insensitive field but keeps case, takes fieldName as is with no uniqueness
     * check, stays visible and carries a max statistic.
     */
    public static AnalyticDataset.CalculatedField applyMaxGroupByField(String fieldCatalogId, String fieldName, AnalyticDataset ads) {
        final AnalyticDataset.CalculatedField newField = new AnalyticDataset.CalculatedField();
        newField.expression = String.format("case when char_length(trim(BOTH ' ' from %s))=0 then null else trim(BOTH ' ' from %s) END",
                fieldCatalogId, fieldCatalogId);
        newField.name = fieldName;
        newField.alias = newField.name;
        newField.type = esriFieldType.esriFieldTypeString.name();
        newField.statistic = "max";
        ads.fields.add(newField);
        return newField;
    }
}

/*
 * Holds the settings of a join run as Jackson reads them from JSON. These are one left dataset id,
 * a list of joins, and a flag for ignoring case and whitespace. Each join names a right dataset, a
 * join type, the field pairs to match with an operator, and optional output renames. The copy
 * constructors rebuild every Join, JoinField and FieldRename, so replaceInputDatasetIds on a copy
 * changes only the copy's own Join objects.
 */
package com.esri.insights.tools.join;

import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ToolParameters;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class JoinParameters extends ToolParameters {

    /**
     * Returned by getName for every instance.
     */
    public static final String name = "join";

    public String leftDataset;
    public List<Join> join;
    public boolean ignoreCasingAndWhitespace;

    /**
     * A Join whose JSON lacks a type falls back to INNER in the Join creator.
     */
    public enum JoinType {INNER, LEFT, RIGHT, FULL}

    /**
     * Written to and read from JSON by its symbol rather than its constant name, so EQUALS appears
     * as "=".
     */
    public enum JoinOperator {
        EQUALS("="),
        INTERSECTS("INTERSECTS");

        private final String symbol;

        JoinOperator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Jackson reads an operator through this exact, case-sensitive symbol match: "=" gives
         * EQUALS and "INTERSECTS" gives INTERSECTS, while "intersects" or "EQUALS" return null.
         * Inside a JoinField that null then becomes EQUALS.
         */
        @JsonCreator
        public static JoinOperator forSymbol(String symbol) {
            for (JoinOperator joinOperator : JoinOperator.values()) {
                if (joinOperator.symbol.equals(symbol)) return joinOperator;
            }
            return null;
        }

        /**
         * Serialization writes the symbol, so the output reads back through forSymbol.
         */
        @JsonValue
        public String toValue() {
            return symbol;
        }
    }

    /**
     * One matching condition between a left-dataset field and a right-dataset field.
     */
    public static class JoinField {
        public String left;
        public String right;
        public JoinOperator op;

        @JsonCreator
        public JoinField(@JsonProperty("left") String left, @JsonProperty("right") String right,
                         @JsonProperty("op") JoinOperator op) {
            this.left = left;
            this.right = right;
            // A missing or unrecognised op defaults to EQUALS, so op is non-null after JSON
            // creation.
            this.op = op != null ? op : JoinOperator.EQUALS;
        }

        /**
         * Used by Join's copy constructor. The values are strings and an enum constant, so they
         * are shared rather than rebuilt.
         */
        public JoinField(JoinField joinField) {
            left = joinField.left;
            right = joinField.right;
            op = joinField.op;
        }
    }

    /**
     * One right-hand dataset joined to the left dataset, with its match conditions and optional
     * renames for its fields.
     */
    public static class Join {
        public String rightDataset;
        public JoinType type;
        public List<JoinField> fields;
        public List<FieldRename> renameFields;
        public FeatureLayer.Extent extent;

        public Cardinality cardinality;

        @JsonCreator
        public Join(@JsonProperty("rightDataset") String rightDataset, @JsonProperty("type") JoinType type,
                    @JsonProperty("fields") List<JoinField> fields,
                    @JsonProperty("renameFields") List<FieldRename> renameFields) {
            this.rightDataset = rightDataset;
            // Null type means INNER, so type is always set after JSON creation.
            this.type = type == null ? JoinType.INNER : type;
            this.fields = fields;
            this.renameFields = renameFields;
        }

        /**
         * Rebuilds fields and renameFields element by element; a null list stays null.
         */
        public Join(Join join) {
            rightDataset = join.rightDataset;
            type = join.type;
            if (join.fields != null) {
                fields = join.fields.stream().map(JoinField::new).collect(Collectors.toList());
            }
            if (join.renameFields != null) {
                renameFields = join.renameFields.stream().map(FieldRename::new).collect(Collectors.toList());
            }
        }

        /**
         * Returns the outField of the first rename whose field equals the right field's name
         * exactly, else the name itself. With renames [{field:"NAME", outField:"NAME_1"}], NAME
         * gives NAME_1 and POP gives POP.
         */
        String getRenamedOrSelf(Dataset.Field rightField) {
            if (renameFields != null) {
                for (FieldRename renameField : renameFields) {
                    if (renameField.field.equals(rightField.getName()))
                        return renameField.outField;
                }
            }
            return rightField.getName();
        }
    }

    /**
     * Each constant carries its text form, which toString returns.
     */
    public enum Cardinality {
        ONE_TO_N("1:n"), N_TO_ONE("n:1"), N_TO_N("n:n"), ONE_TO_ONE("1:1");

        private final String text;

        Cardinality(String text) {
            this.text = text;
        }

        /**
         * Exact text match, so "n:1" gives N_TO_ONE while "N:1" or any unknown text gives null.
         */
        @JsonCreator
        public static Cardinality forSymbol(String symbol) {
            for (Cardinality cardinality : values()) {
                if (cardinality.text.equals(symbol)) return cardinality;
            }
            return null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Maps a right-dataset field name to the name it takes in the join output, as applied by
     * getRenamedOrSelf.
     */
    public static class FieldRename {
        public String field;
        public String outField;

        @JsonCreator
        public FieldRename(@JsonProperty("field") String field, @JsonProperty("outField") String outField) {
            this.field = field;
            this.outField = outField;
        }

        public FieldRename(FieldRename fieldRename) {
            this.field = fieldRename.field;
            this.outField = fieldRename.outField;
        }
    }

    /**
     * A missing ignoreCasingAndWhitespace reads as false because the parameter is a primitive;
     * leftDataset and join are stored as given, possibly null.
     */
    @JsonCreator
    public JoinParameters(@JsonProperty("leftDataset") String leftDataset, @JsonProperty("join") List<Join> join, @JsonProperty("ignoreCasingAndWhitespace") boolean ignoreCasingAndWhitespace) {
        this.leftDataset = leftDataset;
        this.join = join;
        this.ignoreCasingAndWhitespace = ignoreCasingAndWhitespace;
    }

    /**
     * Rebuilds each Join, and through it each JoinField and FieldRename, so changes to the copy's
     * joins leave the source's alone.
     */
    public JoinParameters(JoinParameters joinParameters) {
        leftDataset = joinParameters.leftDataset;
        ignoreCasingAndWhitespace = joinParameters.ignoreCasingAndWhitespace;
        if (joinParameters.join != null) {
            join = joinParameters.join.stream().map(Join::new).collect(Collectors.toList());
        }
    }

    /**
     * Leaves every field null or false.
     */
    public JoinParameters() {

    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Lists the left dataset first, then each join's right dataset in list order, keeping
     * duplicates. For example, left "a" with joins to "b" and "c" gives [a, b, c]. join must be
     * non-null.
     */
    @Override
    public List<String> getInputDatasetIds() {
        List<String> ids = Lists.newArrayList(leftDataset);
        join.forEach(j -> ids.add(j.rightDataset));
        return ids;
    }

    /**
     * Replaces every occurrence of oldId, on the left and in any join, so a self-join updates both
     * sides. leftDataset, join and each rightDataset must be non-null.
     */
    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        if (this.leftDataset.equals(oldId)) this.leftDataset = newId;
        for (Join j : this.join) {
            if (j.rightDataset.equals(oldId)) j.rightDataset = newId;
        }
    }
}

/*
 * Chooses or builds the object-id column for a PostgreSQL-backed dataset from its key fields and
 * returns an ObjectId pairing an OID-typed field with how its values are produced. A single key
 * already typed OID is used as is (NATURAL, no expression). A single integer key is re-exposed
 * under a new name (ALIAS). Any other key set gets a ROW_NUMBER() window ordered by the keys
 * (ROWNUM). The two public get overloads share this decision and differ only in naming: one
 * derives an unused "objectid"-based name from the output fields, the other uses the caller's name
 * as the SQL alias.
 */
package com.esri.insights.connectors.enterprise.hosted.tools.featurelayer;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public final class OIDFieldGenerator {

    private static final String OBJECTID_NAME = "objectid";

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private OIDFieldGenerator() {
        throw new UnsupportedOperationException("utility class");
    }

    /**
     * The strategy depends on keyFields alone; outFields only affect the name of a generated
     * column. Example: keys [gid:INTEGER] give ALIAS, while keys [a, b] give ROWNUM ordered by a,
     * b.
     */
    public static ObjectId get(Collection<PostgresField> outFields, List<PostgresField> keyFields) {
        if (keyFields.size() == 1) {
            PostgresField field = keyFields.get(0);
            if (field.getType() == FieldType.OID) {
                // NATURAL passes a null expression, which the ObjectId constructor accepts only
                // for this type.
                return new ObjectId(field,ObjectId.Type.NATURAL,null);
            } else if (field.getType().isInteger()) {
                return createNewOid(keyFields, outFields, ObjectId.Type.ALIAS);
            }
        }
        return createNewOid(keyFields, outFields, ObjectId.Type.ROWNUM);
    }


    /**
     * Same decision as the two-argument overload, but a generated column takes objectIDName as its
     * SQL alias and internal name.
     */
    public static ObjectId get(Collection<PostgresField> outFields, List<PostgresField> keyFields,String objectIDName) {
        if (keyFields.size() == 1) {
            PostgresField field = keyFields.get(0);
            if (field.getType() == FieldType.OID) {
                return new ObjectId(field,ObjectId.Type.NATURAL,null);
            } else if (field.getType().isInteger()) {
                return createNewOid(keyFields, outFields, objectIDName,ObjectId.Type.ALIAS);
            }
        }
        return createNewOid(keyFields, outFields, objectIDName,ObjectId.Type.ROWNUM);
    }

    private static ObjectId createNewOid(List<PostgresField> keyFields, Collection<PostgresField> outFields,
                                         ObjectId.Type type) {
        // Starts from "objectid" and picks a variant not already used as a display name among
        // outFields.
        String uniqueName = FieldUtils.getUniqueName(
                OBJECTID_NAME,
                new HashSet<>(outFields.stream().map(Field::getName).collect(Collectors.toList()))
        );
        // Makes the display-unique name unique against internal names too, so the new alias cannot
        // clash with an existing column in the same select.
        String uniqueInternalName = FieldUtils.getUniqueName(
                uniqueName,
                new HashSet<>(outFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList()))
        );

        String expression;
        if (type == ObjectId.Type.ALIAS) {
            // ALIAS keeps the integer key's values under the new name, e.g. gid AS objectid, with
            // both identifiers quoted.
            expression = String.format("%s AS %s",
                    ENQUOTER.enquote(keyFields.get(0).getInternalName()), ENQUOTER.enquote(uniqueInternalName));
        } else if (type == ObjectId.Type.ROWNUM) {
            // All key columns, in list order, form the window ordering, so row numbers follow that
            // key order.
            String keyFieldSql = keyFields.stream().map(PostgresField::getInternalName)
                    .map(ENQUOTER::enquote)
                    .collect(Collectors.joining(", "));
            expression = String.format("ROW_NUMBER() OVER(ORDER BY %s) AS %s",
                    keyFieldSql, ENQUOTER.enquote(uniqueInternalName)
            );
        } else {
            // get passes only ALIAS or ROWNUM, so this guards against any other type, NATURAL
            // included, reaching here.
            throw new IllegalStateException("Unknown type: " + type);
        }
        // The returned field has the unique display name, the unique internal name and type OID.
        return new ObjectId(
                new PostgresField.Builder(uniqueName, FieldType.OID)
                        .withInternalName(uniqueInternalName)
                        .build(),
                type,
                expression);
    }


    /**
     * objectIDName is used verbatim as the SQL alias and the internal name; only the display name
     * is made unique against outFields.
     */
    private static ObjectId createNewOid(List<PostgresField> keyFields, Collection<PostgresField> outFields,
                                         String objectIDName,ObjectId.Type type) {

        //拼接出oid的sql
        String expression;
        if (type == ObjectId.Type.ALIAS) {

             expression = String.format("%s AS %s",ENQUOTER.enquote(keyFields.get(0).getInternalName()), ENQUOTER.enquote(objectIDName));

        } else if (type == ObjectId.Type.ROWNUM) {
            String keyFieldSql = keyFields.stream().map(PostgresField::getInternalName)
                    .map(ENQUOTER::enquote)
                    .collect(Collectors.joining(", "));
            expression = String.format("ROW_NUMBER() OVER(ORDER BY %s) AS %s",keyFieldSql, ENQUOTER.enquote(objectIDName));
        } else {
            throw new IllegalStateException("Unknown type: " + type);
        }

        //保证objectid字段名字唯一
        String uniqueName = FieldUtils.getUniqueName(OBJECTID_NAME, new HashSet<>(outFields.stream().map(Field::getName).collect(Collectors.toList())));

        return new ObjectId(
                new PostgresField.Builder(uniqueName, FieldType.OID)
                        .withInternalName(objectIDName)
                        .build(),
                type,
                expression);
    }

    public static class ObjectId {
        private final PostgresField field;
        private final Type type;
        private final String expression;

        /**
         * Assigns before validating; ALIAS and ROWNUM require a non-empty expression, while
         * NATURAL may carry null.
         */
        ObjectId(PostgresField field, Type type, String expression) {
            this.field = field;
            this.type = type;
            this.expression = expression;
            if (type != Type.NATURAL && StringUtils.isEmpty(expression)) {
                throw new IllegalStateException("expression must be set");
            }
        }

        public PostgresField getField() {
            return field;
        }

        public Type getType() {
            return type;
        }

        public String getExpression() {
            return expression;
        }

        /**
         * NATURAL is an existing OID column, ALIAS a renamed integer key, ROWNUM a generated row
         * number.
         */
        public enum Type {
            NATURAL, ALIAS, ROWNUM
        }
    }
}

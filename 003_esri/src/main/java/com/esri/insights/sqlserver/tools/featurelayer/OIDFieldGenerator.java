package com.esri.insights.sqlserver.tools.featurelayer;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;
import static com.esri.insights.sqlserver.SqlServer.getValidFieldName;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Generates the {@link Field} for the oid field. If a natural one cannot be found then it
 * will generate one.
 *
 * <p>
 * 1. If the key is a single column of type OID, it is used as is.
 * 2. Else if the key is a single integer column, it is aliased as the oid.
 * 3. Else the oid is generated from the row number ordered by the key columns.
 */
public final class OIDFieldGenerator {
  private static final String OBJECTID_NAME = "objectid";

  private OIDFieldGenerator() {
    throw new UnsupportedOperationException("utility class");
  }

  /**
   * Rules: a single OID key is used as is, and a single integer key is aliased. Any other key,
   * including a composite one, is numbered with ROW_NUMBER ordered by every key column in list
   * order.
   */
  public static ObjectId get(Collection<SqlServerField> outFields, List<SqlServerField> keyFields) {
    if (keyFields.size() == 1) { //if only has one key
      SqlServerField field = keyFields.get(0);
      if (field.getType() == FieldType.OID) { //if pk, use as oid
        return new ObjectId(field, ObjectId.Type.NATURAL, null);
      }
      //an integer key is aliased as the oid
      if (field.getType().isInteger()) {
        return createNewOid(keyFields, outFields, ObjectId.Type.ALIAS);
      }
    }
    //otherwise number the rows by the key fields
    return createNewOid(keyFields, outFields, ObjectId.Type.ROWNUM);
  }

  /**
   * This makes the same choice as the method above, but a generated column takes the caller's
   * alias as its internal name. A NATURAL result ignores the alias.
   */
  public static ObjectId get(Collection<SqlServerField> outFields, List<SqlServerField> keyFields, String alias) {
    if (keyFields.size() == 1) { //if only has one key
      SqlServerField field = keyFields.get(0);
      if (field.getType() == FieldType.OID) { //if pk, use as oid
        return new ObjectId(field, ObjectId.Type.NATURAL, null);
      }
      //an integer key is aliased as the oid
      if (field.getType().isInteger()) {
        return createNewOid(keyFields, outFields, alias, ObjectId.Type.ALIAS);
      }
    }
    //otherwise number the rows by the key fields
    return createNewOid(keyFields, outFields, alias, ObjectId.Type.ROWNUM);
  }

  private static ObjectId createNewOid(List<SqlServerField> keyFields, Collection<SqlServerField> outFields, ObjectId.Type type) {
    //pick a name and an internal name not yet used by the output fields
    String uniqueName = SqlServer.getValidFieldName(OBJECTID_NAME, new HashSet<>(outFields.stream()
            .map(Field::getName)
            .collect(toList())));
    // The display name is first made unique against the output fields' names. That result is then
    // made unique against their internal names, so the new column cannot clash in either
    // namespace.
    String uniqueInternalName = getValidFieldName(uniqueName, new HashSet<>(outFields.stream()
            .map(SqlServerField::getInternalName)
            .collect(toList())));
    String expression;
    if (type == ObjectId.Type.ALIAS) {
      expression = String.format("%s AS %s",
              ENQUOTER.enquote(keyFields.get(0).getInternalName()),
              ENQUOTER.enquote(uniqueInternalName));
    } else if (type == ObjectId.Type.ROWNUM) {
      String keyFieldSql = keyFields.stream()
              .map(SqlServerField::getInternalName)
              .map(ENQUOTER::enquote)
              .collect(joining(", "));
      // Numbering depends only on the ORDER BY key columns, so rows get the same numbers for the
      // same data as long as the key is unique.
      expression = String.format("ROW_NUMBER() OVER(ORDER BY %s) AS %s", keyFieldSql, ENQUOTER.enquote(uniqueInternalName));
    } else {
      // Only ALIAS and ROWNUM are passed here, because NATURAL returns before reaching this
      // method.
      throw new IllegalStateException("Unknown type: " + type);
    }
    return new ObjectId(new SqlServerField.Builder(uniqueName, FieldType.OID)
            .withInternalName(uniqueInternalName).build(), type, expression);
  }

  private static ObjectId createNewOid(List<SqlServerField> keyFields, Collection<SqlServerField> outFields, String alias, ObjectId.Type type) {
    String expression;
    if (type == ObjectId.Type.ALIAS) {
      expression = String.format("%s AS %s",
              ENQUOTER.enquote(keyFields.get(0).getInternalName()),
              ENQUOTER.enquote(alias));
    } else if (type == ObjectId.Type.ROWNUM) {
      String keyFieldSql = keyFields.stream()
              .map(SqlServerField::getInternalName)
              .map(ENQUOTER::enquote)
              .collect(joining(", "));
      expression = String.format("ROW_NUMBER() OVER(ORDER BY %s) AS %s", keyFieldSql, ENQUOTER.enquote(alias));
    } else {
      throw new IllegalStateException("Unknown type: " + type);
    }
    // Only the display name is made unique; the internal name is exactly the alias given by the
    // caller.
    String uniqueName = FieldUtils.getUniqueName(OBJECTID_NAME, new HashSet<>(outFields.stream()
            .map(Field::getName)
            .collect(toList())));
    return new ObjectId( new SqlServerField.Builder(uniqueName, FieldType.OID)
            .withInternalName(alias).build(), type, expression);
  }

  @Getter
  public static class ObjectId {
    private final SqlServerField field;
    private final Type type;
    private final String expression;

    ObjectId(SqlServerField field, Type type, String expression) {
      this.field = field;
      this.type = type;
      this.expression = expression;
      // Invariant: ALIAS and ROWNUM must carry the SQL select expression, and only NATURAL may
      // have a null expression.
      if (type != Type.NATURAL && StringUtils.isEmpty(expression)) {
        throw new IllegalStateException("expression must be set");
      }
    }

    public enum Type {
      NATURAL, // we dont need to add the expression
      ALIAS, //e.g. we alias key field 'col1' to OBJECTID, 'col1 AS OBJECTID'
      ROWNUM //e.g. we base on OBJECTID on the natural ordering of key, 'ROW_NUMBER() OVER(ORDER BY col1) AS OBJECTID'
    }
  }
}

/*
 * Base for a SQL text fragment and its generic builder. Subclasses return themselves from self(),
 * so withSql and append chain with the subclass type.
 */
package com.esri.insights.ads;

public abstract class SqlPart {

  private final String sql;

  public SqlPart(String sql) {
    this.sql = sql;
  }

  public String getSql() {
    return sql;
  }

  public static abstract class Builder <B extends Builder,  Q extends SqlPart> {

    protected String sql;

    public Builder(String sql) {
      this.sql = sql;
    }

    public B withSql(String sql) {
      this.sql = sql;
      return self();
    }

    public B append(String sql) {
      // If sql is null, Java string concatenation gives "null" followed by the appended text.
      this.sql += sql;
      return self();
    }

    protected abstract B self();

    public abstract Q build();
  }
}

/*
 * Mutable record of one join: its id, table schema name, join conditions, and a status that starts
 * as STARTED.
 */
package com.esri.insights.tools.join;

public class JoinTable {
    public Integer id;
    public String tableSchemaName;
    public JoinStatus status = JoinStatus.STARTED;
    public String joinConditions;

    public enum JoinStatus {STARTED, COMPLETE, ERROR}
}

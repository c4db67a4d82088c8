/*
 * Callback that fills the named join table.
 */
package com.esri.insights.tools.findnearest;

@FunctionalInterface
public interface ICreateJoinTable {
    void execute(String joinTable);
}

/*
 * Callback that is handed a table along with an exception tied to it.
 */
package com.esri.insights;

public interface IParserError {
    void updateError(BaseTable table, Exception e);
}

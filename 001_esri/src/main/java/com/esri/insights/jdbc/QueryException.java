/*
 * Reports a failed query, keeping its cause under the message "Query failed".
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.InsightsException;

public class QueryException extends InsightsException
{
	public QueryException(Throwable cause)
	{
		super("Query failed", cause);
	}
}

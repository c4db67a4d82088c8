package com.esri.insights.tools.adddata;

/**
 * Input data source for add data tool
 */
public abstract class AddDataSource {
	/**
	 * If data changes in time or it is only static snapshot
	 */
	public boolean isStatic = false;
}

/*
 * Parameters for the add-data tool, holding one data source of type T; it reads no existing
 * datasets.
 */
package com.esri.insights.tools.adddata;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Parameters for Add Data tool
 * 
 */
public class AddDataParameters<T extends AddDataSource> extends ToolParameters {
	public static final String name = "add-data";

	/**
	 * Input dataset
	 */
	public T data;

	public AddDataParameters() {
	}

	/**
	 * newInstance needs a public no-argument constructor on clazz; any error it raises is passed
	 * on to the caller.
	 */
	public AddDataParameters(Class<T> clazz) throws Exception {
		this.data = clazz.newInstance();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getInputDatasetIds() {
		// A fresh empty list, so adding to it changes nothing here.
		return Lists.newArrayList();
	}

	/**
	 * Does nothing, as there are no input dataset ids to replace.
	 */
	@Override
	public void replaceInputDatasetIds(String oldId, String newId) {
	}
}

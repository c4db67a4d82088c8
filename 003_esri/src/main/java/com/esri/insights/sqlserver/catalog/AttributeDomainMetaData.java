/*
 * Holds an attribute's domain flag, domain name and coded values; the list goes through
 * ListUtils.newList when stored and again on every read.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.ListUtils;

import java.util.List;

public class AttributeDomainMetaData {
	private final boolean hasDomain;
	private final String domainName;
	private final List<CodedValue> codedValues;
	public AttributeDomainMetaData(boolean hasDomain, String domainName, List<CodedValue> codedValues) {
		this.hasDomain = hasDomain;
		this.domainName = domainName;
		// hasDomain and domainName are stored as given, with no check that they agree.
		this.codedValues = ListUtils.newList(codedValues);
	}
	public boolean isHasDomain() {
		return hasDomain;
	}
	public String getDomainName() {
		return domainName;
	}
	public List<CodedValue> getCodedValues() {
		return ListUtils.newList(codedValues);
	}
}

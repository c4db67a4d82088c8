/*
 * A CodedValueDomain built with both superclass constructor arguments set to null, adding no state
 * or behavior of its own.
 */
package com.esri.insights.api.featurelayer;

public class InheritedCodedValueDomain extends CodedValueDomain
{
	public InheritedCodedValueDomain()
	{
		super(null, null);
	}
}

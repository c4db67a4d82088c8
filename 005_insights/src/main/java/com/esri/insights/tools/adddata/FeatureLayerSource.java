package com.esri.insights.tools.adddata;

/**
 * Data source that is set using Service Url
 * 
 */
public class FeatureLayerSource extends AddDataSource {
	/** Url of the service */
	public String url;
	/**
	 * When set to 0 all data is kept remote; when -1 all data is copied;when set to >0 data is copied only until fetched features reach
	 * this number
	 */
	public int copyThreshold;

	/**
	 * Because copyThreshold defaults to 0, a freshly built source keeps data remote.
	 */
	public boolean keepRemote() {
		return copyThreshold == 0;
	}

	/**
	 * Only -1 means copy everything. Other negative values satisfy neither this check nor
	 * keepRemote().
	 */
	public boolean allwaysCopy() {
		return copyThreshold == -1;
	}
}

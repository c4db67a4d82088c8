package com.esri.insights.tools.adddata;

import com.esri.insights.FeatureLayer;
import com.esri.insights.utils.TransferingQueue;

import java.util.List;

/**
 * Interface for uploading features into a dataset
 */
public interface IFeaturesLoader {
	/**
	 * Flush all data to go backend (if it is in producer consumer model). If forUpdate is true it will block until written
	 * 
	 * @param forUpdate
	 */
	public void finish(boolean forUpdate);

	/**
	 * Puts features into a queue
	 * 
	 * @param features
	 *            to upload
	 */
	public void writeFeatures(TransferingQueue<FeatureLayer.Feature> features);

	/**
	 * Puts features into a queue
	 * 
	 * @param features
	 *            to upload
	 */
	public void writeFeatures(List<FeatureLayer.Feature> features);
}

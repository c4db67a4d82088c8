/*
 * Declares one method that returns a TransferingQueue of T items read as features.
 */
package com.esri.insights.client;

import com.esri.insights.utils.TransferingQueue;

public interface IGPReader<T> {
	public TransferingQueue<T> readFeatures();
}

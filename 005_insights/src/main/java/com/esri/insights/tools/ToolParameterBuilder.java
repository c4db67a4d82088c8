/*
 * Maps a tool name and its JSON parameters to a typed ToolParameters object. The JSON-node
 * overload pulls "name" and "params" out of one tool node and passes them to the name-based
 * overload. That overload picks the concrete parameter class from a fixed set of names, then hands
 * the JSON and that class to the subclass's fromJson to bind. Enrich-layer results get one extra
 * check after binding.
 */
package com.esri.insights.tools;

import com.esri.insights.enums.travelMode;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.boxplot.BoxPlotParameters;
import com.esri.insights.tools.buffer.BufferParameters;
import com.esri.insights.tools.calcdensity.CalcDensityParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldParameters;
import com.esri.insights.tools.centroid.CentroidParameters;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreParameters;
import com.esri.insights.tools.enrichlayer.EnrichLayerParameters;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.findnearest.FindNearestParameters;
import com.esri.insights.tools.histogram.HistogramParameters;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.locate.LocateParameters;
import com.esri.insights.tools.regression.OLSToolParameters;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateParameters;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Base class that parses {@link ToolParameters} back from JSON.
 */
public abstract class ToolParameterBuilder {
	/**
	 * @param name
	 *            Name of the tool
	 * @param params
	 *            tool's parameters
	 * @return {@link ToolParameters}
	 */
	public ToolParameters create(String name, JsonNode params) {
		// Every branch below either assigns this or throws, so it is always set before fromJson is
		// called.
		Class<? extends ToolParameters> clazz;
		// Names are matched exactly and case-sensitively with equals; a null name falls through to
		// the final else because "x".equals(null) is false.
		if ("join".equals(name)) {
			clazz = JoinParameters.class;
		} else if ("add-data".equals(name)) {
			clazz = AddDataParameters.class;
		} else if ("filter".equals(name)) {
			clazz = FilterParameters.class;
		} else if ("aggregate".equals(name)) {
			clazz = AggregateParameters.class;
		} else if ("buffer".equals(name)) {
			clazz = BufferParameters.class;
		} else if ("calc-field".equals(name)) {
			clazz = CalculateFieldParameters.class;
		} else if ("locate".equals(name)) {
			clazz = LocateParameters.class;
		} else if ("histogram".equals(name)) {
			clazz = HistogramParameters.class;
		} else if ("timeseries".equals(name)) {
			clazz = TimeseriesParameters.class;
		} else if ("trendline".equals(name)) {
			clazz = TrendLineParameters.class;
		} else if ("ols".equals(name)) {
			clazz = OLSToolParameters.class;
		} else if ("calc-density".equals(name)) {
			clazz = CalcDensityParameters.class;
		} else if ("find-nearest".equals(name)) {
			clazz = FindNearestParameters.class;
		} else if ("enrich-layer".equals(name)) {
			clazz = EnrichLayerParameters.class;
		} else if ("importDataset-to-datastore".equals(name)) {
			clazz = CopyToDatastoreParameters.class;
		} else if ("spatial-aggregate".equals(name)) {
			clazz = SpatialAggregateParameters.class;
		} else if ("box-plot".equals(name)) {
			clazz = BoxPlotParameters.class;
		}else if ("centroid".equals(name)) {
			clazz = CentroidParameters.class;
		} else {
			// Any name not listed above, including null, ends here before fromJson is called.
			throw new IllegalArgumentException("unknown tool");
		}
		// Binding is left to the subclass; the class chosen above fixes the concrete type that
		// instanceof tests see afterwards.
		ToolParameters toolParameters = fromJson(params, clazz);
		// Only enrich-layer parameters get a check after binding; all other types are returned as
		// fromJson built them.
		if (toolParameters instanceof EnrichLayerParameters) {
			EnrichLayerParameters enrichLayerParameters = (EnrichLayerParameters) toolParameters;
			// TODO: support for enrich with drive time polygon buffer
			if (enrichLayerParameters.bufferType == null || enrichLayerParameters.bufferType == travelMode.Trucking || enrichLayerParameters.bufferType == travelMode.Walking || enrichLayerParameters.bufferType == travelMode.Driving) {
				throw new UnsupportedOperationException("Enrich with drive time buffer not supported");
			}
		}
		return toolParameters;
	}

	/**
	 * @param toolNode
	 *            tool's json
	 * @return {@link ToolParameters}
	 */
	public ToolParameters create(JsonNode toolNode) {
		// A missing "name" node gives the null default here, which is then rejected below.
		String toolName = toolNode.at("/name").asText(null);
		JsonNode params = toolNode.at("/params");
		// Both a missing "params" node and an explicit JSON null are rejected, so create(name,
		// params) always gets a real node from this path.
		if (toolName == null || params.isMissingNode() || params.isNull()) {
			throw new IllegalArgumentException("invalid tool");
		}
		return create(toolName, params);
	}

	/**
	 * @param params
	 *            tool's json params
	 * @param clazz
	 *            {@link ToolParameters}
	 * @return {@link ToolParameters}
	 */
	protected abstract ToolParameters fromJson(JsonNode params, Class<? extends ToolParameters> clazz);
}

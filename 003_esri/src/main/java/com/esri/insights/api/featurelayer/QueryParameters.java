/*
 * Turns a map of raw string query parameters into typed fields, one with* step per key, which the
 * constructor runs in a fixed order. The order matters: withDataset runs first because
 * withDefaultGeometryFieldName and getOutFieldGeometry read the dataset, and withInSR runs before
 * withGeometry so a geometry without its own spatial reference can take inSR. A missing or empty
 * value leaves its field null or empty. The exceptions are the booleans, which become false, and
 * spatialRel, which becomes INTERSECTS. The getters hand back copies of the list fields, and
 * getOutFieldGeometry chooses which dataset field carries the geometry.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class QueryParameters
{			
	/**
	 * Matches strings made only of digits, so createSpatialReference can tell a numeric ID such as
	 * "1234" from a JSON spatial reference.
	 */
	private final static Pattern IS_INTEGER = Pattern.compile("^\\d+$");
	/**
	 * Used only by withStatistics to read the outStatistics JSON array.
	 */
	private final ObjectMapper mapper = new ObjectMapper();
	private final List<Statistic> outStatistics = new ArrayList<Statistic>();
	private final List<String> groupByFieldsForStatistics = new ArrayList<String>();
	private final List<OrderBy> orderByFields = new ArrayList<OrderBy>();
	private final List<String> outFields = new ArrayList<String>();
	private boolean isReturnCountOnly;
	private boolean isReturnExtentOnly;
	private boolean isReturnDistinctValues;
	private boolean isReturnGeometry;
	private String where;
	private com.esri.core.geometry.SpatialReference inSR;
	private MapGeometry geometry;
	private GeometryType geometryType;
	private com.esri.core.geometry.SpatialReference outSR;
	private Double maxAllowableOffset;
	private Integer precision;
	private SpatialRel spatialRel;
	private Integer resultOffset;
	private Integer resultRecordCount;
	private Double boxSize;
	private ClassificationDef classificationDef;
	private String defaultGeometryFieldName;
	
	/**
	 * Required: it is set before any other parameter is read and is never null after construction.
	 */
	private Dataset dataset;
	
	// dataset is required; the raw parameters are parsed in order
	public QueryParameters(Dataset dataset, Map<String, String> rawParameters, List<String> allFields)
	{
		// Keys absent from rawParameters arrive as null, and each with* method treats null the
		// same as an empty string. withGeometry may overwrite the inSR set just before it with the
		// geometry's own spatial reference.
		this.withDataset(dataset)
		.withOutFields(rawParameters.get("outFields"), allFields)
		.withReturnCountOnly(rawParameters.get("returnCountOnly"))
		.withReturnExtentOnly(rawParameters.get("returnExtentOnly"))
		.withReturnGeometry(rawParameters.get("returnGeometry"))
		.withReturnDistinctValues(rawParameters.get("returnDistinctValues"))
		.withWhere(rawParameters.get("where"))
		.withInSR(rawParameters.get("inSR"))						// used if geometry.spatialReference missing
		.withGeometry(rawParameters.get("geometry"))
		.withOutSR(rawParameters.get("outSR"))
		.withMaxAllowableOffset(rawParameters.get("maxAllowableOffset"))
		.withPrecision(rawParameters.get("geometryPrecision"))
		.withStatistics(rawParameters.get("outStatistics"))
		.withSpatialRel(rawParameters.get("spatialRel"))
		.withResultRecordCount(rawParameters.get("resultRecordCount"))
		.withResultOffset(rawParameters.get("resultOffset"))
		.withOrderByFields(rawParameters.get("orderByFields"))
		.withGroupByFieldsForStatistics(rawParameters.get("groupByFieldsForStatistics"))
		.withBoxSize(rawParameters.get("boxSize"))
		.withClassificationDef(rawParameters.get("classificationDef"))
		.withDefaultGeometryFieldName(rawParameters.get("defaultGeometryFieldName"))
		;
	}

	// Utility methods
	// ---------------

	private static boolean isNotBlank(String text)
	{
		// Checks only the length, so a value of spaces such as " " counts as present and is parsed
		// or kept as it is.
		return text != null && text.length() > 0;
	}

	/**
	 * A digits-only value, for example "1234", goes to SpatialReference.create(1234), and any
	 * other non-empty text is parsed as JSON. A digit string too long for an int makes parseInt
	 * throw NumberFormatException. The null return means "not given", and callers then keep their
	 * current value.
	 */
	private static com.esri.core.geometry.SpatialReference createSpatialReference(String text)
	{
		if (isNotBlank(text))
		{
			if (IS_INTEGER.matcher(text).matches())
			{
				return com.esri.core.geometry.SpatialReference.create(Integer.parseInt(text));
			}
			else
			{
				return com.esri.core.geometry.SpatialReference.fromJson(text);
			}
		}
		else
		{
			return null;
		}
	}

	// With* methods
	// -------------

	private QueryParameters withDataset(Dataset dataset)
	{
		// Fails before any other field is set, so no partly filled object is built.
		if (dataset != null)
		{
			this.dataset = dataset;
		}
		else
		{
			throw new UnsupportedOperationException("dataset null in QueryParameters");
		}
		return this;
	}

	private QueryParameters withReturnGeometry(String returnGeometry)
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" both
		// yield false.
		if (isNotBlank(returnGeometry))
		{
			this.isReturnGeometry = Boolean.parseBoolean(returnGeometry);
		}
		else
		{
			this.isReturnGeometry = false;
		}
		return this;
	}

	private QueryParameters withDefaultGeometryFieldName(String defaultGeometryFieldName)
	{
		// A name is kept only if the dataset has that field. An unknown name is dropped, which
		// leaves getOutFieldGeometry to search the fields itself.
		if (defaultGeometryFieldName != null)
		{
			if (dataset.hasField(defaultGeometryFieldName))
			{
				this.defaultGeometryFieldName = defaultGeometryFieldName;
			}
		}
		return this;
	}

	private QueryParameters withOutFields(String outFields, List<String> allFields)
	{
		// "*" copies every name in allFields. Otherwise the value is split on commas and each name
		// trimmed, so "a, b" becomes [a, b]. A blank value leaves the list empty, which
		// getOutFieldGeometry reads as "no restriction".
		if ("*".equals(outFields))
		{
			this.outFields.addAll(allFields);
		}
		else if (isNotBlank(outFields))
		{
			this.outFields.addAll(Arrays.stream(outFields.split(",")).map(String::trim).collect(Collectors.toList()));
		}
		else  // isNull || isBlank
		{
			this.outFields.clear();
		}
		return this;
	}

	private QueryParameters withReturnCountOnly(String returnCountOnly)
	{
		if (isNotBlank(returnCountOnly))
		{
			isReturnCountOnly = Boolean.parseBoolean(returnCountOnly);
		}
		else
		{
			isReturnCountOnly = false;
		}
		return this;
	}

	private QueryParameters withReturnExtentOnly(String returnExtentOnly)
	{
		if (isNotBlank(returnExtentOnly))
		{
			isReturnExtentOnly = Boolean.parseBoolean(returnExtentOnly);
		}
		else
		{
			isReturnExtentOnly = false;
		}
		return this;
	}

	private QueryParameters withReturnDistinctValues(String returnDistinctValues)
	{
		if (isNotBlank(returnDistinctValues))
		{
			isReturnDistinctValues = Boolean.parseBoolean(returnDistinctValues);
		}
		else
		{
			isReturnDistinctValues = false;
		}
		return this;
	}

	private QueryParameters withStatistics(String outStatistics)
	{
		if (isNotBlank(outStatistics))
		{
			// A present value replaces any earlier statistics. A JSON parse failure is rethrown as
			// an invalid "outStatistics" parameter.
			this.outStatistics.clear();
			try
			{
				List<OutStatistic> outStatistic = mapper.readValue(outStatistics, new TypeReference<List<OutStatistic>>(){});
				List<Statistic> statistics = outStatistic.stream()
						.map(s -> new Statistic(s.getStatisticType(), s.getOnStatisticField(), s.getOutStatisticFieldName()))
						.collect(Collectors.toList());
				this.outStatistics.addAll(statistics);
			}
			catch (IOException e)
			{
				throw InsightsException.invalidParameters("outStatistics", e);
			}
		}
		return this;
	}

	private QueryParameters withWhere(String where)
	{
		if (isNotBlank(where))
		{
			// Only the exact text "1=1" is dropped, so "1 = 1" is kept as a filter. When it is
			// dropped, where stays null and hasWhere returns false.
			if ("1=1".equals(where)) 
			{
				// always true, so no filter is kept
			}
			else
			{
				this.where = where;
			}
		}
		return this;
	}

	private QueryParameters withInSR(String inSR)
	{
		// A blank value leaves inSR as it was, which is null during construction.
		com.esri.core.geometry.SpatialReference value = createSpatialReference(inSR);
		if (value != null)
		{
			this.inSR = value;
		}
		return this;
	}

	private QueryParameters withGeometry(String geometry)
	{
		if (isNotBlank(geometry))
		{
			try
			{
				// The geometry type is taken from the parsed geometry itself, not from any
				// separate geometryType parameter.
				this.geometry = GeometryEngine.jsonToGeometry(geometry);
				geometryType = GeometryType.fromEsri(this.geometry.getGeometry().getType());
				// 1. By default use geometry.spatialReference
				if (this.geometry.getSpatialReference() != null)
				{
					// The geometry's own spatial reference wins: it also replaces inSR, so getInSR
					// reports the reference the geometry actually uses.
					this.inSR = this.geometry.getSpatialReference();
				}
				// 2. Otherwise, use inSR
				else if (inSR != null)
				{
					this.geometry.setSpatialReference(inSR);
				}
				// 3. Otherwise, throw exception; it is caught below and the geometry is kept without a
				// spatial reference, which the filters read as the dataset's own
				else
				{
					throw new UnsupportedOperationException("unknown spatial reference for query input geomety");
				}
			}
			catch (UnsupportedOperationException noSpatialReference)
			{
				// the geometry is kept as it is
			}
			catch (Exception e)
			{
				// geometry that cannot be read is reported as an invalid geometry parameter
				throw InsightsException.invalidParameters("geometry", e);
			}
		}
		return this;
	}
	
	private QueryParameters withOutSR(String outSR)
	{
		// Resolved the same way as inSR. A blank value leaves outSR null.
		com.esri.core.geometry.SpatialReference value = createSpatialReference(outSR);
		if (value != null)
		{
			this.outSR = value;
		}
		return this;
	}

	private QueryParameters withMaxAllowableOffset(String maxAllowableOffset)
	{
		if (isNotBlank(maxAllowableOffset))
		{
			// A non-numeric value makes parseDouble throw NumberFormatException, which is not
			// wrapped, unlike outStatistics and geometry. The same holds for the other numeric
			// parameters below.
			this.maxAllowableOffset = Double.parseDouble(maxAllowableOffset);
		}
		return this;
	}
	
	private QueryParameters withPrecision(String precision)
	{
		if (isNotBlank(precision))
		{
			this.precision = Integer.parseInt(precision);
		}
		return this;
	}
	
	private QueryParameters withSpatialRel(String spatialRel)
	{
		if (isNotBlank(spatialRel))
		{
			this.spatialRel = SpatialRel.fromString(spatialRel);
		}
		else
		{
			// With no spatialRel given, INTERSECTS is the default, so getSpatialRel is never null
			// after construction.
			this.spatialRel = SpatialRel.INTERSECTS;
		}
		return this;
	}
	
	private QueryParameters withOrderByFields(String orderBys)
	{
		if (isNotBlank(orderBys))
		{
			// A present value replaces any earlier ordering, and OrderBy.toList parses the text.
			this.orderByFields.clear();
			this.orderByFields.addAll(OrderBy.toList(orderBys));
		}
		return this;
	}
	
	private QueryParameters withResultOffset(String resultOffset)
	{
		if (isNotBlank(resultOffset))
		{
			// parseInt accepts a signed value such as "-5", because this method does not check the
			// range.
			this.resultOffset = Integer.parseInt(resultOffset);
		}
		else
		{
			this.resultOffset = null;
		}
		return this;
	}
	
	private QueryParameters withGroupByFieldsForStatistics(String groupByFieldsForStatistics)
	{
		// Split and trimmed like outFields, but "*" gets no special handling here and would be
		// kept as a literal name.
		if (isNotBlank(groupByFieldsForStatistics))
		{
			this.groupByFieldsForStatistics.clear();
			List<String> ids = Arrays.stream(groupByFieldsForStatistics.split(",")).map(String::trim).collect(Collectors.toList());
			this.groupByFieldsForStatistics.addAll(ids);
		}
		return this;
	}
	
	private QueryParameters withResultRecordCount(String resultRecordCount)
	{
		if (isNotBlank(resultRecordCount))
		{
			this.resultRecordCount = Integer.parseInt(resultRecordCount);
		}
		return this;
	}

	private QueryParameters withBoxSize(String boxSize)
	{
		if (isNotBlank(boxSize))
		{
			this.boxSize = Double.parseDouble(boxSize);
		}
		return this;
	}
	
	private QueryParameters withClassificationDef(String classificationDef)
	{
		if (isNotBlank(classificationDef))
		{
			// Parsed with the shared JsonUtils helper rather than this class's mapper.
			this.classificationDef = JsonUtils.fromJson(classificationDef, ClassificationDef.class);
		}
		return this;
	}

	// Getters
	// -------

	public String getOutDataset()
	{
		// a new id on every call
		return UUID.randomUUID().toString();
	}

	/**
	 * Like the other list getters, returns a copy, so callers cannot change this object's lists.
	 */
	public List<Statistic> getOutStatistics()
	{
		return new ArrayList<Statistic>(this.outStatistics);	
	}

	public boolean hasOutStatistics()
	{
		return !outStatistics.isEmpty();	
	}
	
	public List<String> getGroupByFieldsForStatistics()
	{
		return new ArrayList<String>(this.groupByFieldsForStatistics);	
	}

	public List<String> getOutFields()
	{
		return new ArrayList<String>(this.outFields);	
	}

	public List<OrderBy> getOrderByFields()
	{
		return new ArrayList<OrderBy>(this.orderByFields);	
	}

	public boolean isReturnDistinctValues()
	{
		return isReturnDistinctValues;
	}

	public boolean isReturnCountOnly()
	{
		return this.isReturnCountOnly;
	}

	public boolean isReturnExtentOnly()
	{
		return this.isReturnExtentOnly;
	}

	public boolean isReturnGeometry()
	{
		return isReturnGeometry;
	}

	public String getWhere()
	{
		return where;
	}

	/**
	 * False for null and for the empty string, and so also false when the where value was "1=1".
	 */
	public boolean hasWhere()
	{
		return isNotBlank(where);
	}

	public com.esri.core.geometry.SpatialReference getInSR()
	{
		return inSR;
	}

	public MapGeometry getMapGeometry()
	{
		return geometry;
	}

	public boolean hasMapGeometry()
	{
		return geometry != null;
	}

	public GeometryType getGeometryType()
	{
		return geometryType;
	}

	public com.esri.core.geometry.SpatialReference getOutSR()
	{
		return outSR;
	}

	public Double getMaxAllowableOffset()
	{
		return maxAllowableOffset;
	}

	public Integer getPrecision()
	{
		return precision;
	}

	public SpatialRel getSpatialRel()
	{
		return spatialRel;
	}

	public Integer getResultOffset()
	{
		return resultOffset;
	}

	public Integer getResultRecordCount()
	{
		return resultRecordCount;
	}

	public Double getBoxSize()
	{
		return boxSize;
	}

	public boolean hasBoxSize()
	{
		return boxSize != null;
	}
	
	public ClassificationDef getClassificationDef()
	{
		return classificationDef;
	}
	
	/**
	 * An explicit defaultGeometryFieldName, already checked to exist, wins outright. Otherwise the
	 * method searches the dataset's fields.
	 */
	public com.esri.insights.api.analysis.Field getOutFieldGeometry()
	{
		if (defaultGeometryFieldName != null) return dataset.getField(defaultGeometryFieldName);
		List<com.esri.insights.api.analysis.Field> fields = dataset.getFields();
		// Keeps the GEOMETRY fields, limited to the outFields when outFields is non-empty, and
		// requires exactly one match. For example, with geometry fields g1 and g2 and outFields
		// [g1, name], g1 is returned. With empty outFields both match, so IllegalStateException is
		// thrown, and it is also thrown when nothing matches.
		return fields.stream()
				.filter(f -> f.getType() == FieldType.GEOMETRY)
				.filter(f -> getOutFields().isEmpty() || getOutFields().contains(f.getName()))
				.collect(Collectors.collectingAndThen(Collectors.toList(), list -> {if (list.size() != 1) throw new IllegalStateException("Dataset must have exactly one geometryfield to be queried, if not specified."); return list.get(0);}));
	}
}

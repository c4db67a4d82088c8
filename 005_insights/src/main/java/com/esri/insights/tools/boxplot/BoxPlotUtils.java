/*
 * Defines the fixed schema of a box-plot result table as FeatureClass.Field entries. getFields
 * returns them in a set order: the object id, then a category field only when a category field is
 * given, then the lower whisker (lowMin, lowMax, lowCount), then the box (minimum, maximum, q1,
 * median, q3), then the upper whisker (highMin, highMax, highCount). That makes 12 fields with a
 * category and 11 without. Every field's alias equals its name.
 */
package com.esri.insights.tools.boxplot;

import com.esri.insights.FeatureClass;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;

import java.util.ArrayList;
import java.util.List;

public class BoxPlotUtils {
	private BoxPlotUtils() {
		// Throwing here as well blocks creation through reflection, which can get past the private
		// modifier.
		throw new IllegalStateException("Should not be able to instantiate this utility class");
	}

	/**
	 * Output column names; each is used as both name and alias in getFields.
	 */
	public final static String OUT_OID = "objectid";
	public final static String OUT_category = "category";
	public final static String OUT_lowMin = "lowMin";
	public final static String OUT_lowMax = "lowMax";
	public final static String OUT_lowCount = "lowCount";
	public final static String OUT_minimum = "minimum";
	public final static String OUT_q1 = "q1";
	public final static String OUT_median = "median";
	public final static String OUT_q3 = "q3";
	public final static String OUT_maximum = "maximum";
	public final static String OUT_highMin = "highMin";
	public final static String OUT_highMax = "highMax";
	public final static String OUT_highCount = "highCount";

	/**
	 * categoryField may be null, and then no category column is added. The two count columns are
	 * integers and every other value column is a double.
	 */
	public static List<FeatureClass.Field> getFields(final Dataset.Field categoryField) {
		final List<FeatureClass.Field> fields = new ArrayList<>();
		final FeatureClass.Field oid = new FeatureClass.Field();
		oid.name = OUT_OID;
		oid.alias = OUT_OID;
		oid.type = esriFieldType.esriFieldTypeOID;
		fields.add(oid);
		if (categoryField != null) {
			// same type as the category field
			final FeatureClass.Field category = new FeatureClass.Field();
			category.name = OUT_category;
			category.alias = OUT_category;
			// The category column copies its type from the input field, so text or numeric
			// categories keep their type.
			category.type = categoryField.getType();
			fields.add(category);
		}
		// lower whisker
		final FeatureClass.Field lowMin = new FeatureClass.Field();
		lowMin.name = OUT_lowMin;
		lowMin.alias = OUT_lowMin;
		lowMin.type = esriFieldType.esriFieldTypeDouble;
		fields.add(lowMin);
		final FeatureClass.Field lowMax = new FeatureClass.Field();
		lowMax.name = OUT_lowMax;
		lowMax.alias = OUT_lowMax;
		lowMax.type = esriFieldType.esriFieldTypeDouble;
		fields.add(lowMax);
		final FeatureClass.Field lowCount = new FeatureClass.Field();
		lowCount.name = OUT_lowCount;
		lowCount.alias = OUT_lowCount;
		lowCount.type = esriFieldType.esriFieldTypeInteger;
		fields.add(lowCount);
		// box
		final FeatureClass.Field minimum = new FeatureClass.Field();
		minimum.name = OUT_minimum;
		minimum.alias = OUT_minimum;
		minimum.type = esriFieldType.esriFieldTypeDouble;
		fields.add(minimum);
		// In the list, maximum comes right after minimum, before q1, median and q3, so code that
		// reads columns by position must follow this order and not the box order.
		final FeatureClass.Field maximum = new FeatureClass.Field();
		maximum.name = OUT_maximum;
		maximum.alias = OUT_maximum;
		maximum.type = esriFieldType.esriFieldTypeDouble;
		fields.add(maximum);
		final FeatureClass.Field q1 = new FeatureClass.Field();
		q1.name = OUT_q1;
		q1.alias = OUT_q1;
		q1.type = esriFieldType.esriFieldTypeDouble;
		fields.add(q1);
		final FeatureClass.Field median = new FeatureClass.Field();
		median.name = OUT_median;
		median.alias = OUT_median;
		median.type = esriFieldType.esriFieldTypeDouble;
		fields.add(median);
		final FeatureClass.Field q3 = new FeatureClass.Field();
		q3.name = OUT_q3;
		q3.alias = OUT_q3;
		q3.type = esriFieldType.esriFieldTypeDouble;
		fields.add(q3);
		// upper whisker
		final FeatureClass.Field highMin = new FeatureClass.Field();
		highMin.name = OUT_highMin;
		highMin.alias = OUT_highMin;
		highMin.type = esriFieldType.esriFieldTypeDouble;
		fields.add(highMin);
		final FeatureClass.Field highMax = new FeatureClass.Field();
		highMax.name = OUT_highMax;
		highMax.alias = OUT_highMax;
		highMax.type = esriFieldType.esriFieldTypeDouble;
		fields.add(highMax);
		// highCount is the last field; any new column added after it goes to the end of the
		// schema.
		final FeatureClass.Field highCount = new FeatureClass.Field();
		highCount.name = OUT_highCount;
		highCount.alias = OUT_highCount;
		highCount.type = esriFieldType.esriFieldTypeInteger;
		fields.add(highCount);
		return fields;
	}
}

/*
 * Holds a list of value, count and frequency records. The constructor and getRecords each copy the
 * list, so changes to the list passed in or handed back do not reach the held one.
 */
package com.esri.insights.api.featurelayer;

import java.util.ArrayList;
import java.util.List;

public class Frequencies
{
	private List<Record> records;
	
	public Frequencies(List<Record> records)
	{
		this.records = new ArrayList<Record>(records);
	}
	
	public List<Record> getRecords()
	{
		return new ArrayList<Record>(records);
	}
	
	/**
	 * One row of results: a numeric value, how many times it occurs, and its frequency. All three
	 * fields are final and set once by the constructor.
	 */
	public static class Record<N extends Number>
	{
		private final N value;
		private final long count;
		private final double frequency;
		
		public Record(N value, long count, double frequency)
		{
			this.value = value;
			this.count = count;
			this.frequency = frequency;
		}

		public N getValue()
		{
			return value;
		}

		public long getCount()
		{
			return count;
		}

		public double getFrequency()
		{
			return frequency;
		}
		
	}
	
	
}

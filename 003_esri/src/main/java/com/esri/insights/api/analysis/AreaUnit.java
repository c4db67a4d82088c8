/*
 * Defines two area units whose JSON form, set by Jackson's JsonProperty, matches the name each
 * returns from getName.
 */
package com.esri.insights.api.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum AreaUnit {
	@JsonProperty("SquareMiles")
	SQUARE_MILES("SquareMiles"),
	@JsonProperty("SquareKilometers")
	SQUARE_KILOMETERS("SquareKilometers");

	private String name;

	AreaUnit(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

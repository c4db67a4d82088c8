/*
 * Holds one item read from JSON by Jackson, skipping unknown keys; the fields are set once in the
 * constructor and only read back through the getters.
 */
package com.esri.insights.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceItem {
	private final String id;
	private final String owner;
	private final String serviceName;
	private final String title;

	/**
	 * Jackson builds the object through this constructor, and a key absent from the JSON leaves
	 * its field null; the JSON key "name" fills serviceName.
	 */
	public WorkspaceItem(@JsonProperty("id") String id,
			@JsonProperty("owner") String owner,
			@JsonProperty("name") String serviceName,
			@JsonProperty("title") String title) {
		this.id = id;
		this.owner = owner;
		this.serviceName = serviceName;
		this.title = title;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}
}

/*
 * Identifies a pooled connection by an id plus a settings map, so keys built from the same id and
 * equal settings find the same cache entry.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.api.utils.ListUtils;

import java.util.Map;
import java.util.Objects;

class PoolKey {
	private final String id;
	private final Map<String, String> settings;

	PoolKey(String id, Map<String, String> settings) {
		this.id = id;
		this.settings = ListUtils.newMap(settings);
	}

	public String getId() {
		return id;
	}

	public Map<String, String> getSettings() {
		return ListUtils.newMap(settings);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PoolKey key = (PoolKey) o;
		// Both fields take part in equality and in the hash, so any difference in a setting yields
		// a separate pool.
		return Objects.equals(id, key.id) && Objects.equals(settings, key.settings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, settings);
	}
}

/*
 * Defines a closeable writer that takes one record per call, as attribute values plus a geometry,
 * and a Field type describing each attribute column by name, value type and optional length.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Geometry;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nullable;

public interface ShapefileWriter extends Closeable {

	void write(Object[] attributes, Geometry geometry) throws IOException;

	class Field {
		private final String name;
		private final DBaseDataType.JavaType type;
		private final Integer length;

		/**
		 * A null length is allowed; ZipOutputstreamShapefileWriter turns it into -1 when it builds
		 * the DBF field descriptor.
		 */
		public Field(String name, DBaseDataType.JavaType type, @Nullable Integer length) {
			this.name = name;
			this.type = type;
			this.length = length;
		}

		public String getName() {
			return name;
		}

		public DBaseDataType.JavaType getType() {
			return type;
		}

		@Nullable
		public Integer getLength() {
			return length;
		}
	}
}

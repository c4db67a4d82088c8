/*
 * Loads a stream of features into a newly created SQL Server table and returns the table name.
 * loadData chooses the path based on hasGeometry. On the geometry path, rows go through a batched
 * parameterized INSERT, and geometry is built server-side with STGeomFromWKB. Otherwise the
 * driver's SQLServerBulkCopy pulls rows from SQLServerBulkRecordWrapper, which turns each feature
 * into an Object array. Both paths create the table first and keep the connection busy with
 * "SELECT 1" through KeepConnectionAlive during the load. Both also close the dialect's connection
 * when they finish.
 */
package com.esri.ads2.dialect.impl.sqlserver.copy;

import com.esri.ads.dialect.IBulkRecordMetadata;
import com.esri.ads.dialect.IColumnMetadata;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads2.dialect.copy.BulkCopy;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerFunctions;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkt;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.insights.jdbc.KeepConnectionAlive;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public class BulkCopySQLServer extends BulkCopy {
	/**
	 * The factory and WKT exporter are shared statics; the record wrapper uses them to turn
	 * feature geometry into WKT text.
	 */
	protected static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
	protected static OperatorExportToWkt operatorExport = (OperatorExportToWkt) operatorFactory.getOperator(Operator.Type.ExportToWkt);

	public BulkCopySQLServer() {
		super(new SQLServerFunctions());
	}

	@Override
	public String loadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		if (hasGeometry(md)) {
			return insertLoadData(md, outputSchemaName, outputTableName, dialect, featureSet);
		} else {
			return bulkLoadData(md, outputSchemaName, outputTableName, dialect, featureSet);
		}
	}

	/**
	 * Each chunk of 500 rows is committed separately. A failure rolls back only the uncommitted
	 * chunk, and it leaves the created table in place with the rows committed so far.
	 */
	public String insertLoadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		String table = createTable(md, outputSchemaName, outputTableName, dialect);
		// The default is true, so the finally block restores a sane value even when reading the
		// real setting never happened.
		boolean autocommit=true;
		Connection conn = dialect.getConnection();
		try {
			try (KeepConnectionAlive keepConnectionAlive = new KeepConnectionAlive(conn,"SELECT 1");
					PreparedStatement ps = conn.prepareCall(getPrepereadInsertStatement(md, table))) {
				keepConnectionAlive.start();
				autocommit = conn.getAutoCommit();
				// Auto-commit is switched off so each executeBatch is committed as one unit by the
				// explicit commit calls below.
				conn.setAutoCommit(false);
				int batchSize = 500;
				int count = 0;
				while (featureSet.hasNext()) {
					Feature f = featureSet.next();
					int fieldIdx = 0;
					// Parameter positions follow md.getColumns() order plus one. This must match
					// the column and placeholder order built by getPrepereadInsertStatement.
					for (int i=0;i<md.getColumns().size();i++) {
						IColumnMetadata col = md.getColumns().get(i);
						StatementParameter parameter;
						if (col.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
							parameter = new StatementParameter(f.geometry.orElse(null));
						} else if ((col.getEsriType() == esriFieldType.esriFieldTypeDate) && (f.attributes.get(col.getName()) instanceof Long)) {
							parameter = new StatementParameter(new Timestamp((Long)f.attributes.get(col.getName())));
						} else {
							parameter = new StatementParameter(f.attributes.get(col.getName()));
						}
						if(parameter.value==null) {
							// Nulls are bound with the column's JDBC type instead of going through
							// setPreparedStatementValue.
							ps.setNull(fieldIdx+1,col.getColumnType());
						} else {
							dialect.setPreparedStatementValue(conn, ps, parameter, fieldIdx+1);
						}
						fieldIdx++;
					}
					ps.addBatch();
					// Parameters are cleared after each row so nothing carries over to the next
					// feature.
					ps.clearParameters();
					count++;
					if (count==batchSize) {
						ps.executeBatch();
						conn.commit();
						count = 0;
					}
				}
				// The last partial batch is flushed here; 1,234 features give two batches of 500
				// and a final batch of 234.
				if (count>0) {
					ps.executeBatch();
					conn.commit();
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException re) {
					//ignore, the original exception is reported
				}
				throw dialect.convertSQLExceptionToADS(e);
			}
		} finally {
			try {
				// Auto-commit is restored before the connection is closed, and a failure here is
				// also converted to an ADS exception.
				conn.setAutoCommit(autocommit);
				conn.close();
			} catch (SQLException e) {
				throw dialect.convertSQLExceptionToADS(e);
			}
		}
		return table;
	}

	/**
	 * The table is created first; if anything other than an SQLException is thrown during the
	 * copy, the table is dropped and the error is rethrown.
	 */
	public String bulkLoadData(IBulkRecordMetadata md, String outputSchemaName, String outputTableName, AbstractSQLDialect dialect, Iterator<Feature> featureSet) {
		String table = createTable(md, outputSchemaName, outputTableName, dialect);
		SQLServerBulkRecordWrapper wrapper = new SQLServerBulkRecordWrapper(md, featureSet);
		Connection pooledConnection = dialect.getConnection();
		Connection unwrapped = pooledConnection;
		try {
			// If the pool's connection can be unwrapped, the bulk copy receives the underlying
			// connection; otherwise it uses the pooled one.
			if (pooledConnection.isWrapperFor(Connection.class)) unwrapped = pooledConnection.unwrap(Connection.class);
		} catch (SQLException e) {
			unwrapped = pooledConnection;
		}
		// Declaring localPooledConnection as a resource makes the pooled connection close when the
		// block exits, after the bulk copy closes.
		try(KeepConnectionAlive keepConnectionAlive = new KeepConnectionAlive(pooledConnection, "SELECT 1")
			; Connection localPooledConnection=pooledConnection
			; SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(unwrapped)
		) {
			keepConnectionAlive.start();
			bulkCopy.setDestinationTableName(table);
			bulkCopy.getBulkCopyOptions().setBulkCopyTimeout(60000);
			bulkCopy.getBulkCopyOptions().setBatchSize(500);
			bulkCopy.writeToServer(wrapper);
			// The first column whose database type is geometry or geography gets its SRID set on
			// every row once the copy ends.
			IColumnMetadata geocol = md.getColumns().stream().filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry") || col.getDBTypeName().equalsIgnoreCase("geography")).findFirst().orElse(null);
			if (geocol!=null) {
				try (Statement stmt = unwrapped.createStatement()) {
					MessageFormat mf = new MessageFormat("UPDATE {0} SET {1}.STSrid = {2}");
					// The SRID is passed as a String because MessageFormat would otherwise apply
					// locale grouping, turning 102100 into "102,100".
					Object[] params = {table, qualifyUtil.qualify(geocol.getName()), Integer.toString(geocol.getSrid())};
					String setSrid = mf.format(params);
					stmt.executeUpdate(setSrid);
				}
			}
		} catch (SQLException e) {
			throw dialect.convertSQLExceptionToADS(e);
		} catch (Throwable t) {
			//ping the connection
			try (Statement stmt = unwrapped.createStatement()) {
				stmt.execute("SELECT 1");
			} catch (SQLException ignore) {
				//ignore, most likely already closed and all bets are off
			}
			if (table!=null) {
				try {
					dialect.drop(RelationalCatalogDelegate.createCatalogId(outputSchemaName, outputTableName));
				} catch (Exception e) {
					//ignore
				}
				table = null;
			}
			throw t;
		}
		return table;
	}

	/**
	 * Builds an INSERT with one placeholder per metadata column, in metadata order. For a name
	 * column plus a shape geometry column with SRID 4326, it gives "INSERT INTO t (name,shape)
	 * VALUES (?,geometry::STGeomFromWKB(?, 4326))", with the column names qualified.
	 */
	String getPrepereadInsertStatement(IBulkRecordMetadata md, String table) {
		String insertTemplate = "INSERT INTO ${table} (${columns}) VALUES (${values})",
		geomTemplate = "geometry::STGeomFromWKB(?, ${srid})",
		geogTemplate = "geography::STGeomFromWKB(?, ${srid})";
		IColumnMetadata geocol = md.getColumns().stream().filter(col -> col.getDBTypeName().equalsIgnoreCase("geometry") || col.getDBTypeName().equalsIgnoreCase("geography")).findFirst().orElse(null);
		Map<String,String> data = new HashMap<>();
		ArrayList<String> columns = new ArrayList<String>(), values = new ArrayList<String>();
		md.getColumns().forEach(col -> {
			if (col.getEsriType() == esriFieldType.esriFieldTypeGeometry) {
				columns.add(qualifyUtil.qualify(col.getName()).SQL());
				Map<String,String> geovalue = new HashMap<>();
				// The SRID comes from the first column whose database type is geometry or
				// geography, found above.
				geovalue.put("srid",Integer.toString(geocol.getSrid()));
				String geom;
				if (col.getDBTypeName().equalsIgnoreCase("geometry")) {
					geom = StringSubstitutor.replace(geomTemplate,geovalue);
				} else {
					geom = StringSubstitutor.replace(geogTemplate,geovalue);
				}
				values.add(geom);
			}
			else {
				columns.add(qualifyUtil.qualify(col.getName()).SQL());
				values.add("?");
			}
		});
		data.put("table",table);
		data.put("columns",String.join(",",columns));
		data.put("values",String.join(",",values));
		return StringSubstitutor.replace(insertTemplate,data);
	}

	/**
	 * Feeds SQLServerBulkCopy one row per feature. Ordinals run from 1 to the column count, and
	 * every per-column getter maps ordinal i to metadata column i-1.
	 */
	class SQLServerBulkRecordWrapper implements ISQLServerBulkData {
		IBulkRecordMetadata md;
		Iterator<Feature> featureSet;
		Object[] curr;
		Set<Integer> ordinals;

		public SQLServerBulkRecordWrapper(IBulkRecordMetadata md, Iterator<Feature> featureSet) {
			this.md = md;
			this.featureSet = featureSet;
			this.ordinals = new HashSet<>();
			for(int i=1;i<=md.getColumns().size();i++) {
				ordinals.add(i);
			}
		}

		public Set<Integer> getColumnOrdinals() {
			return this.ordinals;
		}

		public String getColumnName(int i) {
			return md.getColumns().get(i-1).getName();
		}

		public int getColumnType(int i) {
			return md.getColumns().get(i-1).getColumnType();
		}

		public int getPrecision(int i) {
			return md.getColumns().get(i-1).getPrecision();
		}

		public int getScale(int i) {
			return md.getColumns().get(i-1).getScale();
		}

		public Object[] getRowData() {
			return curr;
		}

		/**
		 * Each call pulls the next feature and caches its converted row, which getRowData returns
		 * until the next call.
		 */
		public boolean next() throws SQLServerException {
			if (featureSet.hasNext()) {
				curr = featureToObjectArray(featureSet.next());
				return true;
			}
			return false;
		}

		Object[] featureToObjectArray(Feature feature){
			// For a feature with geometry, the row is the attribute map's values in iteration
			// order followed by the WKT text. Metadata order and the type conversions below are
			// not applied to it.
			if (feature.geometry.isPresent()) {
				Geometry geom = feature.geometry.get();
				String hgeom= operatorExport.execute(0,geom,null);
				ArrayList<Object> newcurr = new ArrayList<>(feature.attributes.values());
				newcurr.add(hgeom);
				curr = newcurr.toArray();
				return curr;
			}
			// Without geometry, the row holds one value per metadata column in metadata order,
			// looked up by column name, and missing attributes become null.
			return md.getColumns().stream().map(column -> {
				Object col = feature.attributes.get(column.getName());
				if (col==null) return null;
				// A blank string in a date column is sent as null.
				if(column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof String && (StringUtils.isBlank((String)col))){
					return null;
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeDate && col instanceof Long){
					// Epoch milliseconds are turned into GMT wall-clock time, so 0 becomes the
					// Timestamp 1970-01-01 00:00:00 regardless of the JVM's zone.
					ZonedDateTime gmt = ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long)col), ZoneId.of("GMT"));
					return Timestamp.valueOf(gmt.toLocalDateTime());
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeDouble) {
					if (col instanceof Double) return col;
					if (col instanceof Number) return ((Number)col).doubleValue();
					// Text that is not numeric makes Double.parseDouble throw
					// NumberFormatException.
					return Double.parseDouble(col.toString());
				}
				if (column.getEsriType() == esriFieldType.esriFieldTypeInteger) {
					// intValue truncates, so 3.9 becomes 3, and a Long outside the int range
					// wraps. The text "3.9" makes Integer.parseInt throw.
					if (col instanceof Number) return ((Number)col).intValue();
					return Integer.parseInt(col.toString());
				}
				return col;
			}).collect(Collectors.toList()).toArray();
		}
  }
}

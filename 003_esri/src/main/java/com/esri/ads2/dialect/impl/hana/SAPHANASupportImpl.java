package com.esri.ads2.dialect.impl.hana;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.IndexInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.dialect.impl.hana.queries.IgnoreSchemaQuery;
import com.esri.ads2.dialect.impl.hana.queries.TimeSeriesQuery;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.MaterializeQueryConfig;
import com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;
import com.esri.ads2.queries.impl.histogram.HistogramQuery;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.fasterxml.jackson.databind.util.ByteBufferBackedInputStream;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.json.JSONArray;
import org.json.JSONException;

public class SAPHANASupportImpl extends AbstractSQLDialect implements IAdvancedCapabilities, IWritebackSupport
{
    private final FunctionDialect registry;
    private final QualifyUtil qualifyUtil;

    // check the version of HANA DB to apply the right implementation
    private final int majorDBVersion = checkDBVersion();

	public SAPHANASupportImpl( DataSource dataSource )
    {
        // The majorDBVersion initializer runs right after this super call and before the body
        // below, so the data source must already be set by super. A version check that fails makes
        // construction throw.
        super(dataSource);

        // if the HANA DB release is 1 then apply the HANA 1.x dialect
        if(majorDBVersion == 1)
        {
            // Major version 1 gets the older function dialect. Any other accepted major, 2 or
            // higher, gets the default dialect.
            registry = new SAPHANAFunctionDialect12andUnder();
        }
        else // default case is to apply the HANA2 DB capabilities
        {
            registry = new SAPHANAFunctionDialect();
        }

        // Built from the chosen registry, so identifier quoting follows the detected version.
        qualifyUtil = new QualifyUtil(registry);
	}

	@Override
	public FunctionDialect getFunctionDialectImpl()
	{
		return registry;
	}

	@Override
	public IQueryAssembler getAssembler(IFeatureLayer view)
	{
		return new HANAQueryAssembler();
	}

    @Override
    public esriFieldType getEsriFieldType(int nativeType, String nativeTypeName)
    {
        return registry.toEsriType(nativeType, nativeTypeName);
    }

    @Override
	public void setPreparedStatementValue(Connection connection, PreparedStatement statement, StatementParameter parameter, int index) throws SQLException
	{
		// Geometry values are bound as WKB bytes through a binary stream. All other values use the
		// base class binding.
		if (parameter.value instanceof Geometry)
		{
			OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
			OperatorExportToWkb ExportToWkb = (OperatorExportToWkb) factory.getOperator(Operator.Type.ExportToWkb);
			ByteBuffer buffer = ExportToWkb.execute(0, (Geometry) parameter.value, null);
			ByteBufferBackedInputStream inputStream = new ByteBufferBackedInputStream(buffer);
			statement.setBinaryStream(index, inputStream);
		}
		else
		{
            super.setPreparedStatementValue(connection, statement, parameter, index);
		}
	}

    @Override
    public ResultSet geometryType(Connection connection, ICatalogFieldInfo sourceField)
    {
        FunctionDialect dialect = getFunctionDialectImpl();
        QualifyUtil qualifier = new QualifyUtil(dialect);
        String column = qualifier.fullColumn(sourceField).toString();
        String table = qualifier.fullTable(sourceField).toString();

        // First step: read the SRID and type of the first non-null geometry. TOP 1 limits this to
        // one row. If the column has no non-null values, srid stays 0 and the type stays blank, so
        // the second query looks up SRS_ID 0.
        String geometryTypeQuery = " SELECT TOP 1  ${column}.ST_SRID() AS \"SRID\", ${column}.ST_GEOMETRYTYPE() AS \"TYPE\" FROM ${table} WHERE ${column} IS NOT NULL";

        Map<String, String> params = new HashMap<>();
        params.put("column", column);
        params.put("table", table);
        StrSubstitutor substitutor = new StrSubstitutor(params);
        String sql = substitutor.replace(geometryTypeQuery);

        // This result set is closed by try-with-resources. The one returned below stays open and
        // belongs to the caller.
        try(ResultSet resultSet = executeQuery(connection, new Expression(sql)))
        {
            int srid = 0;
            String geometryType = "";
            if (resultSet.next())
			{
                 srid = resultSet.getInt("SRID");
                 geometryType = resultSet.getString("TYPE");
          	}

            /* Example:
             * SELECT 'POINT' AS TYPE, 0 AS SRID , "srs"."ORGANIZATION" AS "AUTH_NAME", "srs"."ORGANIZATION_COORDSYS_ID" AS "AUTH_SRID", "srs"."DEFINITION" AS "SRTEXT" FROM "SYS"."ST_SPATIAL_REFERENCE_SYSTEMS" "srs" WHERE "srs"."SRS_ID"=0
             * */
            String finalQuery = " SELECT  '${geometryType}' AS TYPE, ${srid} AS SRID , \"srs\".\"ORGANIZATION\" AS \"AUTH_NAME\", \"srs\".\"ORGANIZATION_COORDSYS_ID\" AS \"AUTH_SRID\", \"srs\".\"DEFINITION\" AS \"SRTEXT\" FROM \"SYS\".\"ST_SPATIAL_REFERENCE_SYSTEMS\" \"srs\" WHERE \"srs\".\"SRS_ID\" = ${srid}";
            params = new HashMap<>();
            params.put("geometryType", geometryType);
            params.put("srid", String.valueOf(srid));
            StrSubstitutor sub2 = new StrSubstitutor(params);
            String sridSql = sub2.replace(finalQuery);
            return executeQuery(connection, new Expression(sridSql));
        }
        catch (SQLException e)
        {
            throw convertConnectionExceptionToADS(e);
        }
    }

    @Override
    public ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogramInfo) throws Exception
    {
        // execute histogram query
        HistogramQuery query = new HistogramQuery(getFunctionDialectImpl(), histogramInfo, featureLayer);
        SQLPart histogramQuery = query.assemble(getAssembler(featureLayer));
        return executeQuery(histogramQuery);
    }

    @Override
    public ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeSeriesInfo) throws Exception
    {
        TimeSeriesQuery query = new TimeSeriesQuery(getFunctionDialectImpl(), timeSeriesInfo, featureLayer.getView());
        SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }

    @Override
    public ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception
    {
        BoxPlotQueryBase query = new BoxPlotQueryBase(getFunctionDialectImpl(), boxPlotParameters, featureLayer.getView());
        SQLPart querySqlPart = query.assemble(getAssembler(featureLayer), true);
        return executeQuery(querySqlPart);
    }

    @Override
    public Set<String> getIgnoredSchemas()
    {
        try
        {
            // The excludeSchemas property must be a JSONArray if present. If it is absent, only
            // the query results below are used. The Set merges duplicates from both sources.
            JSONArray excludeSchemas = (JSONArray) this.properties.get("excludeSchemas");
            Set<String> schemas = new HashSet<>();

            // add schemas to exclude from catalog
            if (excludeSchemas != null)
            {
                for (int i = 0; i < excludeSchemas.length(); i++)
                {
                    schemas.add(excludeSchemas.getString(i));
                }
            }

            IgnoreSchemaQuery query = new IgnoreSchemaQuery(getFunctionDialectImpl());
            // getAssembler ignores its argument, so null is accepted here.
            SQLPart querySqlPart = query.assemble(getAssembler(null), true);
            try (Connection connection = getConnection(); ResultSet rs = executeQuery(connection, querySqlPart))
            {
                // add the schemas returned by the ignore-schema query
                while (rs.next())
                {
                    schemas.add(rs.getString(1));
                }
            }

            return schemas;
        }
        catch (JSONException e)
        {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        catch (SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
    }

	@Override
	public ADSInternalException convertConnectionExceptionToADS( SQLException e, String... details )
	{
		// These are HANA driver error codes. -709 and -813 both map to the invalid-host message.
		// Unlisted codes become a generic database error without the localized text.
		switch ( e.getErrorCode() )
		{
		case -708: // Invalid database name.
			return new ADSInternalException( MessageCodes.ADS_SQL_INVALID_DATABASE_NAME, e, e.getLocalizedMessage() );

		case -709: // Invalid host
			// fall through
        case -813: // Invalid host
		{
			return new ADSInternalException( MessageCodes.ADS_SQL_INVALID_HOST, e, e.getLocalizedMessage() );
		}

		case 10: // Invalid credentials
		{
			return new ADSInternalException( MessageCodes.ADS_SQL_INVALID_CREDENTIALS, e, e.getLocalizedMessage() );
		}

		default:
		{
			return new ADSInternalException( MessageCodes.ADS_SQL_DATABASE_ERROR, e );
		}
		}
	}

    @Override
    public IEntityInfo entityInfo(String entityCatalogId)
    {
        return getCatalogSupport().entityInfo(entityCatalogId);
    }

    /**
     * check the SAP HANA DB version and throw exception if the version is below 1.0.112
     * for other cases the method returns the major version
     * @return the major version of the HANA DB {int majorVersion}
     */
    private int checkDBVersion()
    {
        // This runs from a field initializer during construction. It opens its own connection and
        // closes it before returning.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement())
        {
			/**
			 * Example: version 1.00.112.00.1516714098
			 * yields major = 1, minor = 00, patch = 112
			 */
            String dbVersionQuery = "select substr_before (version, '.') as major, substr_before (substr_after (version, '.'), '.') as minor, substr_before (substr_after (substr_after (version, '.'), '.') , '.') as patch from m_database;";

            try (ResultSet rs = statement.executeQuery(dbVersionQuery))
            {
                rs.next();

                // check the major, minor, patch
                int majorVersion = Integer.parseInt(rs.getString(1));
                final int minor = Integer.parseInt(rs.getString(2));
                final int patch = Integer.parseInt(rs.getString(3));

				/*
				 * for HANA Database only the major version 1 is to be
				 * considered
				 * (if the major version is not 1 then it is assumed that it is
				 * HANA 2.0.x)
				 * and the minor should be 0 with patch 112
				 */
                if (majorVersion < 1 || majorVersion == 1 && minor == 0 && patch < 112)
                {
                    throw new ADSInternalException(MessageCodes.ADS_SQL_INVALID_DB_RELEASE);
                }

                return majorVersion;
            }
        }
        catch (SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public String isWritable()
    {
        String ownedSchema = null;
        // Lists the schemas where the current user holds a valid CREATE ANY privilege.
        final String schemaOwnershipQuery = "SELECT \"SCHEMA_NAME\" FROM \"PUBLIC\".\"EFFECTIVE_PRIVILEGES\" WHERE  \"USER_NAME\" = CURRENT_USER AND \"PRIVILEGE\" = 'CREATE ANY'  AND \"IS_VALID\" = 'TRUE'";

        try (Connection connection = getConnection(); Statement statement = connection.createStatement();)
        {
            try (ResultSet rs = statement.executeQuery(schemaOwnershipQuery))
            {
                // Only the first row is used, and the query has no ORDER BY. A null return means
                // no schema qualifies.
                if (rs.next())
                {
                    ownedSchema = rs.getString(1);
                }
            }
        }
        catch (SQLException e)
        {
            throw convertSQLExceptionToADS(e);
        }
        catch (Exception e)
        {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }

        return ownedSchema;
    }

    //----------Write Back API implementation------------
    /**
     * Materialize the filtered result of a feature layer into a table in the
     * target schema in HANA DB
     *
     * Steps:
     * <p>
     * 1-Create a Table by doing a select query on the existing table with the
     * filters applied 2-Set the object id column NOT NULL 3-Add the object id
     * column as primary key
     *
     * @param featureLayer The feature layer
     * @param catalogId    The catalog id of the output table
     *
     * @return the catalogId of materialized feature layer
     */
    @Override
	public String materialize(final IFeatureLayer featureLayer, final String catalogId)
    {
        // unescapeEntity yields schema at [0] and table at [1]. The returned id is rebuilt from
        // these two parts.
        final String[] tableNameParts = RelationalCatalogDelegate.unescapeEntity(catalogId);
        final String schemaName = tableNameParts[0];
        final String outputTableName = tableNameParts[1];
        boolean isMaterialized = false;

		try
        {
            createTable(featureLayer, schemaName, outputTableName);
            // Set only after createTable returns, so the rollback drop below runs only when the
            // table exists. If the INSERT fails inside createTableInsert, that method drops the
            // table itself.
            isMaterialized = true;

          /*
			    * Table is created and populated. Now make the object id
			    * column the primary key.
			    */
          QualifyUtil qUtil = new QualifyUtil(registry);
          String oidFieldName = featureLayer.getObjectIdField().getName();
          // The type is read back so the ALTER below can restate the column type alongside NOT
          // NULL.
          String oidFieldDataType = getFieldDataType(catalogId, oidFieldName);
          // The column is made NOT NULL first, and the primary key is added on it afterwards.
          setOIDNotNull(schemaName, outputTableName, oidFieldName,  oidFieldDataType, qUtil);
          createOidIndex(schemaName, outputTableName, featureLayer.getObjectIdField().getName(), qUtil);

        }
        catch (Exception e)
        {
            if (isMaterialized)
            {
                drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
            }

            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        return RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName);
    }

    @Override
    public void drop(String entityId)
    {
        final String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        final String dropTableQuery;
        dropTableQuery = "DROP TABLE " + qualifyUtil.combineWithDots(entity[0], entity[1]);

        execute(dropTableQuery);
    }

    @Override
    public void createIndex( String entityId, String[] fieldNames)
	{
	    QualifyUtil qUtil = new QualifyUtil(registry);
        String[] entity = RelationalCatalogDelegate.unescapeEntity(entityId);
        // Fields {"A","B"} give "IDX_A_B", 7 characters. 120 random alphanumerics are then
        // appended, for 127 in total. The random part keeps repeated calls on the same fields from
        // reusing a name. If the base name is longer than 127, randomAlphanumeric gets a negative
        // count and throws IllegalArgumentException.
        String indexName = "IDX_" + StringUtils.join(fieldNames, "_");
        String uniqueIndexName = indexName + RandomStringUtils.randomAlphanumeric(127 - indexName.length());
        String createIndexQuery = "CREATE INDEX " + qUtil.qualify(uniqueIndexName)+ " ON " + qUtil.combineWithDots(entity[0], entity[1]) + " (";
        ArrayList<String> fieldNamesQualified = new ArrayList<>();
        for (String f : fieldNames)
            fieldNamesQualified.add(qUtil.qualify(f).SQL());
        createIndexQuery += StringUtils.join(fieldNamesQualified, ", ");
        createIndexQuery += ")";
        execute(createIndexQuery);
    }

    private void createTable(final IFeatureLayer featureLayer, final String schemaName, final String outputTableName)
    {
        // All fields are selected. Geometry is returned only when the layer has a geometry field.
        FeatureLayerParameterBuilder builder = new FeatureLayerParameterBuilder( featureLayer).setOutFields("*");

        if (featureLayer.getGeometryField() != null)
        {
            builder.setReturnGeometry("true");
		}
		else
		{
            builder.setReturnGeometry("false");
		}

		IFeatureLayerParameters parameters = builder.build();

		MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parameters );
		FeatureServiceMaterializeQuery flSelectQuery = new FeatureServiceMaterializeQuery(config);
		SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        // The choice depends only on whether the assembled select carries prepared-statement
        // parameters.
        if (sqlPart.parameters().isEmpty())
        {
            // No prepared statement parameters? Create the table using the CREATE TABLE AS SELECT Syntax
            createTableAs(sqlPart, schemaName, outputTableName);
        }
        else
        {
            // Using the CREATE TABLE x ... INSERT FROM (...)
            createTableInsert(featureLayer, sqlPart, schemaName, outputTableName);
        }
    }

    /**
     * Creates the output table with CREATE COLUMN TABLE ... AS (select).
     *
     * @param sqlPart         the select query providing the rows
     * @param schemaName      the schema of the output table
     * @param outputTableName the name of the output table
     */
    private void createTableAs(SQLPart sqlPart, String schemaName, String outputTableName)
    {
        SQLPart ce = new CompoundExpression().append("CREATE COLUMN TABLE "
                + qualifyUtil.combineWithDots(schemaName, outputTableName) + " AS  ").append(SQL.LEFT_BRACKET).append(sqlPart).append(SQL.RIGHT_BRACKET);

        execute(ce);
    }

    /**
     * Creates the output table from the column metadata of an empty select,
     * then fills it with INSERT INTO ... select. The table is dropped if the
     * insert fails.
     *
     * @param featureLayer    the feature layer being materialized
     * @param sqlPart         the select query providing the rows
     * @param schemaName      the schema of the output table
     * @param outputTableName the name of the output table
     */
    private void createTableInsert(IFeatureLayer featureLayer, SQLPart sqlPart, String schemaName,
            String outputTableName)
    {
        String srid=null;
        // The where clause 1=2 returns no rows, so this query is run only for its column metadata.
        FeatureLayerParameterBuilder createbuilder = new FeatureLayerParameterBuilder( featureLayer).setOutFields("*").setWhere("1=2");
        if( featureLayer.getGeometryField()!=null)
        {
        	CatalogFieldInfo fi = (CatalogFieldInfo)featureLayer.getGeometryField().getFieldInfo();
        	// The srid is read from the geometry field info and used to type ST_GEOMETRY columns.
        	// It stays null when the layer has no geometry field.
        	srid = (String)fi.get("srid");
            createbuilder.setReturnGeometry("true");
        }
        else
        {
            createbuilder.setReturnGeometry("false");
        }

        IFeatureLayerParameters parametersDDL = createbuilder.build();

        MaterializeQueryConfig config = new MaterializeQueryConfig(getFunctionDialectImpl(), featureLayer, parametersDDL );
        FeatureServiceSelectQuery flSelectQueryDDL = new FeatureServiceMaterializeQuery(config);
        SQLPart sqlPartDDL = flSelectQueryDDL.assemble(getAssembler(featureLayer));

        // Every failure in the DDL step is rewrapped as GENERAL_ERROR, including the
        // unsupported-type error thrown below. No table exists yet if that error occurs.
        try(ResultSet rs  = executeQuery(sqlPartDDL))
		{
            ResultSetMetaData md = rs.getMetaData();

            SQLPart ce = new CompoundExpression();

            ce.append("CREATE COLUMN TABLE " + qualifyUtil.combineWithDots(schemaName, outputTableName))
                    .append(SQL.LEFT_BRACKET);

			/**
			 * Define the table for the given schema by generating the equivalent
			 * DDL statement for each field based on the field info derived from
			 * the select query metadata:
			 *
			 * Example:
			 * CREATE TABLE "MYSCHEMA"."MYTABLE" (
			 * "OBJECTID" integer NOT NULL,
			 * "GLOBALID" varchar(36) NULL,
			 * "ATLAS_ID" nvarchar(50) NULL,
			 * "CITYNAME" varchar(100) NULL
			 */
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                final String colDDL = getDDLForColumn(md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i),
                        md.getScale(i), md.isNullable(i), md.getColumnName(i), srid);
                // An unmappable column aborts before CREATE runs, so no partial table is left
                // behind.
                if (colDDL == null)
                {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR,
                            "Unsupported type in FS query result set.");
                }
				ce.append(colDDL);
                // A separator follows every column except the last. Three columns give
                // "c1,\nc2,\nc3".
                if (i < md.getColumnCount())
				{
					ce.append(",\n");
				}
            }

            ce.append(SQL.RIGHT_BRACKET);
			execute(ce);
		}
		catch (SQLException | ADSInternalException e)
		{
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
		}

        try
        {
            // Insert the selected rows: INSERT INTO schema.table <select query>
            SQLPart ce = new CompoundExpression();
            ce.append("INSERT INTO " + qualifyUtil.combineWithDots(schemaName, outputTableName) + "  ").append(sqlPart);

            execute(ce);
        }
        catch (final ADSInternalException ex)
        {
            // The table was created above but is not yet marked as materialized by the caller, so
            // it is dropped here before rethrowing.
            drop(RelationalCatalogDelegate.createCatalogId(schemaName, outputTableName));
            throw ex;
        }
    }

    /**
     * Add integrity constraints NOT NULL to the primary key of the materialized
     * feature layer
     *
     * @param schemaName       The name of the schema under which the table resides
     * @param outputTableName  The name of the materialiezd feature layer output table
     * @param oidFieldName     The name of the object id field
     * @param oidDataType the type of the primary key
     * @param qualifyUtil      Utility function to wrap an object mnemonic with
     *                         double quotes
     */
    private void setOIDNotNull(String schemaName, String outputTableName, String oidFieldName, String oidDataType, QualifyUtil qualifyUtil)
    {
          /*Example
		   ALTER TABLE <schema_name>.<table_name> ALTER (<primary_key_column> <datatype> NOT NULL);
		   ALTER TABLE OUTPUT0.COUNTIES ALTER ("OBJECTID" integer  NOT NULL )
		 */
		 String notNullSQL= "ALTER TABLE " +  qualifyUtil.combineWithDots(schemaName, outputTableName) + " ALTER ( " +
				 qualifyUtil.qualify(oidFieldName) + " " + oidDataType + " NOT NULL )";

		 execute(notNullSQL);
	}

    //This function will Assign the Primary Key
	private void createOidIndex(String schemaName, String outputTableName, String oidFieldName, QualifyUtil qualifyUtil)
	{
		 /*Example
		   ALTER TABLE <schema_name>.<table_name> ADD PRIMARY KEY (<primary_key_column>)
		   ALTER TABLE "OUTPUT0"."CAPITALS" ADD PRIMARY KEY ("ID")
		 */
		 String primaryKeySQL= "ALTER TABLE " +  qualifyUtil.combineWithDots(schemaName, outputTableName) +
				 							" ADD PRIMARY KEY ( " + qualifyUtil.qualify(oidFieldName )+")";

		 execute(primaryKeySQL);
	}

    /**
     * The function maps the SQLType to the colum DDL which will eventually be
     * used in the CREATE statement.
     * @param sqlType     the JDBC type of the column
     * @param sqlTypeName the native type name of the column
     * @param precision   the column precision or size
     * @param scale       the column scale
     * @param nullable    the JDBC nullability of the column
     * @param columnName  the column name
     * @param srid        the spatial reference id used for geometry columns
     * @return the column DDL, or null if the type cannot be mapped
     */
    private String getDDLForColumn(int sqlType, String sqlTypeName, int precision, int scale, int nullable,
            String columnName, String srid)
    {
         // If we cannot map the type then return null
		if (getEsriFieldType(sqlType, sqlTypeName) == null)
            return null;

        String typeDecl = null;

		/*
		* Example:
		* DDL statement for each field based on the field info derived from
		* the select query metadat
			CREATE TABLE "MYSCHEMA"."MYTABLE" (
			"OBJECTID" integer NOT NULL,
			"GLOBALID" varchar(36) NULL,
			"ATLAS_ID" nvarchar(50) NULL,
			"CITYNAME" varchar(100) NULL
		*/
        switch (sqlType)
        {
            // These types will be followed by a size value.
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                // Size is added only when positive. VARCHAR with precision 100 gives varchar(100),
                // and precision 0 gives the bare type name.
                typeDecl = sqlTypeName + ((precision > 0) ? ("(" + precision + ")") : "");
                break;

			/*
			 * Numeric and floating point types include precision values and
			 * scale values ("java.math.BigDecimal", 20, 2)
			 */
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
                // Scale is added only when positive. DECIMAL with 20 and 2 gives DECIMAL(20,2),
                // and DECIMAL with 20 and 0 gives DECIMAL(20).
                typeDecl = sqlTypeName + "(" + precision + ((scale > 0) ? ("," + scale) : "") + ")";
                break;
            case Types.OTHER:// this will be a geometry type
                if ("ST_GEOMETRY".equals(sqlTypeName))
                {
                    // An srid of "4326" gives ST_GEOMETRY(4326).
                    typeDecl = sqlTypeName + "(" + srid + ")";
                }
                break;

            case Types.REAL:
            case Types.DOUBLE:
            default:
                typeDecl = sqlTypeName;
                break;
        }

        // Build the statement: <column name> <data type with size> <NULL-able>
        return "\"" + columnName + "\" " + typeDecl + (nullable == 0 ? " NOT NULL " : "");
    }

    /**
     *
     * @param connection      the connection used to read the index metadata
     * @param entityCatalogId the catalog id of the table
     *
     * @return {@link Collection} of {@link IIndexInfo} objects
     *
     * @throws SQLException
     */
    @Override
    protected Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String entityCatalogId) throws SQLException
	{
        String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
		String schema = parts[0];
		String table = parts[1];

        Map<String, IIndexInfo> indexes = new HashMap<>();
        Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
        // When no supported fields are found, the index metadata is not queried and an empty
        // collection is returned.
        if (fieldInfoMap == null || fieldInfoMap.isEmpty())
        {
            return indexes.values();
        }

        DatabaseMetaData metaData = connection.getMetaData();

		Set<String> indexesWithUnsupportedFields = new HashSet<>();
        // unique=false requests all indexes, not only unique ones. approximate=false asks for
        // exact statistics.
        try(ResultSet rs = metaData.getIndexInfo(null, schema, table, false, false))
		{
            while (rs.next())
            {
                /**
                 * 1. TABLE_CAT String => table catalog (may be null) 2.
                 * TABLE_SCHEM String => table schema (may be null) 3. TABLE_NAME
                 * String => table name 4. NON_UNIQUE boolean => Can index values
                 * be non-unique. false when TYPE is tableIndexStatistic 5.
                 * INDEX_QUALIFIER String => index catalog (may be null); null when
                 * TYPE is tableIndexStatistic 6. INDEX_NAME String => index name;
                 * null when TYPE is tableIndexStatistic 7. TYPE short => index
                 * type: * tableIndexStatistic - this identifies table statistics
                 * that are returned in conjuction with a table's index descriptions
                 * * tableIndexClustered - this is a clustered index * tableIndexHashed
                 * - this is a hashed index * tableIndexOther - this is some other
                 * style of index 8. ORDINAL_POSITION short => column sequence
                 * number within index; zero when TYPE is tableIndexStatistic 9.
                 * COLUMN_NAME String => column name; null when TYPE is
                 * tableIndexStatistic 10. ASC_OR_DESC String => column sort
                 * sequence, "A" => ascending, "D" => descending, may be null if
                 * sort sequence is not supported; null when TYPE is
                 * tableIndexStatistic 11. CARDINALITY int => When TYPE is
                 * tableIndexStatistic, then this is the number of rows in the
                 * table; otherwise, it is the number of unique values in the
                 * index. 12. PAGES int => When TYPE is tableIdexStatistic then
                 * this is the number of pages used for the table, otherwise it
                 * is the number of pages used for the current index. 13.
                 * FILTER_CONDITION String => Filter condition, if any. (may be
                 * null)
                 */
				String indexName = rs.getString("INDEX_NAME");

                // JDBC reports table statistics rows (tableIndexStatistic) with a null INDEX_NAME.
                if (indexName == null)
                {
                    // Only include "normal" indexes
                        continue;
                    }

				String column = rs.getString("COLUMN_NAME");
				// Trimmed so the name matches the keys of fieldInfoMap.
				column = column.trim();
				if (fieldInfoMap.containsKey(column))
                {
					// For a multi-column index, uniqueness is taken from the row that first
					// creates the entry. Later rows only add fields.
					boolean isUnique = !rs.getBoolean("NON_UNIQUE");

					IndexInfo info = getIndexInfo(indexes, schema, table, column, indexName, isUnique);

					indexes.put(indexName, info);
                }
                else
                {
					// An index that covers any unsupported column is dropped in full, even if its
					// other columns are supported.
					indexesWithUnsupportedFields.add(indexName);
                }
            }

			// Removal happens after the loop, so it does not depend on row order. A supported row
			// read after an unsupported one would otherwise bring the index back.
			indexesWithUnsupportedFields.forEach(indexes::remove);
        }

        return indexes.values();
    }

	private IndexInfo getIndexInfo( Map<String, IIndexInfo> indexes, String schema, String table, String column, String indexName, boolean isUnique )
	{
		IndexInfo index = null;

		String fieldCatalogId = RelationalCatalogDelegate.createCatalogId( schema, table, column );

		// The first row for an index creates the entry. Each later row with the same name appends
		// its column to that same object, so the put in the caller just stores it again.
		if ( !indexes.containsKey( indexName ) )
        {
            index = new IndexInfo("ATTRIBUTE", fieldCatalogId, indexName);
            index.setUnique(isUnique);
        }
        else
        {
            index = (IndexInfo) indexes.get(indexName);
            index.addField(fieldCatalogId);
        }

		return index;
	}
}

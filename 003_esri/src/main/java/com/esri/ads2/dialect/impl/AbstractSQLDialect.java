/*
 * Provides a JDBC base for database dialects. Feature-layer requests (counts, extents, feature and
 * distinct queries, object IDs, statistics, classification and bins) become query objects, which
 * the subclass's IQueryAssembler turns into SQL; the SQL runs as a prepared statement and
 * ResultSetUtil converts the rows to results. Catalog requests are forwarded to a
 * RelationalCatalogDelegate that holds this dialect. The methods share three pieces of state: a
 * single current connection, a deque of open statements and a property map. initialize fills the
 * properties, each execution opens a fresh connection through getConnection and leaves its
 * statement open, and closeCursor or close releases them.
 */
package com.esri.ads2.dialect.impl;

import com.esri.ads.dialect.IDialect;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.logging.ADSLogger;
import com.esri.ads.dialect.logging.ADSLoggerFactory;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.ads.logging.Timer;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQueryAssembler;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;
import com.esri.ads2.queries.config.ObjectIdsConfig;
import com.esri.ads2.queries.config.OutStatisticConfig;
import com.esri.ads2.queries.config.QueryDistinctConfig;
import com.esri.ads2.queries.impl.BinsSelectQuery;
import com.esri.ads2.queries.impl.CountDistinctQuery;
import com.esri.ads2.queries.impl.FeatureServiceExtentQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.impl.renderer.ClassificationStatisticsQuery;
import com.esri.ads2.queries.impl.renderer.FeatureServiceRendererSelectQuery;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;
import com.esri.insights.Utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.json.JSONArray;

/**
 * Subclasses supply the database-specific pieces: the query assembler, function dialect, field
 * type mapping, index and geometry type lookups, and connection error conversion. The rest of the
 * request flow is shared here.
 */
abstract public class AbstractSQLDialect implements IDialect, IRelationalCatalogSupport, IFeatureLayerSupport, IWritebackSupport
{
    /** ADS Logger */
    private static final ADSLogger LOGGER = ADSLoggerFactory.getLogger(AbstractSQLDialect.class);

    /**
     * Source of every connection opened by getConnection; it is held for the whole life of the
     * dialect.
     */
    private final DataSource dataSource;

    /**
     * The delegate is built with this dialect so it can call back into it. Entity, field,
     * relationship and OID checks are forwarded to it.
     */
    private final RelationalCatalogDelegate catalogSupport = new RelationalCatalogDelegate(this);


    protected abstract Collection<IIndexInfo> getEntityIndexInfos(Connection connection, String schemaName) throws SQLException;

    protected RelationalCatalogDelegate getCatalogSupport() {
        return catalogSupport;
    }

    /**
     * Last connection handed out by getConnection; close releases it if it is still open.
     */
    private Connection connection = null;

    /**
     * Merged admin and user settings; getIgnoredSchemas reads the "excludeSchemas" entry from
     * here.
     */
    protected Map<String, Object> properties = new HashMap<>();

    /**
     * Every statement prepared by execute or executeQuery is pushed here and left open, so a
     * returned ResultSet stays readable until closeCursor or close pops the statements and closes
     * them, newest first.
     */
    private Deque<Statement> statementDeque = new ArrayDeque<>();

    public AbstractSQLDialect(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void initialize(Map<String, Object> adminProperties, Map<String, Object> userProperties) {
        // A fresh map is made on each call, so settings from an earlier initialize do not carry
        // over.
        properties = new HashMap<>();
        //if there are multiple keys with the same name, user properties
        //will be used because they are updated after admin properties.
        adminProperties.forEach((k, v) -> properties.put(k, v));
        userProperties.forEach((k, v) -> properties.put(k, v));
    }

    /**
     * Always returns a newly opened connection. A missing or closed connection is replaced, and an
     * open one is closed first and then replaced. Statements prepared on the earlier connection
     * cannot be used once it is closed, so callers must finish reading results before asking for
     * another connection. A failure is converted by the subclass's
     * convertConnectionExceptionToADS.
     */
    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = dataSource.getConnection();
            }
            else {
                connection.close();
                connection = dataSource.getConnection();
            }

            return connection;
        }
        catch (SQLException e) {
            throw convertConnectionExceptionToADS(e);
        }
    }



    @Override
    public Count countOnly(IFeatureLayer featureLayer, ICountParameters parameters) {

        // Same pipeline as the other query methods: build a query object from the function
        // dialect, layer and parameters, assemble it to SQL with the layer's assembler, run it,
        // then convert the rows with ResultSetUtil.
        CountDistinctQuery cdQuery = new CountDistinctQuery(getFunctionDialectImpl(), featureLayer, parameters);
        SQLPart sqlPart = cdQuery.assemble(getAssembler(featureLayer));

        // try-with-resources closes the ResultSet on return, so the conversion must read
        // everything it needs before this method returns.
        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.buildCount(resultSet);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public CountOrExtent countOrExtent(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {

        // Parameters pass through sanitizeParameters before the config sees them, but
        // ResultSetUtil below receives the unsanitized parameters.
        CountOrExtentConfig config = new CountOrExtentConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

        FeatureServiceExtentQuery fsExtent = new FeatureServiceExtentQuery(config);
        SQLPart sqlPart = fsExtent.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.buildCountOrExtent(resultSet, parameters);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }

    }

    @Override
    public Iterator<Feature> query(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {

        // The timer is restarted before each phase, so each debug line reports only that phase's
        // time.
        Timer timer = new Timer();
        FeatureLayerQueryConfig config = new FeatureLayerQueryConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));
        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("create queries - duration {} ms", timer.durationInMillis());
        }

        timer = new Timer();
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("assemble queries - duration {} ms", timer.durationInMillis());
        }

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            timer = new Timer();
            // The iterator is built while the ResultSet is still open, because the try block
            // closes the ResultSet when this returns.
            Iterator<Feature> featureIterator = ResultSetUtil.toFeatureList(this, resultSet, featureLayer, parameters);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("convert resultSet - duration {} ms", timer.durationInMillis());
            }

            return featureIterator;
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
        catch (Exception e) {
            // Any failure that is not an SQLException, including one raised during conversion, is
            // wrapped as a general error.
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    @Override
    public Iterator<Feature> queryDistinct(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception {

        QueryDistinctConfig config = new QueryDistinctConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.toFeatureList(this, resultSet, featureLayer, parameters);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
        catch (Exception e) {
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }

    }

    @Override
    public Iterator<Integer> objectIds(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {

        ObjectIdsConfig config = new ObjectIdsConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.objectIds(resultSet);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public Iterator<Feature> outStatistics(IFeatureLayer featureLayer, IFeatureLayerParameters parameters) throws Exception {

        OutStatisticConfig config = new OutStatisticConfig(getFunctionDialectImpl(), featureLayer, sanitizeParameters(parameters));

        FeatureServiceSelectQuery flSelectQuery = new FeatureServiceSelectQuery(config);
        SQLPart sqlPart = flSelectQuery.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.outStatistics(this, resultSet, featureLayer.getView(), parameters);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
        catch (Exception e) {
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    @Override
    public Feature feature(IFeatureLayer featureLayer, long featureId) {
        // Builds a request for one object ID with geometry and all fields, then reuses query. An
        // empty result raises an error naming the ID instead of returning null.
        IFeatureLayerParameters parameters = new FeatureLayerParameterBuilder(featureLayer).setObjectIds(String.valueOf(featureId)).setReturnGeometry("true").setOutFields("*").build();
        Iterator<Feature> features = query(featureLayer, parameters);
        if (features.hasNext()) {
            return features.next();
        }
        throw new ADSException(MessageCodes.GENERAL_ERROR, "Could not find feature: " + featureId);
    }

    public abstract IQueryAssembler getAssembler(IFeatureLayer featureLayer);


    @Override
    public Iterator<FrequencyRecord> classificationFrequency(IFeatureLayer featureLayer, IClassificationParameters classificationParameters) {

        // The renderer query is built from the layer's view cast to IView; a view of another type
        // fails with ClassCastException.
        FeatureServiceRendererSelectQuery flRendererSelect = new FeatureServiceRendererSelectQuery(getFunctionDialectImpl(), (IView) featureLayer.getView(), classificationParameters);
        SQLPart sqlPart = flRendererSelect.assemble(getAssembler(featureLayer));


        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.classificationFrequencies(resultSet, featureLayer, classificationParameters);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public Iterator<UniqueValueRecord> classificationUniqueValues(IFeatureLayer featureLayer, IClassificationParameters classificationParameters) {

        // Unlike classificationFrequency, this casts the parameters to FeatureLayerParameters, so
        // any other IClassificationParameters implementation fails here.
        FeatureServiceRendererSelectQuery flRendererSelect = new FeatureServiceRendererSelectQuery(getFunctionDialectImpl(), (IView) featureLayer.getView(), (FeatureLayerParameters) classificationParameters);
        SQLPart sqlPart = flRendererSelect.assemble(getAssembler(featureLayer));


        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.classificationUniqueValues(this, resultSet, classificationParameters);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
        catch (Exception e) {
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }
    }

    @Override
    public StatisticsRecord classificationStatistics(IFeatureLayer featureLayer, IClassificationParameters classificationParameters) throws Exception {

        ClassificationStatisticsQuery query = new ClassificationStatisticsQuery(getFunctionDialectImpl(), (IView) featureLayer.getView(), (FeatureLayerParameters) classificationParameters);
        SQLPart sqlPart = query.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.classificationStatistics(resultSet);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    @Override
    public Iterator<Feature> generateBins(IFeatureLayer featureLayer, ISummaryBinsParameters parameters) {

        BinsSelectQuery binsSelectQuery = new BinsSelectQuery(getFunctionDialectImpl(), featureLayer, parameters);
        SQLPart sqlPart = binsSelectQuery.assemble(getAssembler(featureLayer));

        try (ResultSet resultSet = executeQuery(sqlPart)) {
            return ResultSetUtil.toBinsList(resultSet, parameters);
        }
        catch (Exception e) {
            // Every failure here, SQL errors included, becomes a general error rather than the
            // database error the other queries use.
            throw new ADSException(MessageCodes.GENERAL_ERROR, e);
        }

    }

    @Override
    public Iterator<IEntityInfo> entityInfos() {
        return getCatalogSupport().entityInfos();
    }

    @Override
    public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) {
        // The connection is closed when this returns, so fieldInfos(String, Connection) must
        // produce the full iterator while the connection is open.
        try (Connection conn = getConnection()) {
            return fieldInfos(entityCatalogId, conn);
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    /**
     * Lets a caller that already holds a connection, such as isEntitySpatial, avoid opening
     * another one.
     */
    public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId, Connection connection) {
        return getCatalogSupport().fieldInfos(connection, entityCatalogId);
    }

    @Override
    public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) {
        return getCatalogSupport().entityDetailedInfo(entityCatalogId);
    }

    /**
     * Date, Time and Timestamp columns are read again with their typed getter, and their
     * millisecond value is passed through ResultSetUtil.offsetEpoch. Every other value, null
     * included, is returned as getObject gave it.
     */
    public Object getValue(ResultSet resultSet, int fieldIndex) throws SQLException {
        Object col = resultSet.getObject(fieldIndex);

        if (col instanceof java.sql.Date) {
            Date d = resultSet.getDate(fieldIndex);
            return ResultSetUtil.offsetEpoch(d.getTime());
        }

        if (col instanceof java.sql.Time) {
            Time t = resultSet.getTime(fieldIndex);
            return ResultSetUtil.offsetEpoch(t.getTime());
        }

        if (col instanceof java.sql.Timestamp) {
            Timestamp ts = resultSet.getTimestamp(fieldIndex);
            return ResultSetUtil.offsetEpoch(ts.getTime());
        }

        return col;
    }

    /**
     * By default the geometry column is read as raw bytes. The view is not used here but is
     * available to subclasses that override this.
     */
    public byte[] getGeometry(ResultSet resultSet, int fieldIndex, IAbstractView view) throws Exception {
        return resultSet.getBytes(fieldIndex);
    }



    public Set<String> getIgnoredSchemas() {
        // If present, the property must be a JSONArray, or the cast throws ClassCastException; a
        // missing key gives an empty set. For example, ["sys","temp"] gives {"sys","temp"}.
        JSONArray excludeSchemas = (JSONArray) properties.get("excludeSchemas");
        if (excludeSchemas != null) {
            Set<String> schemas = new HashSet<>();
            for (int i = 0; i < excludeSchemas.length(); i++) {
                schemas.add(excludeSchemas.getString(i));
            }
            return schemas;
        }
        return new HashSet<>();
    }

    @Override
    public Iterator<IEntityRelationshipInfo> relatedEntityInfos(String catalogId) {
        return getCatalogSupport().relatedEntities(catalogId);
    }


    /**
     * Statements are closed first, newest first, and the connection last. An SQLException from any
     * statement ends the method at once, which leaves later statements in the deque and the
     * connection open.
     */
    @Override
    public void close() throws SQLException {


        while (!statementDeque.isEmpty()) {
            Statement statement = statementDeque.pop();
            if (statement != null) {
                statement.close();
            }
        }

        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    /**
     * Works like the statement loop in close, except that an error on one statement is logged at
     * debug level and the loop continues. The deque therefore always ends empty, and the
     * connection stays open.
     */
    public void closeCursor() {

        while (!statementDeque.isEmpty()) {
            Statement statement = statementDeque.pop();
            try {
                if (statement != null) {
                    statement.close();
                }
            }
            catch (SQLException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("close cursor error");
                }
            }
        }
    }


    abstract public ResultSet geometryType(Connection connection, ICatalogFieldInfo columnInfo);


    /**
     * Runs on a new connection from getConnection, which also closes the connection handed out
     * before.
     */
    public boolean execute(SQLPart sqlPart) {
        return execute(getConnection(), sqlPart);
    }

    /**
     * Wraps raw SQL text as a single part with no bound parameters.
     */
    public boolean execute(String sql) {
        CompoundExpression ce = new CompoundExpression();
        ce.append(sql);
        return execute(ce);
    }

    /**
     * Returns the JDBC execute flag, which is true when the first result is a ResultSet. Errors
     * from preparing or running the statement are converted to the database error.
     */
    public boolean execute(Connection connection, SQLPart sqlPart) {

        try {
            Timer timer = new Timer();
            String sql = sqlPart.SQL();
            PreparedStatement statement = connection.prepareStatement(sql);
            // The statement is pushed before parameters are bound, so if binding fails it is still
            // tracked and later closed by closeCursor or close.
            statementDeque.push(statement);

            populateParameters(connection, statement, sqlPart);
            boolean result = statement.execute();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("executeQuery - duration: {} ms", timer.durationInMillis());
            }

            return result;
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    public ResultSet executeQuery(SQLPart sqlPart) {
        return executeQuery(getConnection(), sqlPart);
    }

    /**
     * The statement is not closed here, because closing it would also close the returned
     * ResultSet; it stays on the deque until closeCursor or close.
     */
    public ResultSet executeQuery(Connection connection, SQLPart sqlPart) {

        try {
            Timer timer = new Timer();
            String sql = sqlPart.SQL();
            PreparedStatement statement = connection.prepareStatement(sql);
            statementDeque.push(statement);

            populateParameters(connection, statement, sqlPart);
            ResultSet resultSet = statement.executeQuery();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("executeQuery - duration: {} ms", timer.durationInMillis());
            }

            return resultSet;
        }
        catch (SQLException e) {
            throw convertSQLExceptionToADS(e);
        }
    }

    /**
     * JDBC parameter indexes start at 1, so list position 0 binds to placeholder 1. The first
     * failure stops binding and is converted to the database error.
     */
    private void populateParameters(Connection connection, PreparedStatement statement, SQLPart sqlPart) {
        List<StatementParameter> params = sqlPart.parameters();
        for (int i = 0; i < params.size(); i++) {
            try {
                setPreparedStatementValue(connection, statement, params.get(i), i + 1);
            }
            catch (SQLException e) {
                throw convertSQLExceptionToADS(e);
            }
        }
    }

    public abstract esriFieldType getEsriFieldType(int sqlType, String sqlTypeName);

    /**
     * Timestamps, dates and times are bound with a UTC calendar, so the driver reads them as UTC
     * rather than in the JVM's default zone. Integers use setInt, and every other value, null
     * included, goes through setObject.
     */
    public void setPreparedStatementValue(Connection connection, PreparedStatement statement, StatementParameter parameter, int index)
        throws SQLException {
        if (parameter.value instanceof java.sql.Timestamp) {
            // A timestamp with no fractional seconds is rebuilt from its string form before
            // binding; one with nanoseconds is bound as its own instance.
            if (((Timestamp) parameter.value).getNanos() == 0) {
                String sdatetime = parameter.value.toString();
                statement.setTimestamp(index, java.sql.Timestamp.valueOf(sdatetime), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            }
            else {
                statement.setTimestamp(index, (java.sql.Timestamp) parameter.value, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            }
        }
        else if (parameter.value instanceof Date) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            statement.setDate(index, (java.sql.Date) parameter.value, cal);
        }
        else if (parameter.value instanceof Time) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            statement.setTime(index, (java.sql.Time) parameter.value, cal);
        }
        else if (parameter.value instanceof Integer) {
            statement.setInt(index, ((Integer) parameter.value));
        }
        else {
            statement.setObject(index, parameter.value);
        }
    }

    /**
     * The details arguments are ignored. Every SQL error maps to the same database error code,
     * with the cause attached.
     */
    public ADSInternalException convertSQLExceptionToADS(SQLException e, String ... details) {
        return new ADSInternalException(MessageCodes.ADS_SQL_DATABASE_ERROR, e);
    }

    public abstract ADSInternalException  convertConnectionExceptionToADS(SQLException e, String... details);



    @Override
    public boolean verifyIsOIDField(IField field) {
        return getCatalogSupport().verifyIsOIDField(field);
    }


    /**
     * Matches on the field alias, not its name, and returns the "dataType" string of the first
     * match, or null when no alias matches. Each field info must be a CatalogFieldInfo or the cast
     * fails. A connection is opened through fieldInfos.
     */
    protected String getFieldDataType(String entityCatalogId, String fieldName) {
        String dataType = null;
        Iterator<ICatalogFieldInfo> fieldInfos = fieldInfos(entityCatalogId);
        while (fieldInfos.hasNext()) {
            CatalogFieldInfo fieldInfo = (CatalogFieldInfo) fieldInfos.next();
            if (fieldInfo.getAlias().equals(fieldName)) {
                dataType = fieldInfo.getString("dataType");
                break;
            }
        }
        return dataType;
    }

    protected abstract FunctionDialect getFunctionDialectImpl();

    private static final String MANAGED_PREFIX = "$IN_";
    private static final int MAX_OBJECT_NAME_LENGTH = 38;

    public String getManagedPrefix() {
        return MANAGED_PREFIX;
    }

    public int getMaxObjectNameLength() {
        return MAX_OBJECT_NAME_LENGTH;
    }

    /**
     * All-or-nothing. The catalog ID is unescaped into schema and table, and each primary key
     * column is trimmed and kept only if the supported field map contains it. If any key column is
     * missing from that map, the whole result is empty, so a partial key is never returned. For
     * example, a key (id, shape) where only id is supported gives []. A null or empty field map
     * also gives [].
     */
    public List<String> getEntityPrimaryKeys(Connection connection, String entityCatalogId) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        String[] parts = RelationalCatalogDelegate.unescapeEntity(entityCatalogId);
        String schema = parts[0];
        String table = parts[1];

        boolean bHasUnsupportedFields = false;

        List<String> primaryKeyCatalogIds = new ArrayList<>();
        Map<String, Object> fieldInfoMap = getCatalogSupport().getSupportedFieldMap(schema, table, connection);
        if (fieldInfoMap != null && !fieldInfoMap.isEmpty()) {
            try (ResultSet rs = meta.getPrimaryKeys(null, schema, table)) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME");
                    column = column.trim();
                    if (fieldInfoMap.containsKey(column)) {
                        primaryKeyCatalogIds.add(RelationalCatalogDelegate.createCatalogId(schema, table, column));
                    }
                    else {
                        bHasUnsupportedFields = true;
                    }
                }
            }
        }

        return bHasUnsupportedFields ? new ArrayList<>() : primaryKeyCatalogIds;
    }

    /**
     * True as soon as any field reports a geometry type, and false for an entity with no fields.
     */
    protected boolean isEntitySpatial(Connection connection, String entityCatalogId){
        boolean bHasSpatial = false;
        Iterator<ICatalogFieldInfo> it = fieldInfos(entityCatalogId, connection);
        while (it.hasNext()) {
            IFieldInfo fieldInfo = it.next();
            if (fieldInfo.getGeometryType() != null) {
                bHasSpatial=true;
                break;
            }
        }
        return bHasSpatial;
    }

    /**
     * Returns the parameters unchanged by default. Subclasses may override it to adjust parameters
     * before the count-or-extent, query, distinct, object ID and statistics configs are built.
     */
    protected IFeatureLayerParameters sanitizeParameters(IFeatureLayerParameters parameters) {
        return parameters;
    }

    /**
     * By default no envelope is reported; subclasses may override this.
     */
    @Override
    public Optional<Envelope> getEnvelope(IRelationalCatalogSupport relationalCatalogSupport, String fieldCatalogId) throws Exception {
        return Optional.empty();
    }

    /**
     * The name always fills getMaxObjectNameLength characters: the managed prefix, the optional
     * application prefix, then lowercase random alphanumerics for the rest. For example, "$IN_"
     * (4) plus "app" (3) leaves 31 random characters, for 38 in total. The result is the catalog
     * ID of that name within schemaName.
     */
    @Override
    public String  generateRandomEntityId(String applicationPrefix, String schemaName) {

        int totalRemainingLength = getMaxObjectNameLength();
        StringBuilder randomEntityName = new StringBuilder();
        randomEntityName.append(getManagedPrefix());
        if (applicationPrefix != null)
            randomEntityName.append(applicationPrefix);

        totalRemainingLength = totalRemainingLength - randomEntityName.length();
        randomEntityName.append(Utils.randomAlphanumeric(totalRemainingLength).toLowerCase(Locale.ROOT));
        return RelationalCatalogDelegate.createCatalogId(schemaName, randomEntityName.toString());
    }
}

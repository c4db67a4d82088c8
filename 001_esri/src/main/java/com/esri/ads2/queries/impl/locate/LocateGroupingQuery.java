/*
 * Builds a SELECT that reads from an inner select over the given view, aliased raw_data, and
 * groups its rows by the Locate parameters' additional fields plus latitude and longitude. The
 * constructor registers the inner select as a child context under that alias. from() later
 * resolves it and wraps it in brackets, while columns() and groupBys() both derive their lists
 * from the same ILocateParameters. When the parameters are normalized, columns() also emits a
 * computed key column built from the coordinates.
 */
package com.esri.ads2.queries.impl.locate;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;
import com.esri.ads2.queries.impl.FeatureServiceSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Generates a SELECT query that groups the records of a Locate dataset by their additional fields and lat/lon fields.
 * <p>
 * For normalized datasets, lat/lon fields are additionally collapsed into one key field, which describes the point on the earth.
 */
public class LocateGroupingQuery extends AbstractSelectQuery {

    /**
     * Name under which the inner select is registered and resolved, and also the table alias that
     * columns() and generateKeyField() qualify coordinate and additional fields with.
     */
    private static final String BASE_QUERY_ALIAS = "raw_data";

    ILocateParameters locateParameters;

    IAbstractView nestedView;

    /**
     * The child context is registered only for a non-null view, so from() can resolve the alias
     * only when a view was given here.
     */
    public LocateGroupingQuery(FunctionDialect dialect, ILocateParameters locateParameters, IAbstractView iView) {
        super(dialect);
        this.locateParameters = locateParameters;
        this.nestedView = iView;
        if (iView != null) {
            // The inner select is an AdvancedStatsBaseQuery built from parameters that
            // SubQueryOptimizer derives from the view and the locate settings.
            IFeatureLayerParameters featureLayerParameters = SubQueryOptimizer.optimalFeatureLayerParameters(iView, locateParameters);
            ViewQueryConfig config = new ViewQueryConfig(dialect, iView, featureLayerParameters);
            FeatureServiceSelectQuery flSelectQuery = new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config));
            this.addChildSelectContext(BASE_QUERY_ALIAS, flSelectQuery);
        }
    }

    @Override
    public List<SQLPart> columns() {
        ArrayList<SQLPart> columns = new ArrayList<>();
        // Names already selected as additional fields are remembered so that latitude or longitude
        // is not emitted a second time; e.g. additional fields [city, lat] yield city, lat, then
        // the key if normalized, then lon.
        Collection<String> additionalFieldNames = new HashSet<>();
        locateParameters.getAdditionalFields().forEach(f -> {
            columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, f.getName()));
            additionalFieldNames.add(f.getName());
        });
        if (locateParameters.isNormalized()) {
            columns.add(generateKeyField());
        }
        if (!additionalFieldNames.contains(locateParameters.getLatField().getName())) {
            columns.add(qualifyUtil.qualify(BASE_QUERY_ALIAS, locateParameters.getLatField().getName()));
        }
        if (!additionalFieldNames.contains(locateParameters.getLonField().getName())) {
            columns.add( qualifyUtil.qualify(BASE_QUERY_ALIAS, locateParameters.getLonField().getName()));
        }

        return columns;
    }

    /**
     * Creates a Key-field by concatenating the latitude with a comma and the longitude.
     *
     * Latitude and longitude are cast to NUMERIC(38,12).
     */
    private SQLPart generateKeyField() {

        // Emits CONCAT(CAST(raw_data.<lat> AS NUMERIC(38,12)), ',', CAST(raw_data.<lon> AS
        // NUMERIC(38,12))) AS <key>; the fixed scale gives equal coordinates the same text, and
        // the comma is passed as a string literal between the two casts.
        return new CompoundExpression()
                .append("CONCAT(")
                .append("CAST(")
                .append(qualifyUtil.qualify(BASE_QUERY_ALIAS, locateParameters.getLatField().getName()))
                .append(" AS NUMERIC(38,12)")
                .append(")")
                .append(", ',',")
                .append("CAST(")
                .append(qualifyUtil.qualify(BASE_QUERY_ALIAS, locateParameters.getLonField().getName()))
                .append(" AS NUMERIC(38,12)")
                .append(")")
                .append(")")
                .append(" AS ")
                .append(qualifyUtil.qualify(locateParameters.getKeyField().getName()));
    }

    @Override
    public SQLPart from() {
        SQLPart subselect = getResolvedContext(BASE_QUERY_ALIAS);

        // Produces the bracketed inner select followed by the alias, so the outer columns can
        // refer to raw_data.
        return new Expression(SQL.LEFT_BRACKET)
                .append(subselect)
                .append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(BASE_QUERY_ALIAS));

    }

    @Override
    public List<SQLPart> groupBys() {
        List<SQLPart> groupbys = new ArrayList<>();
        Collection<String> additionalFieldNames = new HashSet<>();
        for( IField f : locateParameters.getAdditionalFields() ){
            groupbys.add(qualifyUtil.qualify(f.getName()));
            additionalFieldNames.add(f.getName());
        }

        // Without normalization, latitude and longitude are appended without checking the
        // additional fields; with normalization they are appended only when not already present,
        // e.g. additional fields [lat] give lat, lon.
        if( !locateParameters.isNormalized() ){
            groupbys.add(qualifyUtil.qualify(locateParameters.getLatField().getName()));
            groupbys.add(qualifyUtil.qualify(locateParameters.getLonField().getName()));
        } else {

            if (!additionalFieldNames.contains(locateParameters.getLatField().getName())) {
                groupbys.add(qualifyUtil.qualify(locateParameters.getLatField().getName()));
            }
            if (!additionalFieldNames.contains(locateParameters.getLonField().getName())) {
                groupbys.add(qualifyUtil.qualify(locateParameters.getLonField().getName()));
            }
        }
        return groupbys;
    }

}

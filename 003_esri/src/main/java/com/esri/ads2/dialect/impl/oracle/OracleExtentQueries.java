package com.esri.ads2.dialect.impl.oracle;

import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The extent of an Oracle geometry column: the minimum bounding rectangle of its SDO_GEOMETRY
 * values, or the extent a geodatabase records for the layer in SDE.LAYERS.
 */
public class OracleExtentQueries {

    private static final QualifyUtil QUALIFY = new QualifyUtil(new OracleFunctions());

    private final String owner;
    private final String table;
    private final String field;

    public OracleExtentQueries(String owner, String table, String field) {
        this.owner = owner;
        this.table = table;
        this.field = field;
    }

    /**
     * xmin, ymin, xmax and ymax of the aggregate bounding rectangle.
     */
    public SQLPart extentOf() {
        return new CompoundExpression()
                .append("SELECT SDO_GEOM.SDO_MIN_MBR_ORDINATE(mbr, 1) AS xmin, SDO_GEOM.SDO_MIN_MBR_ORDINATE(mbr, 2) AS ymin,")
                .append("SDO_GEOM.SDO_MAX_MBR_ORDINATE(mbr, 1) AS xmax, SDO_GEOM.SDO_MAX_MBR_ORDINATE(mbr, 2) AS ymax")
                .append("FROM (SELECT SDO_AGGR_MBR(").append(QUALIFY.qualify(field)).append(") AS mbr FROM")
                .append(QUALIFY.combineWithDots(owner, table)).append(")");
    }

    /**
     * xmin, ymin, xmax and ymax of the layer's extent in the geodatabase.
     */
    public SQLPart sdeLayers() {
        return new CompoundExpression()
                .append("SELECT eminx AS xmin, eminy AS ymin, emaxx AS xmax, emaxy AS ymax FROM sde.layers")
                .append("WHERE UPPER(owner) = UPPER(").append(new ValueExpression("?", owner))
                .append(") AND UPPER(table_name) = UPPER(").append(new ValueExpression("?", table))
                .append(") AND UPPER(spatial_column) = UPPER(").append(new ValueExpression("?", field)).append(")");
    }

    public static CountOrExtent handleExtentOf(ResultSet resultSet) throws SQLException {
        return extent(resultSet);
    }

    public static CountOrExtent handleSDELayer(ResultSet resultSet) throws SQLException {
        return extent(resultSet);
    }

    /**
     * The extent of the first row; a null extent when there is no row or no bounds.
     */
    private static CountOrExtent extent(ResultSet resultSet) throws SQLException {
        return new CountOrExtent(ResultSetUtil.firstEnvelope(resultSet).orElse(null));
    }
}

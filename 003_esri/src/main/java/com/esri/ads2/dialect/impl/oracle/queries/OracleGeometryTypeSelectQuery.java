/*
 * Reads one non-null value of a catalog geometry column and chooses its column list by the data
 * type the field declares. For ST_GEOMETRY it calls sde functions for the type name and SRID and
 * fills in the authority with constants. Otherwise it takes the SDO_GEOMETRY itself and its
 * SDO_SRID, left-joins the coordinate system table on that SRID, and left-joins the geometry
 * metadata on owner, table and column. The left joins keep the row when a lookup finds nothing,
 * leaving those columns null.
 */
package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.impl.oracle.OracleTypes;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The first non-null value of a geometry column with its spatial reference: for SDO_GEOMETRY the
 * value itself, its SRID, the authority, authority SRID and WKT of MDSYS.CS_SRS, and the column's
 * DIMINFO from ALL_SDO_GEOM_METADATA; for ST_GEOMETRY the value's type name, its SRID and the
 * EPSG authority.
 */
public class OracleGeometryTypeSelectQuery extends AbstractSelectQuery {

    /**
     * The alias follows the table in from(), and every column reference built by column() is
     * prefixed with it.
     */
    private static final String TABLE_ALIAS = "g";

    private final ICatalogFieldInfo sourceField;
    private final boolean stGeometry;

    public OracleGeometryTypeSelectQuery(FunctionDialect dialect, ICatalogFieldInfo sourceField) {
        super(dialect);
        this.sourceField = sourceField;
        // Only a field that is also an IPropertySet can declare ST_GEOMETRY. Any other field, or a
        // null dataType, for which equalsIgnoreCase returns false, is treated as SDO_GEOMETRY.
        String dataType = sourceField instanceof IPropertySet ? ((IPropertySet) sourceField).getString("dataType") : null;
        this.stGeometry = OracleTypes.ST_GEOMETRY_TYPE.equalsIgnoreCase(dataType);
    }

    private String column() {
        return TABLE_ALIAS + "." + qualifyUtil.catalogColumnName(sourceField).SQL();
    }

    @Override
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        if (stGeometry) {
            columns.add(new Expression("sde.st_geometrytype(" + column() + ") AS geom"));
            columns.add(new Expression("sde.st_srid(" + column() + ") AS srid"));
            // EPSG is assumed as the authority, with the value's own SRID as its code, and no WKT
            // is returned. The aliases match those of the SDO_GEOMETRY branch, which adds DIMINFO
            // as a sixth column.
            columns.add(new Expression("'EPSG' AS auth_name"));
            columns.add(new Expression("sde.st_srid(" + column() + ") AS auth_srid"));
            columns.add(new Expression("NULL AS srtext"));
        } else {
            columns.add(new Expression(column() + " AS geom"));
            columns.add(new Expression(column() + ".SDO_SRID AS srid"));
            columns.add(new Expression("cs.AUTH_NAME AS auth_name"));
            columns.add(new Expression("cs.AUTH_SRID AS auth_srid"));
            columns.add(new Expression("cs.WKTEXT AS srtext"));
            columns.add(new Expression("m.DIMINFO AS DIMINFO"));
        }
        return columns;
    }

    @Override
    public SQLPart from() {
        CompoundExpression from = new CompoundExpression().append(qualifyUtil.fullTable(sourceField)).append(TABLE_ALIAS);
        if (!stGeometry) {
            // The metadata view is matched on the schema, table and column names the field
            // records, each bound as a parameter.
            String[] parts = {((IPropertySet) sourceField).getString("sqlSchema"), ((IPropertySet) sourceField).getString("sqlTable"),
                    ((IPropertySet) sourceField).getString("sqlColumn")};
            from.append("LEFT OUTER JOIN MDSYS.CS_SRS cs ON cs.SRID =").append(column() + ".SDO_SRID")
                    .append("LEFT OUTER JOIN ALL_SDO_GEOM_METADATA m ON m.OWNER =").append(new ValueExpression("?", parts[0]))
                    .append(SQL.AND).append("m.TABLE_NAME =").append(new ValueExpression("?", parts[1]))
                    .append(SQL.AND).append("m.COLUMN_NAME =").append(new ValueExpression("?", parts[2]));
        }
        return from;
    }

    @Override
    public SQLPart where() {
        // A null geometry has no SRID or type, so only non-null values are read.
        return new Expression(column() + " IS NOT NULL");
    }

    @Override
    public SQLPart limit() {
        // One row is enough, because the type and the spatial reference are taken from a single
        // sample value.
        return new Expression("1");
    }
}

package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.catalog.GeometryColumnJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.Map;

/**
 * Computes the bounding box of a geometry column with the dialect's extent clause, whose result
 * columns are xmin, ymin, xmax and ymax.
 */
public class ExtentServiceJDBC {

    private final SQLDialect sqlDialect;
    private final SQLRunnerJDBC sqlRunner;

    public ExtentServiceJDBC(SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner) {
        this.sqlDialect = sqlDialect;
        this.sqlRunner = sqlRunner;
    }

    /**
     * The dialect's extent query over the given source query.
     *
     * @param shape        the enquoted geometry column
     * @param source       the query whose rows are measured
     * @param geometryType of the column
     */
    public static String getBBoxQuery(SQLDialect sqlDialect, String shape, String source, GeometryType geometryType) {
        return sqlDialect.createSql(SQLClause.EXTENT, Map.of(
                "shape", shape,
                "source", source,
                "geometryType", String.valueOf(geometryType)));
    }

    /**
     * The extent of a catalog column over its whole table.
     */
    public ExtentSde calculateExtent(GeometryColumnJDBC geometryColumn) {
        CatalogTable table = new CatalogTable(geometryColumn.getCatalogId().getSchema(), geometryColumn.getCatalogId().getTable());
        QuerySpecification source = QuerySpecification.newInstance(
                String.format("SELECT %s FROM %s", sqlDialect.enquote(geometryColumn.getName()), sqlDialect.enquote(table)));
        return calculateExtent(geometryColumn.getName(), geometryColumn.getGeometryType(), geometryColumn.getSpatialReference(), source);
    }

    /**
     * The extent of the field's column in the query, in the spatial reference of the field's
     * extent.
     */
    public ExtentSde calculateExtent(GeometryFieldJDBC geometryField, QuerySpecification query) {
        return calculateExtent(geometryField.getInternalName(), geometryField.getGeometryType(),
                geometryField.getExtent().getSpatialReference(), query);
    }

    /**
     * With no geometry in the query the extent is 0, 0, 0, 0.
     */
    public ExtentSde calculateExtent(String columnName, GeometryType geometryType, SpatialReferenceSde spatialReference,
                                     QuerySpecification query) {
        String sql = getBBoxQuery(sqlDialect, sqlDialect.enquote(columnName), query.getTableSource(), geometryType);
        return sqlRunner.runQuery(QuerySpecification.newInstance(sql, query), rs -> {
            if (rs != null && rs.next()) {
                return new ExtentSde(rs.getDouble("xmin"), rs.getDouble("ymin"), rs.getDouble("xmax"),
                        rs.getDouble("ymax"), spatialReference);
            }
            return new ExtentSde(0, 0, 0, 0, spatialReference);
        }, CancellationService.noop());
    }
}

package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

/**
 * Computes the bounding box of a geometry column of a HANA query.
 */
public class HanaExtentService {

    private final HanaSQLRunner sqlRunner;

    public HanaExtentService(HanaSQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    /**
     * The extent of the field's column in the query, in the spatial reference of the field's
     * extent.
     */
    public HanaExtent forField(HanaField field, HanaQuery query, CancellationService cancellationService) {
        return calculateExtent(query, field.getInternalName(), field.getExtent().getSpatialReference(), cancellationService);
    }

    public HanaExtent calculateExtent(String query, String geometryColumnName, HanaSpatialReference spatialReference,
                                      CancellationService cancellationService) {
        return calculateExtent(HanaQuery.newInstance(query), geometryColumnName, spatialReference, cancellationService);
    }

    public HanaExtent calculateExtent(String query, String geometryColumnName, HanaSpatialReference spatialReference) {
        return calculateExtent(query, geometryColumnName, spatialReference, CancellationService.noop());
    }

    /**
     * Null shapes are left out. With no shape at all the extent is 0, 0, 0, 0.
     */
    private HanaExtent calculateExtent(HanaQuery query, String geometryColumnName, HanaSpatialReference spatialReference,
                                       CancellationService cancellationService) {
        String sql = StringTemplate.format("SELECT MIN(${shape}.ST_XMin()) AS xmin, MIN(${shape}.ST_YMin()) AS ymin, "
                + "MAX(${shape}.ST_XMax()) AS xmax, MAX(${shape}.ST_YMax()) AS ymax "
                + "FROM (${query}) t WHERE ${shape} IS NOT NULL")
                .put("shape", ENQUOTER.enquote(geometryColumnName))
                .put("query", query.getTableSource())
                .build();
        return sqlRunner.runQuery(HanaQuery.newInstance(sql, query), resultSet -> {
            if (resultSet.next()) {
                return new HanaExtent(resultSet.getDouble("xmin"), resultSet.getDouble("ymin"),
                        resultSet.getDouble("xmax"), resultSet.getDouble("ymax"), spatialReference);
            }
            return new HanaExtent(0, 0, 0, 0, spatialReference);
        }, cancellationService);
    }
}

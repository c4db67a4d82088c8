/*
 * Checks FeatureLayerUtils.isValidDefinitionQuery on layers that differ only in their definition
 * query. Each layer has fields objectid, pop and owner plus a geometry field named shape, and text
 * passes only when it is a condition on those names.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminLayerInfo;
import com.esri.insights.portal.Layer;

import java.util.List;

import org.junit.Test;

/**
 * A layer's definition query goes into the dataset's SQL as it is, so only a where clause on the
 * layer's own fields may pass.
 */
public class FeatureLayerUtilsTest {

    private static boolean valid(String definitionQuery) {
        // Layer id 0, named parcels, with object-id field objectid. The admin info supplies the
        // geometry column shape, which the spatial functions in the passing cases refer to.
        Layer layer = new Layer.Builder(0, "parcels", "objectid", null)
                .withFields(List.of(new Field("objectid", "objectid", EsriFieldType.OID), new Field("pop", "pop", EsriFieldType.INT),
                        new Field("owner", "owner", EsriFieldType.STRING)))
                .withAdminLayerInfo(new AdminLayerInfo(new AdminFeatureServiceInfo.GeometryField("shape"), "parcels", null, null, null, null))
                .withDefinitionQuery(definitionQuery)
                .build();
        return FeatureLayerUtils.isValidDefinitionQuery(layer);
    }

    @Test
    public void whereClausesOnTheLayerFieldsPass() {
        // Field names match regardless of case (POP). AND, OR, parentheses, string literals and IS
        // NULL are all accepted.
        assertTrue(valid("POP > 10 AND (owner = 'city' OR owner IS NULL)"));
        // Spatial functions applied to the geometry field are accepted in a condition.
        assertTrue(valid("st_area(shape) > 100 AND st_length(shape) < 5"));
    }

    @Test
    public void otherTextIsRejected() {
        // Rejected in turn: a second statement after a semicolon, and a parenthesis that closes
        // before any opens even though the counts balance. Also rejected: a name that is not a
        // layer field, an expression that is not a condition, and an aggregate function.
        assertFalse(valid("pop > 10; DROP TABLE parcels"));
        assertFalse(valid("pop > 10) OR (1 = 1"));
        assertFalse(valid("height > 10"));
        assertFalse(valid("pop + 1"));
        assertFalse(valid("SUM(pop) > 10"));
    }
}

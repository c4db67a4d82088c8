/*
 * Serializes a QuerySpecification holding one JGeometry parameter with the Jackson mapper from
 * JsonUtils, reads it back, and checks that the SRID, type, element info and bounds of the polygon
 * survive.
 */
package com.esri.insights.oracle.dataset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.insights.api.json.JsonUtils;

import java.util.Collections;

import oracle.spatial.geometry.JGeometry;

import org.junit.Test;

public class QuerySpecificationTest {

    @Test
    public void spatialParamKeepsItsRingsAndSridThroughJson() throws Exception {
        // A 10 x 10 square with a 1 x 1 hole, as SDO element info and ordinates.
        JGeometry polygon = new JGeometry(2003, 4326, null, new int[]{1, 1003, 1, 11, 2003, 1},
                new double[]{0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2});
        // The polygon is the only spatial parameter and fills the single ? in the SDO_ANYINTERACT
        // condition.
        QuerySpecification spec = new QuerySpecification("SELECT * FROM T WHERE SDO_ANYINTERACT(G, ?) = 'TRUE'",
                Collections.emptyList(), Collections.singletonList(polygon), false);

        String json = JsonUtils.INSTANCE.getMapper().writeValueAsString(spec);
        QuerySpecification read = JsonUtils.INSTANCE.getMapper().readValue(json, QuerySpecification.class);

        JGeometry param = (JGeometry) read.getParams().get(0);
        assertEquals(4326, param.getSRID());
        // The polygon was built with SDO type 2003; JGeometry reports its geometry type as 3,
        // polygon.
        assertEquals(3, param.getType());
        // Element info holds two triples. Triple 1, 1003, 1 is an exterior ring starting at
        // ordinate 1. Triple 11, 2003, 1 is an interior ring starting at ordinate 11, which is the
        // x of the sixth point (2, 2).
        assertArrayEquals(new int[]{1, 1003, 1, 11, 2003, 1}, param.getElemInfo());
        // The bounding box comes from the outer ring alone: 0, 0 to 10, 10.
        assertArrayEquals(new double[]{0, 0, 10, 10}, param.getMBR(), 0);
    }
}

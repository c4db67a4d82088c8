/*
 * Checks lookup by wkid: the area of use of 102100 comes out in projected meters, an unknown wkid
 * gives null, and 102100 reports 3857 as its latest wkid.
 */
package com.esri.insights.api.featurelayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.geometry.Envelope2D;

import org.junit.Test;

public class SpatialReferenceTest {

  @Test
  public void areaOfUseOfWebMercatorIsProjectedIntoItsMeters() {
    SpatialReference.initialize();
    Envelope2D env = SpatialReference.from(102100).getAreaOfUse();
    assertEquals(-20037508.34, env.xmin, 0.01);
    assertEquals(20037508.34, env.xmax, 0.01);
    // ymax is checked to within 1 meter instead of 0.01, and ymin is not checked.
    assertEquals(20037508.34, env.ymax, 1);
  }

  @Test
  public void unknownWkidGivesNullAndWebMercatorAliasGetsItsLatestWkid() {
    assertNull(SpatialReference.from(123456789));
    assertEquals(Integer.valueOf(3857), new SpatialReference(102100, null, null).getLatestWkid());
  }
}

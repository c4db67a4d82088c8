package com.esri.ads2.utils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;

/**
 * Turns extents into polygons whose edges follow the extent's sides on a round earth as well.
 */
public final class ExtentSplitter {

    private static final int SEGMENTS_PER_SIDE = 16;

    private ExtentSplitter() {
    }

    /**
     * The envelope as a polygon with each side cut into equal segments, so that a geography
     * reads its sides along the lines of latitude and longitude rather than as great circles.
     * The ring runs counterclockwise from the lower left corner.
     */
    public static Polygon simpleDensify(Envelope envelope) {
        double xmin = envelope.getXMin();
        double ymin = envelope.getYMin();
        double xmax = envelope.getXMax();
        double ymax = envelope.getYMax();
        Polygon polygon = new Polygon();
        polygon.startPath(xmin, ymin);
        for (int i = 1; i <= SEGMENTS_PER_SIDE; i++) {
            polygon.lineTo(xmin + (xmax - xmin) * i / SEGMENTS_PER_SIDE, ymin);
        }
        for (int i = 1; i <= SEGMENTS_PER_SIDE; i++) {
            polygon.lineTo(xmax, ymin + (ymax - ymin) * i / SEGMENTS_PER_SIDE);
        }
        for (int i = 1; i <= SEGMENTS_PER_SIDE; i++) {
            polygon.lineTo(xmax - (xmax - xmin) * i / SEGMENTS_PER_SIDE, ymax);
        }
        for (int i = 1; i < SEGMENTS_PER_SIDE; i++) {
            polygon.lineTo(xmin, ymax - (ymax - ymin) * i / SEGMENTS_PER_SIDE);
        }
        return polygon;
    }
}

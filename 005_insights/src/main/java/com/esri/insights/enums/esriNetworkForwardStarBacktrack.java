/*
 * Backtrack policy options: allowed, forbidden, or at dead ends and intersections.
 */
package com.esri.insights.enums;

public enum esriNetworkForwardStarBacktrack {
    esriNFSBAtDeadEndsAndIntersections,
    esriNFSBAllowBacktrack,
    esriNFSBNoBacktrack
}

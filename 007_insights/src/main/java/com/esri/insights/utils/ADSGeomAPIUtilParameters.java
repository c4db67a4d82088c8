/*
 * Options holder for ADSGeomAPIUtil; joining defaults on, round-earth storage off, null extract
 * type means ToolExtract.
 */
package com.esri.insights.utils;

import com.esri.insights.enums.ExtractType;

public class ADSGeomAPIUtilParameters {
    public String geometryField;
    public int outSRID;
    public boolean joinToOriginalDataset = true;
    public boolean storeAsRoundEarth = false;
    public ExtractType extractType;

}

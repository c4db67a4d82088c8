/*
 * Container that GeocodeTool serializes to JSON as one batch of addresses.
 */
package com.esri.insights.tools.locate;

import java.util.ArrayList;
import java.util.List;

public class Addresses {
    public List<Record> records;

    public Addresses() {
        records = new ArrayList<>();
    }
}

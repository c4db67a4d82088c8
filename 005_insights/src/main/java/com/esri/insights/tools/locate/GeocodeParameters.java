/*
 * Locate settings for geocoding through a service, with an address field mapping and an optional
 * source country.
 */
package com.esri.insights.tools.locate;

import java.util.Map;

public class GeocodeParameters extends LocateParameters {
    public LocateParameters.esriLocateType type = LocateParameters.esriLocateType.geocode;
    public String serviceUrl;
    public Map<String, String> addressFields;
    public String sourceCountry;
}

/*
 * Carries the mean and standard deviation of the y field and of each x field, with the x values
 * keyed by field name, as built by StatsUtils.getMeanStddevQueryResults. The two SQL members start
 * out null and are filled later through their setters, so callers must set them before reading
 * them.
 */
package com.esri.insights.regression;

import java.util.Map;

public class MeanStddevResults {

    private final double ymean;
    private final double ystddev;
    private final Map<String, Double> xmeans;
    private final Map<String, Double> xstddevs;
    private String zyfieldSql;
    private Map<String, String> zxfieldsSql ;

    /**
     * The boxed arguments are unboxed into primitive fields, so a null ymean or ystddev throws
     * NullPointerException here.
     */
    public MeanStddevResults(Double ymean, Double ystddev, Map<String, Double> xmeans,
                             Map<String,Double> xstddevs) {

        this.ymean = ymean;
        this.ystddev = ystddev;
        this.xmeans = xmeans;
        this.xstddevs = xstddevs;
    }

    public double getYmean() {
        return ymean;
    }

    public double getYstddev() {
        return ystddev;
    }

    public Map<String, Double> getXmeans() { return xmeans; }

    public Map<String, Double> getXstddevs() { return xstddevs; }

    /**
     * Unboxing the map value means a name missing from the map throws NullPointerException instead
     * of returning null.
     */
    public double getXMean(String xfieldName) {
        return xmeans.get(xfieldName);
    }

    public double getXstddev(String xfieldName) {
        return xstddevs.get(xfieldName);
    }

    public String getZyfieldSql() { return zyfieldSql;   }

    public void setZyfieldSql(String sql) { this.zyfieldSql = sql; }

    public Map<String, String> getZxfieldsSql() {
        return zxfieldsSql;
    }

    /**
     * Throws NullPointerException until setZxfieldsSql has been called, and returns null for a
     * name absent from the map.
     */
    public String getZxfieldSql(String xfieldName){
        return zxfieldsSql.get(xfieldName);
    }

    public void setZxfieldsSql(Map<String, String> sql) {
        this.zxfieldsSql = sql;
    }
}

/*
 * Holds four values: a stat key, an ancestor, a param and a percentile. It offers getters, setters
 * and a copy constructor.
 */
package com.selnolia.auto_adjust_gates;

public class StatInfo {
    /**
     * Both constructors assign all four fields, so these initial values are always overwritten.
     */
    private String statKey = "";
    private String ancestor = "";
    private String param = "";
    private double percentile = -1;

    public StatInfo(String statKey, String ancestor, String param, double percentile) {
        this.statKey = statKey;
        this.ancestor = ancestor;
        this.param = param;
        this.percentile = percentile;
    }

    /**
     * Copies through the getters. The strings are shared, but Java strings are immutable, so later
     * setter calls on either object do not affect the other.
     */
    public StatInfo(StatInfo input) {
        this(input.getStatKey(), input.getAncestor(), input.getParam(), input.getPercentile());
    }

    public String getStatKey() {
        return statKey;
    }

    public void setStatKey(String statKey) {
        this.statKey = statKey;
    }

    public String getAncestor() {
        return ancestor;
    }

    public void setAncestor(String ancestor) {
        this.ancestor = ancestor;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public double getPercentile() {
        return percentile;
    }

    public void setPercentile(double percentile) {
        this.percentile = percentile;
    }
}

/*
 * Holds the point balance read by SmsParser.parsePoint; only package code can set it, and it stays
 * null until then.
 */
package com.valvalio.android.sjbtj.nettraffic;

/**
 * What SmsParser.parsePoint read from a reply: the point balance, or null when the reply did not
 * match.
 */
public class ParseResult {
    private Integer point;

    public Integer getPoint() {
        return point;
    }

    void setPoint(Integer point) {
        this.point = point;
    }
}

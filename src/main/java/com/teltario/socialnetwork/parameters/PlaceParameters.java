/*
 * Describes a place search with a keyword, a coordinate pair, a range and a result limit. These
 * are fixed at construction and read through getters.
 */
package com.teltario.socialnetwork.parameters;

public class PlaceParameters {
    private String mKeyword = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private double mLongitude = -1.0;
    private double mLatitude = -1.0;
    private int mRange = -1;
    private int mLimit = -1;

    public PlaceParameters() {
        return;
    }

    /**
     * Longitude comes before latitude in the arguments. The no-argument constructor leaves both at
     * -1.0, and range and limit at -1.
     */
    public PlaceParameters(String keyword, double longitude, double latitude, int range, int limit) {
        mKeyword = keyword;
        mLongitude = longitude;
        mLatitude = latitude;
        mRange = range;
        mLimit = limit;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public int getRange() {
        return mRange;
    }

    public int getLimit() {
        return mLimit;
    }

}

/*
 * Holds two floats, written and read in x-then-y order, so a Coordinate survives a trip through a
 * Parcel unchanged.
 */
package com.teltario.socialnetwork.constants;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The point of a photo tag, x then y.
 */
public class Coordinate implements Parcelable {
    protected float mX;
    protected float mY;

    public Coordinate(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Reads in the same order writeToParcel writes. Swapping either side would exchange x and y
     * without any error.
     */
    public Coordinate(Parcel in) {
        mX = in.readFloat();
        mY = in.readFloat();
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mX);
        dest.writeFloat(mY);
    }

    /**
     * Lets a Parcel rebuild Coordinates and arrays of them, for example inside a typed list.
     */
    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        public Coordinate createFromParcel(Parcel in) {
            return new Coordinate(in);
        }

        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };
}

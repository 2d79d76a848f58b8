/*
 * Builder puts each pair into one map and build returns that same instance, so later add calls on
 * the builder still change a map already handed out. A key added twice keeps the last expression,
 * because HashMap.put replaces it.
 */
package com.teltario.provider.socialnetwork;

import java.util.HashMap;

/**
 * A projection map for SQLiteQueryBuilder: each column name a caller may ask for, mapped to the
 * expression that is selected for it (the column itself, or a table-qualified column).
 */
public class ProjectionMap extends HashMap<String, String> {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ProjectionMap mMap = new ProjectionMap();

        /** Maps the column to itself. */
        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        /** Maps key to expr verbatim, e.g. "_id" to "albums._id". */
        public Builder add(String key, String expr) {
            mMap.put(key, expr);
            return this;
        }

        public ProjectionMap build() {
            return mMap;
        }
    }
}

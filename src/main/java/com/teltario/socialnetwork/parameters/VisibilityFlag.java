/*
 * Closed set of visibility levels, from anyone down to connections only.
 */
package com.teltario.socialnetwork.parameters;

public enum VisibilityFlag {
    ANYONE, CONNECTIONS_ONLY, ALL_MEMBERS
}

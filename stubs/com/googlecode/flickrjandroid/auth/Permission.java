// Stand-in for flickrj-android's com.googlecode.flickrjandroid.auth.Permission: the access a sign-in asks for.
package com.googlecode.flickrjandroid.auth;

public enum Permission {
    /**
     * Only READ, WRITE and DELETE exist in this stub, while flickrj-android's Permission also has
     * NONE.
     */
    READ, WRITE, DELETE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}

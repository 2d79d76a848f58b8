// Stand-in for flickrj-android's com.googlecode.flickrjandroid.photosets.Photosets: a member's albums.
package com.googlecode.flickrjandroid.photosets;

import java.util.ArrayList;
import java.util.Collection;

public class Photosets {
    final Collection<Photoset> photosets = new ArrayList<Photoset>();

    public Collection<Photoset> getPhotosets() {
        return photosets;
    }
}

// Stand-in for flickrj-android's com.googlecode.flickrjandroid.uploader.UploadMetaData: the title
// and description sent with an upload.
package com.googlecode.flickrjandroid.uploader;

/**
 * Holds title and description only, unlike flickrj's, which adds tags and visibility.
 */
public class UploadMetaData {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

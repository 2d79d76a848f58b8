// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.session.Session).
package com.dropbox.client2.session;

import java.util.Locale;
import org.apache.http.HttpRequest;

public interface Session {
    enum AccessType {
        DROPBOX("dropbox"), APP_FOLDER("sandbox");

        private final String name;

        AccessType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    AccessType getAccessType();

    Locale getLocale();

    String getContentServer();

    boolean isLinked();

    void sign(HttpRequest request);
}

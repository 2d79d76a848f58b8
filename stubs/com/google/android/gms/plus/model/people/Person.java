/*
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (a sign-in
 * service): the members of the Google+ profile that the code reads.
 */
package com.google.android.gms.plus.model.people;

import java.util.List;

public interface Person {
    String getId();

    String getDisplayName();

    String getNickname();

    Image getImage();

    String getBirthday();

    boolean hasGender();

    int getGender();

    boolean hasPlacesLived();

    List<PlacesLived> getPlacesLived();

    boolean hasEmails();

    List<Emails> getEmails();

    String getAboutMe();

    interface Image {
        String getUrl();
    }

    interface PlacesLived {
        boolean hasPrimary();

        String getValue();
    }

    interface Emails {
        boolean hasPrimary();

        String getValue();
    }
}

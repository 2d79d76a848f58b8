/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (a sign-in
 * service): the checked exception of a failed token request.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

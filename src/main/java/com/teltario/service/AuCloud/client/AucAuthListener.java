/*
 * The sign-in page ends in exactly one of three ways: success passes the raw token JSON, error
 * passes a message, and cancel passes nothing.
 */
package com.teltario.service.AuCloud.client;

/** Outcome of the au Cloud sign-in page. */
public interface AucAuthListener {
    /** @param tokenJson the token endpoint's JSON reply */
    void AucAuthComplete(String tokenJson);

    void AucAuthError(String msg);

    void AucAuthCancel();
}

/*
 * Callback receiving whether the account integration page finished.
 */
package com.teltario.service.asuscloud.client;

/** Result of IntegrateAccountDialog: true when the integration page finished. */
public interface IntegrateDialogListener {
    void intergrateResult(boolean status);
}

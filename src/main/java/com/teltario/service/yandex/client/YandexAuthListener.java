/*
 * Callbacks for the Yandex sign-in page: success with a token JSON string, an error, or a cancel.
 */
package com.teltario.service.yandex.client;

/** Outcome of the Yandex sign-in page. */
public interface YandexAuthListener {
    /** @param tokenJson {token, token_type, expireDate} */
    void AucAuthComplete(String tokenJson);

    void AucAuthError(String msg);

    void AucAuthCancel();
}

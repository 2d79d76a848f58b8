package com.teltario.service.asuscloud;

/**
 * Holds one shared string. It is not final, so assigning it anywhere changes it for every reader.
 */
public class ConstantValue {
    /** User-data value com.teltario.account.rememberaccount of a kept account. */
    public static String REMEMBER_ACCOUNT = "remember account";
}

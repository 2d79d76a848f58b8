/*
 * Turns an HTTP status, or the status value of an answer, into the errMsg code that the services
 * report. HcAwsRequest.answer uses it for both.
 */
package com.teltario.service.cloudstorage.homecloud;

/** Maps the device's HTTP status to the services' errMsg codes. */
public class HcAwsErrorCoverter {
    public static int converter(int httpStatus) {
        switch (httpStatus) {
        case 401:
        case 403:
            return 2;
        case 404:
        case 416:
            return 201;
        case 409:
            return 105;
        case 507:
            return 3;
        default:
            // Any code not listed lands here: 502 gives 205 and 400 gives 999.
            return httpStatus >= 500 ? 205 : 999;
        }
    }
}

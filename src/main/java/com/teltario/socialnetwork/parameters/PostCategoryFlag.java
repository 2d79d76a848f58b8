/*
 * Closed set of post categories: PROMOTION or JOB.
 */
package com.teltario.socialnetwork.parameters;

public enum PostCategoryFlag {
    PROMOTION, JOB
}

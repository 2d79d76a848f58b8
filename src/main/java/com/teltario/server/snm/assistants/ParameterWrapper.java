package com.teltario.server.snm.assistants;

import android.content.Context;

import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;

/**
 * Fills what the engine of a source needs on the parameters before the call: the single-account
 * sources act for "ACCOUNT_SINGLE" when no account is named. Google (128) keeps its own names.
 * Like and video parameters carry no account.
 */
public class ParameterWrapper {

    private static String account(int source, String accountId) {
        return accountId == null && source != 128 ? "ACCOUNT_SINGLE" : accountId;
    }

    public static void wrap(Context context, int source, CommentParameters param) {
        param.setAccountId(account(source, param.getAccountId()));
    }

    public static void wrap(Context context, int source, PhotoParameters param) {
        param.setAccountId(account(source, param.getAccountId()));
    }

    public static void wrap(Context context, int source, LikeParameters param) {
    }

    public static void wrap(Context context, int source, VideoParameters param) {
    }
}

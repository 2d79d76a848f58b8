// Stand-in for the Facebook Android SDK 3.x com.facebook.GetTokenClient: asks the official Facebook
// app's token service for a token. Plain sign-in stand-in: it grants a fresh token carrying the
// permissions this app was granted before (the Session token cache), as the service would.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

import java.util.ArrayList;

public class GetTokenClient extends PlatformServiceClient {
    public GetTokenClient(Context context, String applicationId) {
        super(context);
    }

    @Override
    protected Bundle answer() {
        AccessToken granted = Session.grant(new ArrayList<String>(Session.cachedPermissions(context)),
                AccessTokenSource.FACEBOOK_APPLICATION_SERVICE);
        Bundle result = new Bundle();
        result.putString(NativeProtocol.EXTRA_ACCESS_TOKEN, granted.getToken());
        result.putLong(NativeProtocol.EXTRA_EXPIRES_SECONDS_SINCE_EPOCH, granted.getExpires().getTime() / 1000L);
        result.putStringArrayList(NativeProtocol.EXTRA_PERMISSIONS, new ArrayList<String>(granted.getPermissions()));
        return result;
    }
}

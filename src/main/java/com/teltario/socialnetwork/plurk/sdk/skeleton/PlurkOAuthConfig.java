package com.teltario.socialnetwork.plurk.sdk.skeleton;

import org.scribe.builder.api.DefaultApi10a;

public class PlurkOAuthConfig extends DefaultApi10a{
}

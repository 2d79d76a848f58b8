package com.teltario.service.AccountAuthenticator.helper;

/** The system-property reader of the photo clustering app, shared by this package. */
public class AsusSystemProperties extends com.teltario.photoclusteringservice.AsusSystemProperties {
}

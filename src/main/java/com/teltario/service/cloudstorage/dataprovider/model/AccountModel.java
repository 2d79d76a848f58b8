/*
 * Plain mutable holder with public fields and no logic; its users read and set the fields
 * directly.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

/**
 * One cloud account, with the media kind (1 image, 2 video, 4 music) being fetched for it.
 */
public class AccountModel {
    public int CloudType;
    public int MimeType;
    public String UserId;
    public String AccountName;
}

package com.teltario.server.snm.download;

import com.teltario.socialnetwork.model.SocialNetworkObject;

/**
 * The model for the download stack
 * Use below members to remember where the object from
 * And to distingush those object is avaliable for my download rule
 */
class DownloadObject {
    /**
     * Compared in deleteAccount to remove objects by source. The account name is compared only for
     * source 128.
     */
    private int mSource;
    private String mAccountName;
    private SocialNetworkObject mObject;
    /**
     * Bit mask of what to fetch. Users and albums are added with 1, stream items with 3. A
     * repeated media request ORs its bits in, so bits are only added there.
     */
    private int mDownloadMask;
    
    /**
     * Constructor to new the object
     * @param source : where the object source
     * @param accountName
     * @param object
     * @param downloadMask
     */
    public DownloadObject(int source, String accountName, SocialNetworkObject object, int downloadMask) {
        mSource = source;
        mAccountName = accountName;
        mObject = object;
        mDownloadMask = downloadMask;
    }
    
    /**
     * Get source of the object
     * @return
     */
    public int getSource() {
        return mSource;
    }
    
    /**
     * Get the account name of the object
     * @return
     */
    public String getAccountName() {
        return mAccountName;
    }
    
    /**
     * Get SocialNetworkObject
     * @return
     */
    public SocialNetworkObject getSocialNetworkObject() {
        return mObject;
    }
    
    /**
     * Set download mask, which is set by tiny/thumb
     * @param downloadMask
     */
    public void setDownloadMask(int downloadMask) {
        mDownloadMask = downloadMask;
    }
    
    /**
     * Get download mask
     * @return
     */
    public int getDownloadMask() {
        return mDownloadMask;
    }
}

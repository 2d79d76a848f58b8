/*
 * Static rules that decide whether a social network object is worth queuing for download and where
 * an equivalent entry already sits in the download stack. checkIsObjectUrlAvaliable rejects albums
 * without a cover, and checkIsObjectUrlNotRepeat dispatches by type in the order user, album,
 * media, stream item, comment to a scanner that compares image URLs against every queued entry.
 * Each scanner sets a flag per URL found in the stack and combines the flags into one verdict.
 * getObjectIndex uses the same type order to locate a matching queued entry. None of these methods
 * modify the list; ObjectDownloader calls the checks while holding its lock.
 */
package com.teltario.server.snm.download;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.FacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

public class ObjectDownloaderTool {

    /**
     * Only albums can fail here: an album whose cover is null has nothing to fetch, while any
     * other non-null object passes.
     */
    public static boolean checkIsObjectUrlAvaliable(SocialNetworkObject object) {
        if (object == null) {
            return false;
        }

        if (object instanceof SocialNetworkAlbum) {
            if (((SocialNetworkAlbum) object).getCover() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null input and any type outside the five handled ones return false, so ObjectDownloader
     * never queues such objects. If a class implements several of these types, the first matching
     * branch wins.
     */
    public static boolean checkIsObjectUrlNotRepeat(SocialNetworkObject object,
            List<DownloadObject> downloadStack) {
        if (object == null || downloadStack == null) {
            return false;
        }

        if (object instanceof SocialNetworkUser) {
            return checkIsUserUrlNotRepeat(
                    (SocialNetworkUser) object, downloadStack);
        } else if (object instanceof SocialNetworkAlbum) {
            return checkIsAlbumUrlNotRepeat(
                    (SocialNetworkAlbum) object, downloadStack);
        } else if (object instanceof SocialNetworkMedia) {
            return checkIsMediaUrlNotRepeat(
                    (SocialNetworkMedia) object, downloadStack);
        } else if (object instanceof SocialNetworkStreamItem) {
            return checkIsStreamItemUrlNotRepeat(
                    (SocialNetworkStreamItem) object, downloadStack);
        } else if (object instanceof SocialNetworkComment) {
            return checkIsCommentUrlNotRepeat(
                    (SocialNetworkComment) object, downloadStack);
        }

        return false;
    }

    /**
     * Each flag turns true if any queued user matches, and different queued users may satisfy
     * different flags. The result is false only when avatar, cover and recent photo are all found;
     * cover and recent photo are compared only when both users are DetailFacebookUser, so for any
     * other user those flags stay false and the result is true. Example: a DetailFacebookUser
     * whose avatar and cover are queued but whose recent photo is not gives true.
     */
    private static boolean checkIsUserUrlNotRepeat(SocialNetworkUser snu,
            List<DownloadObject> downloadStack) {
        boolean isAnyOneNotRepeat;
        boolean isAvatorUrlRepeat = false;
        boolean isCoverUrlRepeat = false;
        boolean isRecentPhotoUrlRepeat = false;

        if (snu != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                DownloadObject downloadObject = downloadStack.get(i);
                if (downloadObject == null || downloadObject.getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadObject.getSocialNetworkObject();
                if (snoTemp != null && snoTemp instanceof SocialNetworkUser) {
                    SocialNetworkUser snuTemp = (SocialNetworkUser) snoTemp;

                    if (snuTemp.hasSameAvatorUrl(snu)) {
                        isAvatorUrlRepeat = true;
                    }

                    if (snuTemp instanceof DetailFacebookUser
                            && snu instanceof DetailFacebookUser) {
                        DetailFacebookUser dfu = (DetailFacebookUser) snu;
                        DetailFacebookUser dfuTemp = (DetailFacebookUser) snuTemp;

                        if (dfuTemp.hasSameCoverUrl(dfu)) {
                            isCoverUrlRepeat = true;
                        }
                        if (dfuTemp.hasSameRecentPhotoUrl(dfu)) {
                            isRecentPhotoUrlRepeat = true;
                        }
                    }
                }
            }
            if (isAvatorUrlRepeat && isCoverUrlRepeat && isRecentPhotoUrlRepeat) {
                isAnyOneNotRepeat = false;
            } else {
                isAnyOneNotRepeat = true;
            }
        } else {
            isAnyOneNotRepeat = false;
        }
        return isAnyOneNotRepeat;
    }

    /**
     * Returns false only when the cover's thumbnail is already queued both as another album's
     * cover and as a queued media item; either one being new is enough. A null album gives false,
     * and add has already rejected albums without a cover.
     */
    private static boolean checkIsAlbumUrlNotRepeat(SocialNetworkAlbum sna,
            List<DownloadObject> downloadStack) {
        boolean isNotRepeat = false;
        boolean isAlbumUrlRepeat = false;

        if (sna != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                DownloadObject downloadObject = downloadStack.get(i);
                if (downloadObject == null || downloadObject.getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadObject.getSocialNetworkObject();
                if (snoTemp != null && snoTemp instanceof SocialNetworkAlbum) {
                    SocialNetworkAlbum snaTemp = (SocialNetworkAlbum) snoTemp;

                    if (snaTemp.getCover() != null
                            && snaTemp.getCover().hasSameThumbnailUrl(sna.getCover())) {
                            isAlbumUrlRepeat = true;
                    }
                }
            }

            if (checkIsMediaUrlNotRepeat(sna.getCover(), downloadStack)
                    || !isAlbumUrlRepeat) {
                isNotRepeat = true;
            }
        }
        return isNotRepeat;
    }

    /**
     * True when no queued media item has the same thumbnail URL. A null item gives false, so the
     * album and stream-item callers count a missing image as already queued.
     */
    private static boolean checkIsMediaUrlNotRepeat(SocialNetworkMedia snm,
            List<DownloadObject> downloadStack) {
        boolean isNotRepeat = false;
        boolean isPhotoUrlRepeat = false;

        if (snm != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                DownloadObject downloadObject = downloadStack.get(i);
                if (downloadObject == null || downloadObject.getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadObject.getSocialNetworkObject();
                if (snoTemp != null && snoTemp instanceof SocialNetworkMedia) {
                    SocialNetworkMedia snpTemp = (SocialNetworkMedia) snoTemp;

                    if (snpTemp.hasSameThumbnailUrl(snm)) {
                        isPhotoUrlRepeat = true;
                    }
                }
            }

            if (!isPhotoUrlRepeat) {
                isNotRepeat = true;
            }
        }
        return isNotRepeat;
    }

    /**
     * Returns false only when the content image is already queued, no content photo is new and the
     * author is not new. The photo and author checks run only for a FacebookStreamItem and only
     * inside the loop, so they repeat once per queued stream item, rescanning the whole stack with
     * the same result each time. With no stream item queued they never run, and the result is true
     * because the content image was not found.
     */
    private static boolean checkIsStreamItemUrlNotRepeat(SocialNetworkStreamItem snsi,
            List<DownloadObject> downloadStack) {
        boolean isAnyOneNotRepeat;
        boolean isContentImageRepeat = false;
        boolean isPhotoNotRepeat = false;
        boolean isUserNotRepeat = false;

        if (snsi != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                DownloadObject downloadObject = downloadStack.get(i);
                if (downloadObject == null || downloadObject.getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadObject.getSocialNetworkObject();
                if (snoTemp != null && snoTemp instanceof SocialNetworkStreamItem) {
                    SocialNetworkStreamItem snsiTemp = (SocialNetworkStreamItem) snoTemp;

                    if (snsiTemp.hasSameContentImageUrl(snsi)) {
                        isContentImageRepeat = true;
                    }

                    if (snsi instanceof FacebookStreamItem) {
                        FacebookStreamItem fsi = (FacebookStreamItem) snsi;

                        if (fsi.getContentPhotos() != null) {
                            for (SocialNetworkPhoto fsiPhoto : fsi.getContentPhotos()) {
                                if (checkIsMediaUrlNotRepeat(fsiPhoto, downloadStack)) {
                                    isPhotoNotRepeat = true;
                                }
                            }
                        }

                        if (fsi.getAuthor() != null
                                && checkIsUserUrlNotRepeat(fsi.getAuthor(), downloadStack)) {
                            isUserNotRepeat = true;
                        }
                    }
                }
            }
            if (isContentImageRepeat
                    && !isPhotoNotRepeat
                    && !isUserNotRepeat) {
                isAnyOneNotRepeat = false;
            } else {
                isAnyOneNotRepeat = true;
            }
        } else {
            isAnyOneNotRepeat = false;
        }
        return isAnyOneNotRepeat;
    }

    /**
     * Returns false only when some queued comment's author has the same avatar and the user check
     * finds nothing new for this author. Both authors must be non-null for either flag to change,
     * so a comment without an author gives true. The user check repeats for each queued comment
     * and rescans the whole stack each time.
     */
    private static boolean checkIsCommentUrlNotRepeat(SocialNetworkComment snc,
            List<DownloadObject> downloadStack) {
        boolean isAnyOneNotRepeat;
        boolean isCommentAuthorRepeat = false;
        boolean isUserNotRepeat = false;

        if (snc != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                DownloadObject downloadObject = downloadStack.get(i);
                if (downloadObject == null || downloadObject.getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadObject.getSocialNetworkObject();
                if (snoTemp != null && snoTemp instanceof SocialNetworkComment) {
                    SocialNetworkComment sncTemp = (SocialNetworkComment) snoTemp;

                    SocialNetworkUser sncAuthor = snc.getAuthor();
                    SocialNetworkUser sncTempAuthor = sncTemp.getAuthor();

                    if ((sncAuthor != null) && (sncTempAuthor != null)) {
                        if (sncTempAuthor.hasSameAvatorUrl(sncAuthor)) {
                            isCommentAuthorRepeat = true;
                        }

                        if (checkIsUserUrlNotRepeat(sncAuthor, downloadStack)) {
                            isUserNotRepeat = true;
                        }
                    }
                }
            }

            if (isCommentAuthorRepeat
                    && !isUserNotRepeat) {
                isAnyOneNotRepeat = false;
            } else {
                isAnyOneNotRepeat = true;
            }
        } else {
            isAnyOneNotRepeat = false;
        }
        return isAnyOneNotRepeat;
    }

    /**
     * Returns the index of a matching queued entry, or -1. Each helper scans from the end, so
     * among several matches the highest index wins, which is the entry ObjectDownloader pops
     * soonest. Comments, other types and null or empty input give -1.
     */
    public static int getObjectIndex(SocialNetworkObject object, List<DownloadObject> downloadStack) {
        if (object == null || downloadStack == null || downloadStack.isEmpty()) {
            return -1;
        }

        if (object instanceof SocialNetworkUser) {
            return getUserObjectIndex(
                    (SocialNetworkUser) object, downloadStack);
        } else if (object instanceof SocialNetworkAlbum) {
            return getAlbumObjectIndex(
                    (SocialNetworkAlbum) object, downloadStack);
        } else if (object instanceof SocialNetworkMedia) {
            return getPhotoObjectIndex(
                    (SocialNetworkMedia) object, downloadStack);
        } else if (object instanceof SocialNetworkStreamItem) {
            return getStreamItemObjectIndex(
                    (SocialNetworkStreamItem) object, downloadStack);
        }
        return -1;
    }

    /**
     * Matches on avatar URL alone, unlike the repeat check, which also weighs cover and recent
     * photo.
     */
    private static int getUserObjectIndex(SocialNetworkUser snu,
            List<DownloadObject> downloadStack) {
        if (snu != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                if (downloadStack.get(i) == null || downloadStack.get(i).getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadStack.get(i).getSocialNetworkObject();
                if (snoTemp instanceof SocialNetworkUser) {
                    SocialNetworkUser snuTemp = (SocialNetworkUser) snoTemp;
                    if (snuTemp.hasSameAvatorUrl(snu)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Both covers must be non-null before thumbnails are compared, so an album without a cover
     * never matches.
     */
    private static int getAlbumObjectIndex(SocialNetworkAlbum sna,
            List<DownloadObject> downloadStack) {
        if (sna != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                if (downloadStack.get(i) == null || downloadStack.get(i).getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadStack.get(i).getSocialNetworkObject();
                if (snoTemp instanceof SocialNetworkAlbum) {
                    SocialNetworkAlbum snaTemp = (SocialNetworkAlbum) snoTemp;

                    if (sna.getCover() != null && snaTemp.getCover() != null) {
                        if (snaTemp.getCover().hasSameThumbnailUrl(sna.getCover())) {
                            return i;
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Queued entries must be SocialNetworkPhoto, narrower than the SocialNetworkMedia the repeat
     * check accepts, so other media with the same thumbnail are not found.
     */
    private static int getPhotoObjectIndex(SocialNetworkMedia snm,
            List<DownloadObject> downloadStack) {
        if (snm != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                if (downloadStack.get(i) == null || downloadStack.get(i).getSocialNetworkObject() == null) {
                    continue;
                }
                SocialNetworkObject snoTemp = downloadStack.get(i).getSocialNetworkObject();
                if (snoTemp instanceof SocialNetworkPhoto) {
                    SocialNetworkMedia snmTemp = (SocialNetworkMedia) snoTemp;
                    if (snmTemp.hasSameThumbnailUrl(snm)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Compares only the content image URL; Facebook content photos and authors play no part here.
     */
    private static int getStreamItemObjectIndex(SocialNetworkStreamItem snsi,
            List<DownloadObject> downloadStack) {
        if (snsi != null) {
            for (int i = downloadStack.size() - 1 ; i >= 0; i--) {
                if (downloadStack.get(i) == null || downloadStack.get(i).getSocialNetworkObject() == null) {
                    continue;
                }

                SocialNetworkObject snoTemp = downloadStack.get(i).getSocialNetworkObject();
                if (snoTemp instanceof SocialNetworkStreamItem) {
                    SocialNetworkStreamItem snsiTemp = (SocialNetworkStreamItem) snoTemp;
                    if (snsiTemp.hasSameContentImageUrl(snsi)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }
}

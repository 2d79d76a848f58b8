/*
 * Stamps an account name onto social network model objects and, recursively, onto the objects they
 * reference, changing them in place. The public entry points take a single object, a list or an
 * own profile. For any source other than 128, the given name is first converted through
 * TransitDataManager.wrapAccountName; wrapAll converts it once per list. The private wrap rejects
 * one resolved name and then uses instanceof to pick a per-type helper. Each helper skips null,
 * sets the name on its object and delegates its children to other helpers. Recursion always ends
 * at locations, which reference nothing further.
 */
package com.teltario.server.snm.assistants;

import android.content.Context;

import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.SocialNetworkPhotoTag;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailPlurkStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSinaStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

public class AccountWrapper {
    /**
     * Passes false so the name is converted inside the private wrap.
     */
    public static void wrap(Context context, int source, SocialNetworkObject sno, String accountName) throws AccountWrapException {
        wrap(context, source, sno, accountName, false);
    }

    /**
     * A null or empty list does nothing and throws nothing, even for a name that would be
     * rejected.
     */
    public static void wrapAll(Context context, int source, List<? extends SocialNetworkObject> snoList, String accountName) throws AccountWrapException {
        if (snoList != null && !snoList.isEmpty()) {
            if (source != 128) {
                accountName = new String(TransitDataManager.wrapAccountName(
                        context, source, accountName));
            }
            for (int i = 0; i < snoList.size(); i++) {
                // Passes true so each element reuses the name converted above instead of
                // converting it again.
                wrap(context, source, snoList.get(i), accountName, true);
            }
        }
    }

    /**
     * entireNetworkType true means accountName has already been converted by the caller.
     */
    private static void wrap(Context context, int source, SocialNetworkObject sno, String accountName, boolean entireNetworkType) throws AccountWrapException {
        if (sno != null) {
            if (!entireNetworkType) {
                if (source != 128) {
                    accountName = new String(TransitDataManager.wrapAccountName(
                        context, source, accountName));
                }
            }
            // The throw comes before any setAccountName. With wrapAll every element shares the
            // name, so the first non-null element throws and no element in the list is changed.
            if (accountName.equals("ACCOUNT_SINGLE")) { throw new AccountWrapException(
                    "unaviable account name " + accountName); }

            // The first matching branch wins, so a subtype must be tested before its parent. A
            // SocialNetworkPhoto, which is handled as media elsewhere, lands in the media branch.
            // An object that matches no branch is left unchanged without error.
            if (sno instanceof SocialNetworkCheckin) {
                wrapSocialNetworkCheckin(source, (SocialNetworkCheckin) sno, accountName);
            } else if (sno instanceof SocialNetworkEvent) {
                wrapSocialNetworkEvent(source, (SocialNetworkEvent) sno, accountName);
            } else if (sno instanceof SocialNetworkFriendGroup) {
                wrapSocialNetworkFriendGroup(source, (SocialNetworkFriendGroup) sno, accountName);
            } else if (sno instanceof SocialNetworkJob) {
                wrapSocialNetworkJob(source, (SocialNetworkJob) sno, accountName);
            } else if (sno instanceof SocialNetworkLocation) {
                wrapSocialNetworkLocation(source, (SocialNetworkLocation) sno, accountName);
            } else if (sno instanceof SocialNetworkMessage) {
                wrapSocialNetworkMessage(source, (SocialNetworkMessage) sno, accountName);
            } else if (sno instanceof SocialNetworkPage) {
                wrapSocialNetworkPage(source, (SocialNetworkPage) sno, accountName);
            } else if (sno instanceof SocialNetworkPhotoTag) {
                wrapSocialNetworkPhotoTag(source, (SocialNetworkPhotoTag) sno, accountName);
            } else if (sno instanceof SocialNetworkAlbum) {
                wrapSocialNetworkAlbum(source, (SocialNetworkAlbum) sno, accountName);
            } else if (sno instanceof SocialNetworkComment) {
                wrapSocialNetworkComment(source, (SocialNetworkComment) sno, accountName);
            } else if (sno instanceof SocialNetworkMedia) {
                wrapSocialNetworkMedia(source, (SocialNetworkMedia) sno, accountName);
            } else if (sno instanceof SocialNetworkStreamItem) {
                wrapSocialNetworkStreamItem(source, (SocialNetworkStreamItem) sno, accountName);
            } else if (sno instanceof SocialNetworkUser) {
                wrapSocialNetworkUser(source, (SocialNetworkUser) sno, accountName);
            }
        }
    }

    /**
     * Does no rejection check and has no null check. snu must be non-null for sources other than
     * 128, because getId is called first. Example: id 42 gives "42#" followed by the source
     * string.
     */
    public static void wrapMyProfile(int source, SocialNetworkUser snu, String accountName) {
        String name = null;
        if (source != 128) {
            name = snu.getId() + "#" + SocialNetworkSource.getSourceString(source);
        } else {
            name = accountName;
        }
        wrapSocialNetworkUser(source, snu, name);
    }

    private static void wrapSocialNetworkCheckin(int source, SocialNetworkCheckin snc, String accountName) {
        if (snc != null) {
            snc.setAccountName(accountName);
            // The page in turn stamps its own location, so a checkin reaches depth two.
            wrapSocialNetworkPage(source, snc.getPage(), accountName);
        }
    }

    private static void wrapSocialNetworkEvent(int source, SocialNetworkEvent sne, String accountName) {
        if (sne != null) {
            sne.setAccountName(accountName);
            // The creator's current location is stamped too, through the user helper.
            wrapSocialNetworkUser(source, sne.getCreator(), accountName);
        }
    }

    private static void wrapSocialNetworkFriendGroup(int source, SocialNetworkFriendGroup snfg, String accountName) {
        if (snfg != null) {
            snfg.setAccountName(accountName);
        }
    }

    private static void wrapSocialNetworkJob(int source, SocialNetworkJob snj, String accountName) {
        if (snj != null) {
            snj.setAccountName(accountName);
            // Stamps the location and two users; the company goes through the user helper, so its
            // current location is covered as well.
            wrapSocialNetworkLocation(source, snj.getLocation(), accountName);
            wrapSocialNetworkUser(source, snj.getCompany(), accountName);
            wrapSocialNetworkUser(source, snj.getPoster(), accountName);
        }
    }

    private static void wrapSocialNetworkLocation(int source, SocialNetworkLocation snl, String accountName) {
        if (snl != null) {
            snl.setAccountName(accountName);
        }
    }

    private static void wrapSocialNetworkMessage(int source, SocialNetworkMessage snm, String accountName) {
        if (snm != null) {
            snm.setAccountName(accountName);
            // The sender and receiver each also get their current location stamped.
            wrapSocialNetworkUser(source, snm.getSendor(), accountName);
            wrapSocialNetworkUser(source, snm.getReceiver(), accountName);
        }
    }

    private static void wrapSocialNetworkPage(int source, SocialNetworkPage snp, String accountName) {
        if (snp != null) {
            snp.setAccountName(accountName);
            wrapSocialNetworkLocation(source, snp.getLocation(), accountName);
        }
    }

    private static void wrapSocialNetworkPhotoTag(int source, SocialNetworkPhotoTag snpt, String accountName) {
        if (snpt != null) {
            snpt.setAccountName(accountName);
            wrapSocialNetworkUser(source, snpt.getTaggedUser(), accountName);
        }
    }

    private static void wrapSocialNetworkAlbum(int source, SocialNetworkAlbum sna, String accountName) {
        if (sna != null) {
            sna.setAccountName(accountName);
            // Example chain: album → each photo → that photo's author → the author's current
            // location, all given the same name.
            if (sna.getPhotos() != null) {
                for (SocialNetworkPhoto snp : sna.getPhotos()) {
                    wrapSocialNetworkMedia(source, snp, accountName);
                }
            }
            // Cover and author are null-checked inside their helpers, so no guard is needed here.
            wrapSocialNetworkMedia(source, sna.getCover(), accountName);
            wrapSocialNetworkUser(source, sna.getAuthor(), accountName);
        }
    }

    private static void wrapSocialNetworkComment(int source, SocialNetworkComment snc, String accountName) {
        if (snc != null) {
            snc.setAccountName(accountName);
            wrapSocialNetworkUser(source, snc.getAuthor(), accountName);
        }
    }

    private static void wrapSocialNetworkMedia(int source, SocialNetworkMedia snm, String accountName) {
        if (snm != null) {
            snm.setAccountName(accountName);
            wrapSocialNetworkUser(source, snm.getAuthor(), accountName);
        }
    }

    /**
     * The author is stamped for every stream item. Only the four detail subtypes below add
     * children, and any other subtype stops after the author.
     */
    private static void wrapSocialNetworkStreamItem(int source, SocialNetworkStreamItem snsi, String accountName) {
        if (snsi != null) {
            snsi.setAccountName(accountName);
            wrapSocialNetworkUser(source, snsi.getAuthor(), accountName);

            // Facebook items cover comments, content photos, likers, content album, content
            // location and recipient; the album then recurses into its photos.
            if (snsi instanceof DetailFacebookStreamItem) {
                DetailFacebookStreamItem dfsi = (DetailFacebookStreamItem) snsi;
                if (dfsi.getComments() != null && !dfsi.getComments().isEmpty()) {
                    for (SocialNetworkComment snc : dfsi.getComments()) {
                        wrapSocialNetworkComment(source, snc, accountName);
                    }
                }
                if (dfsi.getContentPhotos() != null && !dfsi.getContentPhotos().isEmpty()) {
                    for (SocialNetworkPhoto snp : dfsi.getContentPhotos()) {
                        wrapSocialNetworkMedia(source, snp, accountName);
                    }
                }
                if (dfsi.getLikers() != null && !dfsi.getLikers().isEmpty()) {
                    for (SocialNetworkUser snu : dfsi.getLikers()) {
                        wrapSocialNetworkUser(source, snu, accountName);
                    }
                }
                wrapSocialNetworkAlbum(source, dfsi.getContentAlbum(), accountName);
                wrapSocialNetworkLocation(source, dfsi.getContentLocation(), accountName);
                wrapSocialNetworkUser(source, dfsi.getRecipient(), accountName);
            } else if (snsi instanceof DetailLinkedinStreamItem) {
                DetailLinkedinStreamItem dlsi = (DetailLinkedinStreamItem) snsi;
                wrapSocialNetworkLocation(source, dlsi.getContentLocation(), accountName);
                if (dlsi.getComments() != null && !dlsi.getComments().isEmpty()) {
                    for (SocialNetworkComment snc : dlsi.getComments()) {
                        wrapSocialNetworkComment(source, snc, accountName);
                    }
                }
                if (dlsi.getLikers() != null && !dlsi.getLikers().isEmpty()) {
                    for (SocialNetworkUser snu : dlsi.getLikers()) {
                        wrapSocialNetworkUser(source, snu, accountName);
                    }
                }
            } else if (snsi instanceof DetailPlurkStreamItem) {
                DetailPlurkStreamItem dpsi = (DetailPlurkStreamItem) snsi;
                if (dpsi.getComments() != null && !dpsi.getComments().isEmpty()) {
                    for (SocialNetworkComment snc : dpsi.getComments()) {
                        wrapSocialNetworkComment(source, snc, accountName);
                    }
                }
            } else if (snsi instanceof DetailSinaStreamItem) {
                wrapSocialNetworkLocation(source,
                        ((DetailSinaStreamItem) snsi).getContentLocation(), accountName);
            }
        }
    }

    /**
     * Users reach only locations, and the Facebook partner is stamped directly without recursing.
     * No path leads back to a user, so the recursion has no cycles.
     */
    private static void wrapSocialNetworkUser(int source, SocialNetworkUser snu, String accountName) {
        if (snu != null) {
            snu.setAccountName(accountName);
            wrapSocialNetworkLocation(source, snu.getCurrentLocation(), accountName);
            if (snu instanceof DetailFacebookUser) {
                DetailFacebookUser dfu = (DetailFacebookUser) snu;
                wrapSocialNetworkLocation(source, dfu.getHometown(), accountName);
                if (dfu.getPartner() != null) {
                    // Only the partner's own name is set, not its current location or hometown.
                    dfu.getPartner().setAccountName(accountName);
                }
            }
        }
    }
}

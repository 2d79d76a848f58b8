/*
 * Turns Drive requests arriving as Messages into DriveTask jobs queued on CloudHandler. Each job
 * builds its own Drive client for the account, calls the API and posts replies through
 * mCloudStorageHandler under a fixed reply code. Failures become that reply code plus an errMsg
 * from parseErrMsg, and missing input becomes errMsg 5 through BadInputException. A task refused
 * for consent blocks its worker thread in authorize on mAuthLock, while handleMessage on this
 * handler's looper thread records the screen's answer with onAuthResult and wakes it; because of
 * this, authorize must never run on this handler's own looper thread, or the wait could not end.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request handler of Google Drive (cloud type 2), on the Drive v2 API. The account is the
 * name of a "com.google" account on the device; its token comes from GoogleAccountCredential.
 * When the user must act first (UserRecoverableAuthIOException), the request waits while
 * GoogleDriveAuthentication shows the intent, and runs once more if the user agreed.
 * The activity talks to this handler: 1001 registers its Messenger, 1002 reports the result
 * (1 ok, 2 failed) and unregisters, 1003 unregisters; 1005 asks a registered activity to show another intent.
 */
public class GoogleDriveService extends CloudHandler {
    private static final String TAG = "GoogleDriveService";
    /**
     * Drive's folder MIME type: toFileObj reads it to mark directories, and folder creation and
     * copying set it.
     */
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** Entries in one paged reply; Drive answers at most 1000 a page. */
    private static final int PAGE_SIZE = 500;
    /** A download link carries the account's token, which lasts an hour. */
    private static final long EXPIRES_TIME = 3600000L;
    /**
     * Appended to every listing and search query so items in the trash never show up.
     */
    private static final String NOT_TRASHED = " and trashed = false";

    private static GoogleDriveService sGoogleDriveService = null;
    private final Context mContext;
    /**
     * Every reply is posted to this handler, with the requester's Messenger as replyTo.
     */
    private final Handler mCloudStorageHandler;

    /** The authentication activity's Messenger while it is shown. */
    private volatile Messenger mAuthActivity;
    /** One authentication at a time; mAuthResult 0 = waiting, 1 = ok, 2 = failed. */
    private final Object mAuthFlow = new Object();
    /**
     * Guards mAuthResult: authorize waits on it and onAuthResult notifies it.
     */
    private final Object mAuthLock = new Object();
    private int mAuthResult;
    /** Screens that sent their result (1002) and whose 1003 has not come yet; read on this handler's thread. */
    private int mReportedScreens;

    private GoogleDriveService(Context context, Handler cloudStorageHandler, Looper looper) {
        // Bound to the given looper, so handleMessage and the counters it keeps run on that
        // looper's thread.
        super(looper);
        // The singleton outlives any one activity, so it keeps the application context when there
        // is one.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCloudStorageHandler = cloudStorageHandler;
        setCloudType(2);
    }

    /** Created on the first call; later calls get the same instance and their arguments are ignored. */
    public static GoogleDriveService getInstance(Context context, Handler cloudStorageHandler, Looper looper) {
        if (sGoogleDriveService == null) {
            sGoogleDriveService = new GoogleDriveService(context, cloudStorageHandler, looper);
        }
        return sGoogleDriveService;
    }

    /** The Messenger GoogleDriveAuthentication reports to; null before the service runs. */
    public static Messenger getMessenger() {
        // Each call wraps the singleton in a new Messenger; whatever is sent through it lands in
        // handleMessage.
        return sGoogleDriveService == null ? null : new Messenger(sGoogleDriveService);
    }

    @Override
    public void handleMessage(Message msg) {
        // Request codes map to reply codes: 6 gives 104, 8 gives 106, 9 gives 107, 12 gives 110,
        // 14 gives 111, 15 gives 112, 16 gives 113, 17 gives 103, 18 gives 115, 24 gives 119, 26
        // gives 126 and 30 gives 127, while 1001 to 1003 drive the authorization screen.
        switch (msg.what) {
        case 6:
            addCommonTask(new GetFolderTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 8:
            addCommonTask(new GetFileInfoTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 9:
            // Thumbnails are split into one task per file so each file gets its own reply.
            splitTask((MsgObj) msg.obj, msg.replyTo, 107);
            break;
        case 12:
            addCommonTask(new CopyUpdateTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 14:
            addCommonTask(new CreateFolderTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 15:
            addCommonTask(new DeleteFilesTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 16:
            addCommonTask(new RenameFileTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 17:
            addCommonTask(new GetStorageUsageTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 18:
            // Both searches share SearchTask; the reply code it is given picks the query.
            addCommonTask(new SearchTask((MsgObj) msg.obj, msg.replyTo, 115));
            break;
        case 24:
            addCommonTask(new SearchTask((MsgObj) msg.obj, msg.replyTo, 119));
            break;
        case 26:
            splitTask((MsgObj) msg.obj, msg.replyTo, 126);
            break;
        case 30:
            addCommonTask(new GetIsTokenInvalidateTask((MsgObj) msg.obj, msg.replyTo));
            break;
        case 1001:
            // Sets the class loader the Bundle uses to unparcel the Messenger before it is read.
            msg.getData().setClassLoader(Messenger.class.getClassLoader());
            // While this is set, authorize sends a new intent to this screen instead of starting
            // another.
            mAuthActivity = msg.getData().getParcelable("messenger");
            break;
        case 1002:
            Object result = msg.getData().getSerializable("auth_result");
            MyLog.d(TAG, "auth result " + result + " for " + msg.getData().getSerializable("account_name"), false);
            // the screen finishes: a later request shows a screen of its own
            mAuthActivity = null;
            mReportedScreens++;
            // Only an Integer 1 counts as agreement; null, any other number or a value of another
            // type gives 2.
            onAuthResult(Integer.valueOf(1).equals(result) ? 1 : 2);
            break;
        case 1003:
            // each screen sends one 1003 as it goes; that of a screen which reported is no answer
            if (mReportedScreens > 0) {
                mReportedScreens--;
                break;
            }
            mAuthActivity = null;
            // gone without a result: the user did not agree
            onAuthResult(2);
            break;
        default:
            // Any other code is left to CloudHandler.
            super.handleMessage(msg);
            break;
        }
    }

    private void onAuthResult(int result) {
        synchronized (mAuthLock) {
            // The first answer of a flow wins; later ones are dropped until authorize resets the
            // result to 0.
            if (mAuthResult == 0) {
                mAuthResult = result;
                mAuthLock.notifyAll();
            }
        }
    }

    /** Shows the intent through GoogleDriveAuthentication and waits for the user; true if agreed. */
    private boolean authorize(Intent authIntent) throws InterruptedException {
        // Held for the whole flow, so a second task needing consent waits here and then shows its
        // own intent.
        synchronized (mAuthFlow) {
            synchronized (mAuthLock) {
                // Reset first so the answer left from an earlier flow is not taken for this one.
                mAuthResult = 0;
            }
            // Read once into a local because handleMessage can clear the volatile field at any
            // time.
            Messenger activity = mAuthActivity;
            boolean sent = false;
            if (activity != null) {
                // The intent rides under "auth_intent"; a successful send means no new activity is
                // started.
                Message message = Message.obtain(null, 1005);
                Bundle bundle = new Bundle();
                bundle.putParcelable("auth_intent", authIntent);
                message.setData(bundle);
                try {
                    activity.send(message);
                    sent = true;
                } catch (RemoteException e) {
                    // The screen can no longer be reached, so a new one is started below.
                    mAuthActivity = null;
                }
            }
            if (!sent) {
                Intent intent = new Intent(mContext, GoogleDriveAuthentication.class);
                // Required because the activity is started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("auth_intent", authIntent);
                mContext.startActivity(intent);
            }
            synchronized (mAuthLock) {
                // Loops against spurious wakeups; wait releases mAuthLock so onAuthResult can
                // enter. An interrupt leaves as InterruptedException, which doInBackground answers
                // with errMsg 999.
                while (mAuthResult == 0) {
                    mAuthLock.wait();
                }
                return mAuthResult == 1;
            }
        }
    }

    /** A Drive v2 client for the account; the root URL is the setting host.www.googleapis.com. */
    private Drive createDrive(String accountName) {
        // Full Drive scope; a new credential and client are built for every task and for every
        // retry.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                mContext, Arrays.asList(new String[] {"https://www.googleapis.com/auth/drive"}));
        credential.setSelectedAccountName(accountName);
        // Without that system property, the library's default root URL is used.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
                .setRootUrl(System.getProperty("host.www.googleapis.com", Drive.DEFAULT_ROOT_URL)).build();
    }

    /** Thumbnails and file links: one task per file, each with that file as its path. */
    private void splitTask(MsgObj msgObj, Messenger replyTo, int reply) {
        // For 107, a request with a path thumbnails only that file and ignores the array, while
        // 126 always uses the array; e.g. a 107 request with path P and files A and B yields one
        // task, for P.
        MsgObj.FileObj[] files = msgObj.getFileObjPath() != null && reply == 107
                ? new MsgObj.FileObj[] {msgObj.getFileObjPath()} : msgObj.getFileObjFiles();
        if (files == null || files.length == 0) {
            // With nothing to split, one error reply with errMsg 5 goes out under the request's
            // reply code.
            sendErrMsg(msgObj, replyTo, reply, 5);
            return;
        }
        List<CloudTask> tasks = new ArrayList<CloudTask>();
        for (MsgObj.FileObj file : files) {
            // Each copy keeps the storage, argument, message id and thumbnail type, but carries
            // one file as its path.
            MsgObj one = new MsgObj(msgObj.getStorageObj());
            one.setArgument(msgObj.getArgument());
            one.setMsgId(msgObj.getMsgId());
            one.setThumbnailType(msgObj.getThumbnailType());
            one.setFileObjPath(file);
            if (reply == 107) {
                tasks.add(new GetFileThumbnailTask(one, replyTo));
            } else {
                // Link tasks are queued one at a time, while thumbnail tasks are gathered and
                // handed over as one batch.
                addUrlTask(new GetFileUriTask(one, replyTo));
            }
        }
        // Only thumbnail requests fill the list; for 126 it stays empty.
        if (!tasks.isEmpty()) {
            addThumbnailTask(tasks);
        }
    }

    private void send(MsgObj msgObj, Messenger replyTo, int what) {
        Message msg = Message.obtain(null, what, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        MyLog.w(TAG, "reply " + what + " errMsg " + errMsg);
        // Result code -1 marks a failure; the errMsg says which one.
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        send(msgObj, replyTo, what);
    }

    private static int parseErrMsg(Exception e) {
        // GoogleJsonResponseException is itself an IOException, so it must be tested before the
        // final IOException check, or every HTTP error would read as 206. Example: 404 gives 201,
        // 503 gives 205 and 409 gives 999.
        if (e instanceof GoogleJsonResponseException) {
            switch (((GoogleJsonResponseException) e).getStatusCode()) {
            case 400:
                return 5;
            case 401:
                return 2;
            case 403:
                return 209;
            case 404:
                return 201;
            case 500:
            case 502:
            case 503:
                return 205;
            default:
                return 999;
            }
        }
        // These auth exceptions are IOExceptions as well, so they too come before the generic case
        // and read as 2.
        if (e instanceof UserRecoverableAuthIOException
                || e instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException) {
            return 2;
        }
        return e instanceof IOException ? 206 : 999;
    }

    private static MsgObj.FileObj toFileObj(File file, String parentPath) {
        // Drive marks folders only by MIME type; a missing size or time, as with folders, becomes
        // 0.
        boolean isDirectory = FOLDER_MIME.equals(file.getMimeType());
        MsgObj.FileObj fileObj = new MsgObj.FileObj(file.getTitle(), parentPath, isDirectory,
                file.getFileSize() == null ? 0 : file.getFileSize(),
                file.getModifiedDate() == null ? 0 : file.getModifiedDate().getValue(),
                isDirectory ? "DWR" : "-WR", false);
        fileObj.setFileId(file.getId());
        if (file.getParents() != null && !file.getParents().isEmpty()) {
            // Drive allows several parents; only the first is kept.
            fileObj.setParentId(file.getParents().get(0).getId());
        }
        if (file.getCreatedDate() != null) {
            fileObj.setCreateTime(file.getCreatedDate().getValue());
        }
        fileObj.setMimeType(file.getMimeType());
        // Thumbnail availability is judged only by whether Drive returned a thumbnail link.
        fileObj.setHasThumbnail(file.getThumbnailLink() != null);
        return fileObj;
    }

    /** Thrown for a request without the input it needs: errMsg 5. */
    private static class BadInputException extends Exception {
    }

    private static String folderId(MsgObj.FileObj folder) {
        // No folder or no id means the Drive root, through the "root" alias; e.g. a FileObj whose
        // id is null lists the root.
        return folder == null || folder.getFileId() == null ? "root" : folder.getFileId();
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled;
        // e.g. O'Neil becomes 'O\'Neil', while the reverse order would give 'O\\'Neil' and end the
        // string early.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /**
     * One request. run() sends the replies; a failure is answered with reply code mReply and the
     * errMsg of the exception.
     */
    private abstract class DriveTask extends CloudTask {
        /**
         * The task's single reply code, used for its successes and its failures alike.
         */
        final int mReply;

        DriveTask(MsgObj msgObj, Messenger replyTo, int reply) {
            super(msgObj, replyTo);
            mReply = reply;
        }

        /**
         * Must throw BadInputException for missing input; every other exception is mapped by
         * parseErrMsg.
         */
        abstract void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception;

        @Override
        protected Object doInBackground(Object... params) {
            MsgObj msgObj = getMsgObj();
            String account = msgObj.getStorageObj() == null ? null : msgObj.getStorageObj().getStorageName();
            // Without an account no client can be built, so the task answers errMsg 4 without any
            // network call.
            if (account == null || account.length() == 0) {
                sendErrMsg(msgObj, getReplyToMessenger(), mReply, 4);
                return null;
            }
            try {
                try {
                    run(createDrive(account), msgObj, getReplyToMessenger());
                } catch (UserRecoverableAuthIOException e) {
                    // Blocks this worker until the user answers; a refusal rethrows the original
                    // exception, which parseErrMsg maps to 2.
                    if (!authorize(e.getIntent())) {
                        throw e;
                    }
                    // a new client: the credential looks the account up when it is made
                    run(createDrive(account), msgObj, getReplyToMessenger());
                }
            } catch (BadInputException e) {
                sendErrMsg(msgObj, getReplyToMessenger(), mReply, 5);
            } catch (Exception e) {
                MyLog.w(TAG, "request " + mReply + ": " + e);
                // Replies that run already sent, such as earlier pages, stay sent, and this error
                // reply follows them; a second consent request during the retry also ends here, as
                // 2.
                sendErrMsg(msgObj, getReplyToMessenger(), mReply, parseErrMsg(e));
            }
            return null;
        }

        /** Sends the files of a query in pages of PAGE_SIZE; at least one, the last with end page. */
        void sendPages(Drive drive, MsgObj msgObj, Messenger replyTo, String query, boolean withParent) throws IOException {
            // Each page asks for at most PAGE_SIZE entries; the token set below moves the same
            // request forward.
            Drive.Files.List request = drive.files().list().setQ(query).setMaxResults(PAGE_SIZE);
            // Parent folders are cached for the whole query, across pages, so each is fetched
            // once; e.g. 900 images in 3 folders cost 3 extra gets.
            Map<String, File> parents = new HashMap<String, File>();
            // Every entry gets the request path's full path as its parent path, even search hits
            // from other folders; the parent path is null when the request has no path.
            String parentPath = msgObj.getFileObjPath() == null ? null : msgObj.getFileObjPath().getFullPath();
            int pageNum = 0;
            do {
                FileList list = request.execute();
                // A reply without items still produces a page, possibly empty, so the caller
                // always gets an end page.
                List<File> items = list.getItems() == null ? new ArrayList<File>() : list.getItems();
                MsgObj.FileObj[] page = new MsgObj.FileObj[items.size()];
                for (int i = 0; i < page.length; i++) {
                    page[i] = toFileObj(items.get(i), parentPath);
                    if (withParent && page[i].getParentId() != null) {
                        File parent = parents.get(page[i].getParentId());
                        if (parent == null) {
                            parent = drive.files().get(page[i].getParentId()).execute();
                            parents.put(page[i].getParentId(), parent);
                        }
                        page[i].setParentName(parent.getTitle());
                        page[i].setParentLastModified(parent.getModifiedDate() == null ? 0 : parent.getModifiedDate().getValue());
                        // The parent's creation time is never sent; it is always 0.
                        page[i].setParentCreateTime(0);
                    }
                }
                // A null or empty token means there is no further page.
                request.setPageToken(list.getNextPageToken());
                MsgObj onePage = new MsgObj(msgObj.getStorageObj());
                onePage.setArgument(msgObj.getArgument());
                onePage.setFileObjPath(msgObj.getFileObjPath());
                onePage.setMsgId(msgObj.getMsgId());
                onePage.setFileObjFiles(page);
                onePage.setResultCode(1);
                // Pages count from 1, and endPage uses the same test as the loop condition, so
                // exactly the last page sent has it; e.g. pages of 500, 500 and 200 are numbered 1
                // to 3 and only the third ends.
                onePage.setPageNum(++pageNum);
                onePage.setEndPage(request.getPageToken() == null || request.getPageToken().length() == 0);
                send(onePage, replyTo, mReply);
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        }
    }

    private class GetFolderTask extends DriveTask {
        GetFolderTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 104);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            // folderId would map a null path to the root, so a null path is refused here; listing
            // the root needs a path without an id.
            if (msgObj.getFileObjPath() == null) {
                throw new BadInputException();
            }
            // a folder that is not there: not found (404)
            drive.files().get(folderId(msgObj.getFileObjPath())).execute();
            // e.g. id abc gives the query 'abc' in parents and trashed = false.
            sendPages(drive, msgObj, replyTo, quote(folderId(msgObj.getFileObjPath())) + " in parents" + NOT_TRASHED, false);
        }
    }

    private class GetFileInfoTask extends DriveTask {
        GetFileInfoTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 106);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj path = msgObj.getFileObjPath();
            if (path == null || path.getFileId() == null) {
                throw new BadInputException();
            }
            // The reply replaces the path with fresh metadata but keeps the caller's parent path.
            msgObj.setFileObjPath(toFileObj(drive.files().get(path.getFileId()).execute(), path.getFileParentPath()));
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    private class GetFileThumbnailTask extends DriveTask {
        GetFileThumbnailTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 107);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // the same thumbnail is being fetched for an earlier request
            if (getIsDuplicateTask()) {
                // errMsg 8 answers the duplicate without any network call.
                sendErrMsg(getMsgObj(), getReplyToMessenger(), mReply, 8);
                return null;
            }
            return super.doInBackground(params);
        }

        /** The argument, if a number, is the size in pixels of the thumbnail's longer side. */
        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj path = msgObj.getFileObjPath();
            if (path.getFileId() == null) {
                throw new BadInputException();
            }
            // Two requests are made: metadata for the link, then the image itself.
            String link = drive.files().get(path.getFileId()).execute().getThumbnailLink();
            if (link == null) {
                sendErrMsg(msgObj, replyTo, mReply, 201);
                return;
            }
            if (msgObj.getArgument() != null && msgObj.getArgument().matches("\\d+")) {
                // Rewrites only a trailing size suffix; e.g. a link ending =s220 with argument 640
                // ends =s640, and a link without such a suffix is left as it is.
                link = link.replaceFirst("=s\\d+$", "=s" + msgObj.getArgument());
            }
            // Goes through the client's request factory, so the download carries the account's
            // credential.
            InputStream in = drive.getRequestFactory().buildGetRequest(new GenericUrl(link)).execute().getContent();
            Bitmap bitmap;
            try {
                // decodeStream gives null for data it cannot decode, which is answered below as
                // 206; the stream is closed in finally either way.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                sendErrMsg(msgObj, replyTo, mReply, 206);
                return;
            }
            // The bitmap travels back on the path FileObj of the reply.
            path.setThumbnail(bitmap);
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    /** Copies (argument "0") or moves the files into the folder of the path, with a reply per file. */
    private class CopyUpdateTask extends DriveTask {
        CopyUpdateTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 110);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj[] files = msgObj.getFileObjFiles();
            if (files == null || files.length == 0 || msgObj.getFileObjPath() == null) {
                throw new BadInputException();
            }
            String target = folderId(msgObj.getFileObjPath());
            for (int i = 0; i < files.length; i++) {
                // Argument "0" copies; anything else, null included, moves.
                if ("0".equals(msgObj.getArgument())) {
                    copy(drive, files[i], target);
                } else {
                    StringBuilder oldParents = new StringBuilder();
                    // A move replaces all parents: e.g. parents A and B give removeParents "A,B"
                    // with addParents set to the target, leaving the file only in the target.
                    for (ParentReference parent : drive.files().get(files[i].getFileId()).execute().getParents()) {
                        oldParents.append(oldParents.length() > 0 ? "," : "").append(parent.getId());
                    }
                    drive.files().patch(files[i].getFileId(), new File()).setAddParents(target)
                            .setRemoveParents(oldParents.toString()).execute();
                }
                // One progress reply (result 2) goes out per finished file, then a final result 1;
                // e.g. 3 files give 1/3, 2/3 and 3/3, then the final reply. A failure midway
                // leaves the earlier files done.
                MsgObj update = new MsgObj(msgObj.getStorageObj());
                update.setArgument(msgObj.getArgument());
                update.setFileObjFiles(files);
                update.setFileObjPath(msgObj.getFileObjPath());
                update.setMsgId(msgObj.getMsgId());
                update.setResultCode(2);
                update.setCopyProgress(i + 1, files.length);
                send(update, replyTo, mReply);
            }
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    /** Drive copies files only: folders are made anew, in walk order, and their files copied into them. */
    private static void copy(Drive drive, MsgObj.FileObj file, String target) throws Exception {
        // Maps each new folder's relative path to its new id; the empty path stands for the
        // target.
        Map<String, String> newIds = new HashMap<String, String>();
        newIds.put("", target);
        for (GoogleFileUtility.CopyFile copyFile : GoogleFileUtility.expandFiles(drive, new MsgObj.FileObj[] {file}).files) {
            // Every mPath must contain a slash: e.g. /A gives slash 0 and parent key "", so it
            // lands in the target, and /A/b.txt finds the id stored for /A. A folder must come
            // before its contents, or the parent id is null.
            int slash = copyFile.mPath.lastIndexOf('/');
            File body = new File().setTitle(copyFile.mPath.substring(slash + 1))
                    .setParents(Arrays.asList(new ParentReference().setId(newIds.get(copyFile.mPath.substring(0, slash)))));
            if (copyFile.mIsDirectory) {
                // Folders are inserted new so their ids can parent the copies of their contents;
                // files are copied by id.
                newIds.put(copyFile.mPath, drive.files().insert(body.setMimeType(FOLDER_MIME)).execute().getId());
            } else {
                drive.files().copy(copyFile.mFileId, body).execute();
            }
        }
    }

    /** Makes the folder named by the first file, in its parent (parent id, else the path folder). */
    private class CreateFolderTask extends DriveTask {
        CreateFolderTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 111);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj[] files = msgObj.getFileObjFiles();
            if (files == null || files.length == 0 || files[0].getFileName() == null || files[0].getFileName().length() == 0) {
                throw new BadInputException();
            }
            // The first file's parent id wins; otherwise the path folder is used, or the root when
            // the path is null or has no id.
            String parent = files[0].getParentId() != null ? files[0].getParentId() : folderId(msgObj.getFileObjPath());
            File body = new File().setTitle(files[0].getFileName()).setMimeType(FOLDER_MIME)
                    .setParents(Arrays.asList(new ParentReference().setId(parent)));
            msgObj.setFileObjFiles(new MsgObj.FileObj[] {
                    toFileObj(drive.files().insert(body).execute(), files[0].getFileParentPath())});
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    private class DeleteFilesTask extends DriveTask {
        DeleteFilesTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 112);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj[] files = msgObj.getFileObjFiles();
            if (files == null || files.length == 0) {
                throw new BadInputException();
            }
            for (MsgObj.FileObj file : files) {
                // A bad entry stops the loop with errMsg 5; files before it are already deleted.
                if (file == null || file.getFileId() == null) {
                    throw new BadInputException();
                }
                // files().delete removes the file outright instead of moving it to the trash.
                drive.files().delete(file.getFileId()).execute();
            }
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    /** Renames the file of the path to the name of the first file. */
    private class RenameFileTask extends DriveTask {
        RenameFileTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 113);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj path = msgObj.getFileObjPath();
            MsgObj.FileObj[] files = msgObj.getFileObjFiles();
            if (path == null || path.getFileId() == null || files == null || files.length == 0 || files[0].getFileName() == null) {
                throw new BadInputException();
            }
            // A patch carrying only a title changes nothing else.
            File renamed = drive.files().patch(path.getFileId(), new File().setTitle(files[0].getFileName())).execute();
            msgObj.setFileObjFiles(new MsgObj.FileObj[] {toFileObj(renamed, path.getFileParentPath())});
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    private class GetStorageUsageTask extends DriveTask {
        GetStorageUsageTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 103);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            About about = drive.about().get().execute();
            // The storage object is non-null here, since doInBackground already answered errMsg 4
            // for a missing one.
            msgObj.getStorageObj().setStorageQuota(about.getQuotaBytesTotal());
            msgObj.getStorageObj().setStorageQuotaUsed(about.getQuotaBytesUsed());
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    /**
     * 115: the files whose title holds the argument; 119: all music, images or videos (argument
     * 101, 102, 103), each with its folder's name and time.
     */
    private class SearchTask extends DriveTask {
        SearchTask(MsgObj msgObj, Messenger replyTo, int reply) {
            super(msgObj, replyTo, reply);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            String argument = msgObj.getArgument();
            if (argument == null || argument.length() == 0) {
                throw new BadInputException();
            }
            if (mReply == 115) {
                // e.g. the argument it's gives title contains 'it\'s' and trashed = false.
                sendPages(drive, msgObj, replyTo, "title contains " + quote(argument) + NOT_TRASHED, false);
                return;
            }
            String type = "101".equals(argument) ? "audio/" : "102".equals(argument) ? "image/" : "103".equals(argument) ? "video/" : null;
            // Any other argument is bad input and is answered with errMsg 5.
            if (type == null) {
                throw new BadInputException();
            }
            // e.g. 102 gives mimeType contains 'image/', which matches every image type.
            sendPages(drive, msgObj, replyTo, "mimeType contains " + quote(type) + NOT_TRASHED, true);
        }
    }

    private class GetFileUriTask extends DriveTask {
        GetFileUriTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 126);
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            MsgObj.FileObj path = msgObj.getFileObjPath();
            if (path == null || path.getFileId() == null) {
                throw new BadInputException();
            }
            File file = drive.files().get(path.getFileId()).execute();
            if (file.getDownloadUrl() == null) {
                // errMsg 1, not 201: the file exists but has no download link.
                sendErrMsg(msgObj, replyTo, mReply, 1);
                return;
            }
            path.setSourceUri(file.getDownloadUrl());
            // An absolute time: e.g. a request at time t expires at t + 3600000 ms.
            path.setUrlExpiresIn(System.currentTimeMillis() + EXPIRES_TIME);
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }

    /** Asks without the user: a refused token is an answer (invalid), not an error. */
    private class GetIsTokenInvalidateTask extends DriveTask {
        GetIsTokenInvalidateTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo, 127);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Overrides the shared flow so a refused token never starts authorize or shows a
            // screen.
            MsgObj msgObj = getMsgObj();
            String account = msgObj.getStorageObj() == null ? null : msgObj.getStorageObj().getStorageName();
            if (account == null || account.length() == 0) {
                sendErrMsg(msgObj, getReplyToMessenger(), mReply, 4);
                return null;
            }
            try {
                run(createDrive(account), msgObj, getReplyToMessenger());
            } catch (Exception e) {
                // errMsg 2 (401 or an auth exception) means the token is refused and is answered
                // as success with the invalid flag set; e.g. a 503 gives 205 and stays an error.
                int errMsg = parseErrMsg(e);
                if (errMsg != 2) {
                    sendErrMsg(msgObj, getReplyToMessenger(), mReply, errMsg);
                    return null;
                }
                msgObj.getStorageObj().setIsTokenInvalidate(true);
                msgObj.setResultCode(1);
                send(msgObj, getReplyToMessenger(), mReply);
            }
            return null;
        }

        @Override
        void run(Drive drive, MsgObj msgObj, Messenger replyTo) throws Exception {
            // One authorized call; if it returns, the token is valid.
            drive.about().get().execute();
            msgObj.getStorageObj().setIsTokenInvalidate(false);
            msgObj.setResultCode(1);
            send(msgObj, replyTo, mReply);
        }
    }
}

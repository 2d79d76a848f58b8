/*
 * Reads the app's own manifest through the package manager and points the network code's hosts at
 * local servers through system properties. It then instantiates every declared provider, service
 * and activity, in that order, and logs each outcome with say(). The servers start before any
 * component, so screens that request tokens while opening reach them, and they are stopped at the
 * end. Last, the photo-clustering path is played through: permission query, new picture, sync
 * service, the scheduled alarm and the clustering service. The events table and photo descriptions
 * are then read back.
 */
package com.teltario.start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.teltario.photoclusteringservice.ImageClusteringService;
import com.teltario.photoclusteringservice.PCSPermissionActivity;
import com.teltario.photoclusteringservice.PhoneProviders;
import com.teltario.photoclusteringservice.PhotoClusteringBroadcastReceiver;
import com.teltario.photoclusteringservice.PhotoEventContentProvider;
import com.teltario.photoclusteringservice.SyncDataService;
import com.teltario.stubs.FlickrServer;
import com.teltario.stubs.LinkedinServer;
import com.teltario.stubs.PlurkStubServer;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.stubs.TwitterStubServer;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start runner: does under Robolectric what the phone does when the apps are installed and
 * started. It attaches every provider of the manifest, creates and starts every service, and opens
 * every activity, printing what each component answered. It tests nothing; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApps {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // One call with the four flags fills activities, services, providers and receivers. Each
        // array is null when the manifest declares none of that kind, hence the null checks below.
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS);
        say("package " + info.packageName);
        // Servers start before any component so that screens requesting tokens on creation reach
        // them.
        LinkedinServer linkedin = startLinkedin();
        startFacebookGraph();
        PlurkStubServer plurk = startPlurk();
        FlickrServer flickr = startFlickr();
        TwitterStubServer twitter = startTwitter();
        if (info.providers != null) {
            for (ProviderInfo p : info.providers) {
                // A provider failure is not caught here, so it ends the run; services and
                // activities below are caught one by one.
                ContentProvider provider = Robolectric.setupContentProvider(
                        Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
                say("provider " + p.name + " attached at content://" + p.authority + " -> "
                        + provider.getClass().getSimpleName());
            }
        }
        if (info.services != null) {
            for (ServiceInfo s : info.services) {
                try {
                    // Calls create(), then onStartCommand with flags 0 and start id 1; the
                    // explicit intent names the service's own class.
                    Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class),
                            new Intent().setClassName(app, s.name)).create().startCommand(0, 1).get();
                    say("service " + s.name + " created and started -> " + service.getClass().getSimpleName());
                } catch (RuntimeException e) {
                    say("service " + s.name + " failed: " + e);
                }
            }
        }
        if (info.activities != null) {
            for (ActivityInfo a : info.activities) {
                try {
                    // setup() takes the activity through create, start and resume.
                    Activity activity = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class),
                            new Intent().setClassName(app, a.name)).setup().get();
                    // finishing=true marks a screen that closed itself while opening.
                    say("activity " + a.name + " opened, finishing=" + activity.isFinishing());
                } catch (RuntimeException e) {
                    say("activity " + a.name + " failed: " + e);
                }
            }
        }
        // Receivers are only counted, never created.
        say("receivers: " + (info.receivers == null ? 0 : info.receivers.length));
        // Runs after every manifest provider has been attached.
        startPhotoClustering(app);
        linkedin.stop();
        plurk.stop();
        flickr.stop();
        twitter.stop();
    }

    // ---- Twitter: its login screen asks for a request token at once; the stand-in answers ----
    private static TwitterStubServer startTwitter() throws Exception {
        // Built with the key and secret TwitterUtils gives the app, so the server and the app use
        // the same pair.
        TwitterStubServer server = new TwitterStubServer(TwitterUtils.getAppKey(), TwitterUtils.getAppSecret());
        // The API host and the upload host share one server.
        System.setProperty("host.api.twitter.com", server.base());
        System.setProperty("host.upload.twitter.com", server.base());
        say("twitter: stand-in server at " + server.base());
        return server;
    }

    // ---- Flickr: its login screen asks for a request token at once; the stand-in answers ----
    private static FlickrServer startFlickr() throws Exception {
        FlickrServer server = new FlickrServer("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET");
        server.setHostProperties();
        say("flickr: stand-in server at " + server.base());
        return server;
    }

    // ---- LinkedIn: its login screen asks for a request token at once; the stand-in answers ----
    private static LinkedinServer startLinkedin() throws Exception {
        LinkedinServer server = new LinkedinServer();
        server.setHostProperties();
        say("linkedin: stand-in server at " + server.base());
        return server;
    }

    // ---- Facebook: the Graph host the screens call is this machine's stand-in ----
    private static void startFacebookGraph() throws Exception {
        // Sets only the Graph host property; the server object itself is not kept.
        System.setProperty("host.graph.facebook.com", new com.teltario.stubs.GraphServer().base());
    }

    // ---- Plurk: its web login screen asks for a request token at once; the stand-in answers ----
    private static PlurkStubServer startPlurk() throws Exception {
        // As for Twitter, the server gets the app's own key and secret, here from PlurkUtils.
        PlurkStubServer server = new PlurkStubServer(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret());
        System.setProperty("host.www.plurk.com", server.base());
        say("plurk: stand-in server at " + server.base());
        return server;
    }

    // ---- photo clustering: what the phone's camera and the user do ----
    private static void startPhotoClustering(Application app) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Drains work queued while the components started, so the broadcast below is handled on
        // its own.
        main.idle();
        app.sendBroadcast(new Intent("com.teltario.photoclusteringservice.azs.query.permission"));
        // Delivers the broadcast; any activity its receiver starts is then the next started
        // activity.
        main.idle();
        Intent asked = shadowOf(app).getNextStartedActivity();
        // Logs the permission list in the azs_request_permissions_key extra, or "nothing" if no
        // activity was started.
        say("photo clustering: query.permission opened " + (asked == null ? "nothing" : asked.getComponent().getShortClassName()
                + " for " + asked.getStringArrayListExtra("azs_request_permissions_key")));
        // Granting PCS_PERMISSIONS stands for the user accepting, so the later steps run with
        // access.
        shadowOf(app).grantPermissions(PCSPermissionActivity.PCS_PERMISSIONS);
        // MediaStore URIs use the authority media, so resolver queries for images reach this
        // provider.
        PhoneProviders.Media media = Robolectric.setupContentProvider(PhoneProviders.Media.class, "media");
        // MediaStore's bucket id is the hash of the lower-cased folder path, so this value puts
        // both photos in the camera folder's bucket.
        String camera = String.valueOf((Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera")
                .toLowerCase(Locale.ENGLISH).hashCode());
        long now = System.currentTimeMillis();
        // Two photos 600000 ms (ten minutes) apart: the older described as beach, the newer with
        // none. add returns their ids.
        long[] photos = {media.add(1, camera, now - 600000, "beach"), media.add(1, camera, now, null)};
        // The platform hands NEW_PICTURE (typed image/jpeg) to the manifest receiver; the services
        // started so far (CloudStorageService's token helper) are cleared to see what it starts.
        shadowOf(app).clearStartedServices();
        // The receiver is called directly with the newer photo's URI, which is its id appended to
        // the external images URI.
        new PhotoClusteringBroadcastReceiver().onReceive(app, new Intent("android.hardware.action.NEW_PICTURE")
                .setDataAndType(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photos[1])), "image/jpeg"));
        Intent started = shadowOf(app).getNextStartedService();
        say("photo clustering: NEW_PICTURE started " + (started == null ? "nothing" : started.getComponent().getShortClassName()));
        if (started != null) {
            // Broadcast count before the sync starts; the loop below waits for it to grow.
            int sent = shadowOf(app).getBroadcastIntents().size();
            Robolectric.buildService(SyncDataService.class, started).create().startCommand(0, 2);
            // At most 100 rounds of 20 ms, about two seconds, idling the main looper so the sync's
            // posted work runs. The loop stops early at the first new broadcast.
            for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().size() == sent; i++) {
                Thread.sleep(20);
                main.idle();
            }
            // One more idle, for work posted alongside that broadcast.
            main.idle();
        }
        // The alarm the sync left scheduled, if any.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        say("photo clustering: sync done=" + app.getSharedPreferences("sync_preference", Context.MODE_PRIVATE)
                .getBoolean("hasBeenSynced", false) + ", clustering alarm " + (alarm == null ? "not set"
                : "in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s"));
        // With no alarm there is no clustering to run, so the rest is skipped.
        if (alarm == null) {
            return;
        }
        // The alarm's PendingIntent holds the intent it would fire, and the clustering service is
        // started with that same intent.
        Service service = Robolectric.buildService(ImageClusteringService.class,
                shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 3).get();
        // The service works on its own looper, read from the mServiceLooper field; idling it runs
        // the queued job before the events are read.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        // Reads every row of the events table, printing column 0 with the count and cover columns.
        Cursor events = app.getContentResolver().query(PhotoEventContentProvider.CONTENT_URI, null, null, null, null);
        while (events.moveToNext()) {
            say("photo clustering: event " + events.getString(0) + " count=" + events.getString(events.getColumnIndex("count"))
                    + " cover=" + events.getString(events.getColumnIndex("cover")));
        }
        events.close();
        // Descriptions are read back after clustering, to compare with the beach and null values
        // given at insert.
        for (long photo : photos) {
            say("photo clustering: photo " + photo + " description=" + media.description(photo));
        }
        // Scans every broadcast sent during the run for the EVENT_UPDATE action.
        say("photo clustering: EVENT_UPDATE sent=" + shadowOf(app).getBroadcastIntents().stream().anyMatch(
                b -> "com.teltario.sitd.pkg.photoclustering.azs.EVENT_UPDATE".equals(b.getAction())));
    }

    /**
     * The [start] prefix marks these lines in the test output.
     */
    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}

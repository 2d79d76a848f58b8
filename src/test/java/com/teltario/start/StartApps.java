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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS);
        say("package " + info.packageName);
        if (info.providers != null) {
            for (ProviderInfo p : info.providers) {
                ContentProvider provider = Robolectric.setupContentProvider(
                        Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
                say("provider " + p.name + " attached at content://" + p.authority + " -> "
                        + provider.getClass().getSimpleName());
            }
        }
        if (info.services != null) {
            for (ServiceInfo s : info.services) {
                try {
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
                    Activity activity = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class),
                            new Intent().setClassName(app, a.name)).setup().get();
                    say("activity " + a.name + " opened, finishing=" + activity.isFinishing());
                } catch (RuntimeException e) {
                    say("activity " + a.name + " failed: " + e);
                }
            }
        }
        say("receivers: " + (info.receivers == null ? 0 : info.receivers.length));
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}

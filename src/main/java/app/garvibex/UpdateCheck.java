/*
 * Finds out whether a newer build is published and tells the user. fetch reads the feed on the
 * single background executor and fills an Offer. remember keeps a newer offer in a private prefs
 * file, and offered reads it back only while it is still above the installed versionCode. auto
 * runs a check at most once a day and posts a notification. status runs one on demand and shows a
 * dialog on the main thread through MAIN. afterReplaced looks at the stored offer again after the
 * app is replaced.
 */
package app.garvibex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Looks for a newer version in the update feed at Cfg.feed(). The feed is one JSON object:
 * {"version": "1.4", "build": 14, "url": "https://host/garvibex.apk"}. build is compared with
 * the installed versionCode; version is only shown (the build when missing); url is optional
 * and is offered only when its host is one of Cfg.ownHosts(). Without a feed nothing is
 * fetched. The last offer is kept in prefs until an install makes it good.
 */
final class UpdateCheck {
    private UpdateCheck() {}

    /** Small icon of the notification; UpdateReceiver sets the app's own. */
    static int SMALL_ICON = android.R.drawable.stat_sys_download_done;

    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    static final long AUTO_EVERY_MS = 24 * 60 * 60 * 1000L;
    private static final String PREFS = "garvibex_update";
    private static final String CHANNEL = "updates";
    private static final int NOTE_ID = 1;

    /**
     * One worker thread, so an automatic check and a manual check never fetch at the same time,
     * and their prefs writes land in order.
     */
    private static final Executor EXEC = Executors.newSingleThreadExecutor();
    /**
     * Carries results back to the UI thread, where the dialog is built and shown.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What the feed offers. err is 0, or the string id of what went wrong. */
    static final class Offer {
        /**
         * A build of 0 means no offer. version and url start empty, so readers never meet null.
         */
        long build;
        String version = "", url = "";
        int err;
    }

    /**
     * Always the application context, so calls from an Activity and from a receiver share one file
     * and no Activity is held.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The installed versionCode, 0 if unknown. */
    static long installed(Context c) {
        // versionCode is read as an int and widened. Any lookup failure reads as 0, which makes
        // every offered build count as newer.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** Reads the feed; blocks. */
    static Offer fetch(String feed) {
        Offer o = new Offer();
        try {
            // A blocking GET through Vt.net; auto and status run it on EXEC.
            Vt.Response r = Vt.net.send("GET", feed,
                    Collections.singletonMap("Accept", "application/json"), null);
            // Any non-200 status stops here with the HTTP error and build 0.
            if (r.code != 200) { o.err = R.string.sync_err_http; return o; }
            JSONObject j = new JSONObject(r.body);
            o.build = j.optLong("build", 0);
            o.version = j.optString("version", "");
            // A feed with only a build still gets a version to show: {"build": 14} shows "14".
            if (o.version.isEmpty()) o.version = String.valueOf(o.build);
            o.url = j.optString("url", "");
            // A missing, zero or negative build marks the answer as bad, even though version and
            // url were read.
            if (o.build <= 0) o.err = R.string.sync_err_answer;
        } catch (IOException e) {
            o.err = R.string.sync_err_net;
        } catch (JSONException | RuntimeException e) {
            // Malformed JSON, or any runtime failure while reading it, counts as a bad answer, so
            // the task on the executor never throws.
            o.err = R.string.sync_err_answer;
        }
        return o;
    }

    /** The link is trusted only on an own host. */
    static boolean ownLink(String url) {
        // Uri.parse gives no host for host-less text, and that is refused. The host is lower-cased
        // before the lookup, so a mixed-case host still matches a lower-case entry.
        String host = url == null || url.isEmpty() ? null : Uri.parse(url).getHost();
        return host != null && Cfg.ownHosts().contains(host.toLowerCase(Locale.ROOT));
    }

    /** Keeps a newer offer, forgets an older one. */
    private static void remember(Context c, Offer o) {
        // An offer at or below the installed build clears the stored one, so a stale offer is not
        // kept.
        if (o.build > installed(c))
            prefs(c).edit().putLong("build", o.build).putString("version", o.version)
                    .putString("url", o.url).apply();
        else forget(c);
    }

    private static void forget(Context c) {
        // The "at" timestamp is left as it is, so clearing an offer does not restart the daily
        // wait.
        prefs(c).edit().remove("build").remove("version").remove("url").apply();
    }

    /** The stored offer if it is still newer than the installed version, else null. */
    static Offer offered(Context c) {
        SharedPreferences p = prefs(c);
        Offer o = new Offer();
        o.build = p.getLong("build", 0);
        o.version = p.getString("version", "");
        o.url = p.getString("url", "");
        // The offer is compared with the installed build on every read, so an install that reaches
        // it hides it without any prefs write.
        return o.build > installed(c) ? o : null;
    }

    /** Checks in the background, at most once a day, and notifies of a newer version. */
    static void auto(Activity a) {
        Context app = a.getApplicationContext();
        String feed = Cfg.feed();
        // With no feed there is no network use, and no timestamp is written.
        if (feed.isEmpty()) return;
        // Before the first check there is no "at" and the default 0 makes the gap huge, so the
        // first call always checks.
        if (System.currentTimeMillis() - prefs(app).getLong("at", 0) < AUTO_EVERY_MS) return;
        // Counted from the attempt, so a failing feed is also asked only once a day.
        prefs(app).edit().putLong("at", System.currentTimeMillis()).apply();
        EXEC.execute(() -> {
            Offer o = fetch(feed);
            // A failed check leaves the stored offer and any notification as they were.
            if (o.err != 0) return;
            remember(app, o);
            // remember has just stored or cleared the offer; the notification is posted only for a
            // build above the installed one.
            if (o.build > installed(app)) notify(app, o);
        });
    }

    private static void notify(Context c, Offer o) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel with an id that already exists does not duplicate it, so this runs
        // before every post.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                c.getString(R.string.set_update_title), NotificationManager.IMPORTANCE_DEFAULT));
        // A trusted link opens the download, otherwise the app opens.
        Intent open = ownLink(o.url) ? new Intent(Intent.ACTION_VIEW, Uri.parse(o.url))
                : c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText("\u2B06 " + c.getString(R.string.app_version, o.version))
                .setAutoCancel(true);
        // Without a link or a launch intent the notification still posts, just with no tap action.
        // FLAG_UPDATE_CURRENT replaces any earlier intent under request code 0, and recent Android
        // requires a mutability flag.
        if (open != null)
            b.setContentIntent(PendingIntent.getActivity(c, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Without the notification permission the post is refused; the check stays silent.
        try { nm.notify(NOTE_ID, b.build()); } catch (RuntimeException ignored) {}
    }

    /** The first part of the settings button: the offered version, or the section title. */
    static String label(Context c) {
        Offer o = offered(c);
        return o != null ? "\u2B06 " + o.version : c.getString(R.string.set_update_title);
    }

    static String versionLine(Context c) {
        // Delegates to SearchLog.version, the same text that show() puts in its first line.
        return SearchLog.version(c);
    }

    /** Checks now and shows the installed and the offered version. */
    static void status(Activity a) {
        String feed = Cfg.feed();
        // Without a feed the dialog still opens, with the installed version and no status mark.
        if (feed.isEmpty()) { show(a, null); return; }
        EXEC.execute(() -> {
            Offer o = fetch(feed);
            // A failed check keeps the offer stored earlier.
            if (o.err == 0) remember(a, o);
            // The activity may be closing by the time the fetch returns; the dialog is then
            // skipped.
            MAIN.post(() -> { if (!a.isFinishing()) show(a, o); });
        });
    }

    private static void show(Activity a, Offer o) {
        String msg = a.getString(R.string.app_version, SearchLog.version(a));
        // Exactly one suffix is added below: the error text, the offered version with its build,
        // or a check mark when the feed answered with nothing newer. A null o, meaning no feed,
        // adds none.
        boolean newer = o != null && o.err == 0 && o.build > installed(a);
        if (o != null && o.err != 0) msg += "\n\n" + a.getString(o.err);
        else if (newer) msg += "\n\n\u2B06 " + a.getString(R.string.app_version,
                o.version + " (build " + o.build + ")");
        else if (o != null) msg += " \u2713";
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.set_update_title)
                .setMessage(msg)
                .setPositiveButton(R.string.close, null);
        // The download button appears only for a newer build whose url passes ownLink.
        if (newer && ownLink(o.url))
            b.setNegativeButton(R.string.open_link, (d, w) ->
                    Actions.launch(a, new Intent(Intent.ACTION_VIEW, Uri.parse(o.url))));
        b.show();
    }

    /** After an update: forgets an offer the new install has made good, else reminds of it. */
    static void afterReplaced(Context c) {
        Offer o = offered(c);
        // The stored build is still above the one now installed, so the reminder is posted again.
        if (o != null) { notify(c, o); return; }
        // Otherwise the install has reached the offer, so the stored offer and any posted
        // notification are cleared.
        forget(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTE_ID);
    }
}

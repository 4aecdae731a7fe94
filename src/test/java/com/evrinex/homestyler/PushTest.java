/*
 * Exercises push handling without Google's servers: a broadcast to the app's own GCM receiver,
 * followed by running the push service by hand through Robolectric. receive posts a message and
 * returns the notification's tap intent, which each test launches in a new Host as a cold start
 * through SplashScreenActivity. Boot tests send ACTION_BOOT_COMPLETED and inspect the scheduled
 * alarms through ShadowAlarmManager. Every test starts with StartSupport.freshServer, and the
 * @After hook forgets the user, so stored login and preferences start over each time.
 */
package com.evrinex.homestyler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import com.evrinex.homestyler.controls.colorPicker.HorizontalListView;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.professionals.ProfessionalPageActivity;
import com.evrinex.homestyler.sso.LoginWelcomeActivity;
import com.evrinex.homestyler.util.ActivityHelper;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Push: the GCM registration reaching the server, GCM messages shown as notifications whose tap
 * opens the app on the message's screen, and the reminder alarms set at boot.
 */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, shared by all the helpers for broadcasts, preferences and
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetUser() {
        // Clears the stored user after each test so login and preferences do not leak into the
        // next one.
        StartSupport.forgetUser();
    }

    @Test
    public void registrationIdReachesTheServerFromHomeAndLeavesAtSignOut() throws Exception {
        StartSupport.freshServer();
        Host host = StartSupport.launch();
        // Google answers the registration the splash asked for
        deliverToPushService("com.google.android.c2dm.intent.REGISTRATION");
        assertTrue(Host.await(() -> AppState.gcmRegistrationId != null && !AppState.gcmRegistrationId.isEmpty(), 10000));
        String regId = AppState.gcmRegistrationId;

        HomeActivity home = host.awaitScreen(HomeActivity.class, 60000);
        // Home sends the id to the server and records it under gcm_reg_sent; once the stored value
        // equals the id, the send has completed.
        assertTrue(Host.await(() -> regId.equals(AppUtils2.getPreferences(app).getString("gcm_reg_sent", "")), 20000));
        // The test server's devices map lists each registered id, and a newly registered one maps
        // to the empty string.
        assertEquals("", new JSONObject(StartSupport.server("/test/devices")).getString(regId));

        ActivityHelper.signOut(home);
        // Sign-out must remove the id from the server; any parse or request error during polling
        // counts as not yet removed.
        assertTrue(Host.await(() -> {
            try {
                return !new JSONObject(StartSupport.server("/test/devices")).has(regId);
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }

    @Test
    public void aMessageBecomesANotificationWhoseTapOpensItsScreen() {
        StartSupport.freshServer();
        // One full launch to Home is finished before any push arrives, so the app has already run
        // once.
        StartSupport.launch().awaitScreen(HomeActivity.class, 60000).finish();

        // a design of the user was featured: the design opens full screen
        Intent tap = receive("MESSAGE_FEATURED", "[\"Calm Bedroom\"]", "[\"D1002\",\"1\"]");
        // The notification opens SplashScreenActivity, which then routes to the message's screen;
        // each tap is launched in a fresh Host.
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        Host host = new Host();
        host.launch(SplashScreenActivity.class, tap);
        // A featured message carries the design title in args and the design id in data; the
        // screen it opens gets that title.
        assertEquals("Calm Bedroom", HomeActivityTest.awaitArticle(host).getIntent().getStringExtra("title"));

        // a comment on the user's design: the design opens on its comments
        AppState.configJson = null;
        tap = receive("MESSAGE_COMMENT", "[\"Ben Carter\",\"Calm Bedroom\"]", "[\"D1002\",\"1\"]");
        host = new Host();
        host.launch(SplashScreenActivity.class, tap);
        // A comment message carries the commenter and the title; the design it opens has
        // withComments set to "true".
        assertEquals("true", HomeActivityTest.awaitArticle(host).getIntent().getStringExtra("withComments"));

        // someone follows the user: their profile opens
        AppState.configJson = null;
        tap = receive("MESSAGE_FOLLOW", "[\"Ben Carter\"]", "[\"u1002\"]");
        host = new Host();
        host.launch(SplashScreenActivity.class, tap);
        ProfilePageActivity profile = host.awaitScreen(ProfilePageActivity.class, 20000);
        // A follow message's data holds the follower's id, which the profile receives under the
        // package-prefixed current_user extra.
        assertEquals("u1002", profile.getIntent().getStringExtra(app.getPackageName() + ".current_user"));

        // with notifications turned off in the settings, messages show nothing
        notifications().cancelAll();
        // sendPush is used here instead of receive, because receive asserts that a notification
        // was posted.
        AppUtils2.getPreferences(app).edit().putBoolean("showNotification", false).commit();
        sendPush("MESSAGE_FEATURED", "[\"Calm Bedroom\"]", "[\"D1002\",\"1\"]");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void bootSetsTheRemindersWhoseNotificationOpensTheArticle() throws Exception {
        StartSupport.freshServer();
        // Taken before the boot broadcast, so trigger times can be turned into whole days from
        // now.
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // On a fresh server, boot is expected to schedule two reminders.
        Host.await(() -> alarmManager.getScheduledAlarms().size() == 2, 5000);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        assertEquals(2, alarms.size());
        ShadowAlarmManager.ScheduledAlarm longTime = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Integer division floors, so a trigger at before plus 30 days plus a few milliseconds
            // still counts as 30; type 1 must be 2 days away and any other type 30.
            long days = (alarm.getTriggerAtMs() - before) / 86400000L;
            int type = shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", 0);
            assertEquals(type == 1 ? 2 : 30, days);
            // Type 2 is kept for firing below; if no alarm has type 2, longTime stays null and
            // send() throws.
            if (type == 2) {
                longTime = alarm;
            }
        }

        // the long-absence reminder goes off
        longTime.operation.send();
        // Firing the alarm's PendingIntent posts notification id 2, titled with the
        // long-time-no-see reminder string.
        Host.await(() -> shadowOf(notifications()).getNotification(2) != null, 5000);
        Notification reminder = shadowOf(notifications()).getNotification(2);
        assertEquals(app.getString(R.string.internal_push_long_time_no_see_reminder_title),
                shadowOf(reminder).getContentTitle().toString());
        // The reminder's tap is launched the same way as a push tap and must open the competition
        // article.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        Host host = new Host();
        host.launch(SplashScreenActivity.class, tap);
        assertEquals("Design Competition: Small Spaces", HomeActivityTest.awaitArticle(host).getIntent().getStringExtra("title"));
    }

    @Test
    public void afterASecondOpenBootSetsOnlyTheLongAbsenceReminderFromThatOpen() {
        StartSupport.freshServer();
        StartSupport.launch().awaitScreen(HomeActivity.class, 60000).finish();
        AppState.configJson = null;
        // Taken just before the second launch, so the stored last-open time can be checked to be
        // no earlier than this.
        long opened = System.currentTimeMillis();
        StartSupport.launch().awaitScreen(HomeActivity.class, 60000);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(Host.await(() -> !alarmManager.getScheduledAlarms().isEmpty(), 5000));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        // After a second open, only the type 2 reminder is scheduled.
        assertEquals(1, alarms.size());
        assertEquals(2, shadowOf(alarms.get(0).operation).getSavedIntent().getIntExtra("type", 0));
        long last = AppUtils2.getPreferences(app).getLong("last_o", 0);
        assertTrue(last >= opened);
        // The trigger is exactly last_o plus 30 days in milliseconds; for example, last_o 1000
        // gives 1000 + 2592000000.
        assertEquals(last + 30 * 86400000L, alarms.get(0).getTriggerAtMs());
    }

    @Test
    public void theProPushOpensTheProfessionalsPageWhoseGalleriesOpenWhoFollowsAfterTheLoginAndUnfollowsAfterANewStart() throws Exception {
        StartSupport.freshServer();
        StartSupport.launch().awaitScreen(HomeActivity.class, 60000).finish();
        Intent tap = receive("MESSAGE_PRO", "[\"Chloe Wang\"]", "[\"u1003\"]");
        Host host = new Host();
        host.launch(SplashScreenActivity.class, tap);
        ProfessionalPageActivity page = host.awaitScreen(ProfessionalPageActivity.class, 20000);
        assertNotNull(page);

        // the server's professional: name, contacts, and one gallery per project
        JSONObject pf = StreamTesting.post(ServerApiManager.getProfessionalUrl(), "{\"uid\":\"u1003\"}").getJSONObject("pf");
        // Expected values come from the professional endpoint itself; pf is the professional and
        // projs its project list.
        JSONArray projects = pf.getJSONArray("projs");
        ViewGroup content = (ViewGroup) page.findViewById(R.id.professionalPageRelativeLayoutInScrollView);
        // The scroll content holds three header children and then three per project, so section i
        // starts at index 3 + 3*i; two projects give 9 children.
        assertTrue(Host.await(() -> content.getChildCount() == 3 + 3 * projects.length(), 10000));
        assertEquals("Chloe Wang", text(page, R.id.professionalPageTopDetailsProfile));
        assertEquals(pf.getString("p1"), text(page, R.id.professionalPageTopDetailsPhoneLink1));
        assertEquals(pf.getString("add"), text(page, R.id.professionalPageTopDetailsAdressLink));
        assertEquals(pf.getString("likes"), text(page, R.id.professionalPageFollowNum));
        page.findViewById(R.id.professionalPageTopDetailsEmailLink).performClick();
        // The email link starts a chooser, and the wrapped EXTRA_INTENT carries the address.
        Intent email = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("chloe@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        HorizontalListView[] galleries = new HorizontalListView[projects.length()];
        for (int i = 0; i < projects.length(); i++) {
            ViewGroup section = (ViewGroup) content.getChildAt(3 + 3 * i);
            assertEquals(projects.getJSONObject(i).getString("t"), ((TextView) section.getChildAt(0)).getText().toString());
            galleries[i] = (HorizontalListView) section.getChildAt(1);
            assertEquals(projects.getJSONObject(i).getJSONArray("items").length(), galleries[i].getAdapter().getCount());
        }
        // Waits for a background on the first gallery tile so the screenshot includes a loaded
        // image.
        Host.await(() -> galleries[0].getChildCount() > 0 && galleries[0].getChildAt(0).getBackground() != null, 10000);
        Host.screenshot(page, new File("target/screens/professional-page.png"));

        // a tap on the second design of the second gallery opens it in the viewer over that gallery
        View tile = galleries[1].getChildAt(1);
        // The tile's centre in gallery coordinates; y uses only the height, which takes the tile's
        // top to be at 0.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time are dispatched to the gallery, which must
        // treat them as a tap on that tile.
        galleries[1].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        galleries[1].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        FullScreenActivity viewer = host.awaitScreen(FullScreenActivity.class, 10000);
        assertEquals("professional page", viewer.getIntent().getStringExtra("source"));
        assertEquals(projects.getJSONObject(1).getJSONArray("items").getJSONObject(1).getString("id"),
                viewer.getIntent().getStringExtra("itemID"));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewSwitcher);
        // The viewer pages through the whole tapped gallery and starts at the tapped index 1.
        assertEquals(galleries[1].getAdapter().getCount(), pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        viewer.finish();
        // Closing the viewer must return to the same page instance, not a new one.
        assertTrue(host.awaitScreen(ProfessionalPageActivity.class, 5000) == page);

        // follow while logged out asks for the login; logged in, follow counts on the server
        page.findViewById(R.id.professionalPageTopDetailsFollow).performClick();
        // Follow while logged out must open the login welcome screen.
        assertNotNull(host.awaitScreen(LoginWelcomeActivity.class, 5000));
        ToolActivityTest.login(host, "ben@example.com", "secret2");
        // host.step() advances the host while polling; the wait is over when the page is back on
        // top, logged in, and ServerApiManager has no current activity.
        assertTrue(Host.await(() -> { host.step(); return host.top() == page && AppUtils2.isLoggedIn(page)
                && ServerApiManager.currentActivity == null; }, 20000));
        page.findViewById(R.id.professionalPageTopDetailsFollow).performClick();
        // One more than the follower count read at the start of this test.
        int followers = pf.getInt("likes") + 1;
        assertTrue(Host.await(() -> StreamTesting.post(ServerApiManager.getProfessionalUrl(), "{\"uid\":\"u1003\"}")
                .optJSONObject("pf").optInt("likes") == followers, 10000));
        assertEquals(String.valueOf(followers), text(page, R.id.professionalPageFollowNum));

        // a new start (the statics gone, the login kept) asks the server whom the user follows: the
        // page shows Chloe followed, and a tap unfollows
        page.finish();
        StartSupport.forgetUser();
        StartSupport.launch().awaitScreen(HomeActivity.class, 60000).finish();
        Host.awaitQuiet();
        Host again = new Host();
        again.launch(SplashScreenActivity.class, receive("MESSAGE_PRO", "[\"Chloe Wang\"]", "[\"u1003\"]"));
        ProfessionalPageActivity followed = again.awaitScreen(ProfessionalPageActivity.class, 20000);
        assertTrue(Host.await(() -> text(followed, R.id.professionalPageFollowNum).equals(String.valueOf(followers)), 10000));
        TextView follow = (TextView) followed.findViewById(R.id.professionalPageTopDetailsFollow);
        // The liked colour on the follow button shows that the new start learned of the follow
        // from the server.
        assertEquals(followed.getResources().getColor(R.color.like_button_liked), follow.getCurrentTextColor());
        follow.performClick();
        assertTrue(Host.await(() -> StreamTesting.post(ServerApiManager.getProfessionalUrl(), "{\"uid\":\"u1003\"}")
                .optJSONObject("pf").optInt("likes") == followers - 1, 10000));
        assertEquals(String.valueOf(followers - 1), text(followed, R.id.professionalPageFollowNum));
    }

    /**
     * Reads a view's text; throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A GCM message arrives; returns the intent its notification opens. */
    private Intent receive(String key, String args, String data) {
        // Cancelling first guarantees that notification 22 below comes from this push alone.
        notifications().cancelAll();
        sendPush(key, args, data);
        // Push messages are expected under notification id 22, titled with the app name.
        Notification shown = shadowOf(notifications()).getNotification(22);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        PendingIntent content = shown.contentIntent;
        // The tap must start an activity, and the saved intent is what that launch would deliver.
        assertTrue(shadowOf(content).isActivity());
        return shadowOf(content).getSavedIntent();
    }

    /** Google's side of a push: the RECEIVE broadcast, and the app's push service run for it. */
    private void sendPush(String key, String args, String data) {
        // The broadcast is limited to the app's own package and only reaches the receiver, which
        // starts the service; running the service is left to deliverToPushService.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("key", key).putExtra("args", args).putExtra("data", data));
        deliverToPushService("com.google.android.c2dm.intent.RECEIVE");
    }

    /** The device runs the service that the GCM receiver started for the given broadcast. */
    private void deliverToPushService(String action) {
        // The expected service class name is built from the package name.
        String push = app.getPackageName() + ".GCMIntentService";
        // A one-element array lets the lambda hand back the matched intent.
        Intent[] started = new Intent[1];
        assertTrue(Host.await(() -> {
            // Each poll drains the started-services queue, discarding unrelated starts, until an
            // intent for the push service with the given action appears.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (i.getComponent() != null && push.equals(i.getComponent().getClassName()) && action.equals(i.getAction())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000));
        // Robolectric does not run started services by itself, so the service is built with the
        // matched intent, created, and given onStartCommand with flags 0 and start id 1.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1).get();
        // the service works on its own thread and stops itself when done
        assertTrue(Host.await(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

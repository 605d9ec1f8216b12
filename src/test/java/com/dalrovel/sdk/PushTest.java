package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.FirebaseMessagReceiver;
import com.dalrovel.sdk.ibridge.FirebaseTokenReceiver;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.dalrovel.sdk.push.XlPushService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<XlPushService> service;

    /** The push service runs while the game is up and gets every intent the SDK starts it with. */
    private void deliver() {
        Game.idle();
        // The service is built once and reused, so every later start intent reaches the same
        // instance. fire() uses it unchecked, so deliver() must run before the first fire().
        if (service == null) service = Robolectric.buildService(XlPushService.class).create();
        // Each LocalPushAdd, enable or disable can queue its own start, so the queue is drained
        // until empty rather than read once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(i).startCommand(0, 0);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm of this push id goes off: its PendingIntent starts the service. */
    private void fire(int id) {
        for (ScheduledAlarm a : alarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // The alarm's saved intent goes straight to the service, as its PendingIntent would.
            // The -1 default keeps alarms without a pushid extra from matching.
            if (i.getIntExtra("pushid", -1) == id) service.withIntent(i).startCommand(0, 0);
        }
        deliver();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int id(String type, String name) {
        // getIdentifier gives 0 for an unknown name, so a missing drawable makes the icon check
        // compare against 0.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** "aid token" of each push_token request the server stand-in got. */
    private static List<String> pushTokens(Game game) {
        List<String> sent = new ArrayList<>();
        for (Map<String, String> r : game.server.requests()) {
            // A request without an aid would read as "null token". The first request reads "
            // token" because its aid is empty.
            if ("mobile.push_token".equals(r.get("method"))) sent.add(r.get("aid") + " " + r.get("token"));
        }
        return sent;
    }

    @Test
    public void localPushIsArmedShownClearedAndItsServiceComesBack() {
        Game.start();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        String day = new SimpleDateFormat("yyyyMMdd").format(at.getTime());
        // Same date as the formatted day, at 9:30:00.000, so the millis equal the alarm time
        // exactly.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DATE), 9, 30, 0);
        at.set(Calendar.MILLISECOND, 0);
        // LocalPushAdd takes epoch seconds as a string, while alarms hold milliseconds. That is
        // why soon * 1000 is expected.
        long soon = System.currentTimeMillis() / 1000 + 3600;
        JXLSDKMgr.LocalPushAdd(7, "Raid", "Boss at 9:30", day, "9", "30", false);
        JXLSDKMgr.LocalPushAdd(8, "Gift", "Daily gift", "" + soon, true);
        JXLSDKMgr.LocalPushAdd(9, "Shop", "Sale", "" + soon, false);
        deliver();
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm a : alarms()) times.add(a.triggerAtTime);
        // The list is compared in order: both timestamp pushes share one time and come before the
        // day, hour and minute push.
        assertEquals(Arrays.asList(soon * 1000, soon * 1000, at.getTimeInMillis()), times);

        fire(7);
        Notification n = shown().get(0);
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boss at 9:30", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(id("drawable", "ic_push_small"), n.getSmallIcon().getResId());
        // Firing push 7 drops only its own alarm, so 3 alarms become 2.
        assertEquals(2, alarms().size());

        // A destroyed service is started again by the SDK once the main looper runs.
        service.destroy();
        Game.idle();
        assertEquals(XlPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        JXLSDKMgr.LocalPushClear(8);
        assertEquals(1, alarms().size());
        JXLSDKMgr.LocalPushClearAll();
        assertEquals(0, alarms().size());
    }

    @Test
    public void disabledPushStaysOffWhenTheServiceStarts() {
        Game.start();
        JXLSDKMgr.LocalPushAdd(8, "Gift", "Daily gift", "" + (System.currentTimeMillis() / 1000 + 3600), true);
        // Disabling leaves the alarm armed; firing it then must show nothing.
        JXLSDKMgr.OnDisablePush();
        deliver();
        assertFalse(JXLSDKMgr.IsPushEnable());
        fire(8);
        assertEquals(0, shown().size());
        JXLSDKMgr.OnEnablePush();
        // The re-enable only reaches the service through this deliver, before the next fire.
        deliver();
        fire(8);
        assertEquals(1, shown().size());
        // Disabled and cleared, a fresh service start must not turn push back on.
        JXLSDKMgr.OnDisablePush();
        JXLSDKMgr.LocalPushClearAll();
        deliver();
        assertFalse(JXLSDKMgr.IsPushEnable());
    }

    @Test
    public void refreshedTokenIsSavedAndSentAndAMessageIsShown() {
        Game game = Game.start();
        Robolectric.buildService(FirebaseTokenReceiver.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, Firebase.getTokenFromPrefs());
        // The refreshed token is sent before any login, with an empty aid.
        Game.await(() -> pushTokens(game).size() == 1);
        // A guest logs in on the SDK's screen: the login success sends the saved token with the new account id.
        String login = AccountTest.guestLogin(game);
        Game.await(() -> pushTokens(game).size() == 2);
        // "GetLoginDataCB(" is 15 characters long, so this cuts out the account id. For
        // "GetLoginDataCB(100001, {...})" it gives "100001".
        assertEquals(Arrays.asList(" " + token, login.substring(15, login.indexOf(',')) + " " + token), pushTokens(game));

        Robolectric.buildService(FirebaseMessagReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", "m1", new RemoteMessage.Notification("News", "Patch day")));
        Notification n = shown().get(0);
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Patch day", n.extras.getString(Notification.EXTRA_TEXT));
    }
}

/*
 * Runs each job end to end on the app's real classes. Every test gets a fresh Host serving its own
 * copy of stubs/data, whose profile sofia has two alarms and the QR secret CASA-SOFIA-QR. Screens
 * and AlarmService are driven through Host.dispatch. Results are read back from the server's log,
 * the flags that AlarmScheduler.prefs holds (ringing, active_alarm_json, active_command_id) and
 * Robolectric's shadows of AlarmManager, audio, the vibrator, notifications and toasts.
 */
package cl.caltador.casa.alarm;

import static cl.caltador.casa.alarm.Host.find;
import static cl.caltador.casa.alarm.Host.text;
import static cl.caltador.casa.alarm.Host.views;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.time.Year;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** One test for each job of shared/JOBS.md, through the app's own classes against the stand-in CASA server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Rebuilt before each test, so every test starts from an untouched data copy on a new port.
     */
    Host host;

    @Before public void start() throws Exception {
        host = new Host().serve();
    }

    @After public void stop() { host.close(); }

    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)); }
    /**
     * The flag the app keeps while a ring is active; it reads false when it was never written.
     */
    boolean ringing() { return AlarmScheduler.prefs(host.app).getBoolean("ringing", false); }
    MainActivity synced() throws Exception {
        MainActivity main = host.open().get();
        // The engine's first tick syncs too; it ends with a heartbeat.
        assertTrue(host.until(() -> host.logged("action=heartbeat")));
        return main;
    }
    /**
     * Rings through the main screen's test button, after both syncs, and returns the newest
     * AlarmActivity, which is that test ring.
     */
    AlarmActivity testAlarm() throws Exception {
        find(synced(), "Probar alarma ahora").performClick();
        assertTrue(host.until(() -> host.last(AlarmActivity.class) != null));
        return host.last(AlarmActivity.class);
    }

    @Test public void job1_openShowsStatusAndStartsEngine() throws Exception {
        MainActivity main = host.open().get();
        // Non-null only if the app sent a start command, since Host builds the service from the
        // first one.
        assertNotNull(host.service);
        String s = text(main);
        // The count of 2 matches the two alarms in sofia's profile, and 3.0.1 is also the
        // app_version the heartbeat reports in job7.
        assertTrue(s, s.contains("Alarma de Sofia") && s.contains("Alarmas recibidas: 2") && s.contains("Versión 3.0.1 · sofia") && s.contains("Notificaciones"));
    }

    @Test public void job2_syncStoresProfileSchedulesAlarmsAndHolidays() throws Exception {
        int y = Year.now().getValue();
        // Holidays for this year and the next are written before the sync, so both years are
        // fetched. Only the dates are kept, as a JSON array under holidays_Y.
        host.write("holidays/" + y + ".json", "[{\"date\": \"" + y + "-12-25\"}]");
        host.write("holidays/" + (y + 1) + ".json", "[{\"date\": \"" + (y + 1) + "-01-01\"}]");
        MainActivity main = synced();
        assertEquals("CASA-SOFIA-QR", AlarmScheduler.profile(main).getString("qr_secret"));
        // One AlarmManager entry for each of the profile's two alarms.
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals("[\"" + y + "-12-25\"]", AlarmScheduler.prefs(main).getString("holidays_" + y, ""));
        assertEquals("[\"" + (y + 1) + "-01-01\"]", AlarmScheduler.prefs(main).getString("holidays_" + (y + 1), ""));
        // With the server stopped, a manual sync fails, and the stored profile must survive with
        // both alarms.
        host.casa.stop();
        find(main, "Activar motor y sincronizar").performClick();
        assertTrue(host.until(() -> text(main).contains("⚠ Sin conexión con CASA")));
        assertEquals(2, AlarmScheduler.profile(main).getJSONArray("alarms").length());
    }

    @Test public void job3_scheduledAlarmRings() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // A low volume shows that the ring raises it to the maximum, and the 2 at the end shows it
        // was given back.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        synced();
        // Fires the earliest scheduled entry, whichever of the two alarms that is, so the label
        // check accepts either label.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        assertTrue(host.until(() -> host.last(AlarmActivity.class) != null && ringing()));
        String label = new JSONObject(AlarmScheduler.prefs(host.app).getString("active_alarm_json", "")).getString("label");
        assertTrue(label, text(host.last(AlarmActivity.class)).contains(label) && label.matches("Hora del colegio|Buenos días"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The newest player belongs to the ring, and its source must be the tone file that the
        // sync stored through FileHolder.
        MediaPlayer player = host.players.get(host.players.size() - 1);
        assertEquals(DataSource.toDataSource(host.app, Uri.fromFile(FileHolder.getTone(host.app))), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(shadowOf(((VibratorManager) host.app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).isVibrating());
        // The alarm-channel notification must carry a full-screen intent and offer Detener as its
        // first action.
        Notification n = alarmNotification();
        assertNotNull(n.fullScreenIntent);
        assertEquals("Detener", n.actions[0].title);
        // A tone that can't be read: the ring fails and leaves nothing held, raised or stored as ringing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.fromFile(FileHolder.getTone(host.app))), new IOException("unreadable"));
        // The alarm fires again without the first ring having been stopped.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // A second player shows that the new ring got as far as loading the tone.
        assertTrue(host.until(() -> host.players.size() > 1));
        // The volume reads 2 again, the level set before the first ring, not the maximum that ring
        // had left.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // getLatestWakeLock is the newest lock created, so it must already be released.
        assertFalse(ringing() || ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    Notification alarmNotification() {
        // Returns the first notification on the alarm channel, or null once it has been cancelled,
        // as job8 expects.
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("alarm".equals(n.getChannelId())) return n;
        return null;
    }

    @Test public void job4_testAlarmRingsWithChallengeNoSnoozeNoAck() throws Exception {
        String s = text(testAlarm());
        // A test ring shows a sum and the QR button but offers no snooze.
        assertTrue(s, s.contains("Prueba de alarma") && s.contains(" + ") && s.contains("Escanear QR") && !s.contains("Posponer"));
        assertTrue(ringing());
        // An empty value, unlike the - default, means the id was stored as empty: a test ring has
        // no remote command to acknowledge.
        assertEquals("", AlarmScheduler.prefs(host.app).getString("active_command_id", "-"));
    }

    @Test public void job5_challengeSilencesRemoteRing() throws Exception {
        // The command is queued before opening, so the first runtime poll picks it up. The server
        // keeps serving it until the file changes.
        host.write("commands/sofia.json", "{\"id\": \"c5\", \"action\": \"ring\", \"label\": \"Despertar ahora\"}");
        host.open();
        assertTrue(host.until(() -> host.last(AlarmActivity.class) != null && host.logged("status=ringing")));
        AlarmActivity remote = host.last(AlarmActivity.class);
        assertTrue(text(remote).contains("¡Sofia!"));
        // Back must not close the screen while it rings.
        remote.onBackPressed();
        assertFalse(remote.isFinishing());
        // Reads the sum from text of the form "a + b = ?", e.g. "3 + 4 = ?" gives 7.
        String[] sum = find(remote, " = ?").getText().toString().replace(" = ?", "").split(" \\+ ");
        int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);
        EditText math = null;
        // The last EditText in the tree is the answer field.
        for (TextView t : views(remote.getWindow().getDecorView(), new ArrayList<>())) if (t instanceof EditText) math = (EditText) t;
        // An empty answer, an answer off by one and an 11-digit number are all wrong. The last is
        // above int's maximum of 2147483647, so reading it must give the same toast and not crash.
        for (String given : new String[]{"", String.valueOf(answer + 1), "12345678901"}) {
            math.setText(given);
            find(remote, "Verificar y apagar").performClick();
            assertEquals("La respuesta matemática no es correcta", ShadowToast.getTextOfLatestToast());
        }
        math.setText(String.valueOf(answer));
        // With no QR, then with the wrong one, it keeps ringing.
        for (String qr : new String[]{"OTRO-QR", "CASA-SOFIA-QR"}) {
            find(remote, "Verificar y apagar").performClick();
            assertEquals("Falta escanear el QR correcto", ShadowToast.getTextOfLatestToast());
            find(remote, "Escanear QR").performClick();
            // Host does not open the scanner, so its result is handed straight back, with the
            // scanned text under SCAN_RESULT.
            shadowOf(remote).receiveResult(shadowOf(remote).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        }
        // A correct QR alone does not stop the ring; only the final check does.
        assertTrue(text(remote).contains("✅ QR correcto") && ringing() && !remote.isFinishing());
        find(remote, "Verificar y apagar").performClick();
        assertTrue(remote.isFinishing());
        // The stop is acknowledged to the server as dismissed for c5.
        assertTrue(host.until(() -> !ringing() && host.logged("command_id=c5 status=dismissed")));
    }

    @Test public void job6_snoozeRingsAgainLater() throws Exception {
        // A single daily alarm with max_snooze 1 and a 0-minute snooze, so the only scheduled
        // entry is this one.
        host.write("profiles/sofia.json", "{\"qr_secret\": \"Q\", \"alarms\": [{\"id\": \"d\", \"label\": \"Diaria\", \"time\": \"07:00\", \"days\": [0,1,2,3,4,5,6], \"max_snooze\": 1, \"snooze_minutes\": 0}]}");
        assertTrue(text(host.open().get()).contains("Alarmas recibidas: 1"));
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        assertTrue(host.until(() -> host.last(AlarmActivity.class) != null));
        AlarmActivity a = host.last(AlarmActivity.class);
        // Taken just before the click, so the snooze time can be checked against it.
        long before = System.currentTimeMillis();
        find(a, "Posponer 0 min").performClick();
        assertTrue(a.isFinishing());
        assertTrue(host.until(() -> !ringing()));
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        // The snooze entry is told apart from the daily one by its PendingIntent request code,
        // 880001.
        for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms()) if (shadowOf(s.operation).getRequestCode() == 880001) snooze = s;
        // Requires the 0-minute snooze to trigger 60000 ms after the click, within 5000 ms.
        assertTrue(Math.abs(snooze.triggerAtTime - before - 60000) < 5000);
        // The finished screen's button still answers, and with the one snooze already used it
        // refuses.
        find(a, "Posponer 0 min").performClick();
        assertEquals("Ya no quedan postergaciones", ShadowToast.getTextOfLatestToast());
        // Firing the snooze must bring up a new screen, not the finished one.
        alarms().fireAlarm(snooze);
        assertTrue(host.until(() -> ringing() && host.last(AlarmActivity.class) != a));
        // The count goes with the snoozed alarm: its new screen allows no more.
        AlarmActivity again = host.last(AlarmActivity.class);
        // The same refusal here leaves the screen open.
        find(again, "Posponer 0 min").performClick();
        assertFalse(again.isFinishing());
    }

    @Test public void job7_remoteRingStopAndHeartbeat() throws Exception {
        host.write("commands/sofia.json", "{\"id\": \"c1\", \"action\": \"ring\", \"label\": \"Despertar ahora\"}");
        host.open();
        // The ring command is acknowledged as ringing, and a heartbeat follows.
        assertTrue(host.until(() -> ringing() && host.logged("command_id=c1 status=ringing") && host.logged("action=heartbeat")));
        AlarmActivity a = host.last(AlarmActivity.class);
        assertTrue(text(a).contains("Despertar ahora") && !text(a).contains("Posponer"));
        // A 20-second tick must send a heartbeat reporting the active ring, the mode, the version
        // and the last command. On failure the message shows the whole log.
        assertTrue(host.casa.log.toString(), host.tick(20, () -> host.logged("ringing=1 mode=native_service app_version=3.0.1 last_command_id=c1")));
        // The server still serves c1 on each poll, yet no second screen may open for it.
        assertSame(a, host.last(AlarmActivity.class));
        // A stop command and an empty profile are queued together. The stop must end the ring
        // within a tick, while the profile must stay as it was.
        host.write("commands/sofia.json", "{\"id\": \"c2\", \"action\": \"stop\"}");
        host.write("profiles/sofia.json", "{\"alarms\": []}");
        assertTrue(host.tick(20, () -> host.logged("command_id=c2 status=stopped") && !ringing() && a.isFinishing()));
        // The profile is re-synced only every 2 minutes (of real time, too long to wait for here).
        assertEquals(2, AlarmScheduler.profile(host.app).getJSONArray("alarms").length());
    }

    @Test public void job8_stopFromNotification() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        AlarmActivity a = testAlarm();
        // Sends the first action, Detener, as a tap on it would.
        alarmNotification().actions[0].actionIntent.send();
        assertTrue(host.until(() -> !ringing() && a.isFinishing()));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Stopping must also cancel the alarm notification.
        assertNull(alarmNotification());
        // The player that rang must no longer be playing.
        assertFalse(shadowOf(host.players.get(host.players.size() - 1)).isReallyPlaying());
    }

    /** Robolectric answers no to the full-screen intent permission; this host's answer is set by the test. */
    @Implements(NotificationManager.class)
    public static class FullScreenShadow extends ShadowNotificationManager {
        /**
         * Static and never reset, so the value that job9 sets stays for any later use of this
         * shadow.
         */
        static boolean granted;
        @Implementation protected boolean canUseFullScreenIntent() { return granted; }
    }

    /**
     * The shadow applies only to this test.
     */
    @Config(shadows = FullScreenShadow.class)
    @Test public void job9_reviewPermissionsOneAtATime() throws Exception {
        MainActivity main = host.open().get();
        // Exact alarms start out denied, so the review has a second step to show.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        find(main, "Revisar permisos importantes").performClick();
        // The first missing item, notifications, is requested as a runtime permission.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        find(main, "Revisar permisos importantes").performClick();
        // Each click opens only the next item that is still missing: here, the exact-alarm
        // settings.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(main).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        find(main, "Revisar permisos importantes").performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(main).getNextStartedActivity().getAction());
        FullScreenShadow.granted = true;
        find(main, "Revisar permisos importantes").performClick();
        assertEquals("Permisos críticos revisados", ShadowToast.getTextOfLatestToast());
        // All three items must be shown as granted, in exactly this layout.
        assertTrue(text(main).contains("✅ Alarmas exactas   ✅ Pantalla completa\n✅ Notificaciones"));
    }

    @Test public void job10_batteryExemption() throws Exception {
        MainActivity main = host.open().get();
        // Matches the button by a prefix of its label.
        find(main, "Excluir de optimizaci").performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).getNextStartedActivity().getAction());
        // Once the app is exempt, a click only shows a toast and opens nothing.
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        find(main, "Excluir de optimizaci").performClick();
        assertEquals("Optimización de batería ya revisada", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

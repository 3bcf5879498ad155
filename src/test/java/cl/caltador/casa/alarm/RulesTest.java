/*
 * Checks how AlarmScheduler picks the next ring day. Each check saves a one-alarm profile,
 * schedules it and reads the earliest AlarmManager trigger as a local date. The alarms ring at
 * 00:00, so today's midnight is already past and today is never the answer. The tone test runs the
 * real sync against a Host server and follows the tone file through FileHolder.
 */
package cl.caltador.casa.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.util.DataSource;

/** The rules that the jobs rest on: AlarmScheduler's next ring time and the tone kept by FileHolder. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Days run from 0 to 6 with 0 for Sunday, as the % 7 below applied to java.time's
     * Monday=1..Sunday=7 shows.
     */
    static final String EVERY_DAY = "\"time\": \"00:00\", \"days\": [0, 1, 2, 3, 4, 5, 6]";
    final Context c = RuntimeEnvironment.getApplication();
    final LocalDate today = LocalDate.now();

    /** Schedules the one alarm of a profile and returns the day it rings, or null when it does not. */
    LocalDate next(String alarm, String frozenUntil) throws Exception {
        // frozen_until is always put, an empty string standing for none.
        AlarmScheduler.saveProfile(c, new JSONObject().put("frozen_until", frozenUntil).put("alarms", new JSONArray().put(new JSONObject("{" + alarm + "}"))));
        AlarmScheduler.scheduleAll(c);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // Null when scheduleAll set nothing; otherwise the trigger, in ms, is turned into a date
        // in the system zone.
        return a == null ? null : Instant.ofEpochMilli(a.triggerAtTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    @Test public void aTimePastTodayRingsOnTheNextOfItsDays() throws Exception {
        assertEquals(today.plusDays(1), next(EVERY_DAY, ""));
        LocalDate in3 = today.plusDays(3);
        // Example: on a Monday, in3 is a Thursday, day 4, and the alarm set for day 4 rings that
        // Thursday.
        assertEquals(in3, next("\"time\": \"00:00\", \"days\": [" + in3.getDayOfWeek().getValue() % 7 + "]", ""));
    }

    @Test public void frozenDaysAndHolidaysAreSkipped() throws Exception {
        // Frozen until the day after tomorrow: that day is skipped too, so the first ring is in 3
        // days.
        assertEquals(today.plusDays(3), next(EVERY_DAY, today.plusDays(2).toString()));
        LocalDate tomorrow = today.plusDays(1);
        // A holiday stored under holidays_YEAR, as the sync keeps it, pushes the ring past
        // tomorrow unless skip_holidays is false.
        AlarmScheduler.prefs(c).edit().putString("holidays_" + tomorrow.getYear(), "[\"" + tomorrow + "\"]").apply();
        assertEquals(today.plusDays(2), next(EVERY_DAY, ""));
        assertEquals(tomorrow, next(EVERY_DAY + ", \"skip_holidays\": false", ""));
    }

    @Test public void disabledIndefiniteOrDaylessAlarmsNeverRing() throws Exception {
        assertNull(next(EVERY_DAY + ", \"enabled\": false", ""));
        // indefinite blocks every day.
        assertNull(next(EVERY_DAY, "indefinite"));
        assertNull(next("\"time\": \"00:00\", \"days\": []", ""));
    }

    @Test public void toneIsDownloadedOnChangeKeptOnFailureAndClearedWhenEmpty() throws Exception {
        // Needs a Host, because the sync reads Net.base and serve points it at this server.
        Host host = new Host().serve();
        String tones = "http://127.0.0.1:" + host.casa.port() + "/tones/";
        try {
            // The first sync downloads the profile's tone from this server.
            AlarmScheduler.refreshFromServer(c);
            File first = FileHolder.getTone(c);
            assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/tones/despertar.wav")), Files.readAllBytes(first.toPath()));
            // A missing tone file makes the server answer 404, so the download fails and the
            // current file stays.
            host.write("profiles/sofia.json", "{\"tone_url\": \"" + tones + "missing.wav\"}");
            AlarmScheduler.refreshFromServer(c);
            assertEquals(first, FileHolder.getTone(c));
            // A new tone replaces the first one, which is deleted.
            host.write("tones/otro.wav", "otro");
            host.write("profiles/sofia.json", "{\"tone_url\": \"" + tones + "otro.wav\"}");
            AlarmScheduler.refreshFromServer(c);
            assertEquals("otro", Files.readString(FileHolder.getTone(c).toPath()));
            assertFalse(first.exists());
            // An empty tone_url clears the tone.
            host.write("profiles/sofia.json", "{\"tone_url\": \"\"}");
            AlarmScheduler.refreshFromServer(c);
            assertNull(FileHolder.getTone(c));
            // With no tone file, a ring with no alarm_json plays the system's default alarm sound.
            c.startService(new Intent(c, AlarmService.class).setAction(AlarmService.ACTION_RING));
            assertTrue(host.until(() -> !host.players.isEmpty()));
            assertEquals(DataSource.toDataSource(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(host.players.get(0)).getDataSource());
        } finally {
            host.close();
        }
    }
}

/*
 * Bridges an AlarmManager broadcast to AlarmService: onReceive copies the alarm_json extra,
 * unchanged, into a ring command and starts the service as a foreground service.
 */
package cl.caltador.casa.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by AlarmManager for scheduled and snoozed alarms. It hands the alarm's JSON to AlarmService,
 * which rings it.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        // A broadcast without alarm_json passes null on, so the service still receives a ring
        // command, only with no alarm.
        Intent i = new Intent(c, AlarmService.class).setAction(AlarmService.ACTION_RING).putExtra("alarm_json", in.getStringExtra("alarm_json"));
        // If startForegroundService throws, plain startService is tried instead.
        try { c.startForegroundService(i); } catch (Exception e) { try { c.startService(i); } catch (Exception ignored) {} }
    }
}

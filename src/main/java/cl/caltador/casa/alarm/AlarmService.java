/*
 * Runs a foreground service that plays, vibrates and shows alarms, and that answers remote ring or
 * stop commands. A main-thread handler ticks every 20 seconds and hands network work to one
 * background thread. That thread refreshes the schedule at most every two minutes, polls for a
 * remote command and posts a heartbeat. Ringing runs on the main thread: ringFromJson takes a wake
 * lock, raises the alarm stream, loops a tone, vibrates, shows a full-screen notification and
 * opens the alarm screen, and stopAlarm undoes each of these. Ringing state is mirrored into
 * shared preferences, and each remote command id is stored after its ack posts so the command is
 * not acted on twice.
 */
package cl.caltador.casa.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AlarmService extends Service {
    public static final String ACTION_START = "iota.START";
    public static final String ACTION_RING = "iota.RING";
    public static final String ACTION_STOP = "iota.STOP";
    public static final String ACTION_STOP_UI = "cl.caltador.casa.alarm.STOP_UI";
    private static final int SERVICE_ID = 31001;
    private static final int ALARM_ID = 31002;
    /**
     * Single background thread for network calls; loop ticks and acks queue here in order, so they
     * never run at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; it drives the periodic loop and receives ring and stop work
     * posted from the background thread, so ringing starts and stops on the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PowerManager.WakeLock wake;
    private boolean ringing = false;
    /**
     * Alarm-stream volume saved before it is forced to maximum; -1 means there is nothing to
     * restore, and stopAlarm sets it back to -1 after restoring.
     */
    private int oldAlarmVolume = -1;
    /**
     * Id of the remote command behind the current ring, or empty for local rings; an empty id
     * makes every ack return without posting.
     */
    private String activeCommandId = "";
    private String activeAlarmId = "";
    /**
     * Time in ms of the last successful schedule refresh; its starting value of 0 makes the first
     * loop tick refresh at once.
     */
    private long lastSync = 0;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        createChannels();
        // The foreground notification uses the engine channel, so createChannels must run first.
        // The loop is posted once here and then reposts itself.
        startForeground(SERVICE_ID, serviceNotification("Motor de alarmas activo"));
        h.post(loop);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, is treated as START, which only makes sure
        // onCreate has run. On RING a missing command_id becomes an empty id.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_RING.equals(action)) ringFromJson(intent.getStringExtra("alarm_json"), intent.getStringExtra("command_id"));
        else if (ACTION_STOP.equals(action)) stopAlarm("local_stop");
        return START_STICKY;
    }

    /**
     * Callbacks are removed first so no new tick queues work, then the alarm is released, then
     * shutdownNow interrupts the worker and drops any queued acks.
     */
    @Override public void onDestroy() { h.removeCallbacks(loop); stopAlarm("service_destroy"); io.shutdownNow(); super.onDestroy(); }

    /**
     * Reposts itself every 20000 ms whatever the worker does. A refresh runs once more than 120000
     * ms have passed: a refresh at time t skips later ticks until after t+120000. Any exception
     * ends that tick's work, skipping poll and heartbeat, and leaves lastSync unchanged, so the
     * refresh is retried on the next tick.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            io.execute(() -> {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastSync > 120000) { AlarmScheduler.refreshFromServer(AlarmService.this); lastSync = now; }
                    pollRemote();
                    heartbeat();
                } catch (Exception ignored) {}
            });
            h.postDelayed(this, 20000);
        }
    };

    /**
     * Runs on the worker thread. A command is acted on only if it has a non-empty id that differs
     * from the stored last_command_id. That id is stored only after an ack posts, so a command
     * whose ack fails is seen again on the next poll. Unknown actions are ignored and get no ack.
     */
    private void pollRemote() throws Exception {
        JSONObject runtime = Net.get("action=device_runtime&profile=" + Net.enc(BuildConfig.PROFILE));
        JSONObject cmd = runtime.optJSONObject("remote_command");
        if (cmd == null) return;
        String id = cmd.optString("id", "");
        if (id.isEmpty()) return;
        String last = AlarmScheduler.prefs(this).getString("last_command_id", "");
        if (id.equals(last)) return;
        String action = cmd.optString("action", "");
        if ("ring".equals(action)) {
            // A remote ring gets an id prefixed with remote-, no snoozes and the qr_math
            // challenge. The work is posted to the main handler because ringing touches the player
            // and service state.
            JSONObject a = new JSONObject().put("id", "remote-" + id).put("label", cmd.optString("label", "Despertar ahora")).put("challenge", "qr_math").put("max_snooze", 0).put("snooze_minutes", 0).put("remote", true);
            h.post(() -> ringFromJson(a.toString(), id));
        } else if ("stop".equals(action)) {
            h.post(() -> { stopAlarm("remote_stop"); ack(id, "stopped", "Detenida desde CASA"); });
        }
    }

    private void heartbeat() {
        try {
            Net.post(Net.form("action", "heartbeat", "profile", BuildConfig.PROFILE, "armed", "1", "ringing", ringing ? "1" : "0", "mode", "native_service", "app_version", BuildConfig.VERSION_NAME, "last_command_id", AlarmScheduler.prefs(this).getString("last_command_id", "")));
        } catch (Exception ignored) {}
    }

    /**
     * Null or empty json gives an empty alarm, so id and label fall back to defaults. Any current
     * ring is stopped first, so its player, wake lock and saved volume are released before being
     * replaced. The wake lock times out after 30 * 60 * 1000 = 1,800,000 ms even if no stop
     * arrives. On success only remote rings are acked; on failure the exception class and message
     * are acked.
     */
    private void ringFromJson(String json, String commandId) {
        try {
            JSONObject alarm = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
            if (ringing) stopAlarm("replace");
            activeCommandId = commandId == null ? "" : commandId;
            activeAlarmId = alarm.optString("id", "");
            ringing = true;
            AlarmScheduler.prefs(this).edit().putBoolean("ringing", true).putString("active_alarm_json", alarm.toString()).putString("active_command_id", activeCommandId).apply();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IOTA:AlarmRing");
            wake.acquire(30 * 60 * 1000L);
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            oldAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            // The tone source falls back in order: the chosen file, then the system default alarm
            // ringtone, then the settings default alarm URI.
            File chosen = FileHolder.getTone(this);
            Uri uri = chosen != null ? Uri.fromFile(chosen) : null;
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            // prepare is synchronous, so start runs only once the source is ready.
            player.setLooping(true);
            player.prepare();
            player.start();
            // Both branches use the same timings; repeat index 0 makes the waveform loop from its
            // start until stopAlarm cancels it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vm.getDefaultVibrator().vibrate(VibrationEffect.createWaveform(new long[]{0,700,250,700,250,1200}, 0));
            } else {
                Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vb.vibrate(new long[]{0,700,250,700,250,1200}, 0);
            }
            showAlarmNotification(alarm);
            launchAlarmUi();
            AlarmScheduler.scheduleAll(this);
            if (!activeCommandId.isEmpty()) ack(activeCommandId, "ringing", "APK nativa sonando");
        } catch (Exception e) {
            // Stopping releases what was taken before the failure: player, wake lock, volume and
            // the stored ringing state.
            stopAlarm("ring_error");
            ack(activeCommandId, "error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void launchAlarmUi() {
        try {
            Intent i = new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Can run when nothing is ringing, because each resource is checked and cleared on its own. A
     * failing release is swallowed, so the later steps still run. The ACTION_STOP_UI broadcast is
     * limited to this package, so only this app's receivers get it.
     */
    public void stopAlarm(String detail) {
        if (player != null) { try { player.stop(); } catch (Exception ignored) {} try { player.release(); } catch (Exception ignored) {} player = null; }
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ((VibratorManager)getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator().cancel(); else ((Vibrator)getSystemService(VIBRATOR_SERVICE)).cancel(); } catch (Exception ignored) {}
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        if (oldAlarmVolume >= 0) { try { ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, oldAlarmVolume, 0); } catch (Exception ignored) {} oldAlarmVolume = -1; }
        ringing = false;
        AlarmScheduler.prefs(this).edit().putBoolean("ringing", false).remove("active_alarm_json").remove("active_command_id").apply();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(ALARM_ID);
        sendBroadcast(new Intent(ACTION_STOP_UI).setPackage(getPackageName()));
    }

    /**
     * Sends a stop through onStartCommand with ACTION_STOP. If the foreground start throws, a
     * plain start is tried, and a second failure is dropped.
     */
    public static void requestStop(Context c, String reason) {
        Intent i = new Intent(c, AlarmService.class).setAction(ACTION_STOP).putExtra("reason", reason);
        try { c.startForegroundService(i); } catch (Exception e) { try { c.startService(i); } catch (Exception ignored) {} }
    }

    /**
     * For callers without a service instance. It sends the same post as ack, but on a new
     * one-thread executor for each call; shutdown lets the queued post finish and accepts no more
     * tasks.
     */
    public static void ackStatic(Context c, String commandId, String status, String detail) {
        if (commandId == null || commandId.isEmpty()) return;
        ExecutorService one = Executors.newSingleThreadExecutor();
        one.execute(() -> {
            try { Net.post(Net.form("action", "ack_command", "profile", BuildConfig.PROFILE, "command_id", commandId, "status", status, "detail", detail)); AlarmScheduler.prefs(c).edit().putString("last_command_id", commandId).apply(); } catch (Exception ignored) {}
        });
        // The thread ends once the post is done.
        one.shutdown();
    }

    /**
     * Empty ids return at once, which keeps local rings from acking. last_command_id is saved only
     * after the post succeeds, and that saved id is what pollRemote uses to skip commands already
     * handled.
     */
    private void ack(String commandId, String status, String detail) {
        if (commandId == null || commandId.isEmpty()) return;
        io.execute(() -> {
            try { Net.post(Net.form("action", "ack_command", "profile", BuildConfig.PROFILE, "command_id", commandId, "status", status, "detail", detail)); AlarmScheduler.prefs(this).edit().putString("last_command_id", commandId).apply(); } catch (Exception ignored) {}
        });
    }

    private Notification serviceNotification(String text) {
        return new NotificationCompat.Builder(this, "engine")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(BuildConfig.CHILD_NAME + " · Alarmas activas")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void showAlarmNotification(JSONObject alarm) {
        // Distinct request codes 41001 and 41002 keep the open and stop PendingIntents apart. The
        // stop action reaches onStartCommand as ACTION_STOP, and the full-screen intent opens the
        // alarm screen.
        PendingIntent open = PendingIntent.getActivity(this, 41001, new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 41002, new Intent(this, AlarmService.class).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "alarm")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("⏰ " + BuildConfig.CHILD_NAME)
                .setContentText(alarm.optString("label", "Hora de levantarse"))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(open, true)
                .setContentIntent(open)
                .addAction(0, "Detener", stop)
                .build();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(ALARM_ID, n);
    }

    /**
     * Creating a channel with an existing id is allowed, so this can run on every onCreate. The
     * engine channel has low importance for the persistent service notice; the alarm channel has
     * high importance and public lock-screen visibility.
     */
    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel engine = new NotificationChannel("engine", "Motor de alarmas", NotificationManager.IMPORTANCE_LOW);
        engine.setDescription("Mantiene CASA Alarmas disponible para sincronización y control remoto");
        nm.createNotificationChannel(engine);
        NotificationChannel alarm = new NotificationChannel("alarm", "Alarmas", NotificationManager.IMPORTANCE_HIGH);
        alarm.setDescription("Alarmas de despertar");
        alarm.enableVibration(true);
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarm.setSound(null, null); // el sonido sale por MediaPlayer/alarm stream
        nm.createNotificationChannel(alarm);
    }
}

/*
 * Plays Android's part under Robolectric. dispatch drains the main looper, hands each started
 * service intent to a single AlarmService controller, and builds and sets up each started activity
 * of the app's package. serve starts a server on a copy of stubs/data and points the static
 * Net.base at it, so the newest serve decides the server for the whole JVM. write, logged and
 * close need serve first; without it, Net.base keeps its value, which StartApp relies on.
 */
package cl.caltador.casa.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import casa.CasaServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part, as Android would: each activity of the app that is started is created, and
 * one AlarmService instance receives each start command. The app talks to the stand-in CASA server.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve; null until then.
     */
    CasaServer casa;
    Path data;
    /**
     * Null until the first start command arrives, then reused for every later one.
     */
    ServiceController<AlarmService> service;
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Each media player that the app creates. */
    final List<MediaPlayer> players = new ArrayList<>();

    Host() {
        // The host's media stand-in plays any data source, as an hour-long tone (shorter loops spin its clock).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The listener is registered per Host and records players in creation order, so tests take
        // the last entry as the newest ring's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Starts a stand-in server on a free port over a copy of stubs/data, its tone URL on that port. */
    Host serve() throws Exception {
        // A fresh temp folder per serve, so a test's writes never reach stubs/data or another
        // test.
        data = Files.createTempDirectory("casa");
        Path stubs = Path.of("stubs/data");
        // walk yields parents before children, so each folder is made before its files are copied
        // into it. REPLACE_EXISTING lets the root entry, which relativizes to data itself, replace
        // the empty temp folder.
        try (Stream<Path> files = Files.walk(stubs)) { for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(stubs.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING); }
        // Port 0 lets the system pick a free port, which is read back through casa.port() for both
        // Net.base and the profile.
        casa = new CasaServer(0, data);
        Net.base = "http://127.0.0.1:" + casa.port() + "/";
        write("profiles/sofia.json", Files.readString(data.resolve("profiles/sofia.json")).replace("127.0.0.1:8765", "127.0.0.1:" + casa.port()));
        return this;
    }

    /** Ends the engine, as Android would when the app's process ends, and the stand-in. */
    void close() {
        if (service != null) service.destroy();
        casa.stop();
    }

    /**
     * Creates missing parent folders, so files such as commands/sofia.json or holidays/Y.json can
     * be queued at any time. The server reads its files on every request, so the next call sees
     * them.
     */
    void write(String file, String text) throws Exception { Files.createDirectories(data.resolve(file).getParent()); Files.writeString(data.resolve(file), text); }

    /** Runs what the app started and the main looper until done holds, for at most 5 seconds. */
    boolean until(BooleanSupplier done) throws Exception {
        // Polls every 20 ms of real time, so the app's own threads, such as sync and network, can
        // finish between dispatches. A done that never holds costs the full 5 seconds and returns
        // false.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            dispatch();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    void dispatch() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The first intent both builds and creates the service. Every intent, the first included,
        // then goes to that same instance through startCommand, as with one running service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AlarmService.class, i).create();
            service.withIntent(i).startCommand(0, 0);
        }
        // Screens of other apps and the scan screen (the camera) are not opened.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().startsWith(getClass().getPackageName()))
                activities.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
        // Idles again, so work posted by the new screens or by onStartCommand runs before done is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest screen of that class. */
    <T extends Activity> T last(Class<T> c) {
        // Scans from the end because activities grows in start order. Finished screens stay in the
        // list, so the newest one may already be finishing.
        for (int i = activities.size() - 1; i >= 0; i--) if (c.isInstance(activities.get(i).get())) return c.cast(activities.get(i).get());
        return null;
    }

    /** Lets the engine's clock run on by that many seconds, then waits until done holds. */
    boolean tick(int seconds, BooleanSupplier done) throws Exception {
        // Moves only the paused main looper's clock, so posts delayed up to that point come due;
        // until then adds real time for the work they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return until(done);
    }

    /**
     * Locks the synchronized list while streaming it, since the server's threads append to it and
     * a stream over a synchronized list is not itself locked.
     */
    boolean logged(String s) { synchronized (casa.log) { return casa.log.stream().anyMatch(l -> l.contains(s)); } }

    /** Opens the app and waits for the end of the sync that it starts on its own thread. */
    ActivityController<MainActivity> open() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(main);
        // Either the success toast or the offline text ends the wait. If neither shows within 5
        // seconds, the screen is returned anyway.
        until(() -> ShadowToast.showedToast("Sincronización lista") || text(main.get()).contains("Sin conexión"));
        return main;
    }

    /**
     * Depth-first with parents before children, so find returns the first match in layout order.
     */
    static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
    static String text(Activity a) {
        StringBuilder s = new StringBuilder();
        for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>())) s.append(t.getText()).append('\n');
        return s.toString();
    }
    /**
     * Matches a substring, so a part of a label, such as Excluir de optimizaci, is enough. A miss
     * fails the test and shows the whole screen's text.
     */
    static TextView find(Activity a, String label) {
        for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>())) if (t.getText().toString().contains(label)) return t;
        throw new AssertionError("no " + label + " in " + text(a));
    }
}

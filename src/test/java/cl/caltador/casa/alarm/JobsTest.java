package cl.caltador.casa.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test for each job of shared/JOBS.md, through the app's own classes against the stand-in CASA server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Host host;

    @Before public void start() throws Exception { host = new Host().serve(); }

    static String text(android.app.Activity a) { return texts(a.getWindow().getDecorView()); }
    static String texts(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test public void job1_openShowsStatusAndStartsEngine() throws Exception {
        MainActivity main = host.open().get();
        assertEquals(AlarmService.ACTION_START, shadowOf(host.app).peekNextStartedService().getAction());
        assertTrue(host.until(() -> text(main).contains("Alarmas recibidas: 2")));
        String s = text(main);
        assertTrue(s, s.contains("Alarma de Sofia") && s.contains("Versión 3.0.1 · sofia") && s.contains("Notificaciones"));
        assertNotNull(host.service);
    }
}

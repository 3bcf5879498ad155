/*
 * Shows one screen, built in code, for starting the alarm service, syncing the schedule, firing a
 * test ring, walking through system permissions and the battery exemption, and showing their
 * state. Opening the screen starts the service and a schedule refresh. Returning to it, for
 * example from a settings screen, redraws the status line. The ringing state and alarm count are
 * read from the preferences and profile that AlarmScheduler exposes, so the status shows what was
 * last stored.
 */
package cl.caltador.casa.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private final int pad = 24;
    private TextView status;
    /**
     * buildUi must run before syncNow, which writes to status right away. onResume then replaces
     * that text with updateStatus.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); setContentView(buildUi()); startEngine(); syncNow(); }
    @Override protected void onResume() { super.onResume(); updateStatus(); }
    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        // The root layout sits inside a ScrollView so the long help text stays reachable on small
        // screens.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(pad,pad,pad,pad); root.setBackgroundColor(Color.rgb(17,24,39)); sv.addView(root);
        root.addView(txt("\u23f0 Alarma de " + BuildConfig.CHILD_NAME, 30, true));
        root.addView(txt("IOTA CASA \u00b7 motor nativo Android", 15, false));
        status = txt("Revisando estado…", 16, true); status.setPadding(0,28,0,20); root.addView(status);
        root.addView(btn("✅ Activar motor y sincronizar", v -> { startEngine(); syncNow(); }));
        root.addView(btn("🧪 Probar alarma ahora", v -> testAlarm()));
        root.addView(btn("🔐 Revisar permisos importantes", v -> requestCriticalPermissions()));
        root.addView(btn("🔋 Excluir de optimización de batería", v -> requestBatteryExemption()));
        root.addView(txt("Para máxima confiabilidad, deja concedidos: notificaciones, alarmas exactas, pantalla completa y sin optimización de batería. Las alarmas programadas usan AlarmManager y funcionan aunque cierres la interfaz.", 14, false));
        root.addView(txt("Versión " + BuildConfig.VERSION_NAME + " · " + BuildConfig.PROFILE, 12, false));
        return sv;
    }
    private TextView txt(String s,int size,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(size); if(bold)t.setTypeface(null,Typeface.BOLD); t.setPadding(0,10,0,10); return t; }
    private Button btn(String s, View.OnClickListener c){ Button b=new Button(this); b.setText(s); b.setTextSize(16); b.setAllCaps(false); b.setOnClickListener(c); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0,8,0,8); b.setLayoutParams(lp); return b; }
    /**
     * Sends ACTION_START, which the service treats as a plain start. If the foreground start
     * throws, a normal start is tried, and a second failure is ignored.
     */
    private void startEngine(){ Intent i=new Intent(this,AlarmService.class).setAction(AlarmService.ACTION_START); try{ startForegroundService(i);}catch(Exception e){ try{startService(i);}catch(Exception ignored){} } }
    /**
     * The refresh runs on a new background thread for each tap. Results go back through
     * runOnUiThread because views may only change on the main thread. On failure the status shows
     * the exception message.
     */
    private void syncNow(){ status.setText("Sincronizando con CASA…"); Executors.newSingleThreadExecutor().execute(()->{ try{AlarmScheduler.refreshFromServer(this); runOnUiThread(()->{Toast.makeText(this,"Sincronización lista",Toast.LENGTH_SHORT).show(); updateStatus();});}catch(Exception e){runOnUiThread(()->status.setText("⚠ Sin conexión con CASA. Las alarmas ya guardadas siguen disponibles.\n"+e.getMessage()));}}); }
    /**
     * The test alarm carries no command_id, so the service acks nothing. Any failure, such as a
     * rejected service start, is ignored.
     */
    private void testAlarm(){ try{ JSONObject a=new JSONObject().put("id","manual-test").put("label","Prueba de alarma").put("challenge","qr_math").put("max_snooze",0).put("snooze_minutes",0); Intent i=new Intent(this,AlarmService.class).setAction(AlarmService.ACTION_RING).putExtra("alarm_json",a.toString()); startForegroundService(i);}catch(Exception e){} }
    /**
     * Handles one missing permission per tap, in order: notifications on API 33+, exact alarms on
     * API 31+, full-screen intents on API 34+. Each launch returns, so the next tap moves on to
     * the next one. The toast shows only when nothing was launched, which includes the case where
     * opening a settings screen threw.
     */
    private void requestCriticalPermissions(){ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){ ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},41); return; } AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && !am.canScheduleExactAlarms()){ try{ startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+getPackageName()))); return;}catch(Exception ignored){} } if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent()){ try{ startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:"+getPackageName()))); return;}catch(Exception ignored){} } Toast.makeText(this,"Permisos críticos revisados",Toast.LENGTH_LONG).show(); updateStatus(); }
    private void requestBatteryExemption(){ PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); if(!pm.isIgnoringBatteryOptimizations(getPackageName())){ try{ startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:"+getPackageName()))); return;}catch(Exception ignored){} } Toast.makeText(this,"Optimización de batería ya revisada",Toast.LENGTH_SHORT).show(); }
    /**
     * Checks added in later API levels count as granted on older versions. A profile without an
     * alarms array shows 0 alarms. The ringing line comes from the flag AlarmService writes when
     * it rings and stops.
     */
    private void updateStatus(){ AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE); boolean exact=Build.VERSION.SDK_INT<Build.VERSION_CODES.S||am.canScheduleExactAlarms(); PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE); boolean ignoring=pm.isIgnoringBatteryOptimizations(getPackageName()); boolean full=Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE||((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent(); boolean notif=Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU||ActivityCompat.checkSelfPermission(this,Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED; JSONObject p=AlarmScheduler.profile(this); int count=p.optJSONArray("alarms")==null?0:p.optJSONArray("alarms").length(); boolean ringing=AlarmScheduler.prefs(this).getBoolean("ringing",false); status.setText((ringing?"🔴 SONANDO\n":"🟢 Motor configurado\n")+"Alarmas recibidas: "+count+"\n"+(exact?"✅":"⚠")+" Alarmas exactas   "+(full?"✅":"⚠")+" Pantalla completa\n"+(notif?"✅":"⚠")+" Notificaciones   "+(ignoring?"✅":"⚠")+" Batería sin restricción"); }
}

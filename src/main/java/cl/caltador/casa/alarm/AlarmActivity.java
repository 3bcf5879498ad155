/*
 * Shows the ringing alarm over the lock screen and keeps it open until the challenge is passed,
 * the alarm is snoozed, or the service broadcasts a stop. loadAlarm must fill alarm and challenge
 * before buildUi reads them. The math answer and the QR result are kept in fields that tryDismiss
 * checks later. Both dismissal and snooze stop AlarmService and acknowledge the command before the
 * task is removed.
 */
package cl.caltador.casa.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Random;

import org.json.JSONObject;

public class AlarmActivity extends Activity {
 /**
  * challenge is matched by substring, so "qr_math" turns on both checks; answer holds the sum
  * drawn when the view is built.
  */
 private JSONObject alarm; private String commandId="", challenge="qr_math"; private boolean qrOk=false; private int answer=0, snoozes=0;
 private EditText math; private TextView qrState;
 /**
  * Closes the screen when AlarmService broadcasts its stop action, so a stop issued elsewhere does
  * not leave the challenge showing.
  */
 private final BroadcastReceiver stopReceiver=new BroadcastReceiver(){ @Override public void onReceive(Context c, Intent i){ finishAndRemoveTask(); }};
 /**
  * The window flags, plus the activity setters from Android 8.1, let the screen appear over the
  * keyguard and wake the display. From Android 13 the receiver is registered as not exported.
  */
 @Override protected void onCreate(Bundle b){ super.onCreate(b); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){ setShowWhenLocked(true); setTurnScreenOn(true);} loadAlarm(); setContentView(buildUi()); IntentFilter f=new IntentFilter(AlarmService.ACTION_STOP_UI); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) registerReceiver(stopReceiver,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(stopReceiver,f); }
 /**
  * unregisterReceiver throws if the receiver was never registered, for example when onCreate
  * failed early, so that error is swallowed.
  */
 @Override protected void onDestroy(){ try{unregisterReceiver(stopReceiver);}catch(Exception ignored){} super.onDestroy(); }
 /**
  * A missing or unparsable stored alarm becomes an empty object. The challenge then defaults to
  * "qr_math", so both checks apply. A snoozed alarm brings its snooze count.
  */
 private void loadAlarm(){ try{ alarm=new JSONObject(AlarmScheduler.prefs(this).getString("active_alarm_json","{}")); }catch(Exception e){alarm=new JSONObject();} commandId=AlarmScheduler.prefs(this).getString("active_command_id",""); challenge=alarm.optString("challenge","qr_math"); snoozes=alarm.optInt("snoozes",0); }
 private View buildUi(){ ScrollView sc=new ScrollView(this); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL); root.setPadding(28,42,28,34); root.setBackgroundColor(Color.rgb(95,14,14)); sc.addView(root); root.addView(txt("⏰",54,true)); root.addView(txt("¡"+BuildConfig.CHILD_NAME+"!",42,true)); root.addView(txt(alarm.optString("label","Hora de levantarse"),23,true));
  // a is 12 to 49 and b is 8 to 36, so the answer lies between 20 and 85; for example, 23 + 17
  // stores 40.
  if(challenge.contains("math")){ Random r=new Random(); int a=12+r.nextInt(38), b=8+r.nextInt(29); answer=a+b; root.addView(txt(a+" + "+b+" = ?",28,true)); math=new EditText(this); math.setInputType(InputType.TYPE_CLASS_NUMBER); math.setHint("Respuesta"); math.setTextSize(24); math.setGravity(Gravity.CENTER); math.setBackgroundColor(Color.WHITE); math.setTextColor(Color.BLACK); root.addView(math,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); }
  // qrState exists only when the QR check is on, which is why onActivityResult tests it for null.
  if(challenge.contains("qr")){ root.addView(btn("📷 Escanear QR para apagar", v->scanQr())); qrState=txt("QR pendiente",15,false); root.addView(qrState);} 
  root.addView(btn("✅ Verificar y apagar",v->tryDismiss()));
  // Snooze is offered only when max_snooze is positive and the alarm is not marked remote.
  if(alarm.optInt("max_snooze",0)>0 && !alarm.optBoolean("remote",false)) root.addView(btn("⏱ Posponer "+alarm.optInt("snooze_minutes",5)+" min",v->snooze()));
  root.addView(txt("La alarma seguirá sonando hasta completar el desafío o hasta que sea detenida desde CASA.",13,false)); return sc; }
 private TextView txt(String s,int sp,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(sp); t.setGravity(Gravity.CENTER); if(bold)t.setTypeface(null,android.graphics.Typeface.BOLD); t.setPadding(8,10,8,10); return t; }
 private Button btn(String s,View.OnClickListener l){ Button b=new Button(this); b.setText(s); b.setTextSize(18); b.setAllCaps(false); b.setOnClickListener(l); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,14,0,4); b.setLayoutParams(lp); return b; }
 /**
  * Opens the ZXing scanner limited to QR codes; its result comes back through onActivityResult.
  */
 private void scanQr(){ IntentIntegrator i=new IntentIntegrator(this); i.setDesiredBarcodeFormats("QR_CODE"); i.setPrompt("Escanea el QR físico de la casa"); i.setBeepEnabled(false); i.setOrientationLocked(false); i.initiateScan(); }
 /**
  * Results that are not the scanner's parse to null and go to the superclass. A cancelled scan has
  * null contents and leaves qrOk unchanged; any other scan overwrites it with whether the text
  * equals the profile's qr_secret.
  */
 @Override protected void onActivityResult(int req,int res,Intent data){ IntentResult r=IntentIntegrator.parseActivityResult(req,res,data); if(r!=null){ if(r.getContents()!=null){ String s=r.getContents(); qrOk=AlarmScheduler.profile(this).optString("qr_secret","").equals(s); if(qrState!=null) qrState.setText(qrOk?"✅ QR correcto":"❌ QR incorrecto"); } return;} super.onActivityResult(req,res,data); }
 /**
  * Every challenge named in the string must pass; an answer too long to be a number is wrong. The
  * service is stopped and the command acknowledged before the screen closes.
  */
 private void tryDismiss(){ if(challenge.contains("math")){ String v=math==null?"":math.getText().toString().trim(); int n=-1; try{ n=Integer.parseInt(v); }catch(NumberFormatException ignored){} if(v.isEmpty()||n!=answer){Toast.makeText(this,"La respuesta matemática no es correcta",Toast.LENGTH_SHORT).show();return;} } if(challenge.contains("qr") && !qrOk){Toast.makeText(this,"Falta escanear el QR correcto",Toast.LENGTH_SHORT).show();return;} AlarmService.requestStop(this,"challenge_ok"); AlarmService.ackStatic(this,commandId,"dismissed","Apagada por QR/desafío"); finishAndRemoveTask(); }
 /**
  * snoozes travels in the alarm's JSON, so it counts across the rings of one snoozed alarm.
  * Minutes are clamped to at least 1.
  */
 private void snooze(){ int max=alarm.optInt("max_snooze",0); if(snoozes>=max){Toast.makeText(this,"Ya no quedan postergaciones",Toast.LENGTH_SHORT).show();return;} snoozes++; try{ alarm.put("snoozes",snoozes); }catch(Exception ignored){} int mins=Math.max(1,alarm.optInt("snooze_minutes",5)); AlarmScheduler.scheduleSnooze(this,alarm,mins); AlarmService.requestStop(this,"snooze"); AlarmService.ackStatic(this,commandId,"snooze","Pospuesta "+mins+" min"); finishAndRemoveTask(); }
 /**
  * Back does nothing, so the screen closes only through dismissal, snooze or the stop broadcast.
  */
 @Override public void onBackPressed(){ }
}

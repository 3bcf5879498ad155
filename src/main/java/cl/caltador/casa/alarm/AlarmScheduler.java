/*
 * Keeps the alarm profile and holiday lists in private preferences and turns them into
 * AlarmManager alarms aimed at AlarmReceiver. refreshFromServer saves a fetched profile, then
 * calls scheduleAll. scheduleAll cancels the request codes it stored last time, computes each
 * alarm's next trigger with nextTime, and stores the new codes. Snoozes use a separate fixed code.
 */
package cl.caltador.casa.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.time.LocalDate;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AlarmScheduler {
 private static final String PREF="iota_alarm"; private AlarmScheduler(){}
 /**
  * A missing or unreadable stored profile comes back as an empty object, so callers see no alarms
  * instead of an exception.
  */
 public static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREF,Context.MODE_PRIVATE);} public static JSONObject profile(Context c){ try{return new JSONObject(prefs(c).getString("profile_json","{}"));}catch(Exception e){return new JSONObject();}}
 public static void saveProfile(Context c, JSONObject p){ prefs(c).edit().putString("profile_json",p.toString()).apply(); }
 /**
  * A network or parse failure throws before anything is saved. The tone is downloaded only when
  * its URL changes, and an empty URL clears it. Scheduling runs last, with the new profile.
  */
 public static void refreshFromServer(Context c) throws Exception{ JSONObject r=Net.get("action=device_config&profile="+Net.enc(BuildConfig.PROFILE)); JSONObject p=r.getJSONObject("profile"); String old=profile(c).optString("tone_url",""); String nu=p.optString("tone_url",""); saveProfile(c,p); if(!nu.isEmpty()&&!nu.equals(old)){try{FileHolder.setTone(c,Net.downloadTone(c,nu));}catch(Exception ignored){}} if(nu.isEmpty()){FileHolder.clearTone(c);} refreshHolidays(c,false); scheduleAll(c); }
 /**
  * Without force, this syncs at most once per 24 hours. Both this year and next are fetched. The
  * sync time is written even when both fetches fail, so the next unforced call waits a day.
  */
 public static void refreshHolidays(Context c,boolean force){ SharedPreferences p=prefs(c); long last=p.getLong("holidays_sync",0); if(!force&&System.currentTimeMillis()-last<24*3600*1000) return; int y=Year.now().getValue(); for(int year:new int[]{y,y+1}){ try{ JSONObject r=Net.get("action=holidays&year="+year); JSONArray items=r.optJSONArray("items"); JSONArray dates=new JSONArray(); if(items!=null) for(int i=0;i<items.length();i++) dates.put(items.getJSONObject(i).optString("date")); p.edit().putString("holidays_"+year,dates.toString()).apply(); }catch(Exception ignored){} } p.edit().putLong("holidays_sync",System.currentTimeMillis()).apply(); }
 private static Set<String> holidays(Context c,int year){Set<String>s=new HashSet<>(); try{JSONArray a=new JSONArray(prefs(c).getString("holidays_"+year,"[]")); for(int i=0;i<a.length();i++)s.add(a.optString(i));}catch(Exception ignored){} return s;}
 /**
  * A null days array matches nothing, so an alarm without days never gets a time.
  */
 private static boolean hasDay(JSONArray days,int d){ if(days==null)return false; for(int i=0;i<days.length();i++) if(days.optInt(i,-1)==d)return true; return false; }
 /**
  * getValue runs Monday 1 to Sunday 7, hence the modulo. Today and the next 14 days are tried. A
  * date is skipped if it is on or before frozen_until (ISO strings compare in date order), or if
  * it is a cached holiday while skip_holidays is on. The first time more than 2 seconds ahead
  * wins, and 0 means none. Example: with 06:45 on days 1 to 5 at Friday 07:00, Monday 06:45 is
  * returned.
  */
 private static long nextTime(Context c,JSONObject a,JSONObject p){ try{ if(!a.optBoolean("enabled",true)) return 0; String frozen=p.optString("frozen_until",""); if("indefinite".equals(frozen)) return 0; String[] hm=a.optString("time","06:45").split(":"); int h=Integer.parseInt(hm[0]), m=Integer.parseInt(hm[1]); ZonedDateTime now=ZonedDateTime.now(); for(int add=0;add<15;add++){ LocalDate d=now.toLocalDate().plusDays(add); /* Sunday = 0 ... Saturday = 6 */ int day=d.getDayOfWeek().getValue()%7; if(!hasDay(a.optJSONArray("days"),day)) continue; String ds=d.format(DateTimeFormatter.ISO_LOCAL_DATE); if(!frozen.isEmpty()&&ds.compareTo(frozen)<=0) continue; if(a.optBoolean("skip_holidays",true)&&holidays(c,d.getYear()).contains(ds)) continue; ZonedDateTime dt=d.atTime(h,m).atZone(now.getZone()); if(dt.isAfter(now.plusSeconds(2))) return dt.toInstant().toEpochMilli(); } }catch(Exception ignored){} return 0; }
 /**
  * Each code is the id's hash made non-negative and reduced to the range 1000 to 500999. The
  * alarm-clock display intent uses rc+600000. Without exact-alarm permission on Android 12+, or on
  * a SecurityException, an inexact alarm that can fire while idle is set instead.
  */
 public static void scheduleAll(Context c){ JSONObject p=profile(c); JSONArray alarms=p.optJSONArray("alarms"); AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); cancelAll(c,am); if(alarms==null)return; StringBuilder codes=new StringBuilder(); for(int i=0;i<alarms.length();i++){ JSONObject a=alarms.optJSONObject(i); if(a==null)continue; long t=nextTime(c,a,p); if(t<=0)continue; int rc=(a.optString("id","a"+i).hashCode()&0x7fffffff)%500000+1000; Intent in=new Intent(c,AlarmReceiver.class).putExtra("alarm_json",a.toString()); PendingIntent pi=PendingIntent.getBroadcast(c,rc,in,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); PendingIntent show=PendingIntent.getActivity(c,rc+600000,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi); else am.setAlarmClock(new AlarmManager.AlarmClockInfo(t,show),pi); }catch(SecurityException e){ am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi); } if(codes.length()>0)codes.append(','); codes.append(rc); } prefs(c).edit().putString("request_codes",codes.toString()).apply(); }
 /**
  * Intent matching ignores extras, so a bare AlarmReceiver intent finds each earlier
  * PendingIntent. An empty list splits to one empty string, whose parse error is caught.
  */
 private static void cancelAll(Context c,AlarmManager am){ for(String s:prefs(c).getString("request_codes","").split(",")){ try{ PendingIntent pi=PendingIntent.getBroadcast(c,Integer.parseInt(s),new Intent(c,AlarmReceiver.class),PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_IMMUTABLE); if(pi!=null)am.cancel(pi);}catch(Exception ignored){} } prefs(c).edit().remove("request_codes").apply(); }
 /**
  * The fixed code means a new snooze replaces a pending one, and cancelAll never removes it.
  */
 public static void scheduleSnooze(Context c,JSONObject a,int mins){ AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); long t=System.currentTimeMillis()+Math.max(1,mins)*60000L; PendingIntent pi=PendingIntent.getBroadcast(c,880001,new Intent(c,AlarmReceiver.class).putExtra("alarm_json",a.toString()),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); PendingIntent show=PendingIntent.getActivity(c,880002,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); try{am.setAlarmClock(new AlarmManager.AlarmClockInfo(t,show),pi);}catch(Exception e){am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi);} }
}

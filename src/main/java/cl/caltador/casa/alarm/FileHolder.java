/*
 * Tracks one tone file by its absolute path under the tone_file key of AlarmScheduler's
 * preferences. getTone checks the file on every call, so a deleted file reads as no tone, and
 * setTone and clearTone both delete the file they replace.
 */
package cl.caltador.casa.alarm;

import android.content.Context;

import java.io.File;

/**
 * Keeps the alarm tone that CASA sends, a file in the app's own storage whose path is kept in the
 * "iota_alarm" preferences.
 */
public final class FileHolder {
 private FileHolder(){}
 /** Returns the stored tone, or null when there is none or its file is gone. */
 public static File getTone(Context c){ String p=AlarmScheduler.prefs(c).getString("tone_file",""); return !p.isEmpty()&&new File(p).isFile()?new File(p):null; }
 /** The new file becomes the tone and the previous one is deleted. */
 public static void setTone(Context c,File f){ File old=getTone(c); AlarmScheduler.prefs(c).edit().putString("tone_file",f.getAbsolutePath()).apply(); if(old!=null&&!old.equals(f))old.delete(); }
 /**
  * The file is deleted before the key is removed; with no stored tone, only the key removal
  * happens.
  */
 public static void clearTone(Context c){ File old=getTone(c); if(old!=null)old.delete(); AlarmScheduler.prefs(c).edit().remove("tone_file").apply(); }
}

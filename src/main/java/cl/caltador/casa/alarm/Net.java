/*
 * Talks HTTP to the CASA server at base. get sends its query as the URL's query string and parses
 * the reply as JSON, post sends a form body and drops the reply, and downloadTone streams a reply
 * into a new temp file. All three go through fetch, which allows 8 s to connect and 15 s per read,
 * treats any status of 400 or more as a failure and always disconnects. form drops a trailing key
 * that has no value.
 */
package cl.caltador.casa.alarm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The CASA client. Requests go to base, the server's address; a failed request (no connection,
 * HTTP error) throws.
 */
public final class Net {
 /** The CASA server's address, a setting. It defaults to the stand-in CASA server on this machine. */
 public static String base="http://127.0.0.1:8765/"; private Net(){}
 /**
  * query goes after ? as given, so it must already be encoded, as form returns it, e.g.
  * action=device_config&profile=sofia. The reply is decoded as UTF-8, and a reply that is not a
  * JSON object makes the JSONObject constructor throw.
  */
 public static JSONObject get(String query) throws Exception{ ByteArrayOutputStream b=new ByteArrayOutputStream(); fetch(base+"?"+query,null,b); return new JSONObject(b.toString("UTF-8")); }
 /**
  * Posts to base itself, with the action and its fields carried in the body. The reply is read to
  * its end and discarded, so only a failure status or a connection error shows.
  */
 public static void post(String form) throws Exception{ fetch(base,form,new ByteArrayOutputStream()); }
 /** Builds k=v&amp;k=v from alternating keys and values, each URL-encoded. */
 public static String form(String... kv) throws Exception{ StringBuilder s=new StringBuilder(); for(int i=0;i+1<kv.length;i+=2){ if(s.length()>0)s.append('&'); s.append(enc(kv[i])).append('=').append(enc(kv[i+1])); } return s.toString(); }
 /**
  * Form-style encoding, so a space becomes + and any & or = inside a value is escaped, which keeps
  * the pairs that form builds apart.
  */
 public static String enc(String s) throws Exception{ return URLEncoder.encode(s,"UTF-8"); }
 /**
  * Saves the file at url as a new file in the app's own storage, so the current tone is never
  * overwritten. A failed download leaves no file behind and throws.
  */
 public static File downloadTone(Context c,String url) throws Exception{ File f=File.createTempFile("tone",".audio",c.getFilesDir()); try(OutputStream o=new FileOutputStream(f)){ fetch(url,null,o); return f; }catch(Exception e){ f.delete(); throw e; } }
 /** GETs url, or POSTs form to it when form is not null, and copies the reply to out. */
 private static void fetch(String url,String form,OutputStream out) throws Exception{ HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(15000); try{ if(form!=null){ c.setDoOutput(true); c.setRequestProperty("Content-Type","application/x-www-form-urlencoded"); try(OutputStream o=c.getOutputStream()){o.write(form.getBytes("UTF-8"));} } if(c.getResponseCode()>=400) throw new IOException("HTTP "+c.getResponseCode()+" "+url); try(InputStream in=c.getInputStream()){ byte[] buf=new byte[8192]; for(int n;(n=in.read(buf))>0;) out.write(buf,0,n); } }finally{ c.disconnect(); } }
}

/*
 * Small stateless helpers: a date a given number of seconds from now, reading a stream fully,
 * closing without raising errors, and in-place replacement of every match in a StringBuilder.
 */
package com.here.android.mpa.internal;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

public class IoUtils {
  public static Date dateAfterSeconds(long seconds) {
    Calendar calendar = Calendar.getInstance();
    Date now = new Date();
    
    // Seconds become milliseconds before they are added, so 90 gives now plus 90000 ms, and a
    // negative count gives a date in the past.
    calendar.setTimeInMillis(now.getTime() + (seconds * 1000));
    
    return calendar.getTime();
  }
  
  /**
   * Reads the stream to its end and closes it; a null stream gives no bytes.
   */
  static byte[] readAll(InputStream input) throws IOException {
    if (input == null) return new byte[0];

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[16 * 1024];
      int count;
      while ((count = input.read(buf, 0, buf.length)) != -1) {
        output.write(buf, 0, count);
      }
    } finally {
      // Runs in finally so the stream is closed even when read throws; that IOException still
      // reaches the caller.
      closeQuietly(input);
    }
    return output.toByteArray();
  }

  public static void closeQuietly(Closeable c) {
    if (c == null) return;
    
    try {
      c.close();
    } catch (Exception ignored) {
    }
  }
  
  public static void replaceAll(StringBuilder searchIn, String searchFor, String replaceWith) {
  	int fromIndex = searchIn.indexOf(searchFor);
			
		while (fromIndex != -1) {
			searchIn.replace(fromIndex, fromIndex + searchFor.length(), replaceWith);
			// Searching resumes after the inserted text, so a replacement that contains the search
			// text is not scanned again: replacing "a" with "aa" in "aXa" gives "aaXaa".
			fromIndex = searchIn.indexOf(searchFor, fromIndex + replaceWith.length());
		}
  }
}

/*
 * Formats log messages and sends them either to Android's Log or to a text stream, depending on
 * the static output mode. Each public level method hands its Android level constant to log. log
 * drops the call when the mode is NONE or the tag fails the filter, then prefixes the caller's
 * method name, formats the text, strips line breaks and dispatches by level. In FILE mode,
 * writeToFile adds a timestamp, a level letter, the tag and the process id. All state is static
 * and shared by every caller.
 */
package com.here.android.mpa.internal;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;

public class Logger {

    enum LogMode {
        NONE,
        CONSOLE,
        FILE
    }

    /**
     * Starts as NONE, so nothing is logged until the mode becomes CONSOLE or FILE.
     */
    private static LogMode outputMode = LogMode.NONE;

    private static OutputStreamWriter logWriter = null;

    /**
     * When null, every tag passes; otherwise only an exactly equal tag is logged.
     */
    private static String tagFilter = null;


    private static void log(int level, String tag, String format, Object... argv) {

        if (outputMode != LogMode.FILE && outputMode != LogMode.CONSOLE)
            return;

        if (tagFilter != null && tagFilter.compareTo(tag) != 0)
            return;

        // With no arguments the format string is used as is, so a literal % in a plain message is
        // never parsed by String.format.
        boolean noargs = (argv.length == 0);

        StringBuilder sb = new StringBuilder();

        // prefix the message with the name of the method that called the public logging method
        StackTraceElement[] ste_list = new Exception().getStackTrace();
        // Element 0 is log itself and element 1 is the public level method, so element 2 is the
        // method that called v, w, e, i, d or wtf.
        if (ste_list.length >= 2) {
            sb.append(ste_list[2].getMethodName());
            sb.append(": ");
        }

        sb.append((noargs) ? format : String.format(format, argv));

        // Removing CR and LF keeps each entry on one line; for example a message "a", newline, "b"
        // is logged as "ab".
        String logstring = sb.toString().replaceAll("(\\r|\\n)", "");

        switch (level) {
            case Log.VERBOSE:
                if (outputMode == LogMode.FILE)
                    writeToFile("V", tag, logstring);
                else
                    Log.v(tag, logstring);
                break;
            case Log.INFO:
                if (outputMode == LogMode.FILE)
                    writeToFile("I", tag, logstring);
                else
                    Log.i(tag, logstring);
                break;
            case Log.WARN:
                if (outputMode == LogMode.FILE)
                    writeToFile("W", tag, logstring);
                else
                    Log.w(tag, logstring);
                break;

            case Log.ERROR:
                if (outputMode == LogMode.FILE)
                    writeToFile("E", tag, logstring);
                else
                    Log.e(tag, logstring);
                break;

            // Log.DEBUG has no case of its own, so it and any unlisted level are logged here as D.
            default:
                if (outputMode == LogMode.FILE)
                    writeToFile("D", tag, logstring);
                else
                    Log.d(tag, logstring);
                break;
            case Log.ASSERT:
                if (outputMode == LogMode.FILE)
                    writeToFile("WTF", tag, logstring);
                else
                    Log.wtf(tag, logstring);
                break;
        }
    }


    public static void v(String tag, String format, Object... argv) {
        log(Log.VERBOSE, tag, format, argv);
    }

    public static void w(String tag, String format, Object... argv) {
        log(Log.WARN, tag, format, argv);
    }

    public static void e(String tag, String format, Object... argv) {
        log(Log.ERROR, tag, format, argv);
    }

    public static void i(String tag, String format, Object... argv) {
        log(Log.INFO, tag, format, argv);
    }

    public static void d(String tag, String format, Object... argv) {
        log(Log.DEBUG, tag, format, argv);
    }

    public static void wtf(String tag, String format, Object... argv) {
        log(Log.ASSERT, tag, format, argv);
    }

    public static LogMode getMode() {
        return outputMode;
    }

    private static void writeToFile(String level, String tag, String message) {
        if (logWriter == null || outputMode != LogMode.FILE)
            return;

        try {
            // Writes one line of the form [short date time] W/tag (pid):message, then flushes so
            // each entry reaches the stream at once; an IOException is printed and not passed on
            // to the caller.
            logWriter.write(
                    String.format(
                            "[%s] %s/%s (%d):%s%n",
                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()),
                            level.toUpperCase(),
                            tag,
                            android.os.Process.myPid(),
                            message));
            logWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}

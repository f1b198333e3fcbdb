/*
 * Sends log messages to android.util.Log and to registered LogListeners, but only in debug builds;
 * otherwise every method returns 0 and nothing is printed or dispatched. The convenience methods
 * all funnel into log(priority, tag, msg, thr). That method notifies listeners with the raw
 * message, then prints it with any stack trace appended.
 */
package com.renroren.util;

import android.util.Log;

import com.bridemex.radarbot.BuildFlags;

import java.util.HashSet;
import java.util.Set;

public class Logger
{
    private static final boolean DEBUG = BuildFlags.DEBUG_BUILD;
    public static final java.text.SimpleDateFormat TIME_FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ENGLISH);

    public static String formatTime(java.util.Date date) {
        return TIME_FORMAT.format(date);
    }

    public static String getStackTrace(Throwable e) {
        return android.util.Log.getStackTraceString(e);
    }

    public static int log(int priority, String tag, String msg, Throwable thr) {
        if (DEBUG) {
            // A listener that logs from inside onLog re-enters here with dispatching set. The
            // nested message is then printed but not dispatched again, so the recursion ends.
            if (!dispatching) {
                dispatching = true;
                for (LogListener listener : listeners) {
                    listener.onLog(priority, tag, msg, thr);
                }
                dispatching = false;
            }

            if (thr != null) {
                msg += '\n' + getStackTrace(thr);
            }

            // Returns the result of Log.println, the number of bytes written.
            return android.util.Log.println(priority, tag, msg);
        } else {
            return 0;
        }
    }

    public static int log(int priority, String tag, String msg) {
        return log(priority, tag, msg, null);
    }

    public static int logInfo(String tag, String msg) { return DEBUG ? log(Log.INFO, tag, msg) : 0; }

    /**
     * Both logVerbose overloads write at Log.DEBUG priority.
     */
    public static int logVerbose(String tag, String msg) {

        return DEBUG ? log(Log.DEBUG, tag, msg) : 0;
    }

    public static int logVerbose(String tag, String msg, Throwable thr) {
        return DEBUG ? log(Log.DEBUG, tag, msg, thr) : 0 ;
    }

    public static int logError(String tag, String msg) {
        return DEBUG ? log(Log.ERROR, tag, msg) : 0 ;
    }

    public static int logError(String tag, String msg, Throwable thr) {
        return DEBUG ? log(Log.ERROR, tag, msg, thr) : 0 ;
    }

    public static int logWarning(String tag, String msg) {
        return DEBUG ? log(Log.WARN, tag, msg) : 0;
    }

    public interface LogListener {
        void onLog(int priority, String tag, String message, Throwable thr);
    }

    /**
     * A set, so adding the same listener twice registers it once.
     */
    private static final Set<LogListener> listeners = new HashSet<>();
    private static boolean dispatching = false;

    public static void addListener(LogListener listener) {
        listeners.add(listener);
    }
}

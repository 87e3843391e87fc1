/*
 * Package-private wrappers over android.util.Log that send every message under the single tag
 * "AlarmClock", so callers pass only the text and, optionally, an exception.
 */
package com.cylelia.deskclock;

class Log  {
    final static public String LOGTAG = "AlarmClock";

    final static boolean LOGV = false;

    static void v(String logMe) {
        android.util.Log.v(LOGTAG, logMe);
        return;
    }

    static void i(String logMe) {
        android.util.Log.i(LOGTAG, logMe);
        return;
    }

    static void e(String logMe) {
        android.util.Log.e(LOGTAG, logMe);
        return;
    }

    static void e(String logMe, Exception ex) {
        android.util.Log.e(LOGTAG, logMe, ex);
        return;
    }
}

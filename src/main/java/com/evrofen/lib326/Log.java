/*
 * Wraps Android debug logging so a null message logs a fixed placeholder.
 */
package com.evrofen.lib326;

public class Log {
  public static void d(String tag, Object msg) {
    if (msg == null)
      android.util.Log.d(tag, "Object is null");
    else
      android.util.Log.d(tag, msg.toString());
  }
}

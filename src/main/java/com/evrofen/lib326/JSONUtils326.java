/*
 * Reads typed values from org.json objects and arrays without throwing. Each getter returns a
 * fallback when the container is null, the key is missing or the value is JSON null. When org.json
 * raises JSONException, the getter prints the stack trace and returns that same fallback. The
 * two-argument overloads delegate with the type's zero value ("", 0, 0L or false).
 */
package com.evrofen.lib326;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils326 {

  public static String getString(JSONObject jsonObj, String name) {
    return getString(jsonObj, name, "");
  }

  public static String getString(JSONObject jsonObj, String name,
      String defaultValue) {
    // The parameter doubles as the result, so it comes back unchanged unless the read below
    // succeeds.
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        defaultValue = jsonObj.getString(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return defaultValue;
  }

  public static int getInt(JSONObject jsonObj, String name) {
    return getInt(jsonObj, name, 0);
  }

  public static int getInt(JSONObject jsonObj, String name, int defaultValue) {
    // Example: for {"n":"x"} the value is present and not null, so jsonObj.getInt throws
    // JSONException and getInt(obj, "n", 7) returns 7.
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        defaultValue = jsonObj.getInt(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return defaultValue;
  }

  public static long getLong(JSONObject jsonObj, String name) {
    return getLong(jsonObj, name, 0L);
  }

  public static long getLong(JSONObject jsonObj, String name, long defaultValue) {
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        defaultValue = jsonObj.getLong(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return defaultValue;
  }

  public static boolean getBoolean(JSONObject jsonObj, String name) {
    return getBoolean(jsonObj, name, false);
  }

  public static boolean getBoolean(JSONObject jsonObj, String name, boolean defaultValue) {
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        defaultValue = jsonObj.getBoolean(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return defaultValue;
  }

  /**
   * Object and array getters take no default; null is the fallback, so callers must check for it.
   */
  public static JSONObject getJSONObject(JSONObject jsonObj, String name) {
    JSONObject obj = null;
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        obj = jsonObj.getJSONObject(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return obj;
  }

  public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
    JSONObject obj = null;
    // org.json reports an out-of-range index as null, so index 5 on a two-element array stops at
    // isNull and returns null.
    if (jsonArray != null && !jsonArray.isNull(index) && jsonArray.length() > index)
      try {
        obj = jsonArray.getJSONObject(index);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return obj;
  }

  public static JSONArray getJSONArray(JSONObject jsonObj, String name) {
    JSONArray arry = null;
    if (jsonObj != null && jsonObj.has(name) && !jsonObj.isNull(name))
      try {
        arry = jsonObj.getJSONArray(name);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    return arry;
  }
}

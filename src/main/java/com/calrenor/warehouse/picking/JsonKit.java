/*
 * Tolerant readers and a writer for org.json values, so missing, null or wrongly typed fields
 * yield a fallback instead of an exception. Multi-key readers try keys in order and return the
 * first usable value. object and array also accept a field holding JSON text and otherwise return
 * a new empty container, so writing into that result leaves the source untouched.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class JsonKit {
  private JsonKit() {}

  /**
   * Exceptions from put, such as org.json rejecting a non-finite number, are dropped and the key
   * stays unchanged.
   */
  static void put(JSONObject json, String key, Object value) {
    try { json.put(key, value); } catch (Exception ignored) {}
  }

  /**
   * Missing keys and JSON null both read as ""; other values go through String.valueOf and are
   * trimmed.
   */
  static String string(JSONObject json, String key) {
    if (json == null || key == null || !json.has(key) || json.isNull(key)) return "";
    Object value = json.opt(key);
    return value == null ? "" : String.valueOf(value).trim();
  }

  static String first(JSONObject json, String fallback, String... keys) {
    if (json == null) return fallback;
    for (String key : keys) {
      String value = string(json, key);
      if (value.length() > 0) return value;
    }
    return fallback;
  }

  /**
   * A key whose text doesn't parse is skipped, so with a = "x" and b = 3, number(json, 0, "a",
   * "b") returns 3.0.
   */
  static double number(JSONObject json, double fallback, String... keys) {
    if (json == null) return fallback;
    for (String key : keys) {
      if (!json.has(key) || json.isNull(key)) continue;
      Object raw = json.opt(key);
      if (raw instanceof Number) return ((Number) raw).doubleValue();
      try {
        String text = String.valueOf(raw).trim();
        if (text.length() != 0) return Double.parseDouble(text);
      } catch (Exception ignored) {}
    }
    return fallback;
  }

  /**
   * Rounds half up through Math.round, so "2.5" gives 3 and -2.5 gives -2.
   */
  static int integer(JSONObject json, int fallback, String... keys) {
    return (int) Math.round(number(json, fallback, keys));
  }

  static JSONObject object(JSONObject json, String... keys) {
    if (json == null) return new JSONObject();
    for (String key : keys) {
      Object raw = json.opt(key);
      if (raw instanceof JSONObject) return (JSONObject) raw;
      if (raw instanceof String) try { return new JSONObject((String) raw); }
      catch (Exception ignored) {}
    }
    return new JSONObject();
  }

  static JSONArray array(JSONObject json, String... keys) {
    if (json == null) return new JSONArray();
    for (String key : keys) {
      Object raw = json.opt(key);
      if (raw instanceof JSONArray) return (JSONArray) raw;
      if (raw instanceof String) try { return new JSONArray((String) raw); }
      catch (Exception ignored) {}
    }
    return new JSONArray();
  }

  static JSONObject arrayObject(JSONArray array, int index) {
    Object value = array == null ? null : array.opt(index);
    return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
  }

  /**
   * Accepts a JSON array, JSON array text or comma-separated values; entries that
   * are not integers and duplicates are skipped.
   */
  static List<Integer> intList(Object raw) {
    ArrayList<Integer> result = new ArrayList<>();
    if (raw instanceof JSONArray) {
      JSONArray array = (JSONArray) raw;
      for (int i = 0; i < array.length(); i++) addInt(result, array.opt(i));
      return result;
    }
    String text = raw == null ? "" : String.valueOf(raw).trim();
    // Bracketed text that isn't valid JSON falls through to the comma split, so "[1,2" yields [2]
    // because "[1" doesn't parse.
    if (text.startsWith("[")) try { return intList(new JSONArray(text)); } catch (Exception ignored) {}
    for (String candidate : text.split(",")) addInt(result, candidate);
    return result;
  }

  /**
   * Entries must parse as an int after trimming, so "1.5" is dropped; contains keeps the first
   * occurrence only.
   */
  private static void addInt(List<Integer> values, Object raw) {
    try {
      String text = raw == null ? "" : String.valueOf(raw).trim();
      if (text.length() == 0) return;
      int value = Integer.parseInt(text);
      if (!values.contains(value)) values.add(value);
    } catch (Exception ignored) {}
  }
}

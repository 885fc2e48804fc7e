/*
 * Builds URIs from link text, escapes text for JavaScript, and reads JSON tolerantly. When a key
 * is missing, holds JSON null, or the object or array is null, the readers give null, 0 or the
 * caller's default instead of throwing. The int readers go through LangUtils.intValue, so the
 * number 12 and the string "12" read alike.
 */
package com.jalvedex.utils;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URI and JSON helpers for the web pages. Absent values come back as null (or the default).
 */
public class WebUtils {
    /** The link resolved against base (when given); null when malformed. */
    public static URI createURI(String link, URI base) {
        if (link == null)
            return null;
        try {
            // Only spaces are percent-encoded. Any other illegal character still makes the URI
            // constructor throw, which leads to the null result.
            URI uri = new URI(link.replace(" ", "%20"));
            // A relative link resolves against base. For example, "b.html" with base "/a/x.html"
            // gives "/a/b.html".
            return base != null ? base.resolve(uri) : uri;
        } catch (Exception e) {
            LogUtils.w("malformed uri %s", link);
            return null;
        }
    }

    /** Escapes the text for a single-quoted JavaScript string. */
    public static String escapeJS(String s) {
        // A null input gives an empty string, so the result can be spliced in without a check.
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character is escaped on its own, so "it's" becomes it\'s and a backslash in the
            // input is doubled. All other characters, tab included, are copied unchanged.
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '"': sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An empty object when the text is not a JSON object. */
    public static JSONObject parseJsonObject(String json) {
        try {
            // Any parse failure gives a new empty object, so callers always get an object to read
            // from.
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static Object getJsonValue(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both read as Java null.
        return json == null || json.isNull(key) ? null : json.opt(key);
    }

    public static String getJsonString(JSONObject json, String key) {
        return getJsonString(json, key, null);
    }

    public static String getJsonString(JSONObject json, String key, String defaultValue) {
        Object o = getJsonValue(json, key);
        // Non-string values become text: 5 gives "5", true gives "true", and a nested object gives
        // its JSON text.
        return o == null ? defaultValue : o.toString();
    }

    public static String getJsonString(JSONArray array, int index) {
        Object o = array == null || array.isNull(index) ? null : array.opt(index);
        return o == null ? null : o.toString();
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        // Gives null when the key is absent or its value is not a JSON object.
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONObject getJsonObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static int getJsonInt(JSONObject json, String key) {
        return getJsonInt(json, key, 0);
    }

    public static int getJsonInt(JSONObject json, String key, int defaultValue) {
        // The default also covers values that are neither numbers nor numeric strings, such as
        // "abc".
        return LangUtils.intValue(getJsonValue(json, key), defaultValue);
    }

    public static int getJsonInt(JSONArray array, int index) {
        // A missing index, JSON null or a non-numeric value all give 0, and this overload takes no
        // default.
        return array == null ? 0 : LangUtils.intValue(array.opt(index));
    }

    private WebUtils() {}
}

/*
 * Turns each billing result into one JSON object and delivers it to a named game object and method
 * in a single UnitySendMessage call. Success and error results carry a status. The error variants
 * add the integer code and, depending on the overload, data, diagnostics or the exception's text.
 * Log messages carry tag, level, code and diagnostics, with no status. Every public method builds
 * a map and hands it to send, which serialises it with org.json.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends billing results to Unity: each call turns its arguments into one JSON object and makes one
 * UnitySendMessage call with it.
 */
public class UnityHelper {
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_ERROR = "error";

    /**
     * The caller's data map is nested under "data" beside "status":"success". With data holding id
     * gems_100, the result is an object with status success and data containing that id.
     */
    public static void UnitySendSuccessMessage(String gameObject, String method, Map<String, ?> data) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("status", STATUS_SUCCESS);
        message.put("data", data);
        send(gameObject, method, message);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code) {
        send(gameObject, method, errorMessage(code));
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code, Map<String, ?> data) {
        Map<String, Object> message = errorMessage(code);
        message.put("data", data);
        send(gameObject, method, message);
    }

    public static void UnitySendErrorMessage(String gameObject, String method, int code, String data) {
        Map<String, Object> message = errorMessage(code);
        message.put("data", data);
        send(gameObject, method, message);
    }

    /**
     * This is the only code-carrying variant that sends diagnostics in place of data.
     */
    public static void UnitySendErrorWithDiagnostics(String gameObject, String method, int code, String diagnostics) {
        Map<String, Object> message = errorMessage(code);
        message.put("diagnostics", diagnostics);
        send(gameObject, method, message);
    }

    /**
     * String.valueOf turns a null exception into the text "null" rather than throwing. This
     * message has a status but no code.
     */
    public static void UnitySendNativeException(String gameObject, String method, Exception exception, String diagnostics) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("status", STATUS_ERROR);
        message.put("exception", String.valueOf(exception));
        message.put("diagnostics", diagnostics);
        send(gameObject, method, message);
    }

    public static void UnitySendLogMessage(String gameObject, String method, String tag, int level, int code, String diagnostics) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("tag", tag);
        message.put("level", level);
        message.put("code", code);
        message.put("diagnostics", diagnostics);
        send(gameObject, method, message);
    }

    /**
     * A fresh mutable map is returned on each call, so callers can add data or diagnostics without
     * touching other messages.
     */
    private static Map<String, Object> errorMessage(int code) {
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("status", STATUS_ERROR);
        message.put("code", code);
        return message;
    }

    private static void send(String gameObject, String method, Map<String, Object> message) {
        // toString gives compact JSON with no line breaks, and that string is the entire payload
        // Unity receives.
        UnityPlayer.UnitySendMessage(gameObject, method, new JSONObject(message).toString());
    }
}

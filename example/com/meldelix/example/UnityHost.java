package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: Unity calls the plug-in from a thread of its own, while the
 * Android main thread (here, the caller's) keeps running the main looper, and it hears back only
 * through UnityPlayer.UnitySendMessage, which the stand-in logs as "gameObject method payload".
 */
public final class UnityHost {
    private static final long WAIT_MS = 5000;

    /** The Unity methods that the game names for each billing result. */
    public static final String BILLING_CALLBACKS = "{\"OnIAPInitializationCallback\":\"OnIAPInitialization\","
            + "\"OnIAPGetProductsCallback\":\"OnIAPGetProducts\",\"OnIAPPurchaseCallback\":\"OnIAPPurchase\","
            + "\"OnIAPFinishPurchaseCallback\":\"OnIAPFinishPurchase\","
            + "\"OnIAPRestorePurchaseCallback\":\"OnIAPRestorePurchase\",\"OnIAPNativeLogCallback\":\"OnIAPNativeLog\"}";

    private UnityHost() {
    }

    public interface UnityCall {
        void run() throws Exception;
    }

    /** Runs the call on a Unity thread while this thread runs the main looper, and returns its result. */
    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "Unity").start();
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            idle();
        }
        idle();
        return task.get(0, TimeUnit.MILLISECONDS);
    }

    public static void run(UnityCall call) throws Exception {
        call(() -> {
            call.run();
            return null;
        });
    }

    /** Every message sent to Unity so far, as "gameObject method payload". */
    public static List<String> messages() {
        return logs("UnityPlayer");
    }

    /** The lines logged under the tag so far. */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The payloads sent to the Unity method so far. */
    public static List<String> payloads(String method) {
        List<String> payloads = new ArrayList<>();
        for (String message : messages()) {
            String[] parts = message.split(" ", 3);
            if (parts[1].equals(method)) {
                payloads.add(parts[2]);
            }
        }
        return payloads;
    }

    /** Runs the main looper until count payloads have reached the method, or the wait ends. */
    public static List<String> awaitPayloads(String method, int count) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (payloads(method).size() < count && System.currentTimeMillis() < end) {
            idle();
        }
        return payloads(method);
    }

    /** Runs what the main looper has, then gives other threads a moment. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

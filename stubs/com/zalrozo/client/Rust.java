/*
 * Stand-in for the app's native core (normally reached over JNI), which no registry serves; it
 * holds only the members the app calls and records, in order, what it was handed.
 */
package com.zalrozo.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Rust {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private Rust() {
    }

    public static void create() { calls.add("create"); }
    public static void wryCreate() { calls.add("wryCreate"); }
    public static void start() { calls.add("start"); }
    public static void resume() { calls.add("resume"); }
    public static void pause() { calls.add("pause"); }
    public static void stop() { calls.add("stop"); }

    public static void ipc(String webViewId, String clientId, String message) {
        calls.add("ipc " + webViewId + " " + clientId + " " + message);
    }

    public static void onEval(String webViewId, int id, String result) {
        calls.add("onEval " + webViewId + " " + id + " " + result);
    }
}

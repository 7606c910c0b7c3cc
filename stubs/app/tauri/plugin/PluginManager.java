/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    // The one-letter names are the ones the app's files use.
    /** The shared instance. */
    public static final PluginManager a = new PluginManager();
    /** First activity; set by TauriActivity. */
    public static Activity b;
    /** Loaded plugins by name. */
    public static final Map<String, PluginHandle> c = new LinkedHashMap<>();
    /** The permission launcher TauriActivity keeps. */
    public static ActivityResultLauncher<String[]> d;
    /** Last result per LauncherCallback kind. */
    public static final Map<Integer, Object> lastResults = Collections.synchronizedMap(new HashMap<>());

    public void load(String name, Plugin plugin) {
        c.put(name, new PluginHandle(plugin));
    }

    /** Calls the plugin's public @Command method named command that takes one Invoke. */
    public void runCommand(String name, String command, Invoke invoke) {
        PluginHandle handle = c.get(name);
        if (handle == null) {
            invoke.reject("Plugin not found: " + name);
            return;
        }
        Method target = null;
        for (Method method : handle.a.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)
                    && types.length == 1 && types[0] == Invoke.class) {
                target = method;
                break;
            }
        }
        if (target == null) {
            invoke.reject("Command not found: " + name + "." + command);
            return;
        }
        try {
            target.invoke(handle.a, invoke);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            invoke.reject(messageOf(cause));
        } catch (IllegalAccessException e) {
            invoke.reject(messageOf(e));
        }
    }

    private static String messageOf(Throwable t) {
        String message = t.getMessage();
        return message != null ? message : t.getClass().getName();
    }

    /**
     * Launcher callback that TauriActivity registers. kind 0 = activity result, 1 = intent-sender
     * result, 2 = permission result. Generic so it fits any contract's output type.
     */
    public static final class LauncherCallback<O> implements ActivityResultCallback<O> {
        public final int kind;

        public LauncherCallback(int kind) {
            this.kind = kind;
        }

        @Override
        public void onActivityResult(O result) {
            lastResults.put(this.kind, result);
        }
    }
}

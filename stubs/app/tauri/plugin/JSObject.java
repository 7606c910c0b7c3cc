/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject(String json) throws JSONException {
        super(json);
    }
}

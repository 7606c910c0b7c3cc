/*
 * Stand-in for the Tauri plugin runtime's Android API, which no registry serves; it holds only the
 * members the app calls.
 */
package app.tauri.plugin;

/**
 * One command call. The outcome is kept so a caller can read it; the first settlement wins and
 * later ones are ignored.
 */
public class Invoke {
    /** The argument JSON. */
    public final String c;
    public volatile boolean resolved;
    public volatile String rejected;
    private boolean settled;

    public Invoke(String args) {
        this.c = args;
    }

    public synchronized void resolve() {
        if (this.settled) {
            return;
        }
        this.settled = true;
        this.resolved = true;
    }

    /** The one-letter name that NativeBrowserPlugin calls; the same as reject. */
    public void b(String message) {
        reject(message);
    }

    public synchronized void reject(String message) {
        if (this.settled) {
            return;
        }
        this.settled = true;
        // A null message is kept as "" so that rejected != null still means "rejected".
        this.rejected = message != null ? message : "";
    }
}

/*
 * Stand-in for the web framework's Rust bindings, which are outside code and not served here. The
 * native side that takes eval results is not here either, so the hand-over is logged.
 */
package dev.calbenix.clusto;

import android.util.Log;

public final class Rust {
    private Rust() {
    }

    public static void onEval(String label, int id, String result) {
        Log.d("Rust", "onEval " + label + " " + id + " " + result);
    }
}

// Stand-in for SDL's Android layer (org.libsdl.app.SDLActivity) and the game's native engine behind
// it: neither is served by any registry nor can run here. It lets DefJamActivity run and logs, under
// the tag "SDLActivity", what would have reached the native side.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;

public class SDLActivity extends Activity {
    private static final String TAG = "SDLActivity";

    protected String[] getLibraries() { return new String[0]; }

    protected String[] getArguments() { return new String[0]; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
                Log.i(TAG, "loaded " + library);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "could not load " + library + ": " + e.getMessage());
            }
        }
        Log.i(TAG, "arguments " + Arrays.toString(getArguments()));
    }

    public static void onNativeTouch(int device, int pointer, int action, float x, float y, float pressure) {
        Log.i(TAG, "touch device=" + device + " pointer=" + pointer + " action=" + action
                + " x=" + x + " y=" + y + " pressure=" + pressure);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i(TAG, "key " + (event.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up")
                + " " + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }
}

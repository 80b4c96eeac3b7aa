package org.fensaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Shared steps of the tests: storage grant, finding views by text, the SDL stand-in's log. */
final class Harness {
    private Harness() { }

    /** Sets the all-files grant and returns FensaRen under the storage root. */
    static File storage(boolean granted) {
        ShadowEnvironment.addExternalDir("sd");
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        return new File(Environment.getExternalStorageDirectory(), "FensaRen");
    }

    static File game(boolean granted) throws Exception {
        File game = new File(storage(granted), "game");
        game.mkdirs();
        Files.write(new File(game, "default.xbe").toPath(), "XBEH".getBytes());
        return game;
    }

    /** Every view of the type under root, in drawing order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The topmost view of the type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static List<TextView> texts(View view) {
        return all(view, TextView.class);
    }

    static String screen(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView text : texts(activity.getWindow().getDecorView())) all.append(text.getText()).append('\n');
        return all.toString();
    }

    /** The view whose text starts with the label. */
    static TextView find(View root, String label) {
        for (TextView text : texts(root)) if (text.getText().toString().startsWith(label)) return text;
        throw new AssertionError("no view " + label);
    }

    static void click(Activity activity, String label) {
        find(activity.getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the SDL stand-in logged, one message a line. */
    static String sdl() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDLActivity")) all.append(item.msg).append('\n');
        return all.toString();
    }
}

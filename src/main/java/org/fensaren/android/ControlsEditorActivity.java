package org.fensaren.android;

import android.app.Activity;
import android.os.Bundle;

/** Full-screen touch-controls editor started from the launcher; the panel saves before finishing. */
public final class ControlsEditorActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        UiText.setLanguage(getSharedPreferences("launcher", MODE_PRIVATE).getString("ui_language", "en"));
        setContentView(new ControlsEditorPanel(this, this::finish, this::finish));
    }
}

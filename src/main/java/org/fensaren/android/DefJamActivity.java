/*
 * Runs the game through SDL and lays touch overlays, an FPS label and a one-button quick bar over
 * it. Which overlay shows depends on the native input mode and on whether a physical pad is in
 * use. Launch settings are read from the intent's "defjam_launch" bundle first and then from the
 * "launcher" preferences, and are turned into native command-line arguments. Device listener
 * callbacks, touch, key and motion dispatch, a 100 ms poll and closing the editor all lead into
 * updateInputMode. That method compares against appliedInputMode and appliedGamepad and only
 * changes overlays when one of them differs. GamepadTouchState remembers removed devices and
 * whether the user asked for touch controls back.
 */
package org.fensaren.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public final class DefJamActivity extends SDLActivity {
    private static final String ROOT_NAME = "FensaRen";

    /**
     * Bound to the main looper, so both polls, the device listener and the delayed key release run
     * on the UI thread. onDestroy removes every callback posted to it.
     */
    private final Handler hudHandler = new Handler(Looper.getMainLooper());
    private VirtualControlsView controls;
    private XboxMenuControlsView menuControls;
    private PortTouchView portTouch;
    private TextView fpsView;
    private LinearLayout quickBar;
    private Button startButton;
    private ControlsEditorPanel editor;
    /**
     * True from the synthetic ENTER key-down until its key-up, which blocks a second press from
     * stacking on the first.
     */
    private boolean startHeld;
    /**
     * Last resolved mode applied to the overlays. It is reset to -1 to force the next
     * updateInputMode to reapply visibility.
     */
    private int appliedInputMode = -1;
    /**
     * Whether the last applied pass hid touch for a pad. dispatchTouchEvent reads it to decide
     * whether a touch should bring the overlays back.
     */
    private boolean appliedGamepad;
    private InputManager inputManager;
    private final GamepadTouchState padTouch = new GamepadTouchState();
    /**
     * Registered with hudHandler, so callbacks arrive on the main thread. Adding a device clears
     * its removed mark, and adding a physical pad also cancels a pending touch request. A removed
     * id is remembered so its later input is ignored.
     */
    private final InputManager.InputDeviceListener padListener = new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int deviceId) {
            padTouch.deviceAdded(deviceId, isPhysicalGamepad(InputDevice.getDevice(deviceId)));
            refreshGamepadVisibility();
        }
        @Override public void onInputDeviceRemoved(int deviceId) {
            padTouch.deviceRemoved(deviceId);
            refreshGamepadVisibility();
        }
        @Override public void onInputDeviceChanged(int deviceId) { refreshGamepadVisibility(); }
    };

    /**
     * Virtual devices never count, and a device must report a gamepad or joystick source.
     */
    private static boolean isPhysicalGamepad(InputDevice device) {
        return device != null && !device.isVirtual() &&
                (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * Hides touch only while some non-removed physical pad is present and the user has not touched
     * the screen since the last pad input.
     */
    private boolean hasGamepad() {
        return padTouch.shouldHideTouch(InputDevice.getDeviceIds(),
                id -> isPhysicalGamepad(InputDevice.getDevice(id)));
    }

    private void refreshGamepadVisibility() {
        appliedInputMode = -1;
        updateInputMode();
    }

    /**
     * Only the first finger down on the touchscreen while pad mode is applied asks for touch back.
     * The event is still passed to super so the touch itself reaches the overlays and SDL.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (appliedGamepad && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
            padTouch.requestTouch();
            refreshGamepadVisibility();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first press counts (repeat count 0), so a held button does not re-run the
        // check.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            InputDevice device = event.getDevice();
            int code = event.getKeyCode();
            // && binds tighter than ||, so the D-pad range check groups on its own and needs no
            // extra parentheses.
            boolean activity = KeyEvent.isGamepadButton(code) || code >= KeyEvent.KEYCODE_DPAD_UP
                    && code <= KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_BACK;
            // useGamepad also clears the touch request, so the following hasGamepad call returns
            // true and the overlays hide.
            if (activity && isPhysicalGamepad(device) && padTouch.useGamepad(event.getDeviceId()))
                updateInputMode();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        InputDevice device = event.getDevice();
        // Stick drift or resting triggers would otherwise switch a touch user back to pad mode.
        if (isPhysicalGamepad(device) && intentionalPadMotion(event, device)
                && padTouch.useGamepad(event.getDeviceId()))
            updateInputMode();
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Accepts only MOVE events. A stick or hat axis counts above max(0.25, the device's flat
     * range), and a trigger counts above 0.35. For example, a stick with flat 0.1 at 0.2 is
     * ignored and at 0.3 counts; with flat 0.4, the same 0.3 is ignored.
     */
    private static boolean intentionalPadMotion(MotionEvent event, InputDevice device) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        int[] standard = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y };
        for (int axis : standard) {
            InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
            // A null range means the device reports no such axis for this source, so the default
            // threshold applies.
            float threshold = range == null ? .25f : Math.max(.25f, range.getFlat());
            if (Math.abs(event.getAxisValue(axis)) > threshold) return true;
        }
        int[] triggers = { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
                MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS };
        for (int axis : triggers)
            if (event.getAxisValue(axis) > .35f) return true;
        return false;
    }
    /**
     * Polls every 100 ms to catch native input mode changes that no Android event reports. It
     * stops rescheduling once the activity is finishing.
     */
    private final Runnable inputUpdate = new Runnable() {
        @Override public void run() {
            if (!isFinishing()) {
                updateInputMode();
                hudHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Refreshes every 500 ms. Values at or below 0.1 show a placeholder, and a missing native
     * symbol shows a fixed message instead of crashing.
     */
    private final Runnable fpsUpdate = new Runnable() {
        @Override public void run() {
            if (fpsView != null) {
                try {
                    float fps = nativeGetFps();
                    fpsView.setText(fps > .1f
                            ? String.format(Locale.US, "%.1f FPS", fps)
                            : "-- FPS");
                } catch (UnsatisfiedLinkError e) {
                    fpsView.setText(UiText.t("FPS unavailable"));
                }
                hudHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Resolved from the libraries loaded through getLibraries. Callers catch UnsatisfiedLinkError
     * where the symbol may be absent.
     */
    private native static float nativeGetFps();
    private native static float nativeGetGeneratedFps();
    private native static int nativeGetInputMode();

    /**
     * Shared data root on external storage. onCreate creates its "game" subfolder, and the path is
     * passed to native code as --root.
     */
    private File root() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_NAME);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.0, dp(12) = 24 and dp(1.3) =
     * 3.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a new drawable on every call, so the FPS label and each quick button get their own
     * instance.
     */
    private GradientDrawable fpsBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(188, 10, 11, 14));
        d.setCornerRadius(dp(12));
        d.setStroke(dp(1), Color.argb(205, 230, 174, 67));
        return d;
    }

    @Override protected String[] getLibraries() { return new String[] { "SDL3", "main" }; }

    private Bundle launchSettings() {
        return getIntent() == null ? null : getIntent().getBundleExtra("defjam_launch");
    }

    /**
     * The bundle wins only when it holds the key. For example, a bundle with fps_limit=30 gives 30
     * whatever the preferences say. Otherwise the "launcher" preference is used, and the fallback
     * applies when neither has it.
     */
    private int configuredInt(String key, int fallback) {
        Bundle b = launchSettings();
        if (b != null && b.containsKey(key)) return b.getInt(key, fallback);
        return getSharedPreferences("launcher", MODE_PRIVATE).getInt(key, fallback);
    }

    private boolean configuredBool(String key, boolean fallback) {
        Bundle b = launchSettings();
        if (b != null && b.containsKey(key)) return b.getBoolean(key, fallback);
        return getSharedPreferences("launcher", MODE_PRIVATE).getBoolean(key, fallback);
    }

    private String configuredString(String key, String fallback) {
        Bundle b = launchSettings();
        if (b != null && b.containsKey(key)) return b.getString(key, fallback);
        return getSharedPreferences("launcher", MODE_PRIVATE).getString(key, fallback);
    }

    /**
     * Core and thread counts and frame generation are fixed values, not settings.
     */
    @Override protected String[] getArguments() {
        ArrayList<String> args = new ArrayList<>();
        args.add("--root=" + root().getAbsolutePath());
        args.add("--no-launcher");

        args.add("--guest-cores=1");
        args.add("--native-cores=0");
        args.add("--vk-async=1");
        args.add("--vertex-threads=1");

        int fps = configuredInt("fps_limit", 60);
        args.add("--framegen=0");
        // Only 30 is kept as a limit; any other stored value, such as 45 or 120, becomes 60.
        args.add("--fps-limit=" + (fps == 30 ? 30 : 60));

        String customLibrary = configuredString("driver_library", "");
        File driverDirectory = new File(getFilesDir(), "gpu_driver/current");
        // The custom driver is passed only when it is enabled, named and present as a file in
        // files/gpu_driver/current. Otherwise native code gets no driver flags.
        if (configuredBool("use_custom_driver", false)
                && !customLibrary.isEmpty()
                && new File(driverDirectory, customLibrary).isFile()) {
            // The directory is given with a trailing separator.
            args.add("--driver-dir=" + driverDirectory.getAbsolutePath() + File.separator);
            args.add("--driver-lib=" + customLibrary);
            args.add("--hook-dir=" + getApplicationInfo().nativeLibraryDir);
        }
        return args.toArray(new String[0]);
    }

    private void forceLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

   @Override protected void onCreate(Bundle state) {
    // The language is set before any UiText lookup below.
    UiText.setLanguage(configuredString("ui_language", "en"));
    // Landscape is requested both before and after super.onCreate.
    forceLandscape();
    new File(root(), "game").mkdirs();

    super.onCreate(state);
    forceLandscape();

    boolean showFps = configuredBool("show_fps", true);

    // Overlays are added after super.onCreate and stack in the order added: controls, menu
    // overlay, port touch view, then the FPS label and quick bar above them.
    controls = new VirtualControlsView(this);
    controls.setMenuOnly(true);
    addContentView(controls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    menuControls = new XboxMenuControlsView(this);
    addContentView(menuControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    portTouch = new PortTouchView(this);
    portTouch.setVisibility(View.GONE);
    addContentView(portTouch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // Raises the virtual controls above the menu and port views. The FPS label and quick bar are
    // added later, so they still sit on top.
    if (controls != null) controls.bringToFront();

    if (showFps) {
        fpsView = new TextView(this);
        fpsView.setText(UiText.t("-- FPS"));
        fpsView.setTextColor(Color.WHITE);
        fpsView.setTextSize(11);
        fpsView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        fpsView.setGravity(Gravity.CENTER);
        fpsView.setPadding(dp(12), dp(5), dp(12), dp(5));
        fpsView.setBackground(fpsBackground());

        FrameLayout.LayoutParams fpsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        fpsParams.setMargins(0, dp(10), 0, 0);
        addContentView(fpsView, fpsParams);
        // FPS polling starts only when the label exists.
        hudHandler.post(fpsUpdate);
    }

    installQuickBar();
    applyStartStyle();
    inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
    // Hot-plug events come in through padListener on hudHandler; without a service, only the poll
    // and dispatch paths update pad state.
    if (inputManager != null)
        inputManager.registerInputDeviceListener(padListener, hudHandler);
    // An immediate pass sets the first layout, and the poll keeps it current afterwards.
    updateInputMode();
    hudHandler.post(inputUpdate);
}

  /**
   * Skipped while the editor is open, since it hides every overlay, and before the overlays exist.
   * AUTO is used if the native call cannot link. AUTO shows the menu overlay, FIGHT full virtual
   * controls, and MENU the port touch view with the quick bar hidden. A pad hides all of them
   * except menu-only controls.
   */
  private void updateInputMode() {
        if (editor != null || portTouch == null) return;
        int mode = TouchLayoutMode.AUTO;
        try { mode = nativeGetInputMode(); } catch (UnsatisfiedLinkError ignored) {}
        // Uses AUTO as the controls' layout mode if the controls view is absent.
        int resolved = TouchLayoutMode.resolve(mode,
                controls == null ? TouchLayoutMode.AUTO : controls.getLayoutMode());
        boolean gamepad = hasGamepad();
        // Without this early return, the 100 ms poll would release held touches and keys on every
        // tick even when nothing changed.
        if (resolved == appliedInputMode && gamepad == appliedGamepad) return;
        appliedInputMode = resolved;
        appliedGamepad = gamepad;
        Log.i("DefJamControls", "mode=" + resolved + " gamepad=" + gamepad
                + " touch=" + (gamepad ? "hidden" : "visible"));
        // Held inputs are released before overlays change so a hidden view cannot leave a key
        // stuck down.
        releaseStart();
        if (controls != null) {
            controls.releaseAll();
            controls.setMenuOnly(gamepad || resolved != TouchLayoutMode.FIGHT);
            controls.setVisibility(View.VISIBLE);
        }
        if (quickBar != null)
            quickBar.setVisibility(gamepad || resolved == TouchLayoutMode.MENU ? View.GONE : View.VISIBLE);
        // Only the label changes; the button always sends ENTER.
        if (startButton != null) startButton.setText(resolved == TouchLayoutMode.FIGHT ? "START" : "ENTER");
        if (menuControls != null) {
            menuControls.releaseAll();
            menuControls.setVisibility(gamepad || resolved != TouchLayoutMode.AUTO ? View.GONE : View.VISIBLE);
        }
        portTouch.releaseTouch();
        portTouch.setVisibility(gamepad || resolved != TouchLayoutMode.MENU ? View.GONE : View.VISIBLE);
    }

    /**
     * Appends to quickBar, so installQuickBar must create the bar before calling this.
     */
    private Button quickButton(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(Color.WHITE);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(fpsBackground());
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        params.setMargins(dp(3), 0, dp(3), 0);
        quickBar.addView(button, params);
        return button;
    }

    private void installQuickBar() {
        quickBar = new LinearLayout(this);
        quickBar.setOrientation(LinearLayout.HORIZONTAL);

        // Each tap first releases the virtual controls. While a press is held, further taps are
        // ignored. The tap sends ENTER down, and releaseStart sends the matching up 120 ms later.
        startButton = quickButton("ENTER", () -> {
            if (controls != null) controls.releaseAll();
            if (startHeld) return;
            startHeld = true;
            sendKey(KeyEvent.KEYCODE_ENTER, true);
            hudHandler.postDelayed(this::releaseStart, 120);
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(dp(8), 0, dp(8), dp(8));
        addContentView(quickBar, params);
    }

    /**
     * Uses entry 3 of the menu touch settings for the start button. For example, size 1.5 gives
     * 120 x 54 dp with 16.5 text. It is called again after an editor save so changes apply.
     */
    private void applyStartStyle() {
        if (startButton == null) return;
        MenuTouchSettings t = MenuTouchSettings.read(this);
        float s = t.size[3];
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) startButton.getLayoutParams();
        params.width = dp(80 * s);
        params.height = dp(36 * s);
        startButton.setLayoutParams(params);
        startButton.setTextSize(11 * s);
        startButton.setAlpha(t.alpha[3]);
    }

    /**
     * Routed through this activity's dispatchKeyEvent and so through super to SDL.
     * isPhysicalGamepad rejects its device, so it never switches to pad mode.
     */
    private void sendKey(int code, boolean down) {
        long eventTime = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(eventTime, eventTime,
                down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0);
        dispatchKeyEvent(event);
    }

    private void releaseStart() {
        if (startHeld) {
            sendKey(KeyEvent.KEYCODE_ENTER, false);
            startHeld = false;
        }
    }

    public void openControlsEditor() {
        // A second call while the editor is open, or while finishing, does nothing.
        if (editor != null || isFinishing()) return;

        // Stop any active on-screen input before moving the controls.
        releaseStart();
        if (controls != null) {
            controls.releaseAll();
            controls.setVisibility(View.GONE);
        }
        if (portTouch != null) {
            portTouch.releaseTouch();
            portTouch.setVisibility(View.GONE);
        }
        if (menuControls != null) {
            menuControls.releaseAll();
            menuControls.setVisibility(View.GONE);
        }
        // quickBar is assumed to exist, since onCreate always installs it.
        quickBar.setVisibility(View.GONE);
        if (fpsView != null) fpsView.setVisibility(View.GONE);

        // The first callback saves and the second cancels.
        editor = new ControlsEditorPanel(this,
                () -> closeControlsEditor(true),
                () -> closeControlsEditor(false));
        addContentView(editor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void closeControlsEditor(boolean save) {
        // A second close, such as Back after Save, returns early.
        if (editor == null) return;
        ((ViewGroup) editor.getParent()).removeView(editor);
        editor = null;

        // Saving replaces both control views with new instances and restyles the start button.
        // Cancelling keeps the existing views.
        if (save && controls != null) {
            ((ViewGroup) controls.getParent()).removeView(controls);
            controls = new VirtualControlsView(this);
            addContentView(controls, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (menuControls != null)
                ((ViewGroup) menuControls.getParent()).removeView(menuControls);
            menuControls = new XboxMenuControlsView(this);
            addContentView(menuControls, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Restores stacking with controls above the menu overlay, then the quick bar and FPS
            // label on top.
            controls.bringToFront();
            applyStartStyle();
        }
        if (controls != null) controls.setVisibility(View.VISIBLE);
        quickBar.setVisibility(View.VISIBLE);
        quickBar.bringToFront();
        if (fpsView != null) {
            fpsView.setVisibility(View.VISIBLE);
            fpsView.bringToFront();
        }
        // updateInputMode was skipped while the editor was open, so a full reapply is forced.
        appliedInputMode = -1;
        updateInputMode();
        hideBars();
    }

    @Override public void onBackPressed() {
        // Back while the editor is open closes it without saving instead of leaving the activity.
        if (editor != null) closeControlsEditor(false);
        else super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        // Forces a full reapply of overlay visibility on return.
        refreshGamepadVisibility();
        forceLandscape();
        // Landscape is requested now and again 250 ms later.
        hudHandler.postDelayed(this::forceLandscape, 250);
    }

    @Override protected void onPause() {
        // Releases every held synthetic and touch input, and sends an F1 key-up, before the
        // activity goes to the background.
        releaseStart();
        sendKey(KeyEvent.KEYCODE_F1, false);
        if (controls != null) controls.releaseAll();
        if (portTouch != null) portTouch.releaseTouch();
        if (menuControls != null) menuControls.releaseAll();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(padListener);
        // Removing every callback also stops the FPS and input polls.
        hudHandler.removeCallbacksAndMessages(null);
        fpsView = null;
        if (controls != null) controls.releaseAll();
        super.onDestroy();
        // The process is killed after super.onDestroy completes.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideBars();
        } else {
            // On focus loss, all held inputs are released so nothing stays pressed while another
            // window has focus.
            releaseStart();
            if (menuControls != null) menuControls.releaseAll();
            if (controls != null) controls.releaseAll();
            if (portTouch != null) portTouch.releaseTouch();
        }
    }

    private void hideBars() {
        // Below API 30 the legacy flags are used; from 30 on, the insets controller hides the bars
        // and lets a swipe show them for a short time.
        if (Build.VERSION.SDK_INT < 30) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }
}

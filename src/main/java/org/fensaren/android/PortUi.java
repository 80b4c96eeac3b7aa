/*
 * Builds the app's dark-themed widgets in code: a fixed ARGB palette, dp-to-pixel conversion,
 * rounded-rectangle backgrounds, styled text views and buttons, and alert dialogs. dp sizes every
 * measurement. shape is reused both for the button state backgrounds and for the dialog window in
 * show. Dialogs follow a fixed sequence: get a builder from dialog, configure it, then hand it to
 * show. show styles the buttons and the window once the dialog appears.
 */
package org.fensaren.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

final class PortUi {
    static final int BG = 0xff0b0e14;
    static final int CARD = 0xff151c26;
    static final int LINE = 0xff303a48;
    static final int TEXT = 0xfff2f5fa;
    static final int MUTED = 0xffa6b0bf;
    static final int GOLD = 0xffe9b44b;
    static final int GREEN = 0xff70d4a6;
    static final int RED = 0xfff08288;

    private PortUi() { }

    /**
     * Scales by screen density and rounds to the nearest pixel, e.g. 38 dp at density 2.75 gives
     * 104.5, which becomes 105.
     */
    static int dp(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    static GradientDrawable shape(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A 1 dp border is drawn only when the stroke colour is not Color.TRANSPARENT, so passing
        // that constant yields a borderless fill.
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView text = new TextView(context);
        // The label goes through UiText.t before display. The size is in sp, and turning off font
        // padding makes the view's height hug the glyphs.
        text.setText(UiText.t(value));
        text.setTextColor(color);
        text.setTextSize(sp);
        text.setIncludeFontPadding(false);
        text.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return text;
    }

    static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(UiText.t(label));
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // TextView's setMinWidth and View's setMinimumWidth are separate constraints, so both are
        // zeroed to let short labels shrink. The height pair below is likewise set to 38 dp.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 38));
        button.setMinimumHeight(dp(context, 38));
        button.setPadding(dp(context, 12), dp(context, 9), dp(context, 12), dp(context, 9));
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER);

        int fill = primary ? GOLD : 0xff202a37;
        // A StateListDrawable uses the first entry whose states match. The disabled entry must
        // therefore precede the pressed one, and the empty state set must come last as the
        // fallback; placed earlier, it would match every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { -android.R.attr.state_enabled },
                shape(context, 0xff1a222d, LINE, 10));
        background.addState(new int[] { android.R.attr.state_pressed },
                shape(context, primary ? 0xffffcf75 : 0xff354356, GOLD, 10));
        background.addState(new int[] { },
                shape(context, fill, primary ? Color.TRANSPARENT : LINE, 10));
        button.setBackground(background);

        int textColor = primary ? BG : TEXT;
        // The same first-match rule applies here: disabled buttons get the muted grey, and every
        // other state gets textColor.
        button.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] { } },
                new int[] { 0xff758090, textColor }));
        return button;
    }

    static AlertDialog.Builder dialog(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
    }

    static void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The dialog's buttons and window are styled in the show listener because the buttons
        // exist only once the dialog is shown. Only the positive and negative buttons are tinted;
        // a neutral button keeps the theme colour.
        dialog.setOnShowListener(candidate -> {
            int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE };
            for (int id : buttons) {
                Button button = dialog.getButton(id);
                if (button != null) button.setTextColor(GOLD);
            }
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(shape(dialog.getContext(), CARD, LINE, 16));
            }
        });
        dialog.show();
    }

}

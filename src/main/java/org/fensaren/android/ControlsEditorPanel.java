/*
 * Builds a full-screen editor for the on-screen touch controls. A VirtualControlsView fills the
 * frame, and a floating panel on top of it can be dragged and collapsed. The panel's buttons,
 * dialogs and sliders forward user actions to that view. When the view reports a selection change,
 * updateHint copies the view's current values back into the sliders and labels. While it does so,
 * the syncing flag stops those writes from echoing back into the view. Save writes to the
 * "launcher" shared preferences and runs onSaved only when that succeeds. onSizeChanged refits the
 * panel whenever the frame changes size.
 */
package org.fensaren.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

public final class ControlsEditorPanel extends FrameLayout {

	private final VirtualControlsView view;
	private final LinearLayout panel;
	private Button layoutChoice;
	private Button selectedControl;
	private TextView hint;
	private SeekBar sizeSlider;
	private SeekBar opacitySlider;
	private TextView sizeValue;
	private TextView opacityValue;
	/**
	 * True only while updateHint writes the view's values into the sliders; the slider callbacks
	 * check it so those writes are not sent back to the view as edits.
	 */
	private boolean syncing;

	public ControlsEditorPanel(Context context, Runnable onSaved,
			Runnable onCancel) {
		super(context);

		view = new VirtualControlsView(context, null, true);
		addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		panel = column();
		panel.setPadding(dp(14), dp(12), dp(14), dp(12));
		panel.setBackground(PortUi.shape(context, 0xf5111822, PortUi.LINE, 16));
		panel.setElevation(dp(12));

		LinearLayout header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout headingText = column();
		headingText.addView(PortUi.text(context, "Touch editor", 16, PortUi.TEXT, true));
		headingText.addView(PortUi.text(context,
				"Drag this header to move the panel", 10, PortUi.MUTED, false));
		header.addView(headingText, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button toggle = PortUi.button(context, "Minimize", false);
		header.addView(toggle, new LinearLayout.LayoutParams(
				dp(92), ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.addView(header);

		LinearLayout body = column();

		layoutChoice = PortUi.button(context, "Layout: Automatic", false);
		gap(body, layoutChoice, 10);
		selectedControl = PortUi.button(context, "Select control", false);
		gap(body, selectedControl, 6);
		hint = PortUi.text(context, "Drag a button to move it", 11, PortUi.MUTED, false);
		gap(body, hint, 7);

		sizeSlider = new SeekBar(context);
		// Size progress 0..170 maps to a size percent of progress + 50, so 50%..220%; progress 50
		// means 100%.
		sizeSlider.setMax(170);
		opacitySlider = new SeekBar(context);
		// Opacity progress is the percent itself, 0..100.
		opacitySlider.setMax(100);
		sizeValue = PortUi.text(context, "100%", 12, PortUi.GOLD, true);
		opacityValue = PortUi.text(context, "58%", 12, PortUi.GOLD, true);
		gap(body, slider("Size", sizeValue, sizeSlider), 8);
		gap(body, slider("Opacity", opacityValue, opacitySlider), 5);

		Button remap = PortUi.button(context, "Remap button", false);
		Button visibility = PortUi.button(context, "Show/hide", false);
		gap(body, buttons(remap, visibility), 6);

		Button menuButtons = PortUi.button(context, "Menu buttons", false);
		Button restore = PortUi.button(context, "Default", false);
		gap(body, buttons(menuButtons, restore), 6);

		// This note appears only when the hosting context is a DefJamActivity.
		if (context instanceof DefJamActivity) {
			gap(body, PortUi.text(context,
					"Pause the game before editing.", 10, PortUi.MUTED, false), 8);
		}

		ScrollView scroller = new ScrollView(context);
		scroller.setFillViewport(false);
		scroller.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		scroller.addView(body);
		// A height of 0 with weight 1 makes the scroller take whatever height the header and the
		// bottom row leave free, and it scrolls when the body is taller than that.
		panel.addView(scroller, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bottom = buttons(PortUi.button(context, "Cancel", false),
				PortUi.button(context, "Save", true));
		gap(panel, bottom, 10);

		// These are starting sizes only; onSizeChanged replaces the width, and the height unless
		// minimized, to fit the frame.
		FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
				dp(400), dp(340), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		panelParams.topMargin = dp(12);
		addView(panel, panelParams);

		// Dragging the header moves the panel, kept inside this view's bounds.
		headingText.setOnTouchListener(new OnTouchListener() {
			private float x;
			private float y;
			private float tx;
			private float ty;

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Raw screen coordinates are used because the header moves with the panel, so
				// coordinates relative to the header would shift under the finger. The start point
				// and the starting translation are saved so each move is applied as an offset from
				// them.
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					x = e.getRawX();
					y = e.getRawY();
					tx = panel.getTranslationX();
					ty = panel.getTranslationY();
					return true;
				}
				if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
					float targetX = tx + e.getRawX() - x;
					float targetY = ty + e.getRawY() - y;
					// Translation bounds keep every edge of the panel at least 6dp inside this
					// frame. getLeft and the other edge values are layout positions that ignore
					// translation. For example, with the left edge at 100px and dp(6) = 18px, minX
					// is -82, so the panel can move 82px to the left.
					float minX = dp(6) - panel.getLeft();
					float maxX = getWidth() - panel.getRight() - dp(6);
					float minY = dp(6) - panel.getTop();
					float maxY = getHeight() - panel.getBottom() - dp(6);
					panel.setTranslationX(Math.max(minX, Math.min(maxX, targetX)));
					panel.setTranslationY(Math.max(minY, Math.min(maxY, targetY)));
				}
				// Every event is consumed so the whole drag gesture stays with the header.
				return true;
			}
		});
		toggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The scroller being GONE means the panel is minimized, so this click expands it,
				// and the reverse.
				boolean show = scroller.getVisibility() == View.GONE;
				scroller.setVisibility(show ? View.VISIBLE : View.GONE);
				bottom.setVisibility(show ? View.VISIBLE : View.GONE);
				toggle.setText(UiText.t(show ? "Minimize" : "Expand"));
				ViewGroup.LayoutParams params = panel.getLayoutParams();
				// An expanded panel gets the fitted height back; a minimized one wraps just the
				// header. The drag offset is then cleared because the old bounds no longer match
				// the new size.
				params.height = show ? panelHeight()
						: ViewGroup.LayoutParams.WRAP_CONTENT;
				panel.setLayoutParams(params);
				panel.setTranslationX(0);
				panel.setTranslationY(0);
			}
		});
		layoutChoice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog preselects the current mode. The tapped index is passed straight on
				// as the mode, so the order of layoutNames must match the view's mode numbering.
				PortUi.show(PortUi.dialog(context).setTitle(UiText.t("Touch layout"))
						.setSingleChoiceItems(layoutNames(), view.getLayoutMode(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										view.setLayoutMode(which);
										dialog.dismiss();
									}
								}));
			}
		});
		selectedControl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an item dismisses the dialog, and the tapped index is the control index
				// the view receives.
				PortUi.show(PortUi.dialog(context).setTitle(UiText.t("Select control"))
						.setItems(VirtualControlsView.controlNames(),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						view.selectControl(which);
					}
				}));
			}
		});
		remap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				view.cycleKey();
			}
		});
		visibility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				view.toggleVisible();
			}
		});
		menuButtons.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These four entries must stay in the same order as the names in editMenuButton,
				// because the index chooses the slot in menuSettings.
				PortUi.show(PortUi.dialog(context).setTitle(UiText.t("Menu buttons"))
						.setItems(new String[] {"A", "B",
						UiText.t("D-PAD (grouped)"), "ENTER / START"},
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editMenuButton(which);
					}
				}));
			}
		});
		restore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PortUi.show(PortUi.dialog(context).setTitle(UiText.t("Reset controls?"))
						.setMessage(UiText.t(
						"Restore positions, appearance and button bindings?"))
						.setNegativeButton(UiText.t("Cancel"), null)
						.setPositiveButton(UiText.t("Default"),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// resetAll runs only from the positive button; Cancel has no listener and
						// simply closes the dialog.
						view.resetAll();
					}
				}));
			}
		});
		// Child 0 is Cancel and child 1 is Save, in the order they were passed to buttons().
		bottom.getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel.run();
			}
		});
		bottom.getChildAt(1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If save reports failure, the editor stays open and only an error dialog is
				// shown, so no edits are dropped.
				if (view.save(context.getSharedPreferences("launcher", Context.MODE_PRIVATE))) {
					onSaved.run();
				} else {
					PortUi.show(PortUi.dialog(context)
							.setMessage(UiText.t(
							"Could not save. Please try again."))
							.setPositiveButton(UiText.t("Close"), null));
				}
			}
		});

		sizeSlider.setProgressTintList(ColorStateList.valueOf(PortUi.GOLD));
		opacitySlider.setProgressTintList(ColorStateList.valueOf(PortUi.GOLD));
		sizeSlider.setThumbTintList(ColorStateList.valueOf(PortUi.GOLD));
		opacitySlider.setThumbTintList(ColorStateList.valueOf(PortUi.GOLD));
		sizeSlider.setOnSeekBarChangeListener(listener(new IntConsumer() {
			@Override
			public void accept(int value) {
				if (!syncing) {
					// The 50 offset turns progress into a percent, for example progress 30 gives
					// 80%.
					view.setSelectedSize(value + 50);
				}
			}
		}));
		opacitySlider.setOnSeekBarChangeListener(listener(new IntConsumer() {
			@Override
			public void accept(int value) {
				if (!syncing) {
					view.setSelectedOpacity(value);
				}
			}
		}));
		view.setOnSelectionChanged(new Runnable() {
			@Override
			public void run() {
				updateHint();
			}
		});
		// The selection callback is registered before this call, so any callback the call makes
		// reaches updateHint and fills in the panel.
		view.selectControl(2);
	}

	private int dp(float value) {
		return PortUi.dp(getContext(), value);
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Both children get equal weight, so each takes half the row, with a 6dp gap before the right
	 * one.
	 */
	private LinearLayout buttons(View left, View right) {
		LinearLayout row = new LinearLayout(getContext());
		row.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		row.addView(left, leftParams);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		rightParams.leftMargin = dp(6);
		row.addView(right, rightParams);
		return row;
	}

	private String[] layoutNames() {
		return new String[] {UiText.t("Automatic"),
				UiText.t("Fight"), UiText.t("Menu")};
	}

	/**
	 * The height is the smaller of 340dp and the frame height minus 24dp, but at least 1. At a
	 * density of 2 on a 600px frame, that is min(680, 552) = 552. Before layout, getHeight is 0
	 * and the result falls to 1.
	 */
	private int panelHeight() {
		return Math.max(1, Math.min(dp(340), getHeight() - dp(24)));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		FrameLayout.LayoutParams params =
				(FrameLayout.LayoutParams) panel.getLayoutParams();
		params.width = Math.max(1, Math.min(dp(400), w - dp(24)));
		if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			params.height = panelHeight();
		}
		panel.setLayoutParams(params);
		panel.setTranslationX(0);
		panel.setTranslationY(0);
	}

	/**
	 * Adds child full width with its natural height and a top margin given in dp.
	 */
	private void gap(LinearLayout parent, View child, int top) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(top);
		parent.addView(child, params);
	}

	/**
	 * The label takes the spare width and the value stays right-aligned at its natural width, with
	 * a 28dp-tall seek bar below.
	 */
	private LinearLayout slider(String label, TextView value, SeekBar seek) {
		LinearLayout box = column();
		LinearLayout line = new LinearLayout(getContext());
		TextView text = PortUi.text(getContext(), label, 12, PortUi.TEXT, false);
		text.setSingleLine(true);
		value.setSingleLine(true);
		value.setGravity(Gravity.RIGHT);
		line.addView(text, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		line.addView(value, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		box.addView(line);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(28));
		params.topMargin = dp(3);
		box.addView(seek, params);
		return box;
	}

	/**
	 * Only changes made by the user are forwarded, so setProgress calls from code never reach
	 * change.
	 */
	private static SeekBar.OnSeekBarChangeListener listener(
			final IntConsumer change) {
		return new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seek, int value, boolean user) {
				if (user) {
					change.accept(value);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
		};
	}

	private void updateHint() {
		// The sliders are disabled when nothing is selected but are still filled from the view.
		// SeekBar clamps any progress outside its range.
		syncing = true;
		sizeSlider.setEnabled(view.hasSelection());
		opacitySlider.setEnabled(view.hasSelection());
		sizeSlider.setProgress(view.selectedSizePercent() - 50);
		opacitySlider.setProgress(view.selectedOpacityPercent());
		sizeValue.setText(view.selectedSizePercent() + "%");
		opacityValue.setText(view.selectedOpacityPercent() + "%");
		String selected = view.selectedInfo();
		selectedControl.setText(selected == null
				? UiText.t("Select control")
				: selected + "  \u25be");
		hint.setText(UiText.t("Drag a button to move it"));
		layoutChoice.setText(UiText.t("Layout") + ": "
				+ layoutNames()[view.getLayoutMode()] + "  \u25be");
		syncing = false;
	}

	/**
	 * Shows a dialog to tune one menu button's size and opacity. menuSettings holds fractions,
	 * where 1.0 means 100%. Slider changes only update the labels; menuSettings is written only on
	 * Apply, so Cancel leaves it unchanged.
	 */
	private void editMenuButton(final int index) {
		LinearLayout body = column();
		body.setPadding(dp(20), dp(14), dp(20), dp(14));
		final SeekBar size = new SeekBar(getContext());
		final SeekBar alpha = new SeekBar(getContext());
		size.setMax(170);
		alpha.setMax(100);
		final TextView sizeText = PortUi.text(getContext(), "",
				12, PortUi.GOLD, true);
		final TextView alphaText = PortUi.text(getContext(), "",
				12, PortUi.GOLD, true);
		// A stored size of 1.0 gives round(100) - 50 = 50 as progress, which the label shows as
		// 100%.
		size.setProgress(Math.round(view.menuSettings.size[index] * 100) - 50);
		alpha.setProgress(Math.round(view.menuSettings.alpha[index] * 100));
		body.addView(slider("Size", sizeText, size));
		gap(body, slider("Opacity", alphaText, alpha), 12);
		final Runnable refresh = new Runnable() {
			@Override
			public void run() {
				sizeText.setText(size.getProgress() + 50 + "%");
				alphaText.setText(alpha.getProgress() + "%");
			}
		};
		size.setOnSeekBarChangeListener(listener(new IntConsumer() {
			@Override
			public void accept(int value) {
				refresh.run();
			}
		}));
		alpha.setOnSeekBarChangeListener(listener(new IntConsumer() {
			@Override
			public void accept(int value) {
				refresh.run();
			}
		}));
		// The labels are filled once here because the listeners run only on user changes, not on
		// the setProgress calls above.
		refresh.run();
		for (SeekBar seek : new SeekBar[] {size, alpha}) {
			seek.setProgressTintList(ColorStateList.valueOf(PortUi.GOLD));
			seek.setThumbTintList(ColorStateList.valueOf(PortUi.GOLD));
		}
		String[] names = new String[] {"A", "B",
				UiText.t("D-PAD (grouped)"), "ENTER / START"};
		PortUi.show(PortUi.dialog(getContext())
				.setTitle(UiText.t("Menu buttons") + " \u2022 "
						+ names[index])
				.setView(body).setNegativeButton(UiText.t("Cancel"), null)
				.setPositiveButton(UiText.t("Apply"),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reverses the mapping used when loading, for example progress 50 gives (50 + 50)
				// / 100 = 1.0f.
				view.menuSettings.size[index] = (size.getProgress() + 50) / 100f;
				view.menuSettings.alpha[index] = alpha.getProgress() / 100f;
			}
		}));
	}
}

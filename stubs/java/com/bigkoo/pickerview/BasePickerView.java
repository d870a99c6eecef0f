/*
 * Stand-in for the base of com.bigkoo.pickerview's pickers (Android-PickerView 2.x, not served): the frame that
 * OptionsPickerView and TimePickerView share, here a dialog at the bottom of the screen with a bar (cancel
 * android.R.id.button2, the title, submit android.R.id.button1) above a row of NumberPicker wheels.
 */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

abstract class BasePickerView {
	final Dialog dialog;
	final TextView tvTitle;
	final NumberPicker[] wheels;

	BasePickerView(Context context, int wheelCount) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xFFF5F5F5);
		bar.addView(button(context, android.R.id.button2, "取消"));
		tvTitle = new TextView(context);
		tvTitle.setGravity(Gravity.CENTER);
		bar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(button(context, android.R.id.button1, "确定"));
		root.addView(bar);
		LinearLayout row = new LinearLayout(context);
		wheels = new NumberPicker[wheelCount];
		for (int i = 0; i < wheelCount; i++) {
			wheels[i] = new Wheel(context, i);
			row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(row);
		dialog.setContentView(root);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private Button button(Context context, final int id, String text) {
		Button b = new Button(context);
		b.setId(id);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (id == android.R.id.button1) {
					onSubmit();
				}
			}
		});
		return b;
	}

	/** Shows the wheels as set, and the dialog. */
	public void show() {
		onShow();
		dialog.show();
	}

	abstract void onShow();

	abstract void onSubmit();

	/** A wheel's value changed, by the user or by setValue. */
	void onWheelChanged(int index) {
	}

	/** Fills a wheel with the given texts (one empty row when there are none) and selects the given row. */
	static void fill(NumberPicker wheel, String[] texts, int select, boolean cyclic) {
		if (texts.length == 0) {
			texts = new String[] { "" };
		}
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(texts.length - 1);
		wheel.setDisplayedValues(texts);
		wheel.setWrapSelectorWheel(cyclic);
		wheel.setValue(Math.max(0, Math.min(select, texts.length - 1)));
	}

	private class Wheel extends NumberPicker {
		private final int index;

		Wheel(Context context, int index) {
			super(context);
			this.index = index;
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			setOnValueChangedListener(new OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					onWheelChanged(Wheel.this.index);
				}
			});
		}

		@Override
		public void setValue(int value) {
			super.setValue(value);
			onWheelChanged(index);
		}
	}
}

/*
 * Stand-in for com.bigkoo.pickerview.TimePickerView (Android-PickerView 2.x, not served), in its YEAR_MONTH form:
 * a year wheel over the range set and a month wheel in a dialog; submit answers onTimeSelect with the first day
 * of the chosen month.
 */
package com.bigkoo.pickerview;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
	public enum Type {
		YEAR_MONTH
	}

	private int startYear = 1900;
	private int endYear = 2100;
	private final Calendar time = Calendar.getInstance();
	private boolean cyclic;
	private OnTimeSelectListener timeSelectListener;

	public TimePickerView(Context context, Type type) {
		super(context, 2);
	}

	public void setRange(int startYear, int endYear) {
		this.startYear = startYear;
		this.endYear = endYear;
	}

	public void setTime(Date date) {
		time.setTime(date);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
		this.timeSelectListener = timeSelectListener;
	}

	@Override
	void onShow() {
		String[] years = new String[endYear - startYear + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = (startYear + i) + "年";
		}
		fill(wheels[0], years, time.get(Calendar.YEAR) - startYear, cyclic);
		String[] months = new String[12];
		for (int i = 0; i < 12; i++) {
			months[i] = (i + 1) + "月";
		}
		fill(wheels[1], months, time.get(Calendar.MONTH), cyclic);
	}

	@Override
	void onSubmit() {
		if (timeSelectListener != null) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(startYear + wheels[0].getValue(), wheels[1].getValue(), 1);
			timeSelectListener.onTimeSelect(c.getTime());
		}
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}
}

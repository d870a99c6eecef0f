/*
 * Stand-in for com.bigkoo.pickerview.OptionsPickerView (Android-PickerView 2.x, not served): one-level options,
 * or three linked levels (a list, a list per item of the first, a list per item of the second), on NumberPicker
 * wheels in a dialog; each row shows its item's toString(); a choice at one level refills the levels below;
 * submit answers onOptionsSelect with the chosen index of each level (0 for a level not shown).
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
	private ArrayList<T> options1Items;
	private ArrayList<ArrayList<T>> options2Items;
	private ArrayList<ArrayList<ArrayList<T>>> options3Items;
	private final boolean[] cyclic = new boolean[3];
	private final int[] selectOptions = new int[3];
	private OnOptionsSelectListener optionsSelectListener;

	public OptionsPickerView(Context context) {
		super(context, 3);
	}

	public void setPicker(ArrayList<T> optionsItems) {
		setPicker(optionsItems, null, null, false);
	}

	/** The levels are always linked here (the app passes linkage true). */
	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
			ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage) {
		this.options1Items = options1Items;
		this.options2Items = options2Items;
		this.options3Items = options3Items;
		wheels[1].setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
		wheels[2].setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setCyclic(boolean cyclic) {
		setCyclic(cyclic, cyclic, cyclic);
	}

	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
		cyclic[0] = cyclic1;
		cyclic[1] = cyclic2;
		cyclic[2] = cyclic3;
	}

	public void setSelectOptions(int option1) {
		setSelectOptions(option1, 0, 0);
	}

	public void setSelectOptions(int option1, int option2, int option3) {
		selectOptions[0] = option1;
		selectOptions[1] = option2;
		selectOptions[2] = option3;
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
		this.optionsSelectListener = optionsSelectListener;
	}

	@Override
	void onShow() {
		for (int level = 0; level < 3; level++) {
			fillLevel(level, selectOptions[level]);
		}
	}

	@Override
	void onWheelChanged(int index) {
		if (index < 2 && options2Items != null) {
			fillLevel(index + 1, 0);
		}
	}

	private void fillLevel(int level, int select) {
		List<T> items = level == 0 ? options1Items
				: level == 1 ? item(options2Items, wheels[0].getValue())
				: item(item(options3Items, wheels[0].getValue()), wheels[1].getValue());
		String[] texts = new String[items == null ? 0 : items.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = String.valueOf(items.get(i));
		}
		fill(wheels[level], texts, select, cyclic[level]);
	}

	private static <E> E item(List<E> list, int index) {
		return list == null || index >= list.size() ? null : list.get(index);
	}

	@Override
	void onSubmit() {
		if (optionsSelectListener != null) {
			optionsSelectListener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue());
		}
	}

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}
}

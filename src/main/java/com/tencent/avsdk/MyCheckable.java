package com.tencent.avsdk;

/**
 * A checked state that starts as given; toggle() flips it and reports the new state.
 */
public abstract class MyCheckable {
    private boolean mChecked;

    public MyCheckable(boolean checked) {
        mChecked = checked;
    }

    public void toggle() {
        mChecked = !mChecked;
        onCheckedChanged(mChecked);
    }

    protected abstract void onCheckedChanged(boolean isChecked);
}

/*
 * Stand-in for com.lee.wheel.widget.SelectTimeDialog, a library class that is not served to this
 * build. Written from its callers (TrackSearchActivity, PlaybackSearchActivity) with framework
 * NumberPickers: it picks a date (year, month 1-12, day) in date mode, otherwise a time (hour,
 * minute, second). OK hands the three numbers to the listener on the UI thread; cancel hands
 * nothing.
 */
package com.lee.wheel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SelectTimeDialog extends Dialog {

    public interface SelectTimeListener {
        void onSelectTime(int numOne, int numTwo, int numThree);
    }

    private final SelectTimeListener mListener;
    private boolean mDateMode;
    private final int[] mValues = new int[3];
    private final NumberPicker[] mPickers = new NumberPicker[3];

    public SelectTimeDialog(Context context, SelectTimeListener listener, String title) {
        super(context);
        mListener = listener;
        setTitle(title);
    }

    /**
     * true: year / month (1-12) / day; false (default): hour / minute / second.
     */
    public void setMode(boolean dateMode) {
        mDateMode = dateMode;
    }

    public void setTime(int numOne, int numTwo, int numThree) {
        mValues[0] = numOne;
        mValues[1] = numTwo;
        mValues[2] = numThree;
    }

    public void showSelectTime() {
        Context context = getContext();
        LinearLayout pickers = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            mPickers[i] = new NumberPicker(context);
            pickers.addView(mPickers[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (mDateMode) {
            setRange(0, 1970, 2100);
            setRange(1, 1, 12);
            setRange(2, 1, daysOfMonth());
            NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mPickers[2].setMaxValue(daysOfMonth());
                }
            };
            mPickers[0].setOnValueChangedListener(fixDays);
            mPickers[1].setOnValueChangedListener(fixDays);
        } else {
            setRange(0, 0, 23);
            setRange(1, 0, 59);
            setRange(2, 0, 59);
        }

        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onSelectTime(mPickers[0].getValue(), mPickers[1].getValue(), mPickers[2].getValue());
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pickers);
        root.addView(buttons);
        setContentView(root);
        show();
    }

    private void setRange(int index, int min, int max) {
        NumberPicker picker = mPickers[index];
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, mValues[index])));
    }

    /**
     * Days in the month shown by the year and month pickers.
     */
    private int daysOfMonth() {
        return new GregorianCalendar(mPickers[0].getValue(), mPickers[1].getValue() - 1, 1)
                .getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}

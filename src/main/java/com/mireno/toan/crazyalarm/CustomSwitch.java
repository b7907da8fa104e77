/*
 * Builds a labelled toggle in code: a FrameLayout holds a clickable RelativeLayout with a TextView
 * label and a toggle button, and a tap anywhere in the container flips the toggle. The toggle is a
 * tinted SwitchCompat above API 14 and a plain CheckBox otherwise, and both are used through the
 * CompoundButton type. The label text and starting state come from the android:text and
 * android:checked attributes set in XML. isChecked, setChecked and setText pass through to the
 * inner views.
 */
package com.mireno.toan.crazyalarm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomSwitch extends FrameLayout {

    private CompoundButton toggleButton;
    private TextView label;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleButton.toggle();
            }
        });
        container.setBackgroundResource(R.drawable.view_touch_selector);

        // A value above 14 means API 15 and later take the switch branch.
        if (Build.VERSION.SDK_INT > 14)
        {
            toggleButton = new SwitchCompat(context);
            ((SwitchCompat) toggleButton).setTrackDrawable(getResources().getDrawable(R.drawable.switch_my_track_detail));
            ((SwitchCompat) toggleButton).setThumbDrawable(getResources().getDrawable(R.drawable.switch_mythumb_detail));
            /* change switch color*/
            int blue = Color.parseColor("#C8E2B1");
            int mycolor = Color.WHITE;
            int gray = Color.GRAY;
            int colorTextState = Color.DKGRAY;
            ColorStateList thumbState = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[] {} }, new int[]{ mycolor, colorTextState });
            ColorStateList trackState = new ColorStateList( new int[][]{new int[]{android.R.attr.state_checked}, new int[] {}, }, new int[]{ blue, gray });
            ((SwitchCompat) toggleButton).setTrackTintList(trackState);
            ((SwitchCompat) toggleButton).setThumbTintList(thumbState);
        }
        else
            toggleButton = new CheckBox(context);

        // The fixed ids 1 and 2 let the RelativeLayout rules refer to the toggle and the label;
        // they are unique only within this container.
        toggleButton.setId(1);
        toggleButton.setText("");

        RelativeLayout.LayoutParams toggleButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // RelativeLayout margins are in pixels, so these values are not scaled for screen density.
        toggleButtonLayoutParams.topMargin = 16;
        toggleButtonLayoutParams.bottomMargin = 16;
        toggleButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toggleButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Anchored on the label's id 2, this lines up the toggle's right edge with the label's
        // right edge.
        toggleButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 2);


        label = new TextView(context);
        label.setId(2);
        label.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.leftMargin = 8;
        // Puts the label's text baseline on the toggle's baseline.
        labelLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, 1);

        View seperator = new View(context);
        // The separator has zero size, sits below the toggle and takes no space.
        RelativeLayout.LayoutParams seperatorLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        seperatorLayoutParams.addRule(RelativeLayout.BELOW, toggleButton.getId());

        container.addView(label, labelLayoutParams);
        container.addView(toggleButton, toggleButtonLayoutParams);
        container.addView(seperator, seperatorLayoutParams);
        addView(container);


        // The TypedArray follows the order of the requested array: index 0 is text and index 1 is
        // checked, which defaults to false when absent.
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, new int[] {android.R.attr.text, android.R.attr.checked}, 0, 0);

        try {
            label.setText(attributes.getText(0));
            toggleButton.setChecked(attributes.getBoolean(1, false));
        }
        finally {
            // Calling recycle in finally releases the array even if a setter throws.
            attributes.recycle();
        }
    }

    public boolean isChecked() {
        return toggleButton.isChecked();
    }

    public void setChecked(boolean checked) {
        toggleButton.setChecked(checked);
    }

    public void setText(String text) {
        label.setText(text);
    }
}

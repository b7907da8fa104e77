// Stand-in for the LoopView wheel picker (not served here): a looping wheel that draws the selected
// item in the centre with its neighbours above and below; a vertical drag moves the selection one
// item per row height, wrapping round at both ends.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> items = new ArrayList<>();
    private int selected;
    private int centerTextColor = Color.WHITE;
    private float textSize;
    private float lastY;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setItems(List<String> items) {
        this.items = items;
        setCurrentPosition(selected);
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        selected = items.isEmpty() ? 0 : Math.floorMod(position, items.size());
        invalidate();
    }

    public int getSelectedItem() {
        return selected;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size * getResources().getDisplayMetrics().scaledDensity;
        invalidate();
    }

    private float rowHeight() {
        return textSize * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty())
            return;
        paint.setTextSize(textSize);
        float centerY = getHeight() / 2f + textSize / 3;
        int rows = (int) (getHeight() / rowHeight() / 2) + 1;
        for (int offset = -rows; offset <= rows; offset++) {
            paint.setColor(offset == 0 ? centerTextColor : Color.GRAY);
            String text = items.get(Math.floorMod(selected + offset, items.size()));
            canvas.drawText(text, getWidth() / 2f, centerY + offset * rowHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the next item into the centre, dragging down the previous one.
                int steps = (int) ((lastY - event.getY()) / rowHeight());
                if (steps != 0) {
                    lastY -= steps * rowHeight();
                    setCurrentPosition(selected + steps);
                }
                return true;
            default:
                return true;
        }
    }
}

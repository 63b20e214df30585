/*
 * Stand-in for the FloatingActionButton library, which no reachable registry serves: a round
 * button filled with its colour, its drawable centred on it. Clicks go through the View's own
 * click handling (android:onClick in the layout).
 */
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable drawable;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        if (drawable != null) {
            int left = (width - drawable.getIntrinsicWidth()) / 2;
            int top = (height - drawable.getIntrinsicHeight()) / 2;
            drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
    }
}

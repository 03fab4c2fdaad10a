/*
 * Image view clipped to a rounded rectangle, with an optional stroked border of the same shape
 * that is rebuilt on every draw.
 */
package com.quabetra.spider.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    private final Path mPath = new Path();
    private final RectF mRect = new RectF();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float width) {
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float border = mBorderPaint.getStrokeWidth();
        // A tenth of the width on both axes: a view 200 wide gets 20 px corners.
        float radius = getWidth() / 10f;
        // Inset by half the stroke so the centred stroke stays inside the view: a border of 4 on
        // 200 by 100 gives 2, 2, 198, 98.
        mRect.set(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2);
        mPath.reset();
        mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mPath);
        super.onDraw(canvas);
        canvas.restore();
        // A stroke width of 0 would still draw a hairline, so the border is skipped until a width
        // is set.
        if (border > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }
}

/*
 * Draws progress as an arc that starts at the top and runs clockwise inside a square that fits the
 * space it is given. Stroke width, progress, color, min and max come from XML attributes, with the
 * field values as defaults. Setters repaint, and the stroke and color setters also request a new
 * layout. animateProgress eases the value to a target through the progress property.
 */
package com.alviren.symmetryblue2.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.alviren.symmetryblue2.R;

public class CircleProgressBar extends View {
    /**
     * Pixels once read through getDimension; the default of 4 is also pixels.
     */
    private float strokeWidth = 4;
    /**
     * Same scale as max; 0 draws nothing.
     */
    private float progress = 0;
    private int max = 100;
    private int min = 0;
    private int color = Color.rgb(88,89,91);
    private RectF bounds;
    private Paint paint;

    public CircleProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    /**
     * bounds is created here but filled in onMeasure. The paint is set up after the attributes are
     * read so it uses the XML values.
     */
    private void init(Context context, AttributeSet attributeSet) {
        bounds = new RectF();
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attributeSet, R.styleable.CircleProgressBar, 0, 0);

        // Indices into the CircleProgressBar styleable attributes
        try {
            strokeWidth = a.getDimension(R.styleable.CircleProgressBar_strokeWidth, strokeWidth);
            progress = a.getFloat(R.styleable.CircleProgressBar_progress, progress);
            color = a.getInt(R.styleable.CircleProgressBar_progressColor, color);
            min = a.getInt(R.styleable.CircleProgressBar_min, min);
            max = a.getInt(R.styleable.CircleProgressBar_max, max);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    public void animateProgress(float targetProgress, long msTime){
        // ObjectAnimator finds setProgress and getProgress by the name "progress", so renaming
        // them breaks the animation. With one target value, it starts from the current progress.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", targetProgress);
        animator.setDuration(msTime);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: progress 25 and max 100 give 90 degrees, a quarter ring. Angle -90 is the top,
        // and a positive sweep runs clockwise; a sweep of 360 or more draws the full ring.
        float sweepAngle = 360F * progress/max;
        canvas.drawArc(bounds, -90, sweepAngle, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minDimension;

        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the suggested minimum
        // for UNSPECIFIED.
        int minHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int minWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Example: 300 by 200 available gives a 200 by 200 view.
        minDimension = Math.min(minWidth, minHeight);
        setMeasuredDimension(minDimension, minDimension);

        // The stroke is centered on the path, so insetting by half the stroke keeps it inside the
        // view. Example: stroke 4 and side 200 give bounds from 2 to 198.
        bounds.set(
                strokeWidth /2,
                strokeWidth /2,
                minDimension - (strokeWidth /2),
                minDimension - (strokeWidth /2));
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
        requestLayout();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
        invalidate();
        // bounds is only recomputed in onMeasure, so a new stroke width needs a layout pass to
        // keep the ring inside the view.
        requestLayout();
    }
}

// Stand-in for circleprogress' DonutProgress: a ring with a finished arc for progress out of 100.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.app.fotogis.R;

public class DonutProgress extends View {
    /**
     * Progress is fixed out of 100 here, whereas the library's DonutProgress has a settable
     * maximum (setMax and the donut_max attribute).
     */
    private static final float MAX = 100f;

    private float progress;
    private int startingDegree;
    private boolean showText = true;
    private int finishedStrokeColor;
    private int unfinishedStrokeColor;
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DonutProgress, defStyleAttr, 0);
        try {
            progress = a.getFloat(R.styleable.DonutProgress_donut_progress, 0f);
            startingDegree = a.getInt(R.styleable.DonutProgress_donut_circle_starting_degree, 0);
            showText = a.getBoolean(R.styleable.DonutProgress_donut_show_text, true);
            finishedStrokeColor = a.getColor(R.styleable.DonutProgress_donut_finished_color, Color.rgb(66, 145, 241));
            unfinishedStrokeColor = a.getColor(R.styleable.DonutProgress_donut_unfinished_color, Color.rgb(204, 204, 204));
            finishedStrokeWidth = a.getDimension(R.styleable.DonutProgress_donut_finished_stroke_width, 10 * density);
            unfinishedStrokeWidth = a.getDimension(R.styleable.DonutProgress_donut_unfinished_stroke_width, 10 * density);
        } finally {
            a.recycle();
        }
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Out of 100; values outside 0..100 are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(MAX, progress));
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedStrokeWidth = width;
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedStrokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = Math.max(finishedStrokeWidth, unfinishedStrokeWidth);
        float radius = (size - stroke) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float sweep = progress / MAX * 360f;
        finishedPaint.setColor(finishedStrokeColor);
        finishedPaint.setStrokeWidth(finishedStrokeWidth);
        unfinishedPaint.setColor(unfinishedStrokeColor);
        unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
        canvas.drawArc(oval, startingDegree + sweep, 360f - sweep, false, unfinishedPaint);
        canvas.drawArc(oval, startingDegree, sweep, false, finishedPaint);

        if (showText) {
            // The text here follows the finished colour and stays at 18sp, whereas the library has
            // its own text colour and size (donut_text_color, donut_text_size).
            textPaint.setColor(finishedStrokeColor);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(Math.round(progress) + "%", cx, baseline, textPaint);
        }
    }
}

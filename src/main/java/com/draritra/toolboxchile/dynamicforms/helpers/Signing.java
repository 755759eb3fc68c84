package com.draritra.toolboxchile.dynamicforms.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: the finger draws black strokes on a white area. save() renders the strokes into
 * the bitmap that getBitmap() returns; the listener hears true once a stroke exists and false
 * after clearCanvas().
 */
public class Signing extends View {

    public interface OnDrawEventListener {
        void onDraw(boolean drawEnable);
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private OnDrawEventListener onDrawEventListener;

    public Signing(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
        setBackgroundColor(Color.WHITE);
    }

    public void setOnDrawEventListener(OnDrawEventListener listener) {
        this.onDrawEventListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Inside a scrolling screen the strokes stay with the pad.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                if (onDrawEventListener != null) onDrawEventListener.onDraw(true);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Renders the strokes on white into the bitmap; an unmeasured view gets a 400x200 one. */
    public void save() {
        int width = getWidth() > 0 ? getWidth() : 400;
        int height = getHeight() > 0 ? getHeight() : 200;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void clearCanvas() {
        path.reset();
        bitmap = null;
        invalidate();
        if (onDrawEventListener != null) onDrawEventListener.onDraw(false);
    }
}

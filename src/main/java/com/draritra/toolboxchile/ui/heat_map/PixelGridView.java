/*
 * A view that stacks three screen-sized bitmaps: a fixed background grid drawn once in init, then
 * a points layer and a zones layer. Other code draws into those layers through the getters or
 * replaces them through the setters. Each redraw paints grid, points and zones in that order, so
 * zones cover points. All sizes come from the display metrics of the hosting Activity.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class PixelGridView extends View {

    /**
     * Grid spacing in dp, which getScreenDimensions converts into GAP_WIDTH_PIXEL for the current
     * density.
     */
    public static final int GAP_WIDTH_DP = 30;
    private float GAP_WIDTH_PIXEL;
    private Paint paint ;

    private Bitmap mZonasBitmap; // this is what we are going to draw on
    private Bitmap mPointsBitmap; // this is what we are going to draw on
    private Bitmap mGridBitmap; // this is what we are going to draw on

    private Canvas mGridCanvas; // this is what we are going to draw with

    private int screenWidth;
    private int screenHeight;


    public Bitmap getmZonasBitmap() {
        return mZonasBitmap;
    }

    public void setmZonasBitmap(Bitmap mZonasBitmap) {
        this.mZonasBitmap = mZonasBitmap;
    }

    public Bitmap getmPointsBitmap() {
        return mPointsBitmap;
    }

    public void setmPointsBitmap(Bitmap mPointsBitmap) {
        this.mPointsBitmap = mPointsBitmap;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * densityDpi divided by 160 gives the scale, so 30 dp at 480 dpi becomes 90 px.
     */
    public static float convertDpToPixel(float dp,Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public PixelGridView(Context context) {
        super(context);
        init(context);
    }

    public PixelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PixelGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PixelGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void init(Context context) {

        paint = new Paint();
        paint.setColor(Color.LTGRAY);

        // The size fields and the gap stay zero until this runs, so it must come before the
        // bitmaps are created and before the grid loops run.
        getScreenDimensions();

        // mZonasBitmap holds the drawn zones
        mZonasBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        // mPointsBitmap holds the drawn points
        mPointsBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        // mGridBitmap holds the background grid
        mGridBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        mGridCanvas = new Canvas(mGridBitmap);

        // Alternate thick and thin lines
        int contador = 0;
        // Lines start at 0 and alternate in width: even-indexed lines are 2 px wide and odd ones
        // use stroke 0, which draws as a one-pixel hairline. At 90 px spacing on a 1080 px width,
        // this gives 13 vertical lines.
        for (float y = 0; y <= screenHeight; y += GAP_WIDTH_PIXEL) {
            if(contador % 2 == 0){
                paint.setStrokeWidth(2);
            }else paint.setStrokeWidth(0);

            mGridCanvas.drawLine(0, y, screenWidth, y, paint);
            contador += 1;
        }
        int contador2 = 0;
        for (float x = 0; x <= screenWidth; x += GAP_WIDTH_PIXEL) {
            if(contador2 % 2 == 0){
                paint.setStrokeWidth(2);
            }else paint.setStrokeWidth(0);
            mGridCanvas.drawLine(x, 0, x, screenHeight, paint);
            contador2 += 1;
        }

    }

    /**
     * The context is cast to Activity, so a view built from any other context throws
     * ClassCastException.
     */
    private void getScreenDimensions() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        GAP_WIDTH_PIXEL = convertDpToPixel(GAP_WIDTH_DP, getContext());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshes the size fields and the gap on each layout pass, while the bitmaps keep the
        // size they were given in init.
        getScreenDimensions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The draw order sets the stacking: grid at the bottom, points above it, zones on top.
        canvas.drawBitmap(mGridBitmap, 0, 0, null);
        canvas.drawBitmap(mPointsBitmap, 0, 0, null);
        canvas.drawBitmap(mZonasBitmap, 0, 0, null);

    }


}

/*
 * Draws heat-map points for the recommendation pages and routes each page's grid view and data to
 * the fragment. drawPoints builds a 150x150 marker and a full-screen blurred halo coloured by
 * level. It stacks the marker on the halo and composites the result onto the grid view's points
 * bitmap. It then optionally stamps a zone label onto the grid's zones bitmap and invalidates the
 * root view. getLevelByRssi picks 2.4 GHz or 5 GHz RSSI bounds from the application globals based
 * on the current Wi-Fi frequency. Page position 0 selects the router handlers, 1 the Wi-Fi
 * repeater handlers, and any other value the cable repeater handlers.
 */
package com.draritra.toolboxchile.ui.heat_map.recomendation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import androidx.lifecycle.ViewModel;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.ui.heat_map.PixelGridView;
import com.draritra.toolboxchile.utils.Funciones;

import org.json.JSONObject;

public class RecomendationPageViewModel extends ViewModel {

    private static final String RECOMENDATION = "RECOMENDACION";
    /**
     * Halo colours indexed by level: red at 0, yellow at 1 to 3, teal at 4. A level outside 0..4
     * throws ArrayIndexOutOfBoundsException in createImageBlur, and the array length (5) is the
     * level count passed to calculateSignalLevel.
     */
    private static final int colors[] = {
            Color.rgb(244, 67, 54), Color.rgb(255, 235, 59),
            Color.rgb(255, 235, 59), Color.rgb(255, 235, 59),
            Color.rgb(0, 150, 136)};
    private Context mContext;
    private Globales globales;

    public RecomendationPageViewModel(Context mContext) {
        this.mContext = mContext;
        // The cast requires the application object to be Globales, which holds the RSSI bounds
        // read in getLevelByRssi.
        globales = (Globales) mContext.getApplicationContext();
    }

    public void drawPoints(float posX, float posY, int level, int rssi, int pointNumber, float zoneX,
                                  float zoneY, String zone, View rootView, String markerType, PixelGridView gridView) {
        // The marker is 150x150, so subtracting half its width and height below centres it on
        // (posX, posY), e.g. drawn at posX - 75.
        Bitmap img = createImageRounded(150, 150, String.valueOf(pointNumber),
                level, rssi, markerType);
        float radius = 150;

        // The halo layer is as large as the grid screen so the circle keeps its on-screen position
        // and the whole layer can be drawn at 0,0.
        Bitmap circleBitmap = createImageBlur(gridView.getScreenWidth(),
                gridView.getScreenHeight(), posX, posY, radius, level);
        Canvas canvas = new Canvas(circleBitmap);
        canvas.drawBitmap(img, posX - (img.getWidth() / 2), posY - (img.getHeight() / 2), null);

        Bitmap mPointsBitmap = gridView.getmPointsBitmap();
        Canvas tempCanvas = new Canvas(mPointsBitmap);
        // Drawing into the grid's own bitmap accumulates points across calls, so earlier points
        // stay under newer ones.
        tempCanvas.drawBitmap(circleBitmap, 0, 0, null);

        // A label is drawn only when both zone coordinates are non-zero and zone is non-empty, so
        // a zone with x or y exactly 0 gets no label. zone must not be null.
        if (zoneX != 0 && zoneY != 0 && !zone.isEmpty()) {

            int width = 160;

            // Labels longer than ten characters get the wider box, e.g. a 12-character name gets
            // width 280 instead of 160.
            if (zone.length() > 10) {
                width = 280;
            }
            int height = 60;

            Bitmap mZonasBitmap = gridView.getmZonasBitmap();

            Bitmap bitmap = createZona(width, height, zone);
            Canvas zonasCanvas = new Canvas(mZonasBitmap);
            zonasCanvas.drawBitmap(bitmap, zoneX, zoneY, null);
        }

        // The bitmaps were changed directly, so invalidate is needed for the view to redraw and
        // show them.
        rootView.invalidate();

    }

    public Bitmap createImageRounded(int width, int height,
                                            String name, int level, int rssi, String markerType) {
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);

        // markerType must not be null. Only an exact match of "RECOMENDACION" gives the red "R" marker.
        // Anything else gets a grey marker showing name.
        if (markerType.equals(RECOMENDATION)) {
            p.setColor(Color.RED);
        } else {
            p.setColor(Color.GRAY);
        }
        // All text y-values are offsets from the centre 75: level at 51 sits above the 20px disc,
        // the label at 81 sits inside it, and RSSI at 130 sits below it.
        canvas.drawCircle(image.getWidth() / 2, image.getHeight() / 2, 20, p);

        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(18);
        paintText.setTextAlign(Paint.Align.CENTER);
        if (markerType.equals(RECOMENDATION)) {
            canvas.drawText("R", image.getWidth() / 2, (image.getHeight() / 2) + 6, paintText);
        } else {
            canvas.drawText(name, image.getWidth() / 2, (image.getHeight() / 2) + 6, paintText);
        }

        Paint paintTextRssi = new Paint();
        paintTextRssi.setColor(Color.BLACK);
        paintTextRssi.setTextSize(26);
        paintTextRssi.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("RSSI: " + rssi, image.getWidth() / 2, (image.getHeight() / 2) + 55, paintTextRssi);

        Paint paintTextLevel = new Paint();
        paintTextLevel.setColor(Color.WHITE);
        paintTextLevel.setTextSize(22);
        paintTextLevel.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("LEVEL: " + level, image.getWidth() / 2, (image.getHeight() / 2) - 24, paintTextLevel);


        return image;
    }

    public Bitmap createZona(int width, int height, String nombre) {
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLUE);
        // setAlpha after setColor replaces the colour's alpha, leaving the box partly transparent.
        p.setAlpha(200);
        RectF rect = new RectF(0, 0, 0 + width, 0 + height);
        int radius = 10;
        canvas.drawRoundRect(rect, radius, radius, p);

        Paint paintText = new Paint();
        paintText.setColor(Color.WHITE);
        paintText.setTextSize(26);
        paintText.setTextAlign(Paint.Align.CENTER);
        // The baseline at height/2 + 6 (36 for a 60px box) roughly centres the 26px text
        // vertically.
        canvas.drawText(nombre, image.getWidth() / 2, (image.getHeight() / 2) + 6, paintText);

        return image;
    }

    public Bitmap createImageBlur(int width, int height, float posX, float posY, float radius, int level) {
        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors[level]);
        // Alpha 100 keeps overlapping halos see-through once they are composited onto the points
        // bitmap.
        paint.setAlpha(100);

        canvas.drawCircle(posX, posY, radius, paint);

        // A RenderScript context is created for each call and destroyed after the copy, so nothing
        // is kept between points.
        RenderScript rs = RenderScript.create(mContext,
                RenderScript.ContextType.NORMAL);

        Bitmap outBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                image.getConfig());

        Allocation tmpIn = Allocation.createFromBitmap(rs, image);
        Allocation tmpFiltered = Allocation.createTyped(rs, tmpIn.getType());
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // 25 is the largest radius ScriptIntrinsicBlur accepts. It softens the edge of the circle
        // drawn above, whose radius is a separate parameter.
        theIntrinsic.setRadius(25);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpFiltered);
        tmpFiltered.copyTo(outBitmap);
        rs.destroy();

        return outBitmap;
    }

    public void setPixelView(RecomendationFragment fragment, int position, PixelGridView mView) {
        // Any position other than 0 or 1, including a negative one, goes to the cable-repeater
        // grid.
        if (position == 0) {
            fragment.setGridViewRouter(mView);
        } else if (position == 1) {
            fragment.setGridViewRepWifi(mView);
        } else {
            fragment.setGridViewRepCable(mView);
        }
    }

    public void setData(RecomendationFragment fragment, int position, JSONObject dataRecomend) {
        // Uses the same position mapping as setPixelView.
        if (position == 0) {
            fragment.setPointBitmapRouter(dataRecomend);
        } else if (position == 1) {
            fragment.setPointBitmapRepWifi(dataRecomend);
        } else {
            fragment.setPointBitmapRepCable(dataRecomend);
        }
    }

    public boolean isGHz5(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int frequency = wifiInfo.getFrequency();
        // getFrequency reports MHz. For example, 2437 (a 2.4 GHz channel) returns false and 5180
        // returns true.
        return frequency > 2500;
    }

    /**
     * Integer.parseInt throws NumberFormatException if a stored bound is not a plain integer
     * string.
     */
    public int getLevelByRssi( int rssi) {
        int level;
        if (isGHz5(mContext)) {
            level = Funciones.calculateSignalLevel(rssi, colors.length, Integer.parseInt(globales.getRssiMin5()), Integer.parseInt(globales.getRssiMax5()));
        } else {
            level =Funciones.calculateSignalLevel(rssi, colors.length, Integer.parseInt(globales.getRssiMin24()), Integer.parseInt(globales.getRssiMax24()));
        }
        return level;
    }
}

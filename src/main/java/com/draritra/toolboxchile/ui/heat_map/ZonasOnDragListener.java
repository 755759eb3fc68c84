/*
 * Lets the user drop plain-text labels onto a PixelGridView floor plan, asks for extra text where
 * a label needs it, and stores and paints each placed label. Every label lives in one "zone"
 * string in the single record whose NAME is "ZoNaS", with each entry written as "x;y;label!".
 * saveLabel appends to that string and getCountByLabel parses it back to number repeated labels. A
 * drop of the hm_btn03 label is first checked against the RSSI of the nearest measured point from
 * the fragment, and is rejected with an alert if that RSSI is too weak. After each save the
 * fragment is told a label exists and its router and label controls are disabled.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;

import java.util.List;

public class ZonasOnDragListener implements View.OnDragListener {

    private Context context;
    /**
     * Supplies the measured points and the base counters, and receives the label flag and enable
     * states after each save.
     */
    private HeatMapFragment fragment;

    public ZonasOnDragListener(Context context, HeatMapFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Only plain-text drags are accepted; any other drag breaks out to return false,
                // so this view gets no further events for it.
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return true;
                }
                break;
            // Returning true for enter, location and exit keeps the drag alive over the grid
            // without any visual feedback.
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DROP:
                ClipData clipData = event.getClipData();
                if (clipData.getItemCount() > 0) {
                    // Only the first clip item is read; its text is the touched view's tag, as set
                    // by ZonasOnTouchListener.
                    String dragDropString = clipData.getItemAt(0).getText().toString();
                    // A drop on any other kind of view is still consumed (true is returned) but
                    // nothing is saved.
                    if (view instanceof PixelGridView) {
                        // checkForValidRouter returns true for every label except hm_btn03, so
                        // only that label can be rejected here.
                        if (checkForValidRouter(dragDropString, event.getX(), event.getY())) {
                            // hm_btn07 asks for free text, hm_btn03 and hm_btn08 ask for a spinner
                            // option, hm_btn04 and hm_btn05 get a number suffix, and all others
                            // are saved as they are.
                            if (dragDropString.equals(context.getString(R.string.hm_btn07))) {
                                showOtherLabelDialog(view, event.getX(), event.getY());
                            } else if (dragDropString.equals(context.getString(R.string.hm_btn03)) || dragDropString.equals(context.getString(R.string.hm_btn08))) {
                                showRouterDialog(view, event.getX(), event.getY(), dragDropString);
                            } else if (dragDropString.equals(context.getString(R.string.hm_btn04)) || dragDropString.equals(context.getString(R.string.hm_btn05))) {
                                // For example, if the counter for hm_btn04 is 1 and two stored
                                // entries contain that label, getCountByLabel gives 3 and the
                                // saved name is the label followed by " 3".
                                String name = dragDropString + " " + getCountByLabel(dragDropString);
                                saveLabel(view, event.getX(), event.getY(), name);
                            } else {
                                saveLabel(view, event.getX(), event.getY(), dragDropString);
                            }

                        } else {
                            // The placement is refused: only an accept button is shown and nothing
                            // is stored or drawn.
                            Funciones.makeAlert(context, context.getString(R.string.title_aviso),
                                    context.getString(R.string.msg_error_router_label), false)
                                    .setPositiveButton(context.getString(R.string.action_accept), null)
                                    .show();
                        }
                    }
                    return true;
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // The drop result is read but not used; true is returned whether or not the drop
                // succeeded.
                event.getResult();
                return true;
            default:
                break;
        }
        // Reached for unhandled actions, for a drag start that is not plain text, and for a drop
        // with no clip items.
        return false;
    }

    /**
     * Shows a non-cancelable dialog with a spinner. On save, the chosen option is joined to the
     * dragged label with a space and saved at the drop point; cancel stores nothing.
     */
    private void showRouterDialog(View view, float coordX, float coordy, String dragDropString) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_router_options);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Spinner spinner = dialog.findViewById(R.id.spnOptions);

        Button btnCancel = dialog.findViewById(R.id.btnSaveCancelar);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnSave = dialog.findViewById(R.id.btnSaveGuardar);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it closes even if saving then fails.
                dialog.dismiss();

                String dragDropStringRouter = dragDropString + " " + spinner.getSelectedItem().toString();
                saveLabel(view, coordX, coordy, dragDropStringRouter);
            }
        });

        dialog.show();
    }

    /**
     * Shows a non-cancelable dialog that asks for a free-text label. The dialog stays open until a
     * non-empty name is saved or the user cancels.
     */
    private void showOtherLabelDialog(View view, float coordX, float coordy) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_other_label_point);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextInputEditText etName = dialog.findViewById(R.id.etChangeLabelName);

        Button btnCancel = dialog.findViewById(R.id.btnSaveCancelar);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnSave = dialog.findViewById(R.id.btnSaveGuardar);
        // Inside this handler the clicked button is v, so the view passed to saveLabel is still
        // the outer grid view.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ';' and '!' are removed because they separate the fields and the entries of the
                // stored zone string; left in, they would break how saved entries are parsed.
                String name = etName.getText().toString().replace(";", "").replace("!", "");

                // A name that is empty after stripping, such as one typed as ";!", only shows a
                // toast and leaves the dialog open.
                if(name.isEmpty()){
                    Toast.makeText(context, "El nombre no debe estar vacío", Toast.LENGTH_SHORT).show();
                } else {
                    saveLabel(view, coordX, coordy, name);
                    dialog.dismiss();
                }

            }
        });

        dialog.show();
    }

    /**
     * Persists one label entry, then draws it at the drop point. The caller must pass the
     * PixelGridView the drop landed on, because it is cast without a check.
     */
    private void saveLabel(View view, float coordX, float coordy, String label) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(Contract.Record.CONTENT_URI, null, "NAME = 'ZoNaS'", null, null);

        // With no record yet, one is inserted with this first entry; for example, x=120.5, y=40.0
        // and label "A" give "120.5;40.0;A!".
        if (c.getCount() == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("NAME", "ZoNaS");
            contentValues.put("zone", coordX + ";" + coordy + ";" + label + "!");

            contentResolver.insert(Contract.Record.CONTENT_URI, contentValues);
        } else {
            // Only the first matching row is read and extended.
            c.moveToNext();

            // Append the new label to the stored zones
            ContentValues contentValues = new ContentValues();
            // The new entry is appended to the existing string, so entries keep their drop order
            // and the string only grows.
            contentValues.put("zone", c.getString(c.getColumnIndex("zone")) + coordX + ";" + coordy + ";" + label + "!");

            contentResolver.update(Contract.Record.CONTENT_URI, contentValues, "NAME = 'ZoNaS'", null);
        }
        c.close();

        PixelGridView pixelGridView = (PixelGridView) view;
        Bitmap image = pixelGridView.getmZonasBitmap();
        // Draws straight onto the grid's zones bitmap; setting it back and calling invalidate
        // makes the view redraw with the new box.
        Canvas canvas = new Canvas(image);

        // Labels longer than 10 characters get a wider box: a 12-character label gets 280 px, and
        // "A" gets 160 px, both 60 px tall.
        int width = label.length() > 10 ? 280 : 160;
        Bitmap zonaBitmap = createZona(width, 60, label);

        // The box's top-left corner sits at the drop point, so the box hangs down and to the right
        // of where the user released it.
        canvas.drawBitmap(zonaBitmap, coordX, coordy, null);

        pixelGridView.setmZonasBitmap(image);
        pixelGridView.invalidate();

        fragment.setFlagLabel(true);

        fragment.enableRouter(false);
        fragment.enableLabels(false);
    }

    /**
     * Builds a blue box at alpha 200 of 255 with 10 px rounded corners and white 26 px text. The
     * text is centered at width/2 and its baseline is at height/2+6; for a 280×60 box that is
     * x=140 and baseline y=36. Text wider than the box is clipped at the bitmap edges.
     */
    public Bitmap createZona(int width, int height, String text) {
        Bitmap mbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mbitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLUE);
        paint.setAlpha(200);

        RectF rect = new RectF(0, 0, 0+width, 0+height);
        canvas.drawRoundRect(rect, 10, 10, paint);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(26);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, width/2, height/2+6, paint);

        return mbitmap;
    }

    /**
     * Accepts every label except hm_btn03. That label is accepted only if the measured point
     * nearest the drop point has an RSSI at least as high as the minimum router RSSI for the
     * current band.
     */
    private boolean checkForValidRouter(String dragDropString, float x, float y) {
        if(!dragDropString.equals(context.getString(R.string.hm_btn03))) return true;

        Globales globales = (Globales)context.getApplicationContext();

        // Both thresholds are stored as strings in Globales; a non-numeric value throws
        // NumberFormatException here.
        int rssi5g = Integer.parseInt(globales.getRssiMinRouter5Ghz());
        int rssi2g = Integer.parseInt(globales.getRssiMinRouter24Ghz());
        // Starts larger than any on-screen distance, so the first point always becomes the
        // nearest.
        double minDistance = 999999999;
        int indexMinDistancePoint = 0;

        List<PointBitmap> mPoints = fragment.getmPoints();

        // With no measured points there is nothing to compare against, so the placement is
        // accepted.
        if (mPoints.size() > 0) {
            // Find the measured point closest to the drop position
            for (int i = 0; i < mPoints.size(); i++) {
                PointBitmap point = mPoints.get(i);
                double distance = Funciones.distance(x, point.getTouchX(), y, point.getTouchY());
                // The strict comparison keeps the earliest point when two points are equally near.
                if (distance < minDistance) {
                    minDistance = distance;
                    indexMinDistancePoint = i;
                }
            }

            int realRouterRssi = fragment.getmPoints().get(indexMinDistancePoint).getRssi();

            // The 5 GHz threshold is used when Funciones.isWifi5ghz reports a 5 GHz connection,
            // otherwise the 2.4 GHz one; for example, an RSSI of -70 with a minimum of -65 is
            // rejected.
            if (Funciones.isWifi5ghz(context)) {
                if (realRouterRssi < rssi5g)
                    return false;
            } else {
                if (realRouterRssi < rssi2g)
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the fragment's counter for this label (getCountDorm for hm_btn04, getCountBath
     * otherwise) plus one for each stored entry whose label field contains this label.
     */
    private int getCountByLabel(String label) {
        int count = 0;
        if(label.equals(context.getString(R.string.hm_btn04))) {
            count = fragment.getCountDorm();
        } else {
            count = fragment.getCountBath();
        }

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Contract.Record.CONTENT_URI, null, "NAME = 'ZoNaS'", null, null);

        if (c.getCount() == 0) {
            c.close();
            return count;
        }

        c.moveToNext();

        String zones = c.getString(c.getColumnIndex("zone"));
        // String.split drops the trailing empty piece after the last '!', so each element is one
        // complete "x;y;label" entry.
        String[] arrZones = zones.split("!");

        for (String zone : arrZones) {
            String[] coords = zone.split(";");
            // contains also matches numbered entries such as the label followed by " 2", which is
            // how earlier copies are counted.
            if(coords[2].contains(label)) count++;
        }

        c.close();

        return count;
    }
}

/*
 * Feeds a list of image attachments to a list view, one row per DataImage, showing a thumbnail, a
 * numbered name, the size in MB and a delete button. Thumbnails are decoded in background tasks
 * and stored in the DataImage objects. Each task calls notifyDataSetChanged when it finishes, so
 * rows redraw and show the bitmap in place of the spinner. A delete removes the matching answer
 * from FormActivity, drops the item from the shared list, asks FormFragment to refresh that
 * question's images, and closes the images dialog once the list is empty. Deleting only works when
 * the context passed in is a FormActivity.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.dynamicforms.FormFragment;
import com.draritra.toolboxchile.dynamicforms.data.DataImage;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private ArrayList<DataImage> dataSet;
    Context context;
    /**
     * Reference to this adapter for the anonymous AsyncTask, because inside the task "this" means
     * the task.
     */
    ImageAdapter imageAdapter;

    public ImageAdapter(ArrayList<DataImage> data, Context context) {
        this.dataSet = data;
        this.context = context;
        this.imageAdapter = this;
    }

    @Override
    public int getCount() {
        // The list is shared with the caller, so the count reflects removals made by the delete
        // button right away.
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift down when an earlier item is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final DataImage dataModel = dataSet.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no recycled row is available. The layout is then inflated and
        // its child views cached in a ViewHolder kept as the tag. Recycled rows reuse that holder
        // and skip the findViewById calls.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.image_row_item, parent, false);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.size = (TextView) convertView.findViewById(R.id.size);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.loader);

            convertView.setTag(viewHolder);

            // Each time a new row is inflated, this starts one background decode for every item in
            // the list, not just this row. The results land in the shared DataImage objects.
            for(final DataImage item : dataSet){
                new AsyncTask<DataImage, Void, Void>(){

                    @Override
                    protected Void doInBackground(DataImage... params) {
                        // Decodes a reduced thumbnail off the main thread. resizeBitmap explains
                        // how the sample size is chosen.
                        Bitmap img = resizeBitmap(params[0].getPath(), 100, 100);
                        params[0].setBitmap(img);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // onPostExecute runs on the main thread, so redrawing here is allowed.
                        // getView then finds the bitmap set and hides the spinner.
                        imageAdapter.notifyDataSetChanged();

                    }
                }.execute(item);
            }

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.progressBar.setVisibility(View.VISIBLE);
        // Rows are numbered from 1, so position 0 shows the name followed by " 1".
        viewHolder.name.setText(dataModel.getName() + " " + (position + 1));
        viewHolder.size.setText(dataModel.getSize() + " MB");
        viewHolder.position = position;
        viewHolder.pathImage = dataModel.getPath();

        // Until the background decode fills in the bitmap, the row shows no image and a visible
        // spinner. Clearing the image matters for recycled rows, which would otherwise keep
        // another item's picture.
        if(dataModel.getBitmap() != null){
            viewHolder.image.setImageBitmap(dataModel.getBitmap());
            viewHolder.progressBar.setVisibility(View.GONE);
        }else{
            viewHolder.image.setImageBitmap(null);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }

        // SET EVENTS
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // GET INSTANCE OF THE ACTIVITY AND FRAGMENT
                FormActivity formActivity = (FormActivity) context;
                FormFragment formFragment = formActivity.formFragment;

                // GET THE QUESTION ID REFERENCE
                int questionId = dataSet.get(position).getQuestionId();

                // REMOVE THE ANSWER FROM THE ANSWER LIST
                formActivity.removeAnswerById(dataSet.get(position).getAnswerId());

                // REMOVE THE IMAGE FROM THE IMAGE LIST
                dataSet.remove(position);

                // NOTIFY THE ADAPTER
                notifyDataSetChanged();

                // REFRESH THE IMAGE CONTENT
                formFragment.refreshImageQuestion(questionId);

                // The position used in this listener is the one the row had when it was bound.
                // notifyDataSetChanged rebinds the rows with updated positions after each removal.
                if(dataSet.isEmpty()){
                    formFragment.imagesQuestionDialog.dismiss();
                }

            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView name;
        TextView size;
        ImageButton deleteButton;
        ProgressBar progressBar;

        int position;
        String pathImage;
    }

    /**
     * Decodes the file twice. The first pass uses inJustDecodeBounds to read only width and
     * height. The second decodes for real with inSampleSize set to the smaller of the width and
     * height ratios, so neither side drops below the target. Example: a 4000x3000 photo with a
     * 100x100 target gives min(40, 30) = 30, and the decoder rounds that down to the power of two
     * 16, giving about 250x188.
     */
    public Bitmap resizeBitmap(String photoPath, int targetW, int targetH) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        /* Figure out which way needs to be reduced less */
        int scaleFactor = 1;
        if ((targetW > 0) || (targetH > 0)) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        /* Set bitmap options to scale the image decode target */
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(photoPath, bmOptions);
    }
}

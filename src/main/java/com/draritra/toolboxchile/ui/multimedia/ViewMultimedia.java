/*
 * Plays the heat map tutorial video, streamed from the URL held in Globales, with a
 * MediaController for playback controls. The intent's "title" extra becomes the toolbar title.
 * When no usable URL is stored, the activity shows a toast and closes without loading any video.
 */
package com.draritra.toolboxchile.ui.multimedia;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

/**
 * Reproduce el video tutorial del mapa de calor (URL_VIDEO_TUTORIAL de la configuración Wi-Fi).
 * Extra "title": título de la pantalla.
 */
public class ViewMultimedia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_multimedia);
        Toolbar toolbar = findViewById(R.id.toolbarMultimedia);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String url = ((Globales) getApplicationContext()).getHeatMapTutorialUrl();
        // "noexiste" is the stored default until the Wi-Fi configuration is loaded.
        if (url == null || url.isEmpty() || url.equals("noexiste")) {
            Toast.makeText(this, R.string.msg_video_no_disponible, Toast.LENGTH_LONG).show();
            // finish only schedules the close, so without this return the video setup below would
            // still run with the missing URL.
            finish();
            return;
        }
        VideoView video = findViewById(R.id.vvMultimedia);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(video);
        video.setMediaController(controller);
        video.setVideoURI(Uri.parse(url));
        // Returning true marks the error as handled, so VideoView shows no system error dialog and
        // calls no completion listener. Only the toast appears, and the screen stays open.
        video.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, R.string.msg_video_no_disponible, Toast.LENGTH_LONG).show();
            return true;
        });
        video.start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back and closes this screen.
        onBackPressed();
        return true;
    }
}

/*
 * Shows the text of a push notification and, when the launching intent does not mark it as read,
 * starts ControlNotificacionTask for its id. The text comes from the "message" extra, else from
 * "contenido_notificacion", else a fixed notice.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.tasks.ControlNotificacionTask;
import com.draritra.toolboxchile.utils.ThemeUtils;

public class ExpandNotificationActivity extends AppCompatActivity {

    private TextView txt_not;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window is created with the chosen theme.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expand_notification);

        Toolbar myToolBar = (Toolbar) findViewById(R.id.notificationToolbar) ;
        setSupportActionBar(myToolBar);
        ActionBar actionBar = getSupportActionBar() ;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mContext = this;
        txt_not 		= (TextView) findViewById(R.id.txt_not);

        String pushBody = getIntent().getStringExtra("contenido_notificacion");
        String idNoti = getIntent().getStringExtra("id_notificacion");
        boolean readNoti = getIntent().getBooleanExtra("status_notificacion",false);

        // A missing status extra counts as unread, so the task also runs when no id extra was
        // passed.
        if ( !readNoti )
            new ControlNotificacionTask(mContext, idNoti).execute();

        String msg = getIntent().getStringExtra("message");

        // A non-empty "message" extra takes priority over the push body.
        if ( msg!=null && (!msg.isEmpty()) )
            txt_not.setText( msg );
        else
            if ( pushBody!=null && (!pushBody.isEmpty()) )
                txt_not.setText( pushBody );
            else
                txt_not.setText("No se cargó el mensaje");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}

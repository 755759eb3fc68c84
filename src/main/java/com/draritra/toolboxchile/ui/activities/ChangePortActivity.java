package com.draritra.toolboxchile.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.ui.fragments.ChangePortListFragment;
import com.draritra.toolboxchile.ui.fragments.ChangePortResultFragment;
import com.draritra.toolboxchile.utils.ThemeUtils;

/**
 * Change of the DSL port ("Planta Interna"). Opened with a "CurrentPetition" it lists the ports
 * available for that petition; opened from the change-port or change-modulation notification it
 * shows the result: "ResultTitle" is the title and "ResultMessage" the ReturnResponse JSON of the
 * push, handed to the result page as a ReturnResponse.
 */
public class ChangePortActivity extends AppCompatActivity {

    @BindView(R.id.changePortToolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_port);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Fragment fragment;
            if (extras.containsKey("ResultMessage")) {
                getSupportActionBar().setTitle(extras.getString("ResultTitle", "Cambio de Puerto"));
                Bundle args = new Bundle();
                args.putSerializable("ResultMessage", new Gson().fromJson(extras.getString("ResultMessage"), ReturnResponse.class));
                fragment = ChangePortResultFragment.newInstance(args);
            } else {
                getSupportActionBar().setTitle("Cambio de Puerto");
                fragment = ChangePortListFragment.newInstance(extras);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.changePortContainer, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The port details dialog sits on the back stack; Up closes it first.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
        return true;
    }
}

/*
 * Full-screen dialog that shows port and MDF details as HTML, with a titled toolbar and a close
 * icon. onCreate applies the full-screen style. onViewCreated binds views with ButterKnife,
 * installs the toolbar on the host activity and fills both text views from the
 * "DetailsContentPort" and "DetailsContentMdf" arguments. onStart stretches the window to match
 * its parent, and both toolbar items and the close button pop the back stack.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.ui.activities.ChangePortActivity;

public class FullscreenDialogPortDetails extends DialogFragment {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_content_port)
    TextView tvContentPort;
    @BindView(R.id.tv_content_mdf)
    TextView tvContentMdf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullscreenDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fullscreen_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, because initToolbar and the setText calls below use the bound
        // fields.
        ButterKnife.bind(this, view);

        initToolbar();

        if (getArguments() != null) {
            String detailsContentPort = getArguments().getString("DetailsContentPort");
            String detailsContentMdf = getArguments().getString("DetailsContentMdf");

            tvContentPort.setText(Html.fromHtml(detailsContentPort));
            tvContentMdf.setText(Html.fromHtml(detailsContentMdf));
        }
    }

    private void initToolbar() {
        // The host must be a ChangePortActivity, because this cast throws ClassCastException for
        // any other activity.
        ChangePortActivity activity = (ChangePortActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle("Detalles del puerto");
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
            }
        }
    }

    private void closeFullscreenDialog() {
        // Closing pops the fragment manager's latest back-stack entry instead of dismissing the
        // dialog directly.
        if (getFragmentManager() != null) getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up/close icon, closes the dialog before the default
        // handling runs.
        closeFullscreenDialog();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The window is resized after super.onStart, and both the dialog and its window are
        // checked for null first.
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Bound to the close button through the binding class's debounced click listener.
     */
    @OnClick(R.id.btn_close)
    public void closeDialog() {
        closeFullscreenDialog();
    }
}

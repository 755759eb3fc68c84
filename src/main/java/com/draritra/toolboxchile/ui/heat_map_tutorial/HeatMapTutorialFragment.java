/*
 * Shows the heat-map tutorial step of the guided flow inside LivActivity. The step has a GIF
 * preview, a button that opens the tutorial video screen, and a button that submits this step. The
 * LivResponse passed in the arguments supplies the answer value and the IDs that
 * InstructionsFlowStepTask sends. The task's callback then swaps in the next fragment or shows an
 * error, retry or restart dialog. mContext is cast to LivActivity throughout, so the fragment must
 * be hosted by that activity.
 */
package com.draritra.toolboxchile.ui.heat_map_tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.LivUtil;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.multimedia.ViewMultimedia;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.List;

public class HeatMapTutorialFragment extends Fragment implements View.OnClickListener {

    private Context mContext;
    private Globales globales;
    private ImageView gifImageView;
    private Button btnTutorial, btnNext;

    private LivResponse livResponse;

    private String btnValue, idUser;

    public static HeatMapTutorialFragment newInstance(Bundle arguments){
        HeatMapTutorialFragment fragment=new HeatMapTutorialFragment();
        // Always sets a bundle, so getArguments is non-null afterwards. A bundle without the
        // LivResponse key still leaves livResponse null.
        fragment.setArguments((arguments!=null)? arguments: new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The casts to LivActivity here and in every handler need the host activity to be a
        // LivActivity, or a ClassCastException follows.
        mContext=getActivity();
        globales = (Globales) mContext.getApplicationContext();
        // The device ID is sent as the user ID with each step submission.
        idUser=Funciones.getDeviceId(mContext);
        if (getArguments() != null) {
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
        ((LivActivity)mContext).setToolbarTitle("Tutorial Mapa de Calor");

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables the support, cancel-flow and client-info menu inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // Inflate layout for fragment
        View view=inflater.inflate(R.layout.fragment_heat_map_tutorial,container,false);
        initView(view);

        return view;
    }

    private void initView(View view) {
        gifImageView=view.findViewById(R.id.ivTutorialGif);
        btnTutorial=view.findViewById(R.id.btnTutorialGo);
        btnTutorial.setOnClickListener(this);
        btnNext=view.findViewById(R.id.btnTutorialNext);
        btnNext.setOnClickListener(this);

        loadGif();
    }

    private void loadGif() {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        Glide.with(mContext).load(globales.getHeatMapGif())
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(gifImageView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs livResponse to be set and to hold at least one possible answer. Otherwise this
        // throws as soon as the view is created.
        initResponseOptionsView(livResponse.getSendPossibleAnswer());

    }

    private void initResponseOptionsView(List<SendPossibleAnswer> sendPossibleAnswer) {
        // Only the first answer's value is kept, and it is the value btnTutorialNext submits.
        btnValue=sendPossibleAnswer.get(0).getValue();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        inflater.inflate(R.menu.menu_cancel_flow, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_support:
                ((LivActivity) mContext).openSupportDialog();
                break;
            case R.id.menu_cancel_flow:
                // Confirming clears the stored flow data and restarts the flow from the beginning.
                // Cancel only closes the dialog.
                Funciones.makeAlert(mContext,
                        getString(R.string.title_aviso),
                        getString(R.string.msg_confirm_cancel_flow),
                        false).setPositiveButton(getString(R.string.action_accept),
                        (dialog, which) -> {
                            ((LivActivity) mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        }).setNegativeButton(getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        }).show();
                break;
            case R.id.menu_info_client:
                ((LivActivity) mContext).getDatosCliente();
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnTutorialNext:
                instructionsFlowSteps();
                break;
            case R.id.btnTutorialGo:
                // Opens the multimedia screen with only a title extra.
                Intent intent=new Intent(mContext, ViewMultimedia.class);
                intent.putExtra("title",getString(R.string.title_tutorial_heatmap));
                startActivity(intent);
                break;
        }
    }

    private void instructionsFlowSteps(){

        ((LivActivity)mContext).showProgressDialog("Continuando...");
        InstructionsFlowStepTask instructionsFlowStepTask = new InstructionsFlowStepTask(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object obj,String msg) {
                switch (result)
                {
                    case "0":
                        ((LivActivity)mContext).dismissProgressDialog();
                        LivResponse livResponse=(LivResponse) obj;
                        // tipoId 0 ends the flow and 1 to 3 load the fragment LivUtil picks. Any
                        // other value dismisses the spinner without navigating.
                        switch (livResponse.getTipoId())
                        {
                            case 0:
                                Bundle bundle=new Bundle();
                                bundle.putSerializable("LivResponse",livResponse);
                                ((LivActivity) mContext).selectFragment(EndFragment.newInstance(bundle),false);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                Bundle bundle2=new Bundle();
                                bundle2.putSerializable("LivResponse",livResponse);
                                ((LivActivity) mContext).selectFragment(LivUtil.getLivFragment(livResponse),false);
                                break;
                        }
                        break;
                    case "1": //ERROR
                        // The error dialog appears only while the spinner is still showing, so an
                        // error arriving after it was dismissed elsewhere shows nothing.
                        if (((LivActivity)mContext).getProgressDialog().isShowing()) {
                            ((LivActivity)mContext).dismissProgressDialog();
                            Funciones.makeAlert(mContext,"Atención",msg,false)
                                    .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                        dialog.dismiss();
                                        // Retry re-runs the whole submission with the same answer,
                                        // IDs and freshly read location.
                                        instructionsFlowSteps();
                                    })
                                    .setPositiveButton(mContext.getString(R.string.action_accept), (dialog, which) -> {
                                        dialog.dismiss();
                                        ((LivActivity)mContext).clearLivData();
                                        ((LivActivity)mContext).iniciarLiv();
                                    }).create().show();
                        }
                        break;
                    // On timeout the activity's timeout flag is reset and only a retry is offered.
                    // This dialog has no button that leaves the flow.
                    case "2": //TIMEDOUT
                        ((LivActivity)mContext).setTimeout(false);
                        ((LivActivity)mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext,"Atención",msg,false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    instructionsFlowSteps();
                                }).create().show();
                        break;
                    // A reload request offers only accept, which wipes the flow data and restarts
                    // the flow.
                    case "-1": //RELOAD FLOW
                        ((LivActivity)mContext).dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(msg);
                        builder.setPositiveButton(
                                R.string.action_accept,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((LivActivity)mContext).clearLivData();
                                        ((LivActivity)mContext).iniciarLiv();
                                    }
                                });
                        builder.show();
                        break;
                }
            }

        });

        // Arguments are positional and must keep this order. btnValue is the answer taken in
        // onViewCreated, and latitude and longitude are read from the activity at call time.
        instructionsFlowStepTask.execute(
                mContext,
                idUser,
                livResponse.getIdWorkflowEvent(),
                livResponse.getIdLiv().toString(),
                livResponse.getIdLivDetail().toString(),
                btnValue,
                "",
                null,
                livResponse.getSendRequestType(),
                String.valueOf(((LivActivity)mContext).getLatitude()) ,
                String.valueOf(((LivActivity)mContext).getLongitude()),
                livResponse.getIdFlow(),
                null,
                livResponse.getTipoContentFormId(),
                ((LivActivity)mContext).getHeaderId()
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and again on every resume, so the app name set here replaces the
        // tutorial title set in onCreate.
        initToolbar();
    }

    private void initToolbar() {
        ((LivActivity)mContext).setToolbarTitle(getString(R.string.app_name));
    }
}

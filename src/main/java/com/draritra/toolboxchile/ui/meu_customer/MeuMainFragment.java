/*
 * Shows the Meu Customer menu inside LivActivity, with a single start button, or route, chat and
 * token buttons once the tour is active. Clicks check background-location permission and
 * high-accuracy GPS before handing off to MeuMainViewModel, and check shared flags in Globales
 * before opening the token screen or the chat. While the fragment is resumed, ChatViewModel stays
 * connected and its chat list is observed to light the chat badge. onPause disconnects it. Every
 * cast of the host to LivActivity means the fragment works only inside that activity.
 */
package com.draritra.toolboxchile.ui.meu_customer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatActivity;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatEntity;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatViewModel;
import com.draritra.toolboxchile.ui.meu_customer.meu_map.MeuMapFragment;
import com.draritra.toolboxchile.ui.meu_customer.token.MeuTokenFragment;
import com.draritra.toolboxchile.utils.ChatCallback;
import com.draritra.toolboxchile.utils.Funciones;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.Objects;

public class MeuMainFragment extends Fragment implements ChatCallback {
    private MeuMainViewModel viewModel;
    private ChatViewModel chatViewModel;
    private Context mContext;
    private Activity activity;
    public static final String MEU_ACTION = "meuAction";
    public static final String MEU_ACTION_TOKEN = "MEU_TOKEN";
    private LinearLayout llIniciar;
    private LinearLayout llRuta;
    private LinearLayout llChat;
    private LinearLayout llToken;
    private TextView tvMeuRecorrido;
    private TextView tvMeuToken;
    private Fragment fragment;
    private Globales globales;
    private ImageView ivTokenNot;
    private ImageView ivChatNot;
    private LiveData<List<ChatEntity>> chatsLiveData;
    /**
     * Holds -1 until the first chat list arrives after a resume. That first list only records a
     * baseline, so existing messages never light the badge.
     */
    private int lastChatCount = -1;

    /**
     * Código que se usa para una nueva verisón de Android para los permisos de GPS y
     * acceso a gps en Background o si la app está en un segundo plano
     */
    public static final int ACCESS_BACKGROUND_LOCATION = 22114;

    /**
     * LIV Response de la última ejecución.
     */
    private LivResponse livResponse;

    /**
     * A null args leaves the arguments unset, so onCreate finds no "LivResponse" and livResponse
     * stays null.
     */
    public static MeuMainFragment newInstance(Bundle args) {
        MeuMainFragment fragment = new MeuMainFragment();

        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            // Read once here and passed unchanged to MeuMapFragment by the route button, so it may
            // be null if the creator gave no bundle.
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_meu_main, container, false);
        // The context fields are filled here rather than in onAttach, so they are null until the
        // view is first created.
        mContext = getActivity();
        activity = getActivity();
        fragment = this;
        globales = (Globales) mContext.getApplicationContext();

        viewModel = new MeuMainViewModel(activity, fragment, mContext, globales);
        chatViewModel = new ChatViewModel(Objects.requireNonNull(getActivity()).getApplication());

        ((LivActivity) mContext).isLivExecuting = false;
        ((LivActivity) activity).setToolbarTitle("Meu Customer");
        // Without this call Android would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        initView(mView);

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);

        // Ocultar menú para seleccionar actividad
        MenuItem itemReinit = menu.getItem(0);
        // Items are hidden by position, so menu_cancel_flow must keep at least five items in this
        // order, or getItem throws.
        itemReinit.setVisible(false);

        MenuItem itemSync = menu.getItem(4);
        itemSync.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the support item is handled here, and every selection still falls through to the
        // superclass.
        if (item.getItemId() == R.id.menu_support) {
            ((LivActivity) activity).openSupportDialog();
        }

        return super.onOptionsItemSelected(item);
    }


    public void restart() {
        ((LivActivity) activity).clearLivData();
        ((LivActivity) activity).iniciarLiv();
    }

    private void initView(View mView) {
        llIniciar = mView.findViewById(R.id.llMeuRecorrido);
        llRuta = mView.findViewById(R.id.llMeuRuta);
        llChat = mView.findViewById(R.id.llMeuChat);
        llToken = mView.findViewById(R.id.llMeuToken);
        ivTokenNot = mView.findViewById(R.id.ivTokeNot);
        ivChatNot = mView.findViewById(R.id.ivChatNot);
        tvMeuToken = mView.findViewById(R.id.tvMeuToken);
        tvMeuRecorrido = mView.findViewById(R.id.tvMeuRecorrido);

        // Checks run in a fixed order: background location access, then high-accuracy GPS, and
        // only then does the view model fetch route resources. A failed check shows a dialog and
        // stops.
        llIniciar.setOnClickListener(v -> {
            boolean hasAccess = viewModel.checkBackgroundLocationAccess();

            if (!hasAccess) {
                Funciones.makeAlert(mContext, "Atención", globales.getMsgAlwaysAllowLocation(), false)
                        .setPositiveButton("Aceptar", (dialog, which) -> {
                            // The request code lets the permission result callback tell this
                            // request apart from others.
                            ActivityCompat.requestPermissions((LivActivity) mContext,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    ACCESS_BACKGROUND_LOCATION);
                        }).create().show();
            } else {

                boolean locationEnabled = viewModel.checkForHighAccuracyGps();

                if (!locationEnabled) {
                    Funciones.makeAlert(mContext, mContext.getString(R.string.title_aviso), getString(R.string.msg_gps_high_accuracy), false)
                            .setPositiveButton(mContext.getString(R.string.action_accept), (dialog, which) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).show();
                } else {
                    viewModel.getResourcesRouteActivities();
                }
            }
        });

        llRuta.setOnClickListener(v -> {
            Bundle args = new Bundle();

            // The LivResponse from this fragment's arguments is forwarded as-is, and the map
            // fragment is pushed on the back stack so Back returns here.
            args.putSerializable("LivResponse", livResponse);
            ((LivActivity) activity).selectFragment(MeuMapFragment.newInstance(args), true);
        });

        llToken.setOnClickListener(v -> {
            // The token screen needs an active tour. Opening it clears the token notification flag
            // first.
            if (!globales.getMeuCustomerActive()) {
                Funciones.makeAlert(mContext, "Aviso", getString(R.string.msg_debe_iniciar_recorrido), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {

                        }).show();
            } else {
                globales.setMeuCustomTokenNotification(false);

                ((LivActivity) mContext).selectFragment(MeuTokenFragment.newInstance(), true);
            }
        });

        llChat.setOnClickListener(v -> {
            // The chat needs an active tour and a routing key in Globales. A null key shows the
            // chat-not-started alert instead.
            if (!globales.getMeuCustomerActive()) {
                Funciones.makeAlert(mContext, "Aviso", getString(R.string.msg_debe_iniciar_recorrido), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {

                        }).show();
            } else if (globales.getChatRoutingKey() == null) {
                // Validar que el chat ha sido inicializado
                Funciones.makeAlert(mContext, "Aviso", getString(R.string.msg_chat_no_iniciado), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {

                        }).show();
            } else {
                // The flag is cleared and the badges refreshed before the chat opens, so the chat
                // badge is already hidden on return.
                globales.setMeuCustomChatNotification(false);
                checkNotificationStatus();
                Intent intent = new Intent(mContext, ChatActivity.class);

                intent.putExtra("routeKey", globales.getChatRoutingKey());
                startActivity(intent);
            }
        });

        // The layout follows the shared active flag. An active tour restarts geo-referencing and
        // GPS tracking each time this view is built, for example when coming back from the back
        // stack.
        boolean meuCustomActive = globales.getMeuCustomerActive();

        changeButtonDesign(meuCustomActive);

        // Si ya está en ejecución
        if (meuCustomActive) {
            ((LivActivity) activity).iniciarGeoReferenciacion();
            ((LivActivity) activity).iniciarGpsTracker();
            changeButtonDesign(true);
        } else {
            // No está en ejecución, pero ¿Se ha presionado "Comenzar" antes?
            Cursor livCursor = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, // URI
                    null, // Return all columns
                    null, null,
                    BaseColumns._ID + " DESC LIMIT 1"); // El último registro que insertamos

            // Only the newest Liv row, by descending _ID, decides whether an interrupted run can
            // be continued.
            livCursor.moveToFirst();

            // Si existe un Liv
            if (livCursor.getCount() > 0) {
                String livStatus = livCursor.getString(livCursor.getColumnIndex("status"));

                // Only the status "Started" changes the screen. Any other status keeps the start
                // button with the permission checks set above.
                if (livStatus.equals("Started")) {
                    changeButtonDesign(false);

                    // This listener replaces the one set at the start of initView, so "Continuar"
                    // calls viewModel.continua() without the location checks.
                    llIniciar.setOnClickListener(v -> {
                        viewModel.continua();
                    });

                    tvMeuRecorrido.setText("Continuar");
                }
            }

            livCursor.close();
        }
    }

    /**
     * Refreshes both badges from Globales flags. The token text is updated only while the token
     * notification flag is set, and otherwise keeps its last value.
     */
    public void checkNotificationStatus() {
        if (globales.isMeuCustomTokenNotification()) {
            ivTokenNot.setVisibility(View.VISIBLE);
            tvMeuToken.setText(globales.getMeuCustomerToken());
        } else {
            ivTokenNot.setVisibility(View.INVISIBLE);
        }

        if (globales.isMeuCustomChatNotification()) {
            ivChatNot.setVisibility(View.VISIBLE);
        } else {
            ivChatNot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Active shows route, chat and token and hides start, while inactive shows only start. If
     * tracking is unavailable, token and chat are then forced hidden, so an active tour shows only
     * the route button.
     */
    private void changeButtonDesign(boolean meuCustomActive) {
        if (meuCustomActive) {
            llIniciar.setVisibility(View.GONE);
            llRuta.setVisibility(View.VISIBLE);
            llChat.setVisibility(View.VISIBLE);
            llToken.setVisibility(View.VISIBLE);
        } else {
            llIniciar.setVisibility(View.VISIBLE);
            llRuta.setVisibility(View.GONE);
            llChat.setVisibility(View.GONE);
            llToken.setVisibility(View.GONE);
        }

        if (!globales.getTrackingAvailable()) {
            llToken.setVisibility(View.GONE);
            llChat.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        // The chat connects only when both the routing key and the technician name are set.
        // Otherwise no chat observer is attached on this resume.
        if (globales.getChatRoutingKey() != null && globales.getTechnicianName() != null) {
            chatViewModel.connect(globales.getTechnicianName(), globales.getChatRoutingKey(), this);

            // Resetting the count and dropping the previous observer keeps repeated resumes from
            // stacking observers or flagging old messages as new.
            lastChatCount = -1;
            if (chatsLiveData != null) {
                chatsLiveData.removeObservers(getViewLifecycleOwner());
            }
            chatsLiveData = chatViewModel.getChats(globales.getChatRoutingKey());
            chatsLiveData.observe(getViewLifecycleOwner(), chatMessages -> {
                if (chatMessages != null) {
                    // For example, the first emission after resume has 3 messages, which sets the
                    // count to 3 with no badge. A later emission of 4 shows the badge and stores
                    // 4. An equal size changes nothing.
                    if (chatMessages.size() != lastChatCount && lastChatCount != -1) {
                        ivChatNot.setVisibility(View.VISIBLE);

                        lastChatCount = chatMessages.size();
                    }
                }

                // This records the baseline on the first non-null list, including an empty one,
                // which sets it to 0.
                if(chatMessages != null && lastChatCount == -1){
                    lastChatCount = chatMessages.size();
                }

            });
        }

        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The disconnect runs on every pause, even when onResume skipped connecting because the
        // chat keys were missing.
        chatViewModel.disconnect();
        super.onPause();
    }


    @Override
    public void receiveMessage(ChatMessage message) {
        // Null or empty messages are ignored. Others are shown as a long toast prefixed with
        // "Cliente dice: ".
        if (message != null && message.getContent() != null && !message.getContent().equals("")) {
            String msgChat = "Cliente dice: " + message.getContent();

            Toast.makeText(mContext, msgChat, Toast.LENGTH_LONG).show();
        }
    }
}

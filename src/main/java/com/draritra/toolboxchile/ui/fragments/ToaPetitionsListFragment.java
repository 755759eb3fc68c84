/*
 * Shows the technician's petitions in an expandable list grouped under headers, and reloads them
 * with GetContingencyPetitionsTask on every resume and on any options-menu tap. A successful load
 * stores the sorted headers, the adapter, whether any petition is in process, and the oldest item.
 * The list listeners read that shared state to keep one group open and to decide whether a tapped
 * child may be opened. Opening a child fetches its details with GetContingencyPetitionDetailsTask
 * and hands a serialized Petition to the host RutaActivity. Both tasks share one progress dialog,
 * which exists only after onViewCreated.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ToaPetitionsListAdapter;
import com.draritra.toolboxchile.contingencia.DataProvider;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Header;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.PetitionsListInfo;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.GetContingencyPetitionDetailsTask;
import com.draritra.toolboxchile.tasks.GetContingencyPetitionsTask;
import com.draritra.toolboxchile.ui.activities.RutaActivity;
import com.draritra.toolboxchile.utils.Funciones;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ToaPetitionsListFragment extends Fragment {
    /**
     * Set on each successful load when DataProvider reports at least one petition in process;
     * while true, children with status "1" or "3" cannot be opened.
     */
    private boolean petitionInProcess = false;
    /**
     * The item DataProvider reports as oldest after the last load; in contingency mode it is the
     * only status "1" child that may be opened, matched with equals.
     */
    private ToaPetitionItem oldestPetitionItem;
    private Context mContext;
    /**
     * Headers sorted by position; this same list is given to the adapter, so index i here is group
     * i of the ExpandableListView. Null until the first load with status "0".
     */
    private List<Header> items;
    private ToaPetitionsListAdapter adapter;

    @BindView(R.id.ll_petitions)
    LinearLayout llPetitions;
    @BindView(R.id.tv_petitions_title)
    TextView tvPetitionsTitle;
    @BindView(R.id.elv_toa_petitions)
    ExpandableListView elvToaPetitions;
    @BindView(R.id.tv_empty_list)
    TextView tvEmptyList;
    /**
     * Taken from the host in onCreate; used for the technician name and for switching to the
     * details fragment.
     */
    private RutaActivity activity;
    private MaterialDialog materialDialog;

    public static ToaPetitionsListFragment newInstance(Bundle bundle) {
        ToaPetitionsListFragment fragment = new ToaPetitionsListFragment();
        // A null bundle becomes an empty one, so the arguments are always set.
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the refresh menu.
        setHasOptionsMenu(true);
        mContext = getContext();
        // Throws ClassCastException if the host is not a RutaActivity.
        activity = (RutaActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_contingency_petitions_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before any task can run: showProgressDialog uses it without a null check, and
        // onResume, which starts the first load, comes after onViewCreated.
        materialDialog = Funciones.createProgressDialog(mContext, "");
        ButterKnife.bind(this, view);
        initViews();
    }

    private void initViews() {
        elvToaPetitions.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Matches headers by getPosition rather than by list index, then collapses every
                // other group so at most one stays open, and records the state in each Header's
                // collapsed flag.
                Header selectedHeader = (Header) adapter.getGroup(groupPosition);

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getPosition() != selectedHeader.getPosition()) {
                        elvToaPetitions.collapseGroup(i);
                        items.get(i).setCollapsed(true);
                    } else {
                        items.get(i).setCollapsed(false);
                    }
                }

                // Refreshes the list after the flags change.
                adapter.notifyDataSetChanged();
            }
        });

        elvToaPetitions.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                Header selectedHeader = (Header) adapter.getGroup(groupPosition);

                for (int i = 0; i < items.size(); i++) {
                    // Only the collapsed header's flag changes; the loop stops at the first header
                    // with the same position.
                    if (items.get(i).getPosition() == selectedHeader.getPosition()) {
                        items.get(i).setCollapsed(true);
                        break;
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });

        elvToaPetitions.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final ToaPetitionItem toaPetitionItem = (ToaPetitionItem) adapter.getChild(groupPosition, childPosition);
                final String statusId = toaPetitionItem.getStatusId();

                // While a petition is in process, statuses "1" and "3" are blocked, and returning
                // false leaves the click unhandled. Other statuses skip this check.
                if (petitionInProcess && (statusId.equals("1") || statusId.equals("3"))) {
                    Toasty.info(mContext, "Ya existe una peticion en curso").show();
                    return false;
                }

                // Contingency mode is read from Hawk storage on every click and defaults to false
                // when the key is unset.
                boolean contingency = Hawk.get("Contingency", false);

                // In contingency mode a status "1" item opens only if it equals
                // oldestPetitionItem, so such items are worked oldest first. For example, with
                // items A (oldest) and B, tapping B shows the toast and tapping A loads its
                // details.
                if (contingency && statusId.equals("1")) {
                    if (toaPetitionItem.equals(oldestPetitionItem)) {
                        getPetitionDetails(toaPetitionItem);
                        return true;
                    } else {
                        Toasty.info(mContext, "Debe realizar las actividades en orden cronológico").show();
                        return false;
                    }
                }

                // Every case not stopped above, including status "3" when nothing is in process,
                // goes straight to the details request.
                getPetitionDetails(toaPetitionItem);
                return true;
            }
        });
    }

    private void getPetitions() {
        // The dialog is not cancelable, so the screen stays blocked until onFinish dismisses it.
        showProgressDialog("Obteniendo lista de peticiones...");
        new GetContingencyPetitionsTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(final String status, Object data, String message) {
                dismissProgressDialog();

                // Status "0" fills the list, "1" shows the empty message, "-1" offers a retry, and
                // anything else shows an error with only an accept button.
                switch (status) {
                    case "0":
                        final PetitionsListInfo petitionsListInfo = (PetitionsListInfo) data;
                        // A null payload with status "0" leaves the previous list, adapter and
                        // visibility untouched.
                        if (petitionsListInfo != null) {
                            activity.setTechnicianName(petitionsListInfo.getTechnicianName());
                            tvEmptyList.setVisibility(View.GONE);
                            llPetitions.setVisibility(View.VISIBLE);
                            // For example, five petitions give the title "Lista de peticiones
                            // (5)".
                            tvPetitionsTitle.setText(String.format(Locale.getDefault(), "Lista de peticiones (%d)", petitionsListInfo.getPetitionsList().size()));

                            // The grouped map is built first; the in-process count and the oldest
                            // item are then read from DataProvider for this same list.
                            HashMap<Header, List<ToaPetitionItem>> expandableListData = DataProvider.getInfo(petitionsListInfo.getPetitionsList());
                            items = new ArrayList<>(expandableListData.keySet());
                            petitionInProcess = DataProvider.getPetitionsInProcessCount() > 0;
                            oldestPetitionItem = DataProvider.getOldestItem();
                            // Sorts ascending by Header position; converting to String and parsing
                            // back yields the same int, so positions 3, 1, 2 become 1, 2, 3.
                            // Sorting must finish before the adapter is built, because the adapter
                            // receives items in this order.
                            Collections.sort(items, new Comparator<Header>() {
                                @Override
                                public int compare(Header o1, Header o2) {
                                    String parseInt1 = String.valueOf(o1.getPosition());
                                    String parseInt2 = String.valueOf(o2.getPosition());
                                    return Integer.compare(Integer.parseInt(parseInt1), Integer.parseInt(parseInt2));
                                }
                            });
                            // A new adapter is created and set on every successful load.
                            adapter = new ToaPetitionsListAdapter(mContext, expandableListData, items);
                            elvToaPetitions.setAdapter(adapter);
                        }
                        break;
                    case "1":
                        // The technician name is still taken from this payload, even though the
                        // list is hidden.
                        final PetitionsListInfo petitionsListInfo1 = (PetitionsListInfo) data;
                        activity.setTechnicianName(petitionsListInfo1.getTechnicianName());
                        tvEmptyList.setVisibility(View.VISIBLE);
                        llPetitions.setVisibility(View.GONE);
                        break;
                    case "-1":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(getString(com.draritra.toolboxchile.R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    getPetitions();
                                })
                                .setNegativeButton(getString(com.draritra.toolboxchile.R.string.action_close), (dialog, which) -> dialog.dismiss())
                                .create()
                                .show();
                        break;
                    default:
                        // Unknown statuses show the task's message with an accept button whose
                        // listener does nothing.
                        Funciones.makeErrorAlert(mContext, message, false)
                                .setPositiveButton(com.draritra.toolboxchile.R.string.action_accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                }
            }
        }).execute();
    }

    private void getPetitionDetails(final ToaPetitionItem toaPetitionItem) {
        showProgressDialog("Obteniendo información...");
        // The request is executed with the item's getIdActivity value; the item is final, so
        // onFinish and the retry reuse the same one.
        new GetContingencyPetitionDetailsTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(final String status, Object data, String message) {
                dismissProgressDialog();
                switch (status) {
                    case "0":
                        // The payload is cast to the list of details the task returned for this
                        // item.
                        ArrayList<com.draritra.toolboxchile.objects.ToaPetitionDetails> photosUrls = (ArrayList<com.draritra.toolboxchile.objects.ToaPetitionDetails>) data;
                        Bundle bundle = new Bundle();
                        boolean contingency = Hawk.get("Contingency", false);
                        // The technician name comes from the activity, where the last list load
                        // set it; contingency is read again, so the Petition records the mode at
                        // the moment of opening.
                        Petition petition = new Petition(activity.getTechnicianName(), toaPetitionItem, photosUrls, contingency);
                        bundle.putSerializable("Petition", petition);
                        activity.selectFragment(ToaPetitionDetailsFragment.newInstance(bundle));
                        break;
                    case "-1":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Retry repeats the request for the same item.
                                    getPetitionDetails(toaPetitionItem);
                                })
                                .setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss())
                                .create()
                                .show();
                        break;
                    default:
                        Funciones.makeErrorAlert(mContext, message, false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                }
            }
        }).execute(toaPetitionItem.getIdActivity());
    }

    /**
     * Reuses the single dialog from onViewCreated and replaces its text; calling this before
     * onViewCreated would reach a null dialog.
     */
    public void showProgressDialog(String message) {
        materialDialog.setContent(message);
        materialDialog.setCancelable(false);
        materialDialog.show();
    }

    public void dismissProgressDialog() {
        // Checks isShowing, so finishing without a visible dialog does nothing.
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.draritra.toolboxchile.R.menu.menu_fragment_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item triggers a reload, because the item is not inspected.
        getPetitions();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the fragment resumes.
        getPetitions();
    }
}

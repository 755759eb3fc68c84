/*
 * Shows an extended message decoded from JSON. newInstance stores the JSON string in the
 * arguments, onCreate reads it back, and onCreateView parses it with Gson into a MsgExt. The
 * message fills a text view, and the SOResponses fill an expandable list with one group per
 * backend. Each group's children are that response's plain lines, followed by lines built from its
 * set-top-box certifications or, when it has none, its certification text; an empty JSON string
 * hides both views instead. The host context must implement OnFragmentInteractionListener, which
 * onAttach enforces and onDetach releases.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.CustomExpandibleListAdapter;
import com.draritra.toolboxchile.objects.Certifications;
import com.draritra.toolboxchile.objects.MsgExt;
import com.draritra.toolboxchile.objects.SOResponse;

import java.util.ArrayList;

public class CorrCertMsgExtFragment extends Fragment {

    /**
     * Returns the view kept by onCreateView instead of the framework's own reference, so it is
     * null until onCreateView has run.
     */
    @Override
    public View getView() {
        return this.view;
    }

    /**
     * Bundle key shared by newInstance, which writes the JSON, and onCreate, which reads it.
     */
    private static final String ARG_MSG_EXT = "mensajeExt_response";

    private MsgExt messageExt = null;
    private String Message= "";
    private String SOResponses= "";
    private ArrayList<SOResponse> soResponses = null;

    /**
     * Raw JSON from the arguments, set in onCreate; onCreateView reads it, so onCreate must have
     * run first.
     */
    private String MensajeExtendido;

    private OnFragmentInteractionListener mListener;
    private View view;

    public CorrCertMsgExtFragment() {
    }
    /**
     * msgExtJson is the JSON text of a MsgExt. An empty string hides both the text and the list.
     */
    public static CorrCertMsgExtFragment newInstance(String msgExtJson) {
        CorrCertMsgExtFragment fragment = new CorrCertMsgExtFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG_EXT, msgExtJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            MensajeExtendido = getArguments().getString(ARG_MSG_EXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in a field because the getView override returns it.
        view = inflater.inflate(R.layout.fragment_corr_cert_msg_ext, container, false);
        ExpandableListView elvMsnExt = view.findViewById(R.id.eLv_MsnExtend);
        TextView txtMensajeExt = view.findViewById(R.id.txt_mensajeExt);

        // Only the exact empty string selects the hiding branch; any other text is handed to Gson.
        if (!MensajeExtendido.equals("")) {

            Gson gsonMsgExt = new Gson();
            messageExt = gsonMsgExt.fromJson(MensajeExtendido, MsgExt.class);
            Message = messageExt.getMessage();
            soResponses = messageExt.getSOResponses();

            txtMensajeExt.setText(Message);

            // groupList[i] and childList.get(i) describe the same response, because both are
            // filled in the same loop order.
            String[] groupList = new String[soResponses.size()];
            ArrayList<ArrayList<String>> childList = new ArrayList<>();

            for (int i = 0; i < (soResponses.size()); i++) {
                groupList[i] = soResponses.get(i).getBackend();
                ArrayList<String> childItemList = new ArrayList<>();
                // The response's plain lines are copied first, so they always come before any
                // certification lines in the group.
                for (int j = 0; j < soResponses.get(i).getResponse().size(); j++) {
                    childItemList.add(soResponses.get(i).getResponse().get(j));
                }
                // A certifications object takes precedence; the certification text is used only
                // when this object is null.
                if (soResponses.get(i).getSTBCertifications() != null) {
                    for (int j = 0; j < soResponses.get(i).getSTBCertifications().getCertifications().size(); j++) {
                        String stbID;
                        // An empty ID is shown as "Sin ID", and an empty MAC is shown as "Sin
                        // MAC", so the header line never has a blank slot.
                        if(soResponses.get(i).getSTBCertifications().getCertifications().get(j).getSTBID().isEmpty()){
                            stbID = "Sin ID";
                        }else{
                            stbID = soResponses.get(i).getSTBCertifications().getCertifications().get(j).getSTBID();
                        }
                        String stbMAC;
                        if(soResponses.get(i).getSTBCertifications().getCertifications().get(j).getSTBMAC().isEmpty()){
                            stbMAC = "Sin MAC";
                        }else{
                            stbMAC = soResponses.get(i).getSTBCertifications().getCertifications().get(j).getSTBMAC();
                        }
                        // An empty result gives two children. For example, ID "" and MAC "AA" give
                        // "ID: Sin ID / MAC: AA;NOK" followed by "SinDetalle;Sin detalles de
                        // certificación".
                        if(soResponses.get(i).getSTBCertifications().getCertifications().get(j).getCertificationResult().isEmpty()){
                            childItemList.add("ID: " + stbID + " / MAC: " + stbMAC + ";" + "NOK");
                            childItemList.add("SinDetalle;Sin detalles de certificación");
                        }else{
                            // A non-empty result gives seven children: the header with the result
                            // after the semicolon, then six detail lines. For example, ID "12", an
                            // empty MAC and result "OK" give "ID: 12 / MAC: Sin MAC;OK".
                            childItemList.add("ID: " + stbID + " / MAC: " + stbMAC + ";" + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getCertificationResult());
                            childItemList.add("Bit rate: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getBit_rate());
                            childItemList.add("Bit rate total: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getBit_rate_total());
                            childItemList.add("Num fix by ret bursts: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_fix_by_ret_bursts());
                            childItemList.add("Num fix by ret pkts: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_fix_by_ret_pkts());
                            childItemList.add("Num loss bursts: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_loss_bursts());
                            childItemList.add("Num pkt lost: " + soResponses.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_pkt_lost());
                        }
                    }
                } else if (soResponses.get(i).getSTBCertificationsText() != null && !soResponses.get(i).getSTBCertificationsText().isEmpty()) {
                    // Reached only with no certifications object and non-empty text, which is
                    // added as a single child prefixed with "STBCertificationsText;".
                    childItemList.add("STBCertificationsText;" + soResponses.get(i).getSTBCertificationsText());
                }
                // The list is added even when it is empty, so the child lists stay aligned with
                // groupList by index.
                childList.add(childItemList);
            }

            // Adaptador para el listview expandible
            CustomExpandibleListAdapter adapter = new CustomExpandibleListAdapter(getContext(), childList, groupList);
            elvMsnExt.setAdapter(adapter);
        }else{
            // With an empty JSON string, neither the message nor the list is shown.
            txtMensajeExt.setVisibility(View.GONE);
            elvMsnExt.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Forwards the uri only while a listener is attached, that is, between onAttach and onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes onAttach throw a RuntimeException
        // naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared so that no callbacks reach the host after it is detached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

/*
 * Shows one chat conversation whose host activity, which must implement the nested listener
 * interface, owns the message list and sends outgoing messages. onAttach stores the host as
 * listener, onCreate reads the routing key from the arguments, and onCreateView sets the title
 * from that key, binds a recycler adapter to the host's list and wires the send button. The host
 * appends incoming messages to that same list and refreshes the screen through the adapter and
 * recycler getters, which stay null until onCreateView has run.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.meu_customer.adapter.MessageListAdapter;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.meu_customer.utils.Utils;

import java.util.Date;
import java.util.List;

/**
 * Fragment de la conversación, comunicación entre RecyclerView y Activity
 *
 */

public class ChatConversationFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreateView and the send click use it without a
     * null check, so they rely on the fragment being attached.
     */
    private OnListFragmentInteractionListener mListener;
    private String routingKey;
    private MessageListAdapter mMessageAdapter;
    private RecyclerView mMessageRecycler;
    private EditText etSend;

    /**
     * Null until the view is created; the host checks for null before it appends a message and
     * notifies.
     */
    public MessageListAdapter getmMessageAdapter() {
        return mMessageAdapter;
    }

    public RecyclerView getmMessageRecycler() {
        return mMessageRecycler;
    }

    private String frgTitle;
    private Button btnChat;

    /**
     * The arguments are expected to carry "routingKey"; without it routingKey stays null and
     * onCreateView throws on the equals call.
     */
    public static ChatConversationFragment newInstance(Bundle args) {
        ChatConversationFragment fragment = new ChatConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.routingKey = (String) getArguments().get("routingKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat_conversation, container, false);

        // The key "public" selects the public-channel title; any other key gets the
        // private-channel title.
        if (this.routingKey.equals("public")) {
            getActivity().setTitle("ChatClient - Canal Público");
        }
        else
        {
            getActivity().setTitle("ChatClient - Canal Privado");
        }
        // Set the adapter
        mMessageRecycler = (RecyclerView) view.findViewById(R.id.reyclerview_message_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest messages at the bottom, next to the input box.
        linearLayoutManager.setStackFromEnd(true);

        mMessageRecycler.setLayoutManager(linearLayoutManager);

        // The adapter wraps the host's list itself rather than a copy made here, so items the host
        // adds appear after it calls notifyDataSetChanged.
        mMessageAdapter = new MessageListAdapter(getContext(), mListener.getMessageList());
        mMessageRecycler.setAdapter(mMessageAdapter);

        btnChat = view.findViewById(R.id.button_chatbox_send);
        etSend = view.findViewById(R.id.edittext_chatbox);
        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input sends nothing; text made only of spaces is still sent, since it is
                // not trimmed.
                if(!etSend.getText().toString().isEmpty()) {
                    ChatMessage message = new ChatMessage();
                    message.setContent(etSend.getText().toString());
                    message.setSender(Utils.getCurrentUser());
                    message.setOrigin("app");
                    message.setTopicRoute(routingKey);
                    // The timestamp is local device time in epoch milliseconds.
                    message.setCreatedAt(new Date().getTime());
                    message.setType(ChatMessage.MessageType.CHAT);
                    // The message is not added to the list here; it appears only if the host later
                    // receives it as a CHAT message on its subscription.
                    mListener.sendChat(message);
                    etSend.getText().clear();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * getMessageList should return the same list instance each time, because the adapter keeps the
     * first one it gets.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction();
        void sendChat(ChatMessage message);
        List<ChatMessage> getMessageList();
        void getActiveChat(ChatMessage messageObject);
    }
}

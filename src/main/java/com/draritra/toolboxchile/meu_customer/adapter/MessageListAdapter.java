/*
 * Shows chat messages in a RecyclerView with three row kinds: messages sent by the current user,
 * messages from others, and join or leave notices. getItemViewType picks the kind from the message
 * type and sender, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back by its view type and calls its bind. The list is read by
 * reference, so its size and contents are whatever the caller holds at each call.
 */
package com.draritra.toolboxchile.meu_customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.meu_customer.utils.Utils;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * The three values returned by getItemViewType; the switch in onBindViewHolder relies on each
     * mapping to exactly one holder class.
     */
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private static final int VIEW_TYPE_MESSAGE_ACTION = 3;

    private Context mContext;
    private List<ChatMessage> mMessageList;

    public MessageListAdapter(Context context, List<ChatMessage> messageList) {
        mContext = context;
        mMessageList = messageList;
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    // Determines the appropriate ViewType according to the sender of the message.
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessageList.get(position);

        // Join and leave notices are checked first, so they show as notices whichever user sent
        // them.
        if (message.getType().equals(ChatMessage.MessageType.JOIN) || message.getType().equals(ChatMessage.MessageType.LEAVE))
            return VIEW_TYPE_MESSAGE_ACTION;

        // Other messages are sent when the sender equals the current user and received otherwise.
        if (message.getSender().equals(Utils.getCurrentUser())) return VIEW_TYPE_MESSAGE_SENT;
        else return VIEW_TYPE_MESSAGE_RECEIVED;
    }

    // Inflates the appropriate layout according to the ViewType.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_send, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_ACTION) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_action, parent, false);
            return new ActionMessageHolder(view);
        }

        // getItemViewType returns only the three values above, so this null is not reached from
        // this adapter.
        return null;
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = mMessageList.get(position);

        // The holder's own view type is used, which matches the class created for it in
        // onCreateViewHolder, so each cast is to the right holder.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_ACTION:
                ((ActionMessageHolder) holder).bind(message);
                break;
        }
    }

    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText;

        SentMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
        }

        void bind(ChatMessage message) {
            messageText.setText(message.getContent());
            // Sent rows show only the body and the formatted creation time, with no sender name or
            // picture.
            timeText.setText(Utils.formatDateTime(message.getCreatedAt()));
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText, timeText, nameText;
        ImageView profileImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            nameText = itemView.findViewById(R.id.text_message_name);
            profileImage = itemView.findViewById(R.id.image_message_profile);
        }

        void bind(ChatMessage message) {
            messageText.setText(message.getContent());
            timeText.setText(Utils.formatDateTime(message.getCreatedAt()));
            nameText.setText(message.getSender());

            // Every received message gets the same fixed round profile image, whoever the sender
            // is.
            Utils.displayRoundImageFromUrl(mContext, "https://image.flaticon.com/icons/png/128/149/149072.png", profileImage);
        }
    }

    private class ActionMessageHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        ActionMessageHolder(View itemView) {
            super(itemView);

            messageText = itemView.findViewById(R.id.text_message_body);
        }

        void bind(ChatMessage message) {
            // Stays empty for any other type, so the text is the sender followed by a trailing
            // space.
            String text = "";

            if (message.getType().equals(ChatMessage.MessageType.JOIN)) {
                text = "se unió!";
            } else if (message.getType().equals(ChatMessage.MessageType.LEAVE)) {
                text = "ha salido!";
            }

            // For example, a JOIN from sender "user1" shows "user1 se unió!".
            messageText.setText(String.format("%s %s", message.getSender(), text));
        }
    }
}

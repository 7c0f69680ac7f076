/*
 * Binds each ChatMessage to a list_item_chat_message row, reusing a recycled row when the list
 * offers one.
 */
package com.miteren.owly.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.owly.ChatMessage;
import com.miteren.owly.R;

import java.util.List;

//Shows the chat messages: the user's on the right, the bot's on the left with its avatar on the first of a stack

public class ChatAdapter extends ArrayAdapter<ChatMessage> {

    public ChatAdapter(Activity context, List<ChatMessage> chatMessages) {
        // The resource id 0 goes unused, because getView inflates its own layout.
        super(context, 0, chatMessages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.list_item_chat_message, null);
        }
        ChatMessage chatMessage = getItem(position);
        boolean isMe = chatMessage.getIsme();

        LinearLayout content = (LinearLayout) convertView.findViewById(R.id.content);
        // Rows are recycled, so every property is set on each call, in both branches; otherwise a
        // reused row would keep the previous message's side, avatar or colour.
        content.setGravity(isMe ? Gravity.END : Gravity.START);

        View avatar = convertView.findViewById(R.id.avatar);
        if (isMe) {
            avatar.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the avatar's width, so later bubbles of a stack line up with the
            // first one; GONE on the user's own messages frees that space.
            avatar.setVisibility(chatMessage.getIsSecondInStack() ? View.INVISIBLE : View.VISIBLE);
        }

        TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
        txtMessage.setBackgroundResource(isMe ? R.color.myMessage : R.color.owlMessage);
        txtMessage.setText(chatMessage.getMessage());
        return convertView;
    }
}

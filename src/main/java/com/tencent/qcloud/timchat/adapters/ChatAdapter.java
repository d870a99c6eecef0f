/*
 * Shows the chat's messages as list rows built from one row layout. getView inflates a row only
 * when the list has none to recycle, and keeps the row's views in a ViewHolder stored as the row's
 * tag. Each Message then fills that holder through its own showMessage.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.tencent.qcloud.timchat.model.Message;

import java.util.List;

/**
 * The chat's rows: each message fills the row's ViewHolder itself.
 */
public class ChatAdapter extends ArrayAdapter<Message> {
    /**
     * The layout inflated for every new row. All messages share it, and each message toggles the
     * row's left or right half.
     */
    private int resourceId;

    /**
     * Gives Message the application context, so the static field that getSummary reads holds the
     * application and not the activity that builds this adapter.
     */
    public ChatAdapter(Context context, int resource, List<Message> objects) {
        super(context, resource, objects);
        resourceId = resource;
        Message.setContext(context.getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated without being attached, with the parent given for its layout
        // params. Its views are looked up once and kept in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.leftMessage = (RelativeLayout) convertView.findViewById(R.id.leftMessage);
            viewHolder.rightMessage = (RelativeLayout) convertView.findViewById(R.id.rightMessage);
            viewHolder.leftPanel = (RelativeLayout) convertView.findViewById(R.id.leftPanel);
            viewHolder.rightPanel = (RelativeLayout) convertView.findViewById(R.id.rightPanel);
            viewHolder.sending = (ProgressBar) convertView.findViewById(R.id.sending);
            viewHolder.sendError = (ImageView) convertView.findViewById(R.id.sendError);
            viewHolder.sendStatus = (RelativeLayout) convertView.findViewById(R.id.sendStatus);
            viewHolder.sender = (TextView) convertView.findViewById(R.id.sender);
            viewHolder.systemMessage = (TextView) convertView.findViewById(R.id.systemMessage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // getBubbleView resets the time, the send status, both panels and the bubble's views and
        // click listener, so a recycled row keeps nothing of its former message.
        getItem(position).showMessage(viewHolder, getContext());
        return convertView;
    }

    /**
     * leftMessage and rightMessage are the bubbles for other people's messages and for the user's
     * own. Message.getBubbleView shows one panel and hides the other from isSelf.
     */
    public class ViewHolder {
        public RelativeLayout leftMessage;
        public RelativeLayout rightMessage;
        public RelativeLayout leftPanel;
        public RelativeLayout rightPanel;
        public ProgressBar sending;
        public ImageView sendError;
        public RelativeLayout sendStatus;
        public TextView sender;
        /** The time above the message. */
        public TextView systemMessage;
    }
}

/*
 * Shows a video message as its snapshot, decoded from the local snapshot file and capped at half
 * the screen width. A tap on the bubble opens VideoPlayActivity with the video's local path. The
 * summary is a fixed resource string.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelderex.imdt.R;
import com.pelderex.imdt.activity.VideoPlayActivity;
import com.tencent.TIMMessage;
import com.tencent.TIMVideoElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * A video message: its snapshot in the bubble; a tap plays the video.
 */
public class VideoMessage extends Message {

    public VideoMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        // Final because the click listener reads the video path from it.
        final TIMVideoElem elem = (TIMVideoElem) getContentElem();
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
        imageView.setImageBitmap(BitmapFactory.decodeFile(elem.getSnapshotPath()));
        RelativeLayout bubble = getBubbleView(viewHolder);
        bubble.addView(imageView);
        // The listener is set after getBubbleView, which clears the bubble's previous listener, so
        // a recycled row opens only this message's video.
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is the one ChatAdapter passes, the activity that created it. The
                // "url" extra carries the local file path.
                Intent intent = new Intent(context, VideoPlayActivity.class);
                intent.putExtra("url", elem.getVideoPath());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.summary_video);
    }
}

/*
 * Shows an image message as a picture decoded from the image element's local file, in the bubble
 * on the sender's side. Its summary is a fixed resource string.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pelderex.imdt.R;
import com.tencent.TIMImageElem;
import com.tencent.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * An image message: the image in the bubble.
 */
public class ImageMessage extends Message {

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // Caps the width at half the screen, so 540 px on a 1080 px wide display. adjustViewBounds
        // lets the height follow the image's aspect ratio.
        imageView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels / 2);
        // getContentElem skips the custom header, so this reads element 1 when a header leads and
        // element 0 otherwise.
        imageView.setImageBitmap(BitmapFactory.decodeFile(((TIMImageElem) getContentElem()).getPath()));
        getBubbleView(viewHolder).addView(imageView);
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.summary_image);
    }
}

/*
 * Shows a voice message as text, the summary followed by the duration. A tap on the bubble plays
 * the sound file from its local path with a MediaPlayer made for that tap. The player is released
 * when playback completes or when preparing it fails.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelderex.imdt.R;
import com.tencent.TIMMessage;
import com.tencent.TIMSoundElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.io.IOException;

/**
 * A voice message: its length in the bubble, played on a tap.
 */
public class VoiceMessage extends Message {

    private static final String TAG = "VoiceMessage";

    public VoiceMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        final TIMSoundElem elem = (TIMSoundElem) getContentElem();
        TextView tv = new TextView(context);
        // With a summary S and a duration of 5 this reads `S 5"`.
        tv.setText(getSummary() + " " + elem.getDuration() + "\"");
        RelativeLayout bubble = getBubbleView(viewHolder);
        bubble.addView(tv);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes its own player, so taps in quick succession play at the same
                // time.
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(elem.getPath());
                    // prepare runs synchronously on the local file. An IOException, such as a
                    // missing file, releases the player and shows a toast without playing.
                    player.prepare();
                } catch (IOException e) {
                    Log.e(TAG, "play voice failed", e);
                    player.release();
                    Toast.makeText(context, R.string.chat_file_not_exist, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The player releases itself after it finishes playing.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        });
    }

    @Override
    public String getSummary() {
        return context.getString(R.string.summary_voice);
    }
}

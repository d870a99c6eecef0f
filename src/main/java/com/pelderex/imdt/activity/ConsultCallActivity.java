/*
 * Shows an incoming video call prompt built from the intent's "data" bytes and "desc" text, and
 * lets the user accept or decline it. Accepting forwards the same raw payload, together with the
 * name, sig and userId stored in preferences, to CallVideoActivity and then closes this screen.
 * Declining only closes it.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.tencent.Manager.CallVideoActivity;
import com.pelderex.imdt.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultCallActivity extends Activity {
    private String acid;
    private int roomId;
    private String sender;
    private String senderId;
    private String desc;
    private String timestamp;

    private String mSelfIdentifier = "";

    TextView btAccept, btCancel, tvCallInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_call);
        Intent intent = getIntent();
        final byte[] data = intent.getByteArrayExtra("data");
        desc = intent.getStringExtra("desc");
        Log.d("Video message", "desc:" + desc + " data is:" + data);
        JSONObject dataObject = null;
        try {
            // The payload is decoded with the platform default charset and must be a JSON object.
            // The fields are read with opt getters, so a missing key gives 0 or an empty string
            // instead of throwing.
            dataObject = new JSONObject(new String(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        roomId = dataObject.optInt("roomId");
        sender = dataObject.optString("sender");
        acid = dataObject.optString("acid");
        senderId = dataObject.optString("senderId");
        timestamp = dataObject.optString("timestamp");
        tvCallInfo = (TextView) findViewById(R.id.tvCallInfo);
        tvCallInfo.setText(desc);
        btAccept = (TextView) findViewById(R.id.btCallAccept);
        btCancel = (TextView) findViewById(R.id.btCallCancel);
        // The "UserInfo" preferences supply the caller identity, and any missing key falls back to
        // an empty string.
        SharedPreferences pref = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        final String identifier = pref.getString("userId", "");
        final String sig = pref.getString("sig", "");
        final String userName = pref.getString("name", "");
        mSelfIdentifier = identifier;
        btAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConsultCallActivity.this, CallVideoActivity.class);
                intent.putExtra("userName", userName);
                intent.putExtra("userSign", sig);
                intent.putExtra("userId", identifier);
                // The original payload string is passed on unchanged rather than the fields parsed
                // above.
                intent.putExtra("message", new String(data));
                startActivity(intent);
                // Finishing after startActivity removes this prompt from the back stack, so Back
                // from the call screen does not return to it.
                ConsultCallActivity.this.finish();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsultCallActivity.this.finish();
            }
        });
    }
}

/*
 * Coordinates one video call session. Callers store the participant and room data with setData,
 * then startVideoAction or receiveVideoAction start the SDK context with videoHandler as the
 * callback. The handler answers a successful start by entering the room, and a successful entry by
 * opening AvActivity. Failures dismiss the dialog and show a toast. Chat and hang-up messages go
 * through an IMManager built from the same stored fields, and a nested AsyncTask can fetch a sign
 * over HTTP and route it to the video or IM login.
 */
package com.tencent.Manager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.avsdk.R;
import com.tencent.avsdk.activity.AvActivity;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.listener.QavControlListener;
import com.tencent.tls.TLSConfiguration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ViedoManager {
    private static final String TAG = "ViedoManager";
    /**
     * Created lazily by getInstance, which keeps the first Context it is given.
     */
    static ViedoManager instance = null;
    Context context;

    String userId;
    String userName;
    String doctorId;
    String doctorName;
    /**
     * Used for enterRoom, as the relationId extra, and as a string for IMManager.
     */
    int roomId;
    String userSign;
    String acid;

    Dialog loadDialog;

    /**
     * Cleared on failure, on room entry and on any unrecognised message.
     */
    boolean isRunning = false;
    /**
     * Set by startVideoAction and cleared by receiveVideoAction; on room entry it decides whether
     * the chat action is also sent.
     */
    boolean isReceive = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * SDK results are handled there.
     */
    private Handler videoHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                int what = msg.what;
                Log.v(TAG, "" + what);
                switch (what) {
                    // login failed
                    case QavsdkControl.START_CONTEXT_FAIL:
                    // Both failure codes share this branch: it ends the pending state and shows
                    // the login-failure toast.
                    case QavsdkControl.ENTER_ROOM_FAIL:
                        if( loadDialog != null)
                            loadDialog.dismiss();
                        isRunning = false;
                        Toast.makeText(context, R.string.qav_login_fail, Toast.LENGTH_SHORT).show();
                        break;
                    // logged in, now enter the room
                    case QavsdkControl.START_CONTEXT_SUCCESS: {
                        // The application object must implement QavControlListener, otherwise this
                        // cast throws ClassCastException.
                        QavControlListener ql = (QavControlListener) context.getApplicationContext();
                        QavsdkControl mQavsdkControl = ql.getQavsdkControl();
                        // Passing the same handler makes the ENTER_ROOM_* results arrive back in
                        // this switch.
                        mQavsdkControl.enterRoom(roomId, "", videoHandler);
                        break;
                    }
                    // room entered, open the video screen
                    case QavsdkControl.ENTER_ROOM_SUCCESS:

                        if( loadDialog != null)
                            loadDialog.dismiss();
                        isRunning = false;

                        // The flag is reset after sending, so a later room entry sends nothing
                        // unless startVideoAction runs again.
                        if(isReceive) {
                            sendChatAction();
                            isReceive = false;
                        }

                        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                        // Activity. The self* extras carry userId and userName, and
                        // identifier/otherName carry the doctor fields.
                        context.startActivity(new Intent(context, AvActivity.class)
                                .putExtra("relationId", roomId)
                                .putExtra("selfIdentifier", userId)
                                .putExtra("identifier", doctorId)
                                .putExtra("selfName", userName)
                                .putExtra("otherName", doctorName)
                                .putExtra("acid", acid)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        break;
                    // Any other message code ends the pending state without a toast.
                    default:
                        if( loadDialog != null)
                            loadDialog.dismiss();
                        isRunning = false;
                        break;
                }
            }
        }

    };

    private ViedoManager(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; a later call with a different Context still returns the first instance.
     */
    public static ViedoManager getInstance(Context context) {
        if (instance == null) {
            instance = new ViedoManager(context);
        }
        return instance;
    }


    /**
     * Must run before the start, receive or chat actions, which read these fields unchecked.
     */
    public void setData(String userId,String userName,String doctorId,String doctorName,int roomId,String userSign,String acid){
       this. userId = userId;
       this. userName = userName;
       this. doctorId = doctorId;
       this. doctorName = doctorName;
       this. roomId = roomId;
       this. userSign = userSign;
       this. acid = acid;
    }

    /**
     * Initiating side: isReceive makes ENTER_ROOM_SUCCESS also call sendChatAction.
     */
    public void startVideoAction() {

        isReceive = true;
        doLoginAndEnterRoom(userSign);

    }

    public void receiveVideoAction() {

        isReceive = false;
        doLoginAndEnterRoom(userSign);

    }

    public void startChatAction() {

        LoginToIMServer(userSign);

    }

    public void sendChatAction() {

        StartChatAction();

    }

    /**
     * An isVideo of "0" routes the fetched sign to the video login; any other value routes it to
     * LoginToIMServer.
     */
    private void startGetUserSign(Context context, String id, String isVideo) {
        Log.v(TAG, "startGetUserSign -->");

        new GetUseSignTask(context).execute(id, isVideo);
    }

    private void login(String userid, String sign) {

        // 调用sdk login函数
        QavControlListener ql = (QavControlListener) context.getApplicationContext();
        QavsdkControl mQavsdkControl = ql.getQavsdkControl();
        // A nonzero code is only logged; the real outcome arrives later as a message to
        // videoHandler.
        int mLoginErrorCode = mQavsdkControl.startContext(userid, sign, videoHandler);
        if (mLoginErrorCode != 0) {
            Log.v(TAG, "login=error");
        }

    }

    /**
     * The parameter shadows the userSign field, so the argument, such as a freshly fetched sig, is
     * what gets used.
     */
    private void doLoginAndEnterRoom(String userSign) {

        // SDK app id and account type issued by the service
        TLSConfiguration.setSdkAppid(0L);
        TLSConfiguration.setAccountType(Integer.parseInt("0"));

        TLSConfiguration.setTimeout(8000);
        login(userId, userSign);

    }


    private void LoginToIMServer(String sign){

    }


    public void StartChatAction() {

        // Builds the IMManager from the current session fields and hands it videoHandler.
        IMManager.getInstance(context,userSign,userId,userName,doctorId,doctorName,String.valueOf(roomId),acid,videoHandler).startChatAction();

    }

    public void IMLogin(String sign) {

    }

    public void IMLogout(String sign) {


    }
    public void SendMessage(String msg) {
    }

    public void SendHangUpMessage(String msg) {
        IMManager.getInstance(context,userSign,userId,userName,doctorId,doctorName,String.valueOf(roomId),acid,videoHandler).sendHangUpMessage(msg);
    }

    /**
     * 请求用户sign
     */
    class GetUseSignTask extends AsyncTask<String, Void, String> {
        Context context;
        boolean isVideoAction = false;

        public GetUseSignTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // For example, params ("42", "0") marks a video login for user 42.
            if("0".equals(params[1])){
                isVideoAction = true;
            }
            else{
                isVideoAction = false;
            }

            // result stays empty if the request fails; new JSONObject("") then throws, which
            // onPostExecute catches, so no login follows.
            String result = "";
            BufferedReader in = null;
            try {
                // The user id is concatenated as-is into the data query parameter.
                String urlNameString = "http://sign.example/api/TLS/115?data={\"Userid\":\"" + params[0] + "\"}";
                URL realUrl = new URL(urlNameString);
                URLConnection connection = realUrl.openConnection();
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "close");
                connection.setRequestProperty("user-agent",
                        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                connection.connect();
                in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, which is fine for a single JSON body.
                    result += line;
                }
            } catch (Exception e) {
                Log.v("HttpClient", "e");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    Log.v("HttpClient", "e2");
                }
            }
            Log.v("HttpClient", "doInBackground=" + result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            try {
                JSONObject jo = new JSONObject(result);
                //get /api/TLS/115　returns sig
                if(isVideoAction) {
                    // optString returns "" when sig is absent, so login still proceeds, with an
                    // empty sign.
                    doLoginAndEnterRoom(jo.optString("sig"));
                }
                else{
                    LoginToIMServer(jo.optString("sig"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

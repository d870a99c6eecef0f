/*
 * Bridges a hybrid web page to native Android code. Each static method takes the page's WebView,
 * and most of them build request parameters, send a GET through AsyncHttpClientUtil and answer the
 * page through JsCallback: success when the reply's "R" is 200, otherwise a toast of its "I"
 * message. Static state links the calls. dataObject carries values between pages, including ac_id,
 * sufferid and consultStatus that later requests read. jsCallback holds one pending callback for
 * native screens opened for a result. The area lists and indexes must be loaded by parameters()
 * before selectDistrict and selectStreet read them.
 */
package com.pelderex.imdt.jsinterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bigkoo.pickerview.TimePickerView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pelderex.imdt.activity.ConsultDetailActivity;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.ConsultTypeActivity;
import com.pelderex.imdt.activity.ConsultationActivity;
import com.pelderex.imdt.activity.DialogActivity;
import com.pelderex.imdt.activity.DisclaimerActivity;
import com.pelderex.imdt.activity.ExpertSelectActivity;
import com.pelderex.imdt.activity.ReportActivity;
import com.pelderex.imdt.constant.Constant;
import com.pelderex.imdt.entity.AddressEntity;
import com.pelderex.imdt.entity.PayResult;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AESOperator;
import com.pelderex.imdt.util.AreaDataBase;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端与web页的交互处理
 * 主要作用:完成客户端与web视图的nativegap操作
 */
public class OCModel {
    //  保存平台数据信息的数据库(因为有些页面最终返回需要把页面上填写的信息返回前一页,所以保存在内存中)
    private static JSONObject dataObject = new JSONObject();
    //  地区选择相关属性
    private static JSONObject parameters;
    /**
     * Three levels of the area tree, addressed by position. cityList.get(p) holds the cities of
     * province p, and districtList.get(p).get(c) holds the districts of city c in province p. They
     * stay null until the loader thread started by parameters() has filled them.
     */
    private static ArrayList<AddressEntity> proList;
    private static ArrayList<ArrayList<AddressEntity>> cityList;
    private static ArrayList<ArrayList<ArrayList<AddressEntity>>> districtList;
    /**
     * Created lazily, once, by the loader thread in parameters(). It is also the only source of
     * the street lists that selectStreet reads, so it must exist before a street picker is opened.
     */
    private static AreaDataBase areaDataBase;
    /**
     * Current position at each level of the area tree, shared by all pickers. They are written by
     * the parameters() thread, by the reset in selectDistrict and by its confirm listener, and
     * read by selectStreet. Example: index1=2, index2=0, index3=5 means the sixth district of the
     * first city of the third province.
     */
    private static int index1 = 0;
    private static int index2 = 0;
    private static int index3 = 0;
    //  js回调数据
    private static JsCallback jsCallback;

    /**
     * Every member is static, so an instance carries no state of its own.
     */
    public OCModel(){
        super();
    }

    /**
     * Stores the page's object as given; the webView argument is not read. parameters() later
     * expects this object to hold an "addressdata" member whose value is a JSON string.
     */
    public static void setParameters(WebView webView,JSONObject result){
        parameters = result;
    }


    /**
     * 申请验证码
     *
     * @param webView  控件引用
     * @param args  参数
     * @param callFunc 回调函数
     */
    public static void postSendCode(final WebView webView, JSONObject args ,final JsCallback callFunc){
        // Unlike the signed requests further down, the page's arguments are sent as-is under a
        // single "data" key.
        Log.i("parameters",args+" "+callFunc);
        RequestParams params = new RequestParams();
        params.put("data",args);
        Log.i("param", params.toString());
        AsyncHttpClientUtil.get("Login/SendResetCode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("verifycode", response.toString());
                try {
                    // The reply carries its status under "R" and a message under "I". If either
                    // key is missing, the JSONException is only printed and no callback runs.
                    if (response.getInt("R")==200){
                        Log.e("sucesss","sent verifycode");
                        // callFunc receives no arguments, and it runs only on a 200 reply. Both a
                        // business error and a network failure only show a toast.
                        callFunc.apply();
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The page gets no callback here, so it cannot tell a network failure apart from a
                // request that is still pending.
                Log.e("error", "sent verifycode fail");
                Toast.makeText(webView.getContext(),"验证码发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 注册
     *
     * @param webView  控件引用
     * @param args  参数
     * @param successfunc 回调函数
     */
    public static void postRegister(final WebView webView, JSONObject args ,final JsCallback successfunc, final JsCallback failurefunc){
        // Follows the same request shape as postSendCode against the registration endpoint.
        // failurefunc runs both for a non-200 reply and for a network failure.
        Log.i("parameters",args+" "+successfunc+" "+failurefunc);
        RequestParams params = new RequestParams();
        params.put("data",args);
        Log.i("param", params.toString());
        AsyncHttpClientUtil.get("Login/Register", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("register", response.toString());
                try {
                    if (response.getInt("R")==200){
                        // The success toast is shown before successfunc runs, so any navigation
                        // the page then does happens after the message is queued.
                        Toast.makeText(webView.getContext(),"注册成功！",Toast.LENGTH_SHORT).show();
                        successfunc.apply();
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                        failurefunc.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "register fail");
                try {
                    // failurefunc runs before the toast. An exception from the callback is printed
                    // and does not stop the toast.
                    failurefunc.apply();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
                Toast.makeText(webView.getContext(),"注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 返回上一页
     *
     * @param webView  控件
     */
    public static void goBackPage(WebView webView){
        // Walks the WebView's own history first. Only when that history is empty is the native
        // back action of the hosting Activity used, which may close it. A context that is not an
        // Activity makes this a no-op.
        if (webView.canGoBack()){
            webView.goBack();
        }else if (webView.getContext() instanceof Activity){
            ((Activity)webView.getContext()).onBackPressed();
        }
    }

    /**
     * 返回会诊首页
     * @param webView
     */
    public static void GobackRoot(WebView webView){
        Log.i("goback","goback consult");
        // Ignores any web history and closes the whole hosting Activity. If the context is not an
        // Activity, nothing happens beyond the log line.
        if (webView.getContext() instanceof Activity){
            ((Activity)webView.getContext()).finish();
        }
    }


    /**
     * 跳转页面
     * @param webView
     * @param page
     * @param params
     */
    public static void gotoPage(WebView webView, String page, JSONObject params){
        // Handles only "MCWebViewController"; every other page name does nothing in this overload.
        if (page.equals("MCWebViewController")){
            try {
                webView.getSettings().setSavePassword(false);
                String urlString = params.getString("HtmlName");
                // A value that starts with "http" is loaded as a full URL. Anything else is
                // decrypted with AESOperator and appended to Constant.APPVIEW_PATH. A value
                // shorter than four characters makes substring throw, and the generic catch below
                // swallows that, so nothing loads.
                if (urlString.substring(0,4).equals("http")) {
                    Log.d("url", urlString);
                    webView.loadUrl(urlString);
                } else {
                    String newFile = AESOperator.decrypt(urlString);
                    webView.loadUrl(Constant.APPVIEW_PATH + newFile);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 页面跳转
     *
     * @param page
     * @param param
     */
    public static void gotoPage(WebView webView, String page, JSONObject param,JsCallback callBack){
        // Chooses the target by page name. The two native pages opened for a result first put
        // callBack into the shared jsCallback slot, so a later doJsCall can hand their result back
        // to the page. The casts to Activity require the WebView to be hosted directly in an
        // Activity.
        switch (page){
            case "MCWebViewController":
                try {
                    String urlString = param.getString("HtmlName");
                    webView.getSettings().setSavePassword(false);
                    // Unlike the three-argument overload, HtmlName is loaded exactly as given,
                    // with no "http" test and no decryption.
                    webView.loadUrl(urlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "SubjectViewController":
                // The callback is registered before the activity starts, because the result can
                // only arrive through doJsCall afterwards. Both native pages use request code 0.
                setJsCall(webView,callBack);
                Intent intent1 = new Intent(webView.getContext(),ConsultTypeActivity.class);
                ((Activity)webView.getContext()).startActivityForResult(intent1,0);
                break;
            case "ExpertLibraryViewController":
                setJsCall(webView,callBack);
                Intent intent2 = new Intent(webView.getContext(),ExpertSelectActivity.class);
                ((Activity)webView.getContext()).startActivityForResult(intent2,0);
                break;
            case "MyReportViewController":
                // isUpload stays true unless the status rule below turns it off, and only then is
                // the report screen skipped.
                Boolean isUpload = true;
                Intent intent3 = new Intent(webView.getContext(),ReportActivity.class);
                Log.d("context",webView.getContext().toString());
                Activity activity = (Activity)webView.getContext();
                try {
                    // An explicit "Sid" from the page wins. Otherwise the sufferid saved in
                    // dataObject is used, which postConsultationDetail stores from "s_id". "Acid"
                    // is required, and its absence throws before the status checks.
                    if (param.has("Sid")){
                        intent3.putExtra("sid",param.getString("Sid"));
                    }else{
                        intent3.putExtra("sid",dataObject.getString("sufferid"));
                    }
                    intent3.putExtra("acid",param.getString("Acid"));
                    // The status rules apply only when the host is one of the two consult screens.
                    // A page that passes "Addtype" forwards it as viewType, together with
                    // "Status". Without "Addtype", a stored consultStatus of "6" blocks the report
                    // screen; any other status opens it.
                    if (activity instanceof ConsultInfoActivity || activity instanceof ConsultDetailActivity){
                        if (param.has("Addtype")){
                            intent3.putExtra("viewType",param.getInt("Addtype"));
                            intent3.putExtra("status",param.getString("Status"));
                        }else if (dataObject.get("consultStatus").equals("6")){
                            isUpload = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A JSONException above is caught without clearing isUpload. The screen then still
                // opens with whatever extras were set before the failing lookup.
                if (isUpload){
                    // Started without a result request, so no callback is registered for the
                    // report screen.
                    webView.getContext().startActivity(intent3);
                }
                break;
            default:
                break;
        }
    }


    /**
     * One static slot shared by every caller. Each call replaces the previous callback, so only
     * the most recent registration (gotoPage, alert or a payment) receives the next doJsCall. The
     * webView argument is not read.
     */
    public static void setJsCall(WebView webView, JsCallback callback){
        jsCallback = callback;
    }

    /**
     * 执行js回调
     */
    public static void doJsCall(WebView webView,JSONObject result){
        // Passes the result to whichever callback was registered last. The slot is not cleared
        // afterwards, so a second doJsCall reaches the same callback again. A prior setJsCall is
        // required, because a null slot fails with an exception that is not caught here.
        try {
            jsCallback.apply(result);
        } catch (JsCallback.JsCallbackException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置值/常用于设置类型为String的值
     *
     * @param key 属性
     * @param value 值
     */
    public static Boolean setValue(WebView webView,String value,String key){
        // Collapses each run of whitespace, including tabs and line breaks, into one space before
        // storing. Example: "a \n\t b" is stored as "a b". The method returns false only when put
        // throws a JSONException.
        String refineValue = null;
        try {
            refineValue = value.replaceAll("\\s+"," ");
            dataObject.put(key,refineValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Stores a JSON object under the key with no normalisation. Any earlier value for that key is
     * replaced, whatever its type.
     */
    public static Boolean setValue(WebView webView,JSONObject value,String key){
        try {
            dataObject.put(key,value);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取属性值
     * @param key 属性
     * @return 值
     */
    public static Object getValue(WebView webView, String key){
        // Lookup order: dataObject first, then the "UserInfo" preferences with per-key defaults.
        // "userId" falls back to "", "usertype" falls back to the int 1, and other keys fall back
        // to "". The return type therefore varies between String, Integer and whatever setValue
        // stored.
        Object result = null;
        try {
            if(dataObject.has(key)){
                Log.e("www",key);
                Log.d("result", dataObject.get(key)+"");
                result = dataObject.get(key);
            }else{
                SharedPreferences pref = webView.getContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                if (key.equals("userId")){
                    result = pref.getString("userId","");
                }else if(key.equals("usertype")){
                    result = pref.getInt("usertype",1);
                }else if(key.equals("acid")||key.equals("ac_id")){
                    // "acid" and "ac_id" are never read from preferences; both resolve to
                    // dataObject's "ac_id". Example: with dataObject {"ac_id":"12"},
                    // getValue(w,"acid") returns "12". When "ac_id" is absent too, get throws, the
                    // catch prints it and null is returned.
                    result = dataObject.get("ac_id");
                }else {
                    result = pref.getString(key,"");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 发起服务器请求
     * @param webView  控件引用
     * @param apiName  接口
     * @param params   请求参数
     * @param successfunc 成功回调函数
     * @param failurefunc 失败回调函数
     */
    public static void request(final WebView webView, String apiName, JSONObject params, final JsCallback successfunc, final JsCallback failurefunc){
        // A generic call for any endpoint. Parameters are signed by
        // ServerRequestParams.addDataSign before sending.
        RequestParams parameter = ServerRequestParams.addDataSign(params);
        Log.i("param", parameter.toString());
        AsyncHttpClientUtil.get(apiName, parameter, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());

                    if (response.getInt("R")==200){
                        // On success the page receives "Paramdata" as an array. If the server
                        // sends an object there, getJSONArray throws, the exception is printed and
                        // neither callback runs.
                        successfunc.apply(response.getJSONArray("Paramdata"));
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                        failurefunc.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                // A network failure shows a generic toast and then calls failurefunc with no
                // arguments.
                Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
                try {
                    failurefunc.apply();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 自定义页面回退参数
     *
     * @return 回退参数
     */
    public static JSONObject parameters(final WebView webView) throws JSONException {
        // Works in two stages. First, when setParameters has stored data, the nested "addressdata"
        // string is parsed, and its "citys" and "road" strings are parsed too and written back.
        // The page therefore receives real nested objects instead of JSON text. Second, a
        // background thread loads the area tree and positions the three indexes on the saved
        // address. If "addressdata" or either nested key is missing, the JSONException leaves this
        // method before the thread starts.
        JSONArray citysArray = null;
        if(parameters!=null) {
            JSONObject addressObject = new JSONObject(parameters.getString("addressdata"));    //    为了修改addressObject对象内容,先生成数组/对象
            citysArray = new JSONArray(addressObject.getString("citys"));
            JSONObject roadObject = new JSONObject(addressObject.getString("road"));
            addressObject.put("citys",citysArray);     //    再修改原对象内容
            addressObject.put("road",roadObject);
            parameters.put("addressdata",addressObject);     //    最好修改最外层对象
        }
        // A final copy is needed for the anonymous Runnable to capture. It is null when no
        // parameters were stored, which makes the thread reset all three indexes to 0.
        final JSONArray finalCitysArray = citysArray;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Under the class lock, as selectDistrict and selectStreet read these lists
                // and indexes.
                synchronized (OCModel.class) {
                    // The area data is loaded only on the first run, and every later call reuses
                    // the same lists.
                    if (areaDataBase==null){
                        areaDataBase = new AreaDataBase();
                        areaDataBase.getAreaData();
                        proList = areaDataBase.getProList();
                        cityList = areaDataBase.getCityList();
                        districtList = areaDataBase.getDistrictList();
                    }

                    try {
                        if (finalCitysArray!=null){
                            // Each code is searched within the level chosen above it: citys[0]
                            // among provinces, citys[1] among that province's cities, citys[2]
                            // among that city's districts. Example: if citys[0].code matches
                            // proList entry 3, cityList.get(3) is searched next. A code that is
                            // not found leaves that index at its previous value, because nothing
                            // resets it before the loop.
                            for (int j = 0,jLen=proList.size();j<jLen;j++){
                                if (proList.get(j).getCode().equals(((JSONObject)finalCitysArray.get(0)).getString("code"))){
                                    index1 = j;
                                    break;
                                }
                            }
                            // Each size check confirms that a child list exists for the chosen
                            // index before it is read. When it does not, the lower levels fall
                            // back to 0.
                            if (cityList.size()>index1){
                                for (int j = 0,jLen=cityList.get(index1).size();j<jLen;j++){
                                    if (cityList.get(index1).get(j).getCode().equals(((JSONObject)finalCitysArray.get(1)).getString("code"))){
                                        index2 = j;
                                        break;
                                    }
                                }
                                if (districtList.get(index1).size()>index2){
                                    for (int j = 0,jLen=districtList.get(index1).get(index2).size();j<jLen;j++){
                                        if (districtList.get(index1).get(index2).get(j).getCode().equals(((JSONObject)finalCitysArray.get(2)).getString("code"))){
                                            index3 = j;
                                            break;
                                        }
                                    }
                                }else{
                                    index3 = 0;
                                }
                            }else{
                                index2 = 0;
                                index3 = 0;
                            }
                        }else{
                            index1 = 0;
                            index2 = 0;
                            index3 = 0;
                        }
                    } catch (JSONException e) {
                        // A citys array with fewer than three entries throws at the missing
                        // position. Indexes already set keep their new values, and the rest keep
                        // their old ones.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // Returns without waiting for the thread. The page gets the reshaped data at once, while
        // the indexes may still be resolving.
        return parameters;
    }

    /**
     * 选择关系
     */
    public static void selectRelation(WebView webView, String id,final JsCallback callback){
        // Shows a fixed five-item list. The page passes the current choice as an index string: an
        // empty string selects the first item, and anything else must parse as an int.
        OptionsPickerView pvOptions = new OptionsPickerView(webView.getContext());
        final ArrayList<String> items = new ArrayList<>();
        items.add("本人");
        items.add("家人");
        items.add("亲戚");
        items.add("朋友");
        items.add("其他");
        pvOptions.setPicker(items);
        pvOptions.setTitle("");
        pvOptions.setCyclic(false);
        if (id.equals("")){
            pvOptions.setSelectOptions(0);
        }else{
            pvOptions.setSelectOptions(Integer.parseInt(id));
        }

        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1,int option2,int options3) {
                JSONObject obj = new JSONObject();
                try {
                    // The page receives the label together with its position. Example: choosing
                    // the third row sends {"relation":"亲戚","id":2}, and passing "2" back as id
                    // reselects it.
                    obj.put("relation",items.get(options1));
                    obj.put("id",options1);
                    callback.apply(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
        pvOptions.show();
    }

    /**
     * 日历(年月)
     *
     * @param webView       控件引用
     * @param birthday      当前值
     * @param callback  返回回调函数
     */
    public static void selectBirthday(WebView webView, String birthday, final JsCallback callback) throws ParseException {
        // The same pattern parses the incoming value and formats the chosen one, so the page
        // always gets back the shape it sent. Example: "1990年05月" in, and "1990年05月" out if
        // unchanged. A value that does not match makes parse throw a ParseException out of this
        // method.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月");

        //时间选择
        TimePickerView pvTime = new TimePickerView(webView.getContext(), TimePickerView.Type.YEAR_MONTH);
        //控制时间范围
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Selectable years run from 1900 up to the current year, and an empty birthday starts the
        // picker at today.
        pvTime.setRange(1900, year);
        if (birthday.equals("")){
            pvTime.setTime(new Date());
        }else{
            pvTime.setTime(df.parse(birthday));
        }

        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                try {
                    callback.apply(df.format(date));
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
        pvTime.show();
    }


    /**
     * 地区选择
     *
     */
    public static synchronized void selectDistrict(WebView webView, JSONObject args, final JsCallback callback) throws JSONException {
        // Synchronized on the class, the same lock the loader thread in parameters() holds. The
        // lists and indexes are therefore read while no resolution is in progress. The lists must
        // already be loaded, because they are handed straight to the picker.
        Log.i("args is", args.toString());
        //省市区选择
        OptionsPickerView pvOptions = new OptionsPickerView(webView.getContext());
        pvOptions.setPicker(proList, cityList, districtList, true);
        pvOptions.setTitle("");
        pvOptions.setCyclic(false, false, false);

        // Any other size keeps the indexes resolved by parameters() or left by the previous
        // confirmation, so the picker reopens on that address.
        if (args.length()==1){   //    不存在居住地址
            index1 = 0;
            index2 = 0;
            index3 = 0;
        }

        //    设置默认选中的三级项目
        pvOptions.setSelectOptions(index1, index2, index3);

        //监听确定选择按钮
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                // The confirmed positions are kept so that a following selectStreet reads the
                // streets of this district.
                index1 = options1;
                index2 = options2;
                index3 = options3;

                // The page receives one to three {code,name} objects, from province down. A level
                // is omitted when the level above has no children at the chosen position. Example:
                // a province with no cities yields an array holding only the province.
                JSONArray array = new JSONArray();
                JSONObject obj1 = new JSONObject();
                JSONObject obj2 = new JSONObject();
                JSONObject obj3 = new JSONObject();
                try {
                    obj1.put("code", proList.get(options1).getCode());
                    obj1.put("name", proList.get(options1).getName());
                    array.put(obj1);
                    if (options1<cityList.size()&&options2<cityList.get(options1).size()){
                        obj2.put("code", cityList.get(options1).get(options2).getCode());
                        obj2.put("name", cityList.get(options1).get(options2).getName());
                        array.put(obj2);
                        if (options2<districtList.get(options1).size()&&options3<districtList.get(options1).get(options2).size()){
                            obj3.put("code", districtList.get(options1).get(options2).get(options3).getCode());
                            obj3.put("name", districtList.get(options1).get(options2).get(options3).getName());
                            array.put(obj3);
                        }
                    }
                    callback.apply(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
        pvOptions.show();
    }

    /**
     * 选择街道
     *
     */
    public static void selectStreet(WebView webView, String dcode, JSONObject streetcode, final JsCallback callback) {
        // The street code object is not read; the call delegates with an empty string in its
        // place.
        Log.i("args is", dcode);
        selectStreet(webView, dcode, "", callback);
    }

    /**
     * 选择街道
     *
     */
    public static synchronized void selectStreet(WebView webView, String dcode, String streetcode, final JsCallback callback) {
        // Synchronized like selectDistrict, so the indexes are read under the same class lock.
        // areaDataBase must already have been created by the parameters() thread.
        OptionsPickerView pvOptions = new OptionsPickerView(webView.getContext());

        // Street lists add a fourth level below districts and are addressed through index1, index2
        // and index3. Whatever the last district resolution or confirmation left in them decides
        // which streets are shown.
        final ArrayList<ArrayList<ArrayList<ArrayList<AddressEntity>>>> roadList = areaDataBase.getRoadList();

        // Preselects the street whose code matches streetcode, and otherwise the first entry.
        // Example: if streetcode equals the code of entry 4, the picker opens on the fifth street.
        int roadTag = 0;
        for (int i = 0,iLen=roadList.get(index1).get(index2).get(index3).size();i<iLen;i++){
            if (roadList.get(index1).get(index2).get(index3).get(i).getCode().equals(streetcode)){
                roadTag = i;
                break;
            }
        }
        Log.d("road tag",""+roadTag);
        pvOptions.setPicker(roadList.get(index1).get(index2).get(index3));
        pvOptions.setTitle("");
        pvOptions.setCyclic(false);
        pvOptions.setSelectOptions(roadTag);

        //监听确定选择按钮
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                JSONObject obj = new JSONObject();
                try {
                    // The listener reads the indexes when the user confirms, not when the picker
                    // opened. An index past the list's end sends an empty object to the page
                    // instead of a street.
                    if (roadList.get(index1).get(index2).get(index3).size()>options1){
                        obj.put("code", roadList.get(index1).get(index2).get(index3).get(options1).getCode());
                        obj.put("name", roadList.get(index1).get(index2).get(index3).get(options1).getName());
                    }
                    callback.apply(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
        pvOptions.show();
    }

    /**
     * 修改用户信息
     *
     * @param webView  控件
     * @param args    参数
     * @param successfunc  成功回调函数
     */
    public static void postEditMemberInfo(final WebView webView, JSONObject args , final JsCallback successfunc,final JsCallback failurefunc){

        // A signed user-profile update. The page receives no data on success, and failurefunc runs
        // both for a non-200 reply and for a network failure.
        RequestParams params = ServerRequestParams.addDataSign(args);
        Log.d("params", params.toString());
        AsyncHttpClientUtil.get("user/EditMemberInfo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());
                    if (response.getInt("R")==200){
                        successfunc.apply();
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                        failurefunc.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
                try {
                    failurefunc.apply();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * OC方式去激活一个提示框
     * @param title  提示框标题(可以为空字符串)
     * @param content  提示框内容
     */
    public static void OCAlert(WebView webView,String title,String content){
        // Opens DialogActivity with the title and content as extras and isAlert set to false. It
        // is started without a result request and registers no callback, so the page hears nothing
        // back.
        Intent intent = new Intent(webView.getContext(),DialogActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("isAlert", false);
        webView.getContext().startActivity(intent);
    }

    /**
     * 激活一个提示框
     * @param title  提示框标题(可以为空字符串)
     * @param content  提示框内容
     * @param cancelFunc 左侧的按钮回调函数
     * @param okFunc 右侧的按钮回调函数
     */
    public static void alert(WebView webView,String title,String content,JsCallback cancelFunc,JsCallback okFunc){
        // Uses the same dialog screen with isAlert set to true and opens it for a result. Only
        // okFunc is placed in the shared slot, replacing any earlier registration, so a later
        // doJsCall delivers to okFunc.
        Intent intent = new Intent(webView.getContext(),DialogActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("isAlert", true);
        setJsCall(webView,okFunc);
        ((Activity)webView.getContext()).startActivityForResult(intent,0);
    }

    /**
     * 开始会诊申请
     * @param webView 控件
     */
    public static void startConsult(WebView webView){
        // Opens the disclaimer screen with no extras and no result request.
        Intent intent = new Intent(webView.getContext(),DisclaimerActivity.class);
        webView.getContext().startActivity(intent);
    }

    /**
     *  获取诊断类型
     *
     * @param webView
     * @param args
     * @param successfunc
     * @param failurefunc
     */
    public static void postGetConsultType(final WebView webView, JSONObject args , final JsCallback successfunc,final JsCallback failurefunc){
        // The page receives "Paramdata" as an array. failurefunc runs for a non-200 reply and for
        // a network failure, each after a toast.
        RequestParams params = ServerRequestParams.addDataSign(args);
        Log.i("params",params.toString());
        AsyncHttpClientUtil.get("ResourceOfConsult/GetConsultType", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());
                    if (response.getInt("R")==200){
                        successfunc.apply(response.getJSONArray("Paramdata"));
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                        failurefunc.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
                try {
                    failurefunc.apply();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     *  申请会诊
     *
     * @param webView
     * @param args
     * @param successfunc
     * @param failurefunc
     */
    public static void postConsultationApply(final WebView webView, JSONObject args , final JsCallback successfunc,final JsCallback failurefunc) throws JSONException {
        // Delegates directly. A JSONException from the sufferid lookup propagates to the caller.
        doPostConsultationApply(webView, args ,successfunc,failurefunc);
    }

    public static void doPostConsultationApply(final WebView webView, JSONObject args , final JsCallback successfunc, final JsCallback failurefunc) throws JSONException {
        // The caller's args object is changed in place before signing. "sufferid" must already be
        // in dataObject, for example stored by postConsultationDetail. Otherwise getString throws
        // and no request is sent.
        args.put("sufferid",dataObject.getString("sufferid"));
        RequestParams params = ServerRequestParams.addDataSign(args);
        Log.i("params",params.toString());
        AsyncHttpClientUtil.get("Applyconsulation/Apply", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());
                    if (response.getInt("R")==200){
                        // Unlike request(), this reply's "Paramdata" is read as an object.
                        successfunc.apply(response.getJSONObject("Paramdata"));
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                        failurefunc.apply();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
                try {
                    failurefunc.apply();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 支付
     * @param webView
     * @param payType
     * @param succFunc
     */
    public static void pay(final WebView webView,String payType,final JsCallback succFunc) throws JsCallback.JsCallbackException {
        //    获取订单信息
        JSONObject data = new JSONObject();
        try {
            // The order id comes from dataObject's "ac_id". When it is missing, the exception is
            // printed and the request goes out without "acid".
            data.put("acid",dataObject.getString("ac_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = ServerRequestParams.addDataSign(data);
        Log.d("params", params.toString());

        // payType must be a numeric string, since parseInt throws on anything else. 0 fetches an
        // order for PayTask and 1 fetches one for the IWXAPI client. 4 makes no request and calls
        // succFunc only when hosted in ConsultationActivity. Any other number does nothing.
        switch (Integer.parseInt(payType)){
            case 0:
                AsyncHttpClientUtil.get("Applyconsulation/AliPay", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            Log.d("request response", response.toString());
                            if (response.getInt("R")==200){
                                // This no-argument Handler binds to the Looper of the thread
                                // running onSuccess. The worker thread below posts its result
                                // through it, so the toasts and succFunc run there rather than on
                                // the worker.
                                final Handler mHandler = new Handler() {
                                    @Override
                                    @SuppressLint("HandlerLeak")
                                    public void handleMessage(Message msg) {
                                        switch (msg.what) {
                                            case 1: {
                                                PayResult payResult = new PayResult((String)msg.obj);
                                                // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                                                String resultStatus = payResult.getResultStatus();
                                                // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                                                if (TextUtils.equals(resultStatus, "9000")) {
                                                    try {
                                                        succFunc.apply();
                                                    } catch (JsCallback.JsCallbackException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    // 判断resultStatus 为非"9000"则代表可能支付失败
                                                    // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                                                    if (TextUtils.equals(resultStatus, "8000")) {
                                                        Toast.makeText(webView.getContext(), "支付结果确认中,以会诊详情为准", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                                                        Toast.makeText(webView.getContext(), "支付失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                };
                                JSONObject returnData = response.getJSONObject("Paramdata");
                                // Builds the order string from server fields. Example: content
                                // a="1" and sign xyz give a="1"&sign="xyz"&sign_type="RSA".
                                final String payInfo = returnData.getString("content")+"&sign=\""+returnData.getString("sign")+"\"&sign_type=\"RSA\"";
                                // PayTask.pay waits for the payment to finish, so it runs on its
                                // own thread. Its result travels back as message 1, which the
                                // handler above dispatches.
                                Runnable payRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 构造PayTask 对象
                                        PayTask alipay = new PayTask((Activity)webView.getContext());
                                        // 调用支付接口，获取支付结果
                                        String result = alipay.pay(payInfo, true);
                                        Log.i("result",result);
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = result;
                                        mHandler.sendMessage(msg);
                                    }
                                };
                                //    支付宝支付
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }else{
                                String info = response.getString("I");
                                Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("error", "request fail");
                        Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case 1:
                // The client is created without an app id. registerApp is called with the server's
                // appid before the request is sent.
                IWXAPI api = WXAPIFactory.createWXAPI(webView.getContext(), null);
                //    微信支付所需的最低SDK版本
                boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
                // The installed client's supported API level is compared with a fixed threshold.
                // Below it, no order is requested and only the toast is shown.
                if (isPaySupported){
                    Toast.makeText(webView.getContext(),"获取订单中...",Toast.LENGTH_SHORT).show();
                    AsyncHttpClientUtil.get("Applyconsulation/WxPay", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                Log.d("request response", response.toString());
                                if (response.getInt("R") == 200) {
                                    JSONObject returnData = response.getJSONObject("Paramdata");
                                    String appId = returnData.getString("appid");
                                    String partnerId = returnData.getString("partnerid");
                                    String prepayId = returnData.getString("prepayid");
                                    String nonceStr = returnData.getString("noncestr");
                                    String timeStamp = returnData.getString("timestamp");
                                    String packageValue = returnData.getString("package");
                                    String sign = returnData.getString("sign");
                                    api.registerApp(appId);
                                    PayReq req = new PayReq();
                                    req.appId = appId;
                                    req.partnerId = partnerId;
                                    req.prepayId = prepayId;
                                    req.nonceStr = nonceStr;
                                    req.timeStamp = timeStamp;
                                    req.packageValue = packageValue;
                                    req.sign = sign;
                                    api.sendReq(req);
                                    // succFunc is not called here. It is stored in the shared slot
                                    // after the request is sent, so a later doJsCall can apply it.
                                    setJsCall(webView, succFunc);
                                } else {
                                    String info = response.getString("I");
                                    Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.e("error", "request fail");
                            Toast.makeText(webView.getContext(), "暂时无法使用，稍后重试", Toast.LENGTH_SHORT).show();

                        }
                    });
                }else{
                    Toast.makeText(webView.getContext(),"不支持微信支付，请安装微信应用或更新微信！",Toast.LENGTH_SHORT).show();
                }
                break;
            case 4:
                Log.d("context",webView.getContext().toString());
                // This branch makes no network call. The cast requires the WebView to be hosted in
                // an Activity.
                Activity activity = (Activity)webView.getContext();
                if (activity instanceof ConsultationActivity){
                    succFunc.apply();
                }
                break;
        }
    }

    /**
     * 获取支付信息
     * @param webView
     * @param args
     * @param successfunc
     * @param failurefunc
     */
    public static void postGetPayInfo(final WebView webView, JSONObject args , final JsCallback successfunc,final JsCallback failurefunc){
        // A signed request whose "Paramdata" object goes to successfunc. A non-200 reply and a
        // network failure each show only a toast.
        RequestParams params = ServerRequestParams.addDataSign(args);
        AsyncHttpClientUtil.get("Userconsulation/GetPayInfo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());
                    if (response.getInt("R")==200){
                        successfunc.apply(response.getJSONObject("Paramdata"));
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                Toast.makeText(webView.getContext(),"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取会诊详情
     * @param webView
     * @param args
     * @param successfunc
     */
    public static void postConsultationDetail(final WebView webView, JSONObject args , final JsCallback successfunc,JsCallback failurefunc) throws JsCallback.JsCallbackException {
        // The order id comes through getValue, so a missing "ac_id" yields null here rather than
        // an exception.
        String acid = (String) getValue(webView,"ac_id");
        Log.i("getValue",acid+"");
        JSONObject sign = new JSONObject();
        try {
        sign.put("acid",acid);
         } catch (JSONException e) {
            e.printStackTrace();
         }
        RequestParams params = ServerRequestParams.addDataSign(sign);
        AsyncHttpClientUtil.get("Userconsulation/UserConsulationDetail", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("R")==200){
                        JSONObject object = response.getJSONObject("Paramdata");
                        // Both values are saved before successfunc runs, so anything the page does
                        // next already sees them. gotoPage compares consultStatus with "6", while
                        // doPostConsultationApply and postGetTopConsultResource read sufferid.
                        setValue(webView,object.getString("ac_status"),"consultStatus");
                        setValue(webView,object.getString("s_id"),"sufferid");
                        successfunc.apply(object);
                    }else {
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsCallback.JsCallbackException e) {
                    e.printStackTrace();
                }
                // Logged after the callback, whether or not the reply was 200.
                Log.i("consultinfo",response.toString());
            }
        });

    }

    /**
     * 获取会诊过程中的前四张图片
     *
     * @param webView
     * @param args
     * @param successfunc
     * @param failurefunc
     */
    public static void postGetTopConsultResource(final WebView webView, JSONObject args , final JsCallback successfunc, final JsCallback failurefunc){
        // Fills the caller's args in place with the stored order and patient ids, a count of 4 and
        // "visble" 0. If a lookup throws, the keys after it are skipped. Example: a missing
        // sufferid leaves "acid" set but "count" and "visble" absent.
        try {
            args.put("acid",dataObject.get("ac_id"));
            args.put("sid",dataObject.getString("sufferid"));
            args.put("count",4);
            args.put("visble",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = ServerRequestParams.addDataSign(args);
        AsyncHttpClientUtil.get("Userconsulation/UserImageList", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
               try {
                   if (response.getInt("R")==200){
                       // Only a 200 reply reaches the page, with "Paramdata" as an object. Other
                       // codes are only logged below.
                       successfunc.apply(response.getJSONObject("Paramdata"));
                   }
                } catch (JsCallback.JsCallbackException | JSONException e) {
                   e.printStackTrace();
                }
                Log.d("info",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("fail",responseString);
                // The failure is logged and then handed to the library's default handler; no
                // callback runs.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * 会诊结束后病人的评价
     *
     * @param webView
     * @param args
     * @param successfunc
     * @param failurefunc
     */
    public static void postConsultEvaluate(final WebView webView, JSONObject args , final JsCallback successfunc,final JsCallback failurefunc){
        // A signed request whose successfunc runs with no arguments on a 200 reply. A non-200
        // reply only shows the server message.
        Log.i("evaluate",args.toString());
        RequestParams params = ServerRequestParams.addDataSign(args);
        AsyncHttpClientUtil.get("Userconsulation/ConsultEvaluate", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("R")==200){
                        successfunc.apply();
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JsCallback.JsCallbackException | JSONException e) {
                    e.printStackTrace();
                }
                Log.i("consultinfo",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("fail",responseString);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * 取消会诊申请
     * @param webView
     * @param data
     * @param successfunc
     * @param failurefunc
     */
    public static void postCancelConsult(final WebView webView, JSONObject data , final JsCallback successfunc,final JsCallback failurefunc){
        // A signed cancel request. A 200 reply calls successfunc with no arguments, and any other
        // code only shows the "I" message.
        RequestParams params = ServerRequestParams.addDataSign(data);
        AsyncHttpClientUtil.get("Applyconsulation/CancelConsult", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("R")==200){
                        successfunc.apply();
                    }else{
                        String info = response.getString("I");
                        Toast.makeText(webView.getContext(), info, Toast.LENGTH_SHORT).show();
                    }
                } catch (JsCallback.JsCallbackException | JSONException e) {
                    e.printStackTrace();
                }
                Log.i("consultinfo",response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("fail",responseString);
                // As with the other report calls, a network failure is only logged and passed to
                // the default handler.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
}

/*
 * Lets the user pick a department from a server list that is sorted by pinyin and navigable
 * through a letter side bar. getData fetches the list with the shared signed params. When R is
 * 200, the "Paramdata" array becomes entities sorted with PinyinComparator and bound to a
 * SortAdapter; otherwise the server's "I" text is toasted. Tapping a row returns its name and code
 * as a two-element string array under "result", with result code 0, and closes the screen.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.adapter.SortAdapter;
import com.pelderex.imdt.entity.ConsultTypeEntity;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.imdt.util.PinyinComparator;
import com.pelderex.imdt.view.BackwardTitleBar;
import com.pelderex.imdt.view.SideBar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultTypeActivity extends Activity {
    private SideBar sideBar;//字母控件
    private ListView sortListView;//显示内容
    private SortAdapter adapter;//表视图

    /**
     * Null until the first successful response.
     */
    private List<ConsultTypeEntity> SourceDateList;//资源链表
    private PinyinComparator pinyinComparator;  // 根据拼音来排列List里面的数据类

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulttype);

        BackwardTitleBar titleBar=new BackwardTitleBar(this);
        titleBar.setTitleBar("选择学科");

        initViews();
    }

    private void initViews() {

        pinyinComparator = new PinyinComparator();
        sideBar = (SideBar) findViewById(R.id.sidrbar);


        sideBar.setOnTouchingLetterChangedListener
                (new SideBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        //该字母首次出现的位置（列表未到时没有）
                        int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            sortListView.setSelection(position);
                        }
                    }
                }
        );

        sortListView = (ListView) findViewById(R.id.country_lvcountry);

        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The code is turned into a string so name and code travel together in one
                // String[]. For example, name "X" with code 12 gives {"X","12"}.
                String arr[] = {((ConsultTypeEntity) adapter.getItem(position)).getName(), "" + ((ConsultTypeEntity) adapter.getItem(position)).getCode()};
                // The launching intent is reused to carry the result, so any extras it arrived
                // with are returned too.
                Intent intent = getIntent();
                intent.putExtra("result", arr);
                setResult(0, intent);
                finish();
            }
        });
        getData();
    }
    // 为ListView填充数据
    private List<ConsultTypeEntity> filledData(JSONArray data) throws JSONException {
        List<ConsultTypeEntity> mSortList = new ArrayList<ConsultTypeEntity>();

        int size = data.length();
        for(int count = 0; count < size; count++) {
            ConsultTypeEntity sortModel = new ConsultTypeEntity();
            JSONObject item = data.getJSONObject(count);
            sortModel.setName(item.getString("department_name"));
            sortModel.setCode(item.getInt("department_code"));
            // Only the first character of department_py is kept; for example "neike" gives "n". A
            // missing key in any item throws JSONException and aborts the whole list.
            sortModel.setPy(item.getString("department_py").substring(0, 1));
            mSortList.add(sortModel);
        }

        return mSortList;

    }

    private void getData(){
        // No payload is sent, but addDataSign still adds sign and data to the single static
        // RequestParams shared with other requests.
        RequestParams params= ServerRequestParams.addDataSign(null);
        AsyncHttpClientUtil.get("ResourceOfConsult/GetDepartMentList", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i("request response", response.toString());
                    // "R" is the server status code, and only 200 counts as success. Any other
                    // value leaves the list empty.
                    if(response.getInt("R") == 200) {
                        JSONArray dataArray = response.getJSONArray("Paramdata");
                        SourceDateList = filledData(dataArray);
                        Collections.sort(SourceDateList, pinyinComparator);// 根据a-z进行排序源数据
                        adapter = new SortAdapter(ConsultTypeActivity.this, SourceDateList);
                        sortListView.setAdapter(adapter);
                    }
                    else {

                        String info = response.getString("I");
                        Toast.makeText(ConsultTypeActivity.this,info,Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                Toast.makeText(ConsultTypeActivity.this, "暂时无法使用，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

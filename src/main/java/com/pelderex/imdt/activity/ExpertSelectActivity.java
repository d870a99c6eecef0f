/*
 * Fetches the expert list from the server and lets the user pick one. The chosen expert's full
 * JSON object goes back as the "result" extra with code 0, and leaving without a pick returns code
 * 1. The response array is kept in experts so a click can map its list position back to the
 * original object.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.imdt.view.BackwardTitleBar;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择专家：点击返回专家信息(JSON)
 */
public class ExpertSelectActivity extends Activity {
    /**
     * These keys serve both as the JSON fields copied into each row and as SimpleAdapter's "from"
     * keys. Their order must match the four view ids passed in the adapter call.
     */
    private static final String[] KEYS = {"name", "title", "hospital", "department"};
    private ListView expertListView;
    /**
     * Set only from a status-200 response. The list has no adapter, and so no rows to click, until
     * this field has been filled.
     */
    private JSONArray experts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_expert_select);
        BackwardTitleBar titleBar = new BackwardTitleBar(this);
        titleBar.setTitleBar("选择专家");
        expertListView = (ListView) findViewById(R.id.list);
        expertListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = getIntent();
                // The launching intent is reused as the result. The position indexes experts
                // directly because rows were built in the same order.
                intent.putExtra("result", experts.optJSONObject(position).toString());
                setResult(0, intent);
                finish();
            }
        });
        // 未选择就返回时不是0 (RESULT_CANCELED 等于0)
        setResult(1);
        getData();
    }

    private void getData() {
        // Sends no request data, only what addDataSign adds when given null.
        RequestParams params = ServerRequestParams.addDataSign(null);
        AsyncHttpClientUtil.get("ResourceOfConsult/GetExpertList", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("R") == 200) {
                        experts = response.getJSONArray("Paramdata");
                        List<Map<String, String>> rows = new ArrayList<>();
                        for (int i = 0; i < experts.length(); i++) {
                            Map<String, String> row = new HashMap<>();
                            for (String key : KEYS) {
                                // optString gives "" for a missing field, so every row has all
                                // four keys.
                                row.put(key, experts.getJSONObject(i).optString(key));
                            }
                            rows.add(row);
                        }
                        expertListView.setAdapter(new SimpleAdapter(ExpertSelectActivity.this, rows, R.layout.item_expert, KEYS,
                                new int[]{R.id.tvExpertName, R.id.tvExpertTitle, R.id.tvExpertHospital, R.id.tvExpertDepartment}));
                    } else {
                        Toast.makeText(ExpertSelectActivity.this, response.getString("I"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, leaving the list empty and the result
                    // at 1.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("error", "request fail");
                // On a network or HTTP failure the list stays empty and the result stays 1.
                Toast.makeText(ExpertSelectActivity.this, "暂时无法使用，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

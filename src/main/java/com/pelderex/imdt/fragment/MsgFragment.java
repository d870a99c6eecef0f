/*
 * Shows the user's messages as a pull-to-refresh list that loads five at a time from
 * "User/MyMessage". onCreate builds msgList and the adapter that draws it, then requests page 1.
 * onResume sets a pull down to reload from page 1 and a pull up to fetch the next page. Each
 * successful reply appends its rows to msgList, installs or notifies the adapter and advances
 * pageNo. A 401 reply sends the user to the login screen, and tapping a row opens the consult
 * screen with that message's "customparams".
 */
package com.pelderex.imdt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelderex.imdt.R;
import com.pelderex.imdt.activity.ConsultInfoActivity;
import com.pelderex.imdt.activity.LoginActivity;
import com.pelderex.imdt.business.LogoutBusiness;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AsyncHttpClientUtil;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息界面碎片
 */
public class MsgFragment extends PullToRefreshListFragment {
	private static final String TAG = "MainActivity";
	 /**
	  * Page number sent with the next request: it starts at 1, rises by one only after a page's
	  * rows have been added, and goes back to 1 on pull down.
	  */
	 int pageNo = 1;
	 /**
	  * The adapter holds this same list, so rows added here appear after notifyDataSetChanged, and
	  * adapter.clear() empties it.
	  */
	 private ArrayList<JSONObject> msgList;
	 msgAdapter adapter ;
	 @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        msgList=new ArrayList<JSONObject>();
	        adapter = new msgAdapter(msgList);
	        getMsgList();
	    }
	    
	    @Override
	    public void onPause() {
	        super.onPause();
	    }
	    
	    @Override
	    public void onResume() {
	        super.onResume();
	        PullToRefreshListView mlist = getPullToRefreshListView();
	        mlist.getRefreshableView().setDividerHeight(0);
	        mlist.setMode(PullToRefreshBase.Mode.BOTH);
	        mlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	            @Override
	            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	            	// Restart at page 1 and drop the old rows so the reload does not append
	            	// duplicates; the adapter empties that list and tells the list view.
	            	pageNo = 1;
	            	adapter.clear();
	            	getMsgList();
	            }
	            
	            @Override
	            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	            	getMsgList();
	            }
	        });
	    }
	    
	/**
	 * Sends the request asynchronously with type "1", page size 5 and the current pageNo; every
	 * change to the list happens in the callbacks.
	 */
	private void getMsgList() {
		// 初始化参数
		JSONObject sign = new JSONObject();
		try {
			sign.put("type","1");//消息类型
			sign.put("pagesize", 5);//请求数目
			sign.put("pageno", pageNo);//请求的起始页
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = ServerRequestParams.addDataSign(sign);
		// 接口连接
		AsyncHttpClientUtil.get("User/MyMessage", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A reply that comes after the fragment has left its activity is dropped.
						if (!isAdded()) {
							return;
						}
						try {
							Log.i("request response", response.toString());
							Log.i("test",""+pageNo);
							// A 401 leaves the refresh state as it is; other replies end it.
							if (response.getInt("R") == 200) {
								// Paramdata carries pagecount, the number of pages, and data, the
								// rows of the requested page.
								JSONObject paramdata = response
										.getJSONObject("Paramdata");
								int pagecount=paramdata.getInt("pagecount");
								String info;
								// With no pages, a one-row placeholder adapter replaces the list
								// adapter while msgList stays empty.
								if(pagecount==0){
									ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[]{"暂无消息"});
									setListAdapter(mAdapter);
								}else{	
									// Example: with pagecount 3, pages 1 to 3 leave pageNo at 4,
									// so the next pull up only shows the all-loaded toast and adds
									// no rows.
									if(pageNo>pagecount){
										info="已加载所有数据";
										Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
									}else{
										JSONArray array = paramdata.getJSONArray("data");
										for(int i=0;i<array.length();i++){
											JSONObject object = (JSONObject) array.opt(i);
											msgList.add(object);
										}
										// Page 1 (the first load, or a load after a pull-down
										// reset) sets this adapter, which also replaces any
										// placeholder adapter; later pages only report their
										// appended rows.
										if(pageNo == 1){
											setListAdapter(adapter);
										}else{
											adapter.notifyDataSetChanged();
										}
										pageNo++;	
									}
								}getPullToRefreshListView().onRefreshComplete();
							} else if (response.getInt("R") == 401) {
								// Shows the server's "I" message, clears login data, starts the
								// login screen and closes the host activity.
								Toast.makeText(getActivity(),
										response.getString("I"), Toast.LENGTH_LONG)
										.show();// 重新登录
								// 数据清空，回到登录界面
								LogoutBusiness.logout(getActivity());
								Intent intent = new Intent(
										getActivity(),
										LoginActivity.class);
								startActivity(intent);
								getActivity().finish();

							} else {
								String info = response.getString("I");
								Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT)
										.show();
								getPullToRefreshListView().onRefreshComplete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// A failed request only ends the pull indicator; pageNo is unchanged, so
						// the next pull asks for the same page.
						getPullToRefreshListView().onRefreshComplete();
					}
				});

	}
	 @Override  
	    public void onListItemClick(ListView l, View v, int position, long id) {  
		// The "暂无消息" placeholder row has no message behind it.
		if (msgList.isEmpty()) {
			return;
		}
	 	Intent intent = new Intent(getActivity(),ConsultInfoActivity.class);
			try {
				// The tap position is lowered by one before indexing msgList, so list rows are
				// taken to start at position 1; the message's "customparams" string is passed on
				// as "consultInfo".
				intent.putExtra("consultInfo", msgList.get(position-1).getString("customparams"));
				Log.i("msg",msgList.get(position-1).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startActivity(intent);
		}
	/**
	 * Draws each message object into R.layout.item_message; resource id 0 goes to the superclass
	 * because getView inflates the row itself.
	 */
	private class msgAdapter extends ArrayAdapter<JSONObject> {
		public msgAdapter(ArrayList<JSONObject> msgList) {
			super(getActivity(), 0, msgList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 如果我们没有收到回收的视图，填充一个
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.item_message, null);
			}

			// 配置视图对象
			JSONObject m = getItem(position);
			try {
				TextView createtime = (TextView) convertView
						.findViewById(R.id.msg_time);
				createtime.setText(m.getString("createtime"));
				TextView info = (TextView) convertView
						.findViewById(R.id.msg_info);
				info.setText(m.getString("info"));
				TextView title = (TextView) convertView
						.findViewById(R.id.msg_title);
				title.setText(m.getString("title"));
				
				//消息是否已读
				String isRead = m.getString("isread");
				RelativeLayout msgLayout = (RelativeLayout) convertView.findViewById(R.id.msg_layout);
				// An isread value of "1" marks the message as read, and any other value gets the
				// unread background; both branches set it because a recycled row may still show
				// the other state.
				if(isRead.equals("1")){
					msgLayout.setBackgroundResource(R.drawable.message_read_bg);
				}else{
					msgLayout.setBackgroundResource(R.drawable.message_unread_bg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
	
	
}

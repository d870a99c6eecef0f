/*
 * Shows a grid of image and video items for one session, loaded from the server, and lets the user
 * select and delete items or upload new photos and recorded videos. The list request fills
 * mGirdList, which the grid adapter reads. Delete and upload callbacks edit that same list and
 * then notify the adapter. In edit mode a tap toggles the row's position in mSelectedImages;
 * otherwise a tap opens ReportPagerActivity with every item's URLs and the tapped position.
 * Uploads run one file at a time: each success callback starts the next file until uploadPosition
 * reaches size.
 */
package com.pelderex.imdt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nereo.multi_image_selector.MultiImageSelectorActivity;
import com.pelderex.imdt.R;
import com.pelderex.imdt.adapter.StickyGridAdapter;
import com.pelderex.entity.ServerRequestParams;
import com.pelderex.imdt.util.AsyncHttpClientUtil;
import com.pelderex.imdt.view.BackwardTitleBar;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends Activity {

    /**
     * Read by the grid; replaced by a new instance when the list request succeeds, so the delete
     * and upload callbacks notify whichever adapter is current.
     */
    private  StickyGridAdapter gridAdapter;

	private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_VIDEO = 1;
	
	private Context mContext;
	/**
	 * sid, acid and status come from the launching intent; a non-null acid sets
	 * isDoctorVisableBoolean, which changes what getReport sends.
	 */
	private String sid;
	private String acid;
	private String status;
	private TextView tvDelete;
	private TextView tvUpload;
	private TextView tvEdit;
	private GridView reportView;

	private List<JSONObject> mGirdList = new ArrayList<>(); //资料列表
	private List<Integer> mSelectedImages = new ArrayList<>(); //选中编辑的item位置
	private ArrayList<String> mSelectPath;//选中上传的路径
	
	/**
	 * Index in mSelectPath of the next file to upload; it is advanced before each request so the
	 * callback can compare it with size.
	 */
	private int uploadPosition = 0;
	/**
	 * Number of paths in the current upload chain.
	 */
	private int size = 0;
	private int viewType; //页面类型（0：可编辑、上传；1：隐藏删除和上传）
	private Boolean isCheckBoxEnable = false; //是否可编辑
	private Boolean isDoctorVisableBoolean = false;
	/**
	 * Stays open for the whole upload chain and is dismissed on the last success or on the first
	 * rejection or failure.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		Intent intent = getIntent();
		sid = intent.getStringExtra("sid");
		acid = intent.getStringExtra("acid");
		status = intent.getStringExtra("status");
		viewType = intent.getIntExtra("viewType", 0);
        // With an acid the list is requested by acid; without one it is requested by mhtype 3.
        if(acid != null){
            isDoctorVisableBoolean = true;
        }
		
		reportView = (GridView) findViewById(R.id.reportView);
		// The grid has its adapter from the start, so editing and uploads work before or without
		// the list; the list request's success callback sets a new one.
		gridAdapter = new StickyGridAdapter(ReportActivity.this, mGirdList, reportView);
		reportView.setAdapter(gridAdapter);
		getReport();
		
		reportView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isCheckBoxEnable){
					ImageView indicator=(ImageView)view.findViewById(R.id.image_select);
					if(mSelectedImages.contains(position)){
						indicator.setVisibility(View.GONE);
						// Boxing the position selects List.remove(Object), which removes the value
						// rather than the element at that index; e.g. with selection [5, 2],
						// tapping position 2 leaves [5].
						mSelectedImages.remove(new Integer(position));
					}else{
						indicator.setVisibility(View.VISIBLE);
						mSelectedImages.add(position);
					}
				}else{
					// Builds arrays indexed by grid position: urls gets the thumbnail for ".mp4"
					// items and the media URL for others, and urlArr holds the video URL only for
					// videos, with null elsewhere.
					try {
						Intent localIntent = new Intent(ReportActivity.this,ReportPagerActivity.class);
						int size = mGirdList.size();
						String urls = "";
						boolean[] isVideo = new boolean[size];
						String[] urlArr = new String[size];
						for (int i = 0; i < size; i++) {
							JSONObject object = mGirdList.get(i);
							if(object.getString("mh_type").equals(".mp4")){
								urls +=object.getString("thumb_url");
								urlArr[i] = object.getString("mh_url");
								isVideo[i] = true;
							}
							else {
								urls +=object.getString("mh_url");
								isVideo[i] = false;
							}
							urls += (i == size?"":",");
						}
						localIntent.putExtra("videourls", urlArr);
						localIntent.putExtra("isvideo", isVideo);
						localIntent.putExtra("imageurl", urls);
						localIntent.putExtra("size", size);
						localIntent.putExtra("current", position);
						startActivity(localIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

		mContext = ReportActivity.this;
		new BackwardTitleBar(ReportActivity.this).setTitleBar("病历资料");

		tvDelete = (TextView) findViewById(R.id.tvDelete);
		tvUpload = (TextView)findViewById(R.id.tvUpload);
		
		// viewType 0 wires edit, delete and upload; viewType 1 hides delete and upload. tvEdit is
		// looked up only in the first case.
		if(viewType == 0){
			tvEdit = (TextView) findViewById(R.id.tvAdd);
			tvEdit.setText("编辑");
			tvEdit.setClickable(true);
			tvEdit.setOnClickListener(new ButtonListener());
			tvDelete.setOnClickListener(new ButtonListener());
			tvUpload.setOnClickListener(new ButtonListener());
		}
		else if(viewType == 1){
			tvDelete.setVisibility(View.GONE);
			tvUpload.setVisibility(View.GONE);
		}
	}

	// 点击事件
	private class ButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.tvUpload:
				alertSelectChoice();
				break;
			case R.id.tvDelete:
				// Delete acts only in edit mode and only when at least one row is selected.
				if(isCheckBoxEnable){
					if(mSelectedImages.size() > 0){
						// Edit mode ends at once; the delete response removes the rows that were
						// selected when the request was sent.
						deleteSelectItems();
						tvEdit.setText("编辑");
						tvUpload.setVisibility(View.VISIBLE);
						isCheckBoxEnable = false;
                        gridAdapter.setIsShowDelete(false);
					}
				}
				break;
			case R.id.tvAdd:
				// Entering edit mode hides upload and clears any earlier selection; leaving it
				// restores upload without clearing.
				if(!isCheckBoxEnable){
					tvEdit.setText("取消");
					tvUpload.setVisibility(View.GONE);
					isCheckBoxEnable = true;
					mSelectedImages.clear(); //清空选项
                    gridAdapter.setIsShowDelete(true);
				}else{
					tvEdit.setText("编辑");
					tvUpload.setVisibility(View.VISIBLE);
					isCheckBoxEnable = false;
                    gridAdapter.setIsShowDelete(false);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	@SuppressLint("ShowToast")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An upload starts only for a non-empty pick; uploadReport's callbacks dismiss the
		// progress dialog.
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			size = mSelectPath.size();
			uploadPosition = 0;
			if(size > 0){
				mProgressDialog = new ProgressDialog(ReportActivity.this);
				mProgressDialog.setTitle("正在上传中……");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				uploadReport();
			}
		}
		if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
			// A recorded video replaces mSelectPath with its single path, so the same chain
			// uploads exactly one file.
			mSelectPath = new ArrayList<>();
			String videoPath = data.getStringExtra("videopath");
			mSelectPath.add(videoPath);
			uploadPosition = 0;
			size = 1;
			Log.d("video temp path2", videoPath);
			mProgressDialog = new ProgressDialog(ReportActivity.this);
			mProgressDialog.setTitle("正在上传中……");
			mProgressDialog.setMessage("请稍候……");
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			uploadReport();
		}
	}
	
	private void alertSelectChoice(){
		String[] type = {"照片","小视频"};
		AlertDialog alert = new AlertDialog.Builder(mContext)
		.setTitle(null)
		.setItems(type, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent(ReportActivity.this, MultiImageSelectorActivity.class);
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 9);//max select image amount
					intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
					// Earlier picks are pre-selected in the picker; mSelectPath is cleared after a
					// full upload succeeds, so only picks from an unfinished chain carry over.
					if(mSelectPath != null && mSelectPath.size() >0){
						intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mSelectPath);
					}
					// The picked paths come back in onActivityResult under REQUEST_IMAGE, and a
					// recording comes back under REQUEST_VIDEO.
					startActivityForResult(intent, REQUEST_IMAGE);
				break;
				case 1:	
					Intent videoIntent = new Intent(ReportActivity.this, VideoRecorderActivity.class);
					startActivityForResult(videoIntent, REQUEST_VIDEO);
				break;
				default:
				break;
				}		
			}
		}).create();
		alert.show();
	}
	
	//记录视频
	private void doRecord() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// 0 is low quality, the video is 3GPP, 1 is high quality, the video is
		// MP4
		int videoQuality = 0;
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);

		// the limit time of video
		int durationLimit = 10;
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);

		// the limited size of the video
		int sizeLimit = 1024 * 1024 * 2;
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);

		startActivityForResult(intent, 11);
	}
	
	/**
	 * Joins the mh_id of each selected row with commas, e.g. ids 7 and 9 give "7,9", sends them
	 * signed by GET, and on R 200 removes those rows from the local list.
	 */
	private void deleteSelectItems(){
		String ids = "";
		JSONObject data = new JSONObject();
		// The rows deleted are those selected now; editing again clears mSelectedImages.
		final List<Integer> selected = new ArrayList<>(mSelectedImages);
		try {
			int size =  mSelectedImages.size();
			for(int i = 0; i< size ; i++){
				ids += mGirdList.get(mSelectedImages.get(i)).getString("mh_id");
				ids += (i == size-1 ? "":",");
				}
			data.put("ids",ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = ServerRequestParams.addDataSign(data);
		Log.d("params", params.toString());

		AsyncHttpClientUtil.get("Userconsulation/DeleteResource", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.d("request response", response.toString());
					if(response.getInt("R") == 200){
                        // Sorting and then removing from the highest index down keeps each removal
                        // from shifting rows still to be removed; e.g. selection [4, 1] becomes
                        // [1, 4], so row 4 is removed first and then row 1. intValue() selects
                        // remove(int index).
                        Collections.sort(selected);
						for(int i = selected.size()-1; i >= 0; i--){
                            mGirdList.remove(selected.get(i).intValue());
						}
                        gridAdapter.notifyDataSetChanged();
						mSelectedImages.clear();
						Toast.makeText(ReportActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
					}else{
						String info = response.getString("I");
						Toast.makeText(ReportActivity.this,info,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				Log.e("error", "request fail");
				Toast.makeText(ReportActivity.this,"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Sends a signed POST with sid, visble 0 and either acid or mhtype; on success each element of
	 * Paramdata.data is appended to mGirdList and a new adapter is set.
	 */
	private void getReport(){
		JSONObject data = new JSONObject();
		try {
            if(isDoctorVisableBoolean){
                data.put("acid",acid);
            }else{
                data.put("mhtype",3);
            }
			data.put("sid",sid);
			data.put("visble",0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestParams params = ServerRequestParams.addDataSign(data);
		Log.d("params", params.toString());
		AsyncHttpClientUtil.post("Userconsulation/UserImageList", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i("request response", response.toString());
					if(response.getInt("R") == 200){
						JSONArray dataArray = response.getJSONObject("Paramdata").getJSONArray("data");
						int size = dataArray.length();
						for(int i= 0;i< size ;i++){
							// Appends rather than replaces, so rows added before the response
							// arrives, such as finished uploads, are kept.
							mGirdList.add(dataArray.getJSONObject(i));
						}
						Log.d("size", ""+dataArray.length());
                        gridAdapter = new StickyGridAdapter(ReportActivity.this,mGirdList, reportView);
				        reportView.setAdapter(gridAdapter);
					}else{
						String info = response.getString("I");
						Toast.makeText(ReportActivity.this,info,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("error", "request fail");
				Toast.makeText(ReportActivity.this,"暂时无法使用，稍后重试",Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Uploads mSelectPath[uploadPosition] as "mhfile" with sid, mhtype 3 and acid, then adds the
	 * returned row to the grid.
	 */
	private void uploadReport(){
		final String filePath = mSelectPath.get(uploadPosition);
		// Takes the extension from the last dot, e.g. "/sd/v.mp4" gives ".mp4". It is stored as
		// mh_type, so a tap on the grid treats the new row as a video.
		final String mh_type = filePath.substring(filePath.lastIndexOf("."));
		File file = new File(filePath);
		uploadPosition++;

		JSONObject data = new JSONObject();
		try {
			data.put("sid", sid);
			data.put("mhtype",3);
			data.put("acid",acid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final RequestParams params = ServerRequestParams.addDataSign(data);
		try {
			params.put("mhfile", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Log.d("params", params.toString());

		AsyncHttpClientUtil.post("Userconsulation/UserImageUpload", params, new JsonHttpResponseHandler() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					Log.i("request response", response.toString());
					if(response.getInt("R") == 200){
						// Reshapes the server row to the list's field names: today's date,
						// absolute thumbnail and media URLs formed from BASE_URL plus the returned
						// paths, mh_type, and mh_id copied from id.
						JSONObject object = response.getJSONArray("Paramdata").getJSONObject(0);
						SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");//设置日期格式
						Date date = new Date();
						String dateString = df.format(date);// new Date()为获取当前系统时间
						object.put("mh_datetime", dateString);
						object.put("thumb_url", AsyncHttpClientUtil.BASE_URL+object.get("thumburl"));
						object.put("mh_url", AsyncHttpClientUtil.BASE_URL+object.get("rawurl"));
						object.put("mh_type", mh_type);
						object.put("mh_id", object.get("id"));
						mGirdList.add(object);
                        gridAdapter.notifyDataSetChanged();
					// E.g. with size 3, the first call sends index 0 and sets uploadPosition to 1;
					// successes then send indexes 1 and 2, and when uploadPosition is 3 the dialog
					// closes and mSelectPath is cleared.
					if(uploadPosition == size){
						mProgressDialog.dismiss();
						Toast.makeText(ReportActivity.this,"上传成功",Toast.LENGTH_LONG).show();
						params.remove("mhfile");
						mSelectPath.clear();
                    } else{
						uploadReport();
						}
					}else{
						// A rejected file ends the chain, and the remaining paths are not sent.
						mProgressDialog.dismiss();
						String info = response.getString("I");
						Toast.makeText(ReportActivity.this,info,Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A failed request also ends the chain at this file.
				mProgressDialog.dismiss();
				Log.e("error", "request fail");
				Toast.makeText(ReportActivity.this,"暂时无法使用，稍后重试",Toast.LENGTH_LONG).show();
			}
		});
	}
}

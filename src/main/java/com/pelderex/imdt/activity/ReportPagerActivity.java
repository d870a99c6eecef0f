/*
 * Shows the items passed by ReportActivity in a full-screen pager, one pinch-zoom image page per
 * item, starting at the tapped position. Page views are recycled through viewCache: destroyItem
 * returns a view to the cache, and instantiateItem reuses and resets it before ImageLoader loads
 * the next URL into it. Pages flagged in isvideo show a play overlay and open VideoPlayActivity
 * with the matching entry of videourls. The counter shows the current page 1-based next to the
 * total.
 */
package com.pelderex.imdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.pelderex.imdt.R;
import com.pelderex.imdt.view.ImageViewWithProgress;
import com.pelderex.imdt.view.PinchImageView;
import com.pelderex.imdt.view.PinchImageViewPager;

import java.util.LinkedList;

public class ReportPagerActivity extends Activity {
	
	private int pagerSize;
	private int currentItem;
	private TextView tvFinish;
	private TextView tvCurrent;
	private TextView tvTotal;
	private String[] urlArr;
	private String[] videoUrl;
	private boolean[] isVideo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_pager);
		Intent localIntent = getIntent();
		// Image URLs arrive comma-joined; for a video item this entry is its thumbnail.
		urlArr = localIntent.getStringExtra("imageurl").split(",");
		// The page count comes from the "size" extra, not from the number of split URLs.
		pagerSize = localIntent.getIntExtra("size", 0);
		currentItem = localIntent.getIntExtra("current", 0);
		isVideo = localIntent.getBooleanArrayExtra("isvideo");
		videoUrl = localIntent.getStringArrayExtra("videourls");
		
		tvFinish = (TextView) findViewById(R.id.tvFinish);
		tvCurrent = (TextView) findViewById(R.id.tvCurrent);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvTotal.setText(pagerSize+"");
		tvFinish.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 回收的页面视图，供后续页面复用
		final LinkedList<ImageViewWithProgress> viewCache = new LinkedList<ImageViewWithProgress>();
		final ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		final DisplayImageOptions options =DisplayImageOptions.createSimple();
		PinchImageViewPager pager = (PinchImageViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return pagerSize;
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				final ImageViewWithProgress img;
				

				// A recycled view is reset so it does not show the previous page's image state.
				if (viewCache.size() > 0) {
					img = viewCache.remove();
					img.reset();
				} else {
					img = new ImageViewWithProgress(ReportPagerActivity.this);
				}

				final PinchImageView piv = img.getmPinchImageView();

				final String urlString = urlArr[position];
				imageLoader.displayImage(urlString, piv, options, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						img.setProgressBarVisibility(true);
						img.setPinchImageViewVisibility(false);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						img.setProgressBarVisibility(false);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						img.setProgressBarVisibility(false);
						img.setPinchImageViewVisibility(true);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				}, new ImageLoadingProgressListener() {
					
					@Override
					public void onProgressUpdate(String imageUri, View view, int current,int total) {
						// E.g. 512 of 2048 bytes gives 25; the value is only logged.
						int curretPrecent = Math.round(100.0f * current / total);
						Log.d("progress", ""+curretPrecent);
					}
				});
				// isVideo and videoUrl are indexed by the same position as urlArr.
				if(isVideo[position]){
					img.setVidePlayVisibility(true);
					piv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ReportPagerActivity.this,VideoPlayActivity.class);
							intent.putExtra("url", videoUrl[position]);
							startActivity(intent);
						}
					});
				}else{
					img.setVidePlayVisibility(false);
				}
				container.addView(img);
				return img;
				
			}
			
			@Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ImageViewWithProgress img = (ImageViewWithProgress) object;
                container.removeView(img);
                // The removed view goes back to the cache for the next instantiateItem.
                viewCache.add(img);
            }
			
			@Override
			public void setPrimaryItem(View container, int position,Object object) {
				// Positions are 0-based, so page 0 shows "1".
				tvCurrent.setText((position+1)+"");
			}
		});
        // Set after the adapter, so the pager opens at the item tapped in the grid.
        pager.setCurrentItem(currentItem);
	}
}

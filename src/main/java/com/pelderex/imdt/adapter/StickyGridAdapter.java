/*
 * Adapts a list of JSON media records to grid cells. Each cell shows a thumbnail loaded by
 * Universal Image Loader, a play mark for ".mp4" items and the mh_datetime text. Edit mode is the
 * isShowDelete flag, and the caller shows select marks on visible cells. The adapter hides those
 * marks when edit mode ends and when a recycled cell moves to another position. ViewHolder
 * remembers the position each cell last showed, which is how reuse is detected.
 */
package com.pelderex.imdt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelderex.imdt.R;

import org.json.JSONObject;

import java.util.List;

/**
 * 病历资料表格：缩略图、视频的播放标记、日期和编辑时的选中标记
 */
public class StickyGridAdapter extends BaseAdapter {
    private List<JSONObject> list;
    private GridView mGridView;
    private LayoutInflater mInflater;
    private boolean isShowDelete = false;
    /**
     * The same placeholder is shown while loading and on failure, and images are cached in memory
     * and on disk.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.defaultpic).showImageOnFail(R.drawable.defaultpic)
            .cacheInMemory(true).cacheOnDisk(true).build();

    public StickyGridAdapter(Context context, List<JSONObject> list, GridView mGridView) {
        this.list = list;
        this.mGridView = mGridView;
        mInflater = LayoutInflater.from(context);
        // ImageLoader is a singleton, so it is given the default configuration only if it has not
        // been initialised yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
    }

    // 退出编辑时清除选中标记
    public void setIsShowDelete(boolean isShowDelete) {
        this.isShowDelete = isShowDelete;
        if (!isShowDelete) {
            // Only views currently attached to the grid are changed here; recycled ones are
            // cleared in getView, because isShowDelete is now false.
            for (int i = 0; i < mGridView.getChildCount(); i++) {
                mGridView.getChildAt(i).findViewById(R.id.image_select).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.report_grid_item, parent, false);
            holder = new ViewHolder();
            holder.imgMedia = (ImageView) convertView.findViewById(R.id.imgMedia);
            holder.imgVideoPlay = (ImageView) convertView.findViewById(R.id.imgVideoPlay);
            holder.imgSelect = (ImageView) convertView.findViewById(R.id.image_select);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTimeHeader);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 编辑中同一格的选中标记由 ReportActivity 显示和隐藏，复用给别的格时清除
        if (!isShowDelete || holder.position != position) {
            holder.imgSelect.setVisibility(View.GONE);
        }
        holder.position = position;
        JSONObject item = list.get(position);
        // The mh_type value is compared with ".mp4", including the dot.
        holder.imgVideoPlay.setVisibility(".mp4".equals(item.optString("mh_type")) ? View.VISIBLE : View.GONE);
        holder.tvTime.setText(item.optString("mh_datetime"));
        ImageLoader.getInstance().displayImage(item.optString("thumb_url"), holder.imgMedia, options);
        return convertView;
    }

    private static class ViewHolder {
        ImageView imgMedia;
        ImageView imgVideoPlay;
        ImageView imgSelect;
        TextView tvTime;
        /**
         * Starts at -1 so a cell's first bind never matches a real position.
         */
        int position = -1;
    }
}

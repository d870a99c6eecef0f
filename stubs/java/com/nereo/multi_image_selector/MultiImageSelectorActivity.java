/*
 * Stand-in for the multi image selector's MultiImageSelectorActivity (nereo's multi-image-selector, not served),
 * with the constants that ReportActivity uses: lists the image files found in the device's picture folders
 * (DCIM and Pictures, with their subfolders; newest first), lets the user check up to EXTRA_SELECT_COUNT of them
 * (one unless EXTRA_SELECT_MODE is MODE_MULTI; those of EXTRA_DEFAULT_SELECTED_LIST come checked), and its
 * confirm button returns their paths in EXTRA_RESULT with RESULT_OK. EXTRA_SHOW_CAMERA is taken but no camera
 * tile is shown.
 */
package com.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Scans the picture folders once in onCreate, then keeps pre-checked paths only if that scan found
 * them and only up to the limit. The confirm button returns the live selected list, in the order
 * the items were checked. The library reads the device's image store and shows thumbnails in a
 * grid; this stub instead walks the folders itself and shows a one-column list with a checkbox and
 * the file name on each row.
 */
public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_RESULT = "select_result";
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	public static final int MODE_MULTI = 1;

	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private int maxCount;
	private Button btConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI
				? intent.getIntExtra(EXTRA_SELECT_COUNT, 9) : 1;
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		Collections.sort(images, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(new File(b).lastModified(), new File(a).lastModified());
			}
		});
		ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (defaults != null) {
			for (String path : defaults) {
				if (images.contains(path) && selected.size() < maxCount) {
					selected.add(path);
				}
			}
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = new TextView(this);
		title.setText("图片");
		title.setPadding(24, 0, 0, 0);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		btConfirm = new Button(this);
		btConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, selected));
				finish();
			}
		});
		bar.addView(btConfirm);
		root.addView(bar);
		ListView list = new ListView(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 0, images) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					LinearLayout layout = new LinearLayout(getContext());
					layout.setGravity(Gravity.CENTER_VERTICAL);
					ImageView thumb = new ImageView(getContext());
					thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
					int size = (int) (72 * getResources().getDisplayMetrics().density);
					layout.addView(thumb, new LinearLayout.LayoutParams(size, size));
					CheckBox check = new CheckBox(getContext());
					check.setClickable(false);
					check.setFocusable(false);
					layout.addView(check);
					row = layout;
				}
				String path = getItem(position);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 160);
				options.inJustDecodeBounds = false;
				((ImageView) ((LinearLayout) row).getChildAt(0)).setImageBitmap(BitmapFactory.decodeFile(path, options));
				CheckBox check = (CheckBox) ((LinearLayout) row).getChildAt(1);
				check.setText(new File(path).getName());
				check.setChecked(selected.contains(path));
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < maxCount) {
					selected.add(path);
				} else {
					Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
				showCount();
			}
		});
		TextView empty = new TextView(this);
		empty.setText("没有找到图片");
		empty.setGravity(Gravity.CENTER);
		root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		list.setEmptyView(empty);
		setContentView(root);
		showCount();
	}

	private void showCount() {
		btConfirm.setText("完成(" + selected.size() + "/" + maxCount + ")");
	}

	private void findImages(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (!file.getName().startsWith(".")) {
					findImages(file);
				}
			} else if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
				images.add(file.getAbsolutePath());
			}
		}
	}
}

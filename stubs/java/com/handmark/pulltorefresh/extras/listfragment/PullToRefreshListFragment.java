/*
 * Stand-in for com.handmark.pulltorefresh.extras.listfragment.PullToRefreshListFragment (PullToRefresh's
 * "extras" list-fragment module, which is not served): a ListFragment whose list is the served library's
 * PullToRefreshListView. That view's inner ListView (id android.R.id.list) is the list that ListFragment
 * drives, so setListAdapter and onListItemClick work through it; the library adds its refresh header to that
 * ListView as a header view, so the first data row is at position 1.
 */
package com.handmark.pulltorefresh.extras.listfragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends ListFragment {
	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made here, before the fragment's view, so that a subclass may use it from its own onCreate on.
		mPullToRefreshListView = new PullToRefreshListView(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		ListView lv = (ListView) layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) lv.getParent();
		int index = parent.indexOfChild(lv);
		parent.removeViewAt(index);
		if (mPullToRefreshListView.getParent() != null) {
			((ViewGroup) mPullToRefreshListView.getParent()).removeView(mPullToRefreshListView);
		}
		parent.addView(mPullToRefreshListView, index, lv.getLayoutParams());
		return layout;
	}

	public final PullToRefreshListView getPullToRefreshListView() {
		return mPullToRefreshListView;
	}
}

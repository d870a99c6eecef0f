/*
 * Lists subjects and puts a letter header above the first row of each initial. The letter is the
 * upper-cased first character of the entry's py field. getView shows it only when the row's
 * position equals the first position with that letter, which is found by a linear scan. If the
 * list is not grouped by letter, each letter still heads only its first row.
 */
package com.pelderex.imdt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderex.imdt.R;
import com.pelderex.imdt.entity.ConsultTypeEntity;

import java.util.List;

/**
 * 学科列表：每个字母的第一行上方显示该字母
 */
public class SortAdapter extends BaseAdapter {
    private List<ConsultTypeEntity> list;
    private Context mContext;

    public SortAdapter(Context mContext, List<ConsultTypeEntity> list) {
        this.mContext = mContext;
        this.list = list;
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
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_consult_type, parent, false);
        }
        TextView tvLetter = (TextView) view.findViewById(R.id.catalog);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        char section = getSectionForPosition(position);
        // 该字母首次出现的位置显示字母
        if (position == getPositionForSection(section)) {
            tvLetter.setVisibility(View.VISIBLE);
            tvLetter.setText(String.valueOf(section));
        } else {
            tvLetter.setVisibility(View.GONE);
        }
        tvTitle.setText(list.get(position).getName());
        return view;
    }

    private char getSectionForPosition(int position) {
        // py must be non-empty, because charAt(0) on an empty string throws.
        return Character.toUpperCase(list.get(position).getPy().charAt(0));
    }

    // 字母首次出现的位置，没有则为-1
    public int getPositionForSection(char section) {
        // Scans from the start on every call, and getView calls it for each row it binds.
        for (int i = 0; i < getCount(); i++) {
            if (getSectionForPosition(i) == Character.toUpperCase(section)) {
                return i;
            }
        }
        // -1 means no entry starts with that letter.
        return -1;
    }
}

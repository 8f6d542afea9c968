package com.telrario.go2shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the set-image dialog: an icon beside each label. getItem gives the label, which
 * FragmentEdit matches back to the chosen source.
 */
class AdapterDialog extends ArrayAdapter<String> {

    private final Integer[] mIcons;

    AdapterDialog(Context context, String[] text, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, text);
        mIcons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setCompoundDrawablesWithIntrinsicBounds(mIcons[position], 0, 0, 0);
        textView.setCompoundDrawablePadding(
                (int) (16 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}

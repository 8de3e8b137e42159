/*
 * Adapts PreferenceActivity headers to the platform's two-line list row. getView reuses a recycled
 * row when it is given one and always refills both text views, resolving each header's title and
 * summary through the context's resources.
 */
package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The settings headers as a list: each row shows the header's title and, when it has one, its
 * summary.
 */
public class HeaderAdapter extends ArrayAdapter<Header> {

    public HeaderAdapter(Context context, List<Header> headers) {
        // Layout resource 0 is passed because getView inflates its own row instead of letting
        // ArrayAdapter do it.
        super(context, 0, headers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Header header = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(header.getTitle(getContext().getResources()));
        CharSequence summary = header.getSummary(getContext().getResources());
        TextView summaryView = view.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        // Visibility is set both ways because rows are recycled: a row that hid an absent summary
        // must show again for a header that has one.
        summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        return view;
    }
}

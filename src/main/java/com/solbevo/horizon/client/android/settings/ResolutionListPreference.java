package com.solbevo.horizon.client.android.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The resolution list: its entries are the labels from ResolutionSettings.getResolutionLabels and
 * its values their indexes, so the chosen value is the favourite resolution index. The dialog
 * title names the session's display protocol when there is one.
 */
public class ResolutionListPreference extends ListPreference {
    private CharSequence baseTitle;

    public ResolutionListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseTitle = getDialogTitle();
    }

    public void setResolutionEntries(String[] labels) {
        String[] values = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            values[i] = String.valueOf(i);
        }
        setEntries(labels);
        setEntryValues(values);
    }

    /** An index outside the list falls back to 0, auto-fit. */
    public void setFavoriteIndex(int index) {
        CharSequence[] entries = getEntries();
        setValueIndex(entries != null && index >= 0 && index < entries.length ? index : 0);
    }

    /** "UNKNOWN" or null: no session, the title stays plain. */
    public void setProtocolName(String protocol) {
        if (protocol == null || "UNKNOWN".equals(protocol)) {
            setDialogTitle(baseTitle);
        } else {
            setDialogTitle(baseTitle + " (" + protocol + ")");
        }
    }

    public String getCurrentValueText() {
        CharSequence entry = getEntry();
        return entry == null ? null : entry.toString();
    }

    public String getResolutionText() {
        return getCurrentValueText();
    }

    public void setResolutionSummary(String summary) {
        setSummary(summary);
    }

    public void setSummaryText(String summary) {
        setSummary(summary);
    }
}

package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * Multi-session choice per application: apps whose mode is default on or off get a checkbox,
 * enforced apps are shown checked and locked. OK saves the choices of the broker to the
 * multi-launch table of DatabaseAdapter.
 */
public class MultiLaunchDialog extends AlertDialog {

    public MultiLaunchDialog(Context context, final ArrayList<MultiLaunchItem> defaultApps,
            ArrayList<MultiLaunchItem> enforcedApps) {
        super(context);
        setTitle(R.string.menu_item_multi_launch);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        final ArrayList<CheckBox> boxes = new ArrayList<>();
        for (MultiLaunchItem app : defaultApps) {
            // A choice saved before wins over the mode's default.
            MultiLaunchItem saved = DatabaseAdapter.getMultiLaunchItem(context, app.brokerUrl, app.id);
            CheckBox box = new CheckBox(context);
            box.setText(app.name);
            box.setChecked(saved != null ? saved.isMultiLaunch : app.isMultiLaunch);
            boxes.add(box);
            list.addView(box);
        }
        for (MultiLaunchItem app : enforcedApps) {
            CheckBox box = new CheckBox(context);
            box.setText(app.name);
            box.setChecked(true);
            box.setEnabled(false);
            list.addView(box);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setView(scroll);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.action_cancel), (OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(R.string.action_ok), (dialog, which) -> {
            for (int i = 0; i < boxes.size(); i++) {
                defaultApps.get(i).setChecked(boxes.get(i).isChecked());
            }
            if (DatabaseAdapter.replaceMultiLaunchItems(getContext(), defaultApps)) {
                SharedPreferencesUtil.setMultiLaunchTableStatus(defaultApps.get(0).brokerUrl, true);
            }
        });
    }
}

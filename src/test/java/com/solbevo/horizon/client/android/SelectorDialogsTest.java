package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The selector's dialogs on their own: multi-session choices per app (Cancel keeps the table, a saved choice wins
 * over the broker's default), and, until LaunchItemSelectorPromptTest runs in the build, the signed-in account and
 * the home-screen shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectorDialogsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AlertDialog dialog;

    private List<CheckBox> showMultiLaunch(ArrayList<MultiLaunchItem> defaults, ArrayList<MultiLaunchItem> enforced) {
        dialog = new MultiLaunchDialog(activity, defaults, enforced);
        dialog.show();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            boxes.add((CheckBox) list.getChildAt(i));
        }
        return boxes;
    }

    private static ArrayList<MultiLaunchItem> items(MultiLaunchItem... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void multiSessionChoicesAreSavedPerBrokerAndShownAgain() {
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        SharedPreferencesUtil.setAppContext(activity);
        ArrayList<MultiLaunchItem> defaults = items(new MultiLaunchItem("calc", "localhost", null, "Calculator", true),
                new MultiLaunchItem("notepad", "localhost", null, "Notepad", false));
        ArrayList<MultiLaunchItem> enforced = items(new MultiLaunchItem("paint", "localhost", null, "Paint", true));
        List<CheckBox> boxes = showMultiLaunch(defaults, enforced);
        assertEquals(3, boxes.size());
        assertTrue(boxes.get(0).isChecked());
        assertFalse(boxes.get(1).isChecked());
        assertTrue(boxes.get(2).isChecked() && !boxes.get(2).isEnabled());

        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DatabaseAdapter.getMultiLaunchItems(activity, "localhost").isEmpty());

        boxes = showMultiLaunch(defaults, enforced);
        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DatabaseAdapter.getMultiLaunchItem(activity, "localhost", "calc").isMultiLaunch);
        assertTrue(DatabaseAdapter.getMultiLaunchItem(activity, "localhost", "notepad").isMultiLaunch);
        assertEquals(2, DatabaseAdapter.getMultiLaunchItems(activity, "localhost").size());
        assertTrue(SharedPreferencesUtil.isMultiLaunchTableEnabled("localhost"));

        // The broker's own defaults come back on the next login; the saved choice wins.
        boxes = showMultiLaunch(items(new MultiLaunchItem("calc", "localhost", null, "Calculator", true),
                new MultiLaunchItem("notepad", "localhost", null, "Notepad", false)), items());
        assertFalse(boxes.get(0).isChecked());
        assertTrue(boxes.get(1).isChecked());
    }

    @Test
    public void accountDialogShowsSignedInUserAndSignsOut() {
        final List<Integer> clicks = new ArrayList<>();
        AccountDialog dialog = new AccountDialog(activity, "alice", "SOLBEVO\\alice", (d, which) -> clicks.add(which));
        dialog.show();
        assertEquals("alice", ((TextView) dialog.findViewById(R.id.account_username)).getText().toString());
        assertEquals("SOLBEVO\\alice", ((TextView) dialog.findViewById(R.id.account_user_principal)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void shortcutIsAddedAndPinRequested() {
        Context context = activity.getApplicationContext();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://localhost/win11?ISFROMSHORTCUT=true"));
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ShortcutCreator.getInstance().createShortcut(context, "Desk", icon, open);
        ShortcutCreator.getInstance().createShortcut(context, "Desk 2", icon, open);
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Each call adds its own shortcut, which the launcher pins.
        List<ShortcutInfo> shortcuts = manager.getPinnedShortcuts();
        assertEquals(2, shortcuts.size());
        ShortcutInfo first = shortcuts.get(0).getShortLabel().toString().equals("Desk") ? shortcuts.get(0) : shortcuts.get(1);
        assertEquals(open.getData(), first.getIntent().getData());
    }
}

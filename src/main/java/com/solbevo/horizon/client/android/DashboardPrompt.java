/*
 * Hosts either a single server-list fragment or two tabs, one for recent items and one for all
 * servers, and returns a result code and tab index when it closes. Each tab is drawn by two radio
 * buttons: one in the action bar, used in landscape, and one in a strip, used in portrait. TabPair
 * links them so that only the visible button carries the listener and its state is mirrored onto
 * the other. Checking a tab swaps the fragment in R.id.container. Tab choices and fragment
 * recreation are posted to tabHandler with a 100 ms delay, and the chosen tab is saved to shared
 * preferences on pause and reapplied on resume.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

public class DashboardPrompt extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ActionBar actionBar;

    private View actionBarTabView;

    private View tabView;

    private View tabContainerView;

    private TabPair serversTab;

    private TabPair recentTab;

    /**
     * Holds the configuration as of the last initViews or onConfigurationChanged, so that changes
     * can be diffed against it.
     */
    private Configuration lastConfiguration;

    /**
     * Per instance; every initViews overwrites it from the Intent.
     */
    private boolean showServerOnly = false;

    /**
     * Message 1 checks the servers tab, 2 checks the recent tab, and 3 recreates the fragment in
     * the container; each is posted with a 100 ms delay.
     */
    private Handler tabHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    serversTab.setChecked(true);
                    break;
                case 2:
                    recentTab.setChecked(true);
                    break;
                case 3:
                    swapFragment();
                    break;
            }
        }
    };

    /**
     * Two radio buttons for one tab: firstButton is the one currently on screen and the only one
     * with the listener, and secondButton is its hidden twin kept in the same checked state.
     */
    class TabPair {

        private Context context;

        public RadioButton firstButton;

        public RadioButton secondButton;

        private CheckedChangeRelay listenerRelay;

        public TabPair(Context context, RadioButton firstButton, RadioButton secondButton) {
            this.context = context;
            this.firstButton = firstButton;
            this.secondButton = secondButton;
        }

        /**
         * Makes the given button first, swapping only when it is not already first; a button
         * outside this pair also causes a swap.
         */
        public void selectTab(RadioButton button) {
            if (button.equals(firstButton)) {
                return;
            }

            swapButtons();
        }

        public boolean isFirstChecked() {
            return firstButton.isChecked();
        }

        /**
         * Sets both buttons directly; when the first one changes, the relay also mirrors it onto
         * the second before calling the listener.
         */
        public void setChecked(boolean value) {
            firstButton.setChecked(value);
            secondButton.setChecked(value);
        }

        /**
         * The listener is wrapped so that only firstButton triggers it; swapButtons later moves
         * the relay to whichever button becomes first.
         */
        public void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
            listenerRelay = new CheckedChangeRelay(listener);

            if (firstButton != null) {
                firstButton.setOnCheckedChangeListener(listenerRelay);
            }
        }

        public void setLabel(int labelResId) {
            CharSequence label = context.getResources().getText(labelResId);
            firstButton.setText(label);
            secondButton.setText(label);
        }

        public void setLabelColor(int labelColorId) {
            ColorStateList colorList = context.getResources().getColorStateList(labelColorId);
            firstButton.setTextColor(colorList);
            secondButton.setTextColor(colorList);
        }

        /**
         * Exchanges the roles and moves the relay, so the listener stays on exactly one button;
         * before setCheckedListener has run, only the references are exchanged.
         */
        public void swapButtons() {
            RadioButton button = firstButton;
            firstButton = secondButton;
            secondButton = button;

            if (listenerRelay != null) {
                firstButton.setOnCheckedChangeListener(listenerRelay);
                secondButton.setOnCheckedChangeListener(null);
            }
        }

        private class CheckedChangeRelay implements CompoundButton.OnCheckedChangeListener {

            private CompoundButton.OnCheckedChangeListener listener;

            public CheckedChangeRelay(CompoundButton.OnCheckedChangeListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mirroring onto secondButton first keeps the twins in step; that button has no
                // listener, so this does not call back again.
                secondButton.setChecked(isChecked);
                listener.onCheckedChanged(buttonView, isChecked);
            }

        }

    }

    /**
     * Builds the screen from the Intent: EXTRA_SHOW_SERVER_ONLY selects the single-fragment
     * layout, and otherwise both tabs are built and a start tab is chosen. recentTab and
     * serversTab exist only in tab mode, which is why their later uses check showServerOnly first.
     */
    private void initViews() {
        // Fragments that a recreated screen got back are taken off before the tab adds its own.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction cleanup = fm.beginTransaction();
        for (String tag : new String[] {"ALL_SERVERS", "RECENT_LAUNCH_ITEMS"}) {
            Fragment oldFrag = fm.findFragmentByTag(tag);
            if (oldFrag != null) {
                cleanup.remove(oldFrag);
            }
        }
        cleanup.commitAllowingStateLoss();
        Intent intent = getIntent();
        showServerOnly = intent.getBooleanExtra("EXTRA_SHOW_SERVER_ONLY", false);
        Configuration config = getResources().getConfiguration();
        lastConfiguration = new Configuration(config);

        if (showServerOnly) {
            setContentView(R.layout.single_fragment);
            setupToolbar(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, Fragment.instantiate(this,
                    BrokerListPromptFragment.class.getName(), intent.getExtras()), "ALL_SERVERS");
            transaction.commit();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            actionBarTabView = inflater.inflate(R.layout.actionbar_tab, null);

            tabContainerView = inflater.inflate(R.layout.tab_container, null);
            tabView = tabContainerView.findViewById(R.id.tab);

            // button1 is the recent tab and button2 the servers tab in both the action-bar view
            // and the strip, so onCheckedChanged can tell the tab from the id alone.
            RadioButton recentActionBarButton = (RadioButton) actionBarTabView.findViewById(android.R.id.button1);
            RadioButton serversActionBarButton = (RadioButton) actionBarTabView.findViewById(android.R.id.button2);

            RadioButton recentStripButton =  (RadioButton) tabView.findViewById(android.R.id.button1);
            RadioButton serversStripButton =  (RadioButton) tabView.findViewById(android.R.id.button2);

            recentTab = new TabPair(this, recentActionBarButton, recentStripButton);
            serversTab = new TabPair(this, serversActionBarButton, serversStripButton);
            // Listeners are attached before selectTab so that any swap there moves the relay onto
            // the button that will be visible.
            recentTab.setCheckedListener(this);
            serversTab.setCheckedListener(this);

            recentTab.setLabel(R.string.recent);
            serversTab.setLabel(R.string.servers);

            setContentView(tabContainerView);
            setupToolbar(true);
            actionBar = getSupportActionBar();
            actionBar.setCustomView(actionBarTabView);

            // In landscape the action-bar buttons are first and the strip is hidden; in portrait
            // the strip buttons are first and the custom action-bar view is off.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.setDisplayShowCustomEnabled(true);
                tabView.setVisibility(View.GONE);
                recentTab.selectTab(recentActionBarButton);
                serversTab.selectTab(serversActionBarButton);
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
                tabView.setVisibility(View.VISIBLE);
                recentTab.selectTab(recentStripButton);
                serversTab.selectTab(serversStripButton);
            }

            // An index in the Intent takes precedence: 0 posts the recent tab, 1 the servers tab,
            // and any other value selects nothing. Without it, the servers-default preference
            // decides.
            if (intent.hasExtra("SELECTED_TAB_INDEX")) {
                int selectedTabIndex = intent.getIntExtra("SELECTED_TAB_INDEX", 1);
                switch (selectedTabIndex) {
                    case 0:
                        tabHandler.sendEmptyMessageDelayed(2, 100);
                        break;
                    case 1:
                        tabHandler.sendEmptyMessageDelayed(1, 100);
                        break;
                    default:
                        break;
                }
            } else {
                if (SharedPreferencesUtil.isServersDefaultLaunchView(this)) {
                    tabHandler.sendEmptyMessageDelayed(1, 100);
                } else {
                    tabHandler.sendEmptyMessageDelayed(2, 100);
                }

            }
        }
    }

    /**
     * Replaces the fragment in the container with a new instance of the same kind, built with the
     * current Intent extras. While the container is still empty, it reposts itself every 100 ms
     * until a fragment appears.
     */
    private void swapFragment() {
        Intent intent = getIntent();
        FragmentManager fm = getSupportFragmentManager();
        Fragment currFrag = fm.findFragmentById(R.id.container);

        if (currFrag == null) {
            tabHandler.removeMessages(3);
            tabHandler.sendEmptyMessageDelayed(3, 100);
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();

        Class<?> newFrag;
        String fragTag;

        // Replace the current fragment with a fresh instance of the same kind
        String currTag = currFrag.getTag();
        // Any tag other than RECENT_LAUNCH_ITEMS, including null, is rebuilt as the server list.
        if ("RECENT_LAUNCH_ITEMS".equals(currTag)) {
            newFrag = RecentItemsFragment.class;
            fragTag = "RECENT_LAUNCH_ITEMS";
        } else {
            newFrag = BrokerListPromptFragment.class;
            fragTag = "ALL_SERVERS";
        }

        transaction.remove(currFrag);
        transaction.add(R.id.container,
                Fragment.instantiate(this, newFrag.getName(),
                        intent.getExtras()), fragTag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();

        if (!showServerOnly) {
            SharedPreferences preferences = Utility.getMigratedPreferences(getApplicationContext());
            // Reads the index saved by onActivityPaused; -1 means none was saved, and nothing is
            // posted. The key is removed once read, so it applies to a single resume.
            int selectedTabIndex = preferences.getInt("SELECTED_TAB_INDEX", -1);

            switch (selectedTabIndex) {
                case 0:
                    // Pending messages of the same kind are removed first, so only one selection
                    // is queued.
                    tabHandler.removeMessages(2);
                    tabHandler.sendEmptyMessageDelayed(2, 100);
                    break;
                case 1:
                    tabHandler.removeMessages(1);
                    tabHandler.sendEmptyMessageDelayed(1, 100);
                default:
                    break;
            }

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.remove("SELECTED_TAB_INDEX").apply();
            }
        }
    }

    @Override
    protected void onActivityPaused() {

        if (!showServerOnly) {
            // 1 means the visible servers button is checked and 0 otherwise, matching the indices
            // read in onActivityResumed and initViews.
            final int selectedTabIndex = serversTab.isFirstChecked() ? 1 : 0;
            SharedPreferences preferences = Utility.getMigratedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("SELECTED_TAB_INDEX", selectedTabIndex).apply();
            }
        }

        super.onActivityPaused();
    }

    /**
     * Handles changed state on of the two radio buttons (either manual or automatic tab select)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Drop pending tab selections while in multi-window mode
        if (Utility.supportsMultiWindow() && isInMultiWindowMode()) {
            tabHandler.removeMessages(2);
            tabHandler.removeMessages(1);
        }

        // The id tells which tab changed; the other tab's fragment is the one to remove.
        int viewId = buttonView.getId();
        String removeTag, addTag;
        Class<?> addClass;

        Intent intent = getIntent();

        if (viewId == android.R.id.button1) {
            addTag = "RECENT_LAUNCH_ITEMS";
            addClass = RecentItemsFragment.class;

            removeTag = "ALL_SERVERS";

        } else {
            addTag = "ALL_SERVERS";
            addClass = BrokerListPromptFragment.class;

            removeTag = "RECENT_LAUNCH_ITEMS";
        }

        // Unchecked events change no fragments. Example: checking the recent button removes
        // ALL_SERVERS and adds a new RecentItemsFragment tagged RECENT_LAUNCH_ITEMS.
        if (isChecked) {
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            Fragment removeFragment = fm.findFragmentByTag(removeTag);
            if (removeFragment != null) {
                transaction.remove(removeFragment);
            }

            transaction.add(R.id.container,
                    Fragment.instantiate(this, addClass.getName(),
                            intent.getExtras()), addTag);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Utility.isThemeChangeSupported()) {
            if (Utility.isUiModeChanged(lastConfiguration, newConfig) && !showServerOnly) {
                recentTab.setLabelColor(R.drawable.tab_text_color);
                serversTab.setLabelColor(R.drawable.tab_text_color);
            }
        }

        // The diff is taken against the previous configuration before it is replaced, so each
        // change is seen once.
        int diff = newConfig.diff(lastConfiguration);
        lastConfiguration = new Configuration(newConfig);

        // A density change rebuilds everything through initViews, which also removes the tagged
        // fragments and picks the tab again; nothing below runs.
        if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
            initViews();
            return;
        }

        if (showServerOnly) {
            return;
        }

        if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
            // XOR flips only the custom-view flag, and the mask keeps every other display option
            // unchanged; e.g. turning to portrait hides the action-bar tabs.
            int options = actionBar.getDisplayOptions();
            options = options ^ ActionBar.DISPLAY_SHOW_CUSTOM;
            actionBar.setDisplayOptions(options, ActionBar.DISPLAY_SHOW_CUSTOM);

            // After the swap, the buttons for the new orientation are first and carry the
            // listeners.
            recentTab.swapButtons();
            serversTab.swapButtons();

            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    tabView.setVisibility(View.GONE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    tabView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // In tab mode the current fragment is recreated after every configuration change, with any
        // earlier pending recreation dropped first.
        tabHandler.removeMessages(3);
        tabHandler.sendEmptyMessageDelayed(3, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Clears all pending messages so that none touches views or fragments after the activity
        // is destroyed.
        tabHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.broker_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // retVal starts as the superclass answer, and add_server and menu_option force it to true.
        // Help starts a browser chooser and finishes only if super returned true.
        boolean retVal = super.onOptionsItemSelected(item);

        Intent returnIntent = new Intent();
        int resultCode = RESULT_OK;
        int returnFrom = 1;

        final int itemId = item.getItemId();

        if (itemId == R.id.add_server) {
            returnIntent.putExtra("EXTRA_ADD_SERVER_REQUEST", true);
            resultCode = 3;
            retVal = true;
        } else if (itemId == R.id.help_url) {
            returnIntent = new Intent(Intent.ACTION_VIEW);
            returnIntent.setData(Uri.parse(HelpUrls.getHelpUrl()));
            startActivity(Intent.createChooser(returnIntent,
                    getResources().getString(R.string.choose_browser)));
        } else if (itemId == R.id.menu_option) {
            retVal = true;
            resultCode = 5;
        }

        if (retVal) {
            // RETURN_FROM is 0 when the recent tab is the one checked and 1 otherwise, including
            // in server-only mode.
            if (!showServerOnly && recentTab.isFirstChecked() && !serversTab.isFirstChecked()) {
                returnFrom = 0;
            }
            returnIntent.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", returnFrom);
            setResult(resultCode, returnIntent);
            finish();
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        int returnFrom = 1;

        if (!showServerOnly && recentTab.isFirstChecked() && !serversTab.isFirstChecked()) {
            returnFrom = 0;
        }

        intent.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", returnFrom);
        setResult(4, intent);
        finish();
    }

}

/*
 * Shows the broker's launch items as a paged grid in two tabs, "all" and "favorite", and ends with
 * a RESULT_ code and an intent that tell the caller what the user chose. setupViews reads the
 * launching intent's extras and builds two rows of tab buttons, one in the action bar for
 * landscape and one in the layout for portrait, with each tab's pair wrapped in a TabToggle;
 * checking a tab swaps in a fresh SelectorPageFragment. The fragment lays out the application's
 * launchItemConnections and reports taps and long presses back through SelectorPageListener. Item
 * menus and confirmations run in ActionDialogFragment, which routes the choice back through
 * ActionCallback. favoriteIds is the state these parts share, and the receiver registered in
 * onCreate must be released through unregisterAndFinish.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.settings.AppSettingsDialog;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Prompts user to select from a list of launch items.
 */
public class LaunchItemSelectorPrompt extends BaseActivity implements OnCheckedChangeListener {
  /**
   * Log tag that ActionDialogFragment uses when it is asked for a dialog id it does not know.
   */
  private final static String TAG = "LaunchItemSelectorPrompt";
  /**
   * The string in this extra becomes the activity title in setupViews.
   */
  public static final String EXTRA_BROKER_NICKNAME =
      "EXTRA_BROKER_NICKNAME";
  /**
   * List of LaunchItemConnection IDs that have been marked as favorites.
   */
  public static final String EXTRA_FAV_LAUNCH_ITEM_IDS =
      "EXTRA_FAV_LAUNCH_ITEM_IDS";
  /**
   * ID of the launch item to highlight.
   */
  public static final String EXTRA_HIGHLIGHT_LAUNCH_ITEM =
      "EXTRA_HIGHLIGHT_LAUNCH_ITEM";
  /**
   * LaunchItemConnection object of the selected launch item.
   */
  public static final String EXTRA_LAUNCH_ITEM_CONNECTION =
      "EXTRA_LAUNCH_ITEM_CONNECTION";

  /**
   * When this extra is true, app items offer an enabled reset entry even if SessionManager reports
   * no active app.
   */
  public static final String EXTRA_APPS_CAN_RESET =
      "EXTRA_APPS_CAN_RESET";
  /**
   * Preference key of the last shown page of the selector page.
   */
  public static final String EXTRA_CURRENT_PAGE_INDEX =
      "LAUNCH_ITEM_SELECTOR_PROMPT_EXTRA_CURRENT_PAGE_INDEX";
  /**
   * Read into privateMode. Together with isTitanMode it hides the account menu item and turns the
   * logout item into a sign-out that opens the account dialog.
   */
  public static final String EXTRA_PRIVATE_MODE =
      "EXTRA_PRIVATE_MODE";
  /**
   * Read into sessionLocked and written back on the confirmed-action result; while it is set,
   * tapping an item returns RESULT_SESSION_LOCKED instead of RESULT_OK.
   */
  public static final String EXTRA_SESSION_LOCKED =
      "EXTRA_SESSION_LOCKED";
  /**
   * Last selected protocol.
   */
  public static final String EXTRA_GLOBAL_PREFERRED_PROTOCOL =
      "EXTRA_GLOBAL_PREFERRED_PROTOCOL";
  /**
   * Serializable HashMap from launch item id to icon file path, read by
   * SelectorPageFragment.updateIconPaths from both the launch intent and the icon-path broadcast;
   * the key string differs from the constant's name, so senders must use the constant.
   */
  public static final String EXTRA_LAUNCH_ITEM_ICON_MAP =
      "EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP";
  /**
   * When present, setupViews shows an error dialog with this text and then removes the extra from
   * the launch intent.
   */
  public static final String EXTRA_ERROR_MESSAGE =
      "EXTRA_ERROR_MESSAGE";
  /**
   * Result codes start at RESULT_FIRST_USER, so they never collide with RESULT_OK and
   * RESULT_CANCELED, which this activity also returns.
   */
  public static final int RESULT_SELECTED = RESULT_FIRST_USER;
  public static final int RESULT_LOGOUT = RESULT_FIRST_USER + 1;
  public static final int RESULT_SESSION_LOCKED = RESULT_FIRST_USER + 2;
  public static final int RESULT_SESSION_CANCELLED = RESULT_FIRST_USER + 3;
  public static final int RESULT_SESSION_RESUMPTION = RESULT_FIRST_USER + 4;
  public static final int RESULT_ACCOUNT_SIGN_OUT = RESULT_FIRST_USER + 5;
  /**
   * Menu action strings, stored in Action.targetAction; the menu dialog's click handler compares
   * against them to choose the ActionCallback method.
   */
  public static final String ACTION_MARK_FAVORITE =
      "ACTION_MARK_FAVORITE";
  public static final String ACTION_UNMARK_FAVORITE =
      "ACTION_UNMARK_FAVORITE";
  public static final String ACTION_ADD_HOME_SHORTCUT =
      "ACTION_ADD_HOME_SHORTCUT";
  /**
   * After confirmation, these four strings are set as the action of the result intent returned
   * with RESULT_SELECTED.
   */
  public static final String DESKTOP_ACTION_LOGOFF =
      "DESKTOP_ACTION_LOGOFF";
  public static final String DESKTOP_ACTION_RESET =
      "DESKTOP_ACTION_RESET";
  public static final String DESKTOP_ACTION_RESTART =
      "DESKTOP_ACTION_RESTART";
  public static final String APPLICATION_ACTION_RESET =
      "APPLICATION_ACTION_RESET";
  /**
   * Bundle key for the item menu dialog's title, which is the connection's name.
   */
  public static final String ACTION_TITLE =
      "com.solbevo.horizon.client.android.ACTION_TITLE";
  /**
   * When true, both tab rows are hidden and long presses open no item menu.
   */
  public static final String EXTRA_USING_ANONYMOUS =
      "EXTRA_USING_ANONYMOUS";

  /**
   * Array of LaunchItemConnection parcelables that setupViews scans for hasRemotableAssets;
   * setupViews loops over it without a null check, so the launching intent must carry it.
   */
  public static final String EXTRA_APP_SESSION_CONNECTION_LIST =
      "EXTRA_APP_SESSION_CONNECTION_LIST";
  /**
   * What codes for SelectorPageFragment.layoutHandler: full relayout of items, icon refresh, and
   * rebuild of the paged view after the cell counts change.
   */
  private static final int MSG_CONFIG_CHANGED_FULL = 1001;
  private static final int MSG_REFRESH_ICONS = 1002;
  private static final int MSG_CONFIG_CHANGED_PARTIAL = 1003;
  /**
   * What codes for tabHandler: reselect a saved tab after resume, and recreate the current tab's
   * fragment after a configuration change.
   */
  private static final int MSG_SELECT_ALL_TAB = 2001;
  private static final int MSG_SELECT_FAV_TAB = 2002;
  private static final int MSG_SWITCH_TAB_FRAGMENT = 2003;
  /**
   * Filled in SelectorPageFragment.onAttach with apps whose multi-session mode is user-selectable
   * (checked when the default is on) and, in the next list, apps where it is enforced. They are
   * static so ActionDialogFragment can pass them to MultiLaunchDialog, and the multi-launch menu
   * item shows only when either list has an entry.
   */
  private static ArrayList<MultiLaunchItem> defaultMultiSessionApps =
      new ArrayList<>();
  private static ArrayList<MultiLaunchItem> enforcedMultiSessionApps =
      new ArrayList<>();
  /**
   * When set, a selected item returns RESULT_SESSION_LOCKED without the favorites list.
   */
  private boolean sessionLocked = false;
  private boolean privateMode = false;
  private ActionBar actionBar;
  /**
   * Ids of favorite launch items, seeded from the intent and changed by the mark and unmark
   * actions. Fragments read it through selectorPageListener, and a copy goes into result intents
   * and the logout dialog.
   */
  private HashSet<String> favoriteIds = new HashSet<>();
  /**
   * Tab row placed in the action bar as a custom view; it is shown in landscape only.
   */
  private View actionBarTabsView;
  /**
   * Content view of the activity; it holds the portrait tab row and the fragment container.
   */
  private View tabContainerView;
  private TabToggle allTabToggle;
  private TabToggle favoriteTabToggle;
  private View tabsView;
  private View sessionResumptionPrompt;
  private boolean usingAnonymousSession = false;
  /**
   * Copy of the configuration last handled; onConfigurationChanged diffs the new one against it to
   * tell a density change from an orientation change.
   */
  private Configuration lastConfiguration;
  /**
   * Protocol name returned with results; set in setupViews from the intent and changed by the
   * protocol menu items.
   */
  private String preferredProtocol = null;
  /**
   * Handles the internal broadcasts registered in onCreate. The icon actions reach only the
   * fragment tagged "all", so they are dropped while the favorite tab is shown.
   */
  private BroadcastReceiver internalReceiver = new BroadcastReceiver() {
    // Each branch matches one action string; an action with no branch is ignored.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.solbevo.horizon.client.android.launchItemsPrompt.refreshSelectorPageIcon"
          .equals(action)) {
        // findFragmentByTag returns null when the favorite tab is active, and the icon refresh is
        // then skipped.
        Fragment all = getSupportFragmentManager().findFragmentByTag("all");
        if (all == null) {
          return;
        }
        ((SelectorPageFragment) all).scheduleIconLoad(0);
      } else if ("com.solbevo.horizon.client.android.launchItemsPrompt.updateSelectorPageIconPath"
          .equals(action)) {
        // The new paths are applied only to the "all" fragment; the favorite tab's fragment reads
        // the launch intent's map when it is next attached.
        Fragment all = getSupportFragmentManager().findFragmentByTag("all");
        if (all == null) {
          return;
        }
        ((SelectorPageFragment) all).updateIconPaths(intent);
      } else if ("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION"
          .equals(action)) {
        try {
          // A lock closes the logout confirmation if it is open; any exception from dismissing is
          // swallowed, so lock handling cannot crash the activity.
          Fragment fragment = getSupportFragmentManager().findFragmentByTag("logout");
          if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
          }
        } catch (Exception ignored) {
          // ignored
        }
      } else if ("com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION"
          .equals(action)) {
        sessionLocked = true;
      } else if ("com.solbevo.horizon.client.android.ACTION_LOCK_SESSION_UNAUTH"
          .equals(action)) {
        // An unauthenticated lock ends the selector with RESULT_SESSION_CANCELLED and no data
        // intent.
        LaunchItemSelectorPrompt.this.setResult(RESULT_SESSION_CANCELLED);
        unregisterAndFinish();
      } else if ("com.solbevo.horizon.client.android.launchItemsPrompt.sessionTimeout"
          .equals(action)) {
        // The timeout marks the session locked, so a later tap returns RESULT_SESSION_LOCKED, and
        // shows the timeout dialog, whose OK button ends the selector with
        // RESULT_SESSION_CANCELLED.
        sessionLocked = true;
        showSessionTimeoutDialog();
      } else if ("ACTION_HANDLE_URI"
          .equals(action)) {
        // A URI-handling broadcast ends the selector with RESULT_CANCELED.
        LaunchItemSelectorPrompt.this.setResult(Activity.RESULT_CANCELED);
        unregisterAndFinish();
      }
    }
  };
  /**
   * Callback given to ActionDialogFragment. It maps menu choices to favorite edits, a confirmation
   * dialog or the shortcut dialog, and maps a confirmed action to the activity result.
   */
  private ActionCallback actionListener = new ActionCallback() {

    // Opens the shortcut-name dialog for the connection; the OK button is wired later by
    // ShortcutDialogListener.
    @Override
    public void onShortcutRequested(LaunchItemConnection connection) {
      // ShortcutButtonListener reads the broker URL from authInfo, so a connection without
      // authInfo gets no dialog.
      if (connection.authInfo == null) {
        return;
      }
      ActionDialogFragment dialog = new ActionDialogFragment();
      Bundle args = new Bundle();
      args.putInt(
          ActionDialogFragment.EXTRA_DIALOG_ID,
          ActionDialogFragment.ShortcutDialogTag
      );
      args.putParcelable(EXTRA_LAUNCH_ITEM_CONNECTION, connection);
      dialog.setArguments(args);
      dialog.setActionListener(this);
      dialog.show(getSupportFragmentManager(), "create_shortcut");
    }

    // Adds the id, which a HashSet ignores if already present, redraws the backgrounds of the
    // visible tab and sends the whole set to the active client.
    @Override
    public void onMarkFavorite(Action action, LaunchItemConnection connection) {
      favoriteIds.add(connection.id);
      // Update selector screen
      String tabTag = currentTabTag();
      // Only the tab that is visible is redrawn; the other tab is rebuilt from favoriteIds when it
      // is next selected.
      SelectorPageFragment fragment =
          (SelectorPageFragment) getSupportFragmentManager().findFragmentByTag(tabTag);
      fragment.refreshItemViews(true);
      fragment.pushFavoritesToClient(favoriteIds);
    }

    // Builds a confirmation dialog for a desktop or app action. The warning resource becomes the
    // message and the action title becomes the positive button text; targetAction, the connection
    // and a snapshot of favoriteIds travel in the arguments and come back to onLaunchItemSelected.
    private void showActionDialog(
        Action action, LaunchItemConnection connection) {
      ActionDialogFragment fragment = new ActionDialogFragment();
      Bundle args = new Bundle();
      args.putInt(
          ActionDialogFragment.EXTRA_DIALOG_ID,
          ActionDialogFragment.ConfirmDialogTag
      );
      args.putInt(
          ActionDialogFragment.EXTRA_MESSAGE_ID, action.messageId);
      args.putString(
          ActionDialogFragment.TARGET_ACTION, action.targetAction);
      args.putParcelable(EXTRA_LAUNCH_ITEM_CONNECTION, connection);
      args.putStringArrayList(
          EXTRA_FAV_LAUNCH_ITEM_IDS, new ArrayList<>(favoriteIds)
      );
      args.putString(
          ActionDialogFragment.EXTRA_TITLE_TEXT, action.title);
      fragment.setArguments(args);
      fragment.setActionListener(this);
      fragment.show(getSupportFragmentManager(), "launch_item_actions");
    }

    // Runs when the confirmation dialog's positive button is pressed, with that dialog's
    // arguments. It reuses the launching intent, sets its action to the target action (for example
    // DESKTOP_ACTION_RESET), adds the connection, favorites and lock state, and finishes with
    // RESULT_SELECTED.
    @Override
    public void onLaunchItemSelected(Bundle args) {
      Intent intent = getIntent();
      intent.setAction(
          args.getString(ActionDialogFragment.TARGET_ACTION));
      intent.putExtra(
          EXTRA_LAUNCH_ITEM_CONNECTION,
          (LaunchItemConnection) args.getParcelable(
              ActionDialogFragment.EXTRA_LAUNCH_ITEM_CONNECTION
          )
      );
      intent.putStringArrayListExtra(
          EXTRA_FAV_LAUNCH_ITEM_IDS,
          args.getStringArrayList(
              ActionDialogFragment.EXTRA_FAV_LAUNCH_ITEM_IDS
          )
      );
      intent.putExtra(EXTRA_SESSION_LOCKED, sessionLocked);
      setResult(RESULT_SELECTED, intent);
      unregisterAndFinish();
    }

    // On the all tab the item stays and only loses its favorite background; on the favorite tab it
    // is taken off the page and the remaining items are packed again. The new set goes to the
    // client either way.
    @Override
    public void onUnmarkFavorite(
        Action action, LaunchItemConnection connection) {
      favoriteIds.remove(connection.id);
      int tabIndex = currentTabIndex();
      // Update selector screen
      String tabTag = currentTabTag();
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(tabTag);
      if (tabIndex == 0) {
        ((SelectorPageFragment) fragment).refreshItemViews(true);
      } else {
        ((SelectorPageFragment) fragment).removeItem(connection);
      }
      ((SelectorPageFragment) fragment).pushFavoritesToClient(
          favoriteIds);
    }

    // Logoff, reset, restart and app reset all go through a confirmation dialog before any result
    // is returned.
    @Override
    public void onItemAction(
        Action action, LaunchItemConnection connection) {
      showActionDialog(action, connection);
    }
  };
  /**
   * Main-thread handler used for delayed tab work. Callers remove pending messages first, so
   * repeated requests within the delay collapse into one.
   */
  private Handler tabHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_SELECT_ALL_TAB:
          allTabToggle.setChecked(true);
          break;
        case MSG_SELECT_FAV_TAB:
          favoriteTabToggle.setChecked(true);
          break;
        case MSG_SWITCH_TAB_FRAGMENT:
          switchTabFragment();
          break;
        default:
          break;
      }
    }
  };

  /**
   * True when any connection still has more than one protocol after filtering. filterProtocols
   * rewrites each connection's protocols array in place, so this check also narrows the shared
   * connection objects, up to the first connection that has several protocols.
   */
  private boolean hasMultiProtocolConnections() {
    SolbevoHorizonApplication app =
        (SolbevoHorizonApplication) this.getApplication();
    for (LaunchItemConnection connection : app.launchItemConnections) {
      filterProtocols(connection);
      if (connection.protocols.length > 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads the mode from the active client in ClientRegistry, so a client must be registered when
   * the menu is built or used.
   */
  private boolean isTitanMode() {
    Client activeClient =
        ClientRegistry.getInstance().getActiveClient();
    return activeClient.isTitanMode();
  }

  /**
   * Builds the whole UI from the launch intent. It runs from onCreate and again after a density
   * change, so each pass inflates new views and new TabToggles. favoriteIds is added to, not
   * replaced, so favorites marked earlier survive a rebuild.
   */
  private void setupViews() {
    Intent intent = getIntent();
    this.setTitle(intent.getStringExtra(EXTRA_BROKER_NICKNAME));

    String[] favoriteIdArray = intent.getStringArrayExtra(
        EXTRA_FAV_LAUNCH_ITEM_IDS);
    // A missing favorites extra leaves the set as it is.
    if (favoriteIdArray != null) {
      Collections.addAll(favoriteIds, favoriteIdArray);
    }
    sessionLocked = intent.getBooleanExtra(EXTRA_SESSION_LOCKED, false);
    privateMode = intent.getBooleanExtra(EXTRA_PRIVATE_MODE, false);

    LayoutInflater inflater = getLayoutInflater();
    // Two copies of the tab pair are inflated: this one becomes the action bar's custom view, and
    // the one in tab_container sits above the fragment container.
    actionBarTabsView = inflater.inflate(
        R.layout.actionbar_tab, null);
    tabContainerView = inflater.inflate(
        R.layout.tab_container, null);
    tabsView = tabContainerView.findViewById(R.id.tab);

    RadioButton actionBarLeftButton =
        (RadioButton) actionBarTabsView.findViewById(
            android.R.id.button1);
    RadioButton actionBarRightButton =
        (RadioButton) actionBarTabsView.findViewById(
            android.R.id.button2);
    RadioButton tabsLeftButton =
        (RadioButton) tabsView.findViewById(android.R.id.button1);
    RadioButton tabsRightButton =
        (RadioButton) tabsView.findViewById(android.R.id.button2);

    // Each TabToggle pairs the same tab from both rows; the first button starts as primary, and
    // only the primary carries the checked listener.
    allTabToggle =
        new TabToggle(this, actionBarLeftButton, tabsLeftButton);
    favoriteTabToggle =
        new TabToggle(this, actionBarRightButton, tabsRightButton);
    allTabToggle.setOnCheckedChangeListener(this);
    favoriteTabToggle.setOnCheckedChangeListener(this);
    allTabToggle.setLabel(R.string.all);
    favoriteTabToggle.setLabel(R.string.favorite);

    setContentView(tabContainerView);
    Toolbar toolbar = setupToolbar(true);

    // The overflow icon is replaced only when seamless windows are enabled and at least one launch
    // item is an app.
    if (SharedPreferencesUtil.isSeamlessWindowEnabled(
        this) && hasApps()) {
      toolbar.setOverflowIcon(getDrawable(R.drawable.menu_option));
    }
    sessionResumptionPrompt =
        findViewById(R.id.session_resumption_prompt);

    // Show the session resumption prompt if any session has remotable assets
    Parcelable[] connectionsList = intent.getParcelableArrayExtra(
        EXTRA_APP_SESSION_CONNECTION_LIST);

    // True only on the first showing requested by the caller; the session resumption banner needs
    // it.
    boolean isFirstTimeShowSelector = intent.getBooleanExtra(
        "com.solbevo.horizon.client.android.FIRST_TIME_SHOW_SELECTOR", false);

    boolean hasRemotableAssets = false;

    // Stops at the first connection with remotable assets; one is enough to offer resumption.
    for (Parcelable item : connectionsList) {
      if (((LaunchItemConnection) item).hasRemotableAssets) {
        hasRemotableAssets = true;
        break;
      }
    }

    // The banner appears only if all four hold: first showing, resumption enabled, the user has
    // not opted out, and some session has remotable assets.
    if (isFirstTimeShowSelector && Utility.isSessionResumptionEnabled(this)
        && SharedPreferencesUtil.shouldPromptResumption(this) && hasRemotableAssets) {
      sessionResumptionPrompt.setVisibility(View.VISIBLE);
      View.OnClickListener listener =
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The checkbox is read for either button, so "do not show again" is saved even when
              // the user picks "not now".
              CheckBox checkBox = findViewById(R.id.donot_show_again);
              // Remember the "do not show again" choice
              if (checkBox.isChecked()) {
                SharedPreferencesUtil.setShouldPromptResumption(
                    LaunchItemSelectorPrompt.this, false);
              }
              switch (v.getId()) {
                case R.id.resumption:
                  // Resuming returns the launching intent, with favorites and protocol added, as
                  // RESULT_SESSION_RESUMPTION.
                  Intent intent = LaunchItemSelectorPrompt.this.getIntent();
                  intent.putExtra(
                      EXTRA_FAV_LAUNCH_ITEM_IDS,
                      new ArrayList<String>(favoriteIds)
                  );
                  intent.putExtra(
                      EXTRA_GLOBAL_PREFERRED_PROTOCOL,
                      preferredProtocol
                  );
                  setResult(LaunchItemSelectorPrompt.RESULT_SESSION_RESUMPTION, intent);
                  unregisterAndFinish();
                  break;
                case R.id.not_now:
                  // Not now only hides the banner; the selector stays open.
                  sessionResumptionPrompt.setVisibility(View.GONE);
                  break;
                default:
                  // Ignored.
              }
            }
          };
      findViewById(R.id.resumption)
          .setOnClickListener(listener);
      findViewById(R.id.not_now).setOnClickListener(listener);
    }

    actionBar = getSupportActionBar();
    actionBar.setCustomView(actionBarTabsView);
    Configuration config = getResources().getConfiguration();
    // Landscape uses the action bar row and hides the in-layout one, portrait the reverse.
    // onTabButtonClicked makes the visible button of each pair primary, swapping when needed, so
    // the listener sits on the row the user can tap.
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      actionBar.setDisplayShowCustomEnabled(true);
      tabsView.setVisibility(View.GONE);
      allTabToggle.onTabButtonClicked(actionBarLeftButton);
      favoriteTabToggle.onTabButtonClicked(actionBarRightButton);
    } else {
      actionBar.setDisplayShowCustomEnabled(false);
      tabsView.setVisibility(View.VISIBLE);
      allTabToggle.onTabButtonClicked(tabsLeftButton);
      favoriteTabToggle.onTabButtonClicked(tabsRightButton);
    }
    // Stored as a new Configuration so a later diff compares with these values.
    lastConfiguration = new Configuration(config);
    // Checks both buttons of the all pair; the primary's listener runs onCheckedChanged, which
    // adds the "all" fragment.
    allTabToggle.setChecked(true);

    usingAnonymousSession =
        intent.getBooleanExtra(EXTRA_USING_ANONYMOUS, false);
    // An anonymous session hides both tab rows, leaving the all tab as the only reachable tab.
    if (usingAnonymousSession) {
      actionBarTabsView.setVisibility(View.GONE);
      tabsView.setVisibility(View.GONE);
    }

    String protocolExtra = intent.getStringExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL);
    // An empty or missing extra falls back to the built-in default protocol string.
    if (TextUtils.isEmpty(protocolExtra)) {
      preferredProtocol = "BLAST";
    } else {
      preferredProtocol = protocolExtra;
    }

    intent.getLongExtra("EXTRA_TASK_TYPE", -1L);
    intent.getIntExtra("EXTRA_PERFORM_ACTION_TYPE", -1);

    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
    // A pending error from the caller is shown once, in a dialog with a generic title and the
    // given text.
    if (errorMessage != null) {
      ActionDialogFragment fragment = new ActionDialogFragment();
      Bundle args = new Bundle();
      args.putInt(
          ActionDialogFragment.EXTRA_DIALOG_ID,
          ActionDialogFragment.ErrorDialogTag
      );
      args.putString(
          ActionDialogFragment.EXTRA_DIALOG_TITLE,
          getString(R.string.error_prompt_title_unknown_error)
      );
      args.putString(
          ActionDialogFragment.EXTRA_DIALOG_MESSAGE, errorMessage);
      fragment.setArguments(args);
      fragment.show(getSupportFragmentManager(), "action_result");
    }
    // getIntent returns the same intent object every time, so removing these extras keeps a later
    // setupViews pass from showing the error again.
    intent.removeExtra("EXTRA_TASK_TYPE");
    intent.removeExtra(EXTRA_ERROR_MESSAGE);
  }

  /**
   * Replaces the fragment in the container with a fresh SelectorPageFragment for the same tab, so
   * it is laid out for the new configuration. The old fragment's tag picks the tab, so a fragment
   * must already be in R.id.container. The commit allows state loss because this runs from a
   * delayed handler message.
   */
  private void switchTabFragment() {
    final Intent intent = getIntent();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction transaction =
        fragmentManager.beginTransaction();
    final Fragment oldFragment =
        fragmentManager.findFragmentById(R.id.container);
    Bundle args = null;
    final String newTag;
    final String oldTag = oldFragment.getTag();

    // Re-create the fragment of the current tab
    if (oldTag.equals("all")) {
      newTag = "all";
      // The all tab gets the launch intent's extras as arguments; the favorite tab gets only the
      // favorite-only flag.
      args = intent.getExtras();
    } else {
      newTag = "favorite";
      args = new Bundle();
      args.putBoolean(
          SelectorPageFragment.ARG_FAVORITE_ONLY, true);
    }

    transaction.remove(oldFragment);
    // The listener is set before the transaction is committed, so it is in place when the
    // fragment's onAttach asks it about favorites.
    final Fragment newFragment =
        Fragment.instantiate(this, SelectorPageFragment.class.getName(), args);
    ((SelectorPageFragment) newFragment).setSelectorListener(
        selectorPageListener);
    transaction.add(R.id.container, newFragment, newTag);
    transaction.commitAllowingStateLoss();
  }

  /**
   * Opens the account dialog; its positive button ends the selector with RESULT_ACCOUNT_SIGN_OUT.
   */
  private void showAccountDialog() {
    final ActionDialogFragment fragment = new ActionDialogFragment();
    Bundle args = new Bundle();
    args.putInt(
        ActionDialogFragment.EXTRA_DIALOG_ID,
        ActionDialogFragment.AccountDialogTag
    );
    fragment.setArguments(args);
    fragment.show(getSupportFragmentManager(), "account");
  }

  /**
   * Adds the dialog through a transaction that allows state loss instead of show, because it is
   * started from a broadcast that may arrive while the activity is not in the foreground.
   */
  private void showSessionTimeoutDialog() {
    final Fragment fragment = new ActionDialogFragment();
    final Bundle args = new Bundle();
    args.putInt(
        ActionDialogFragment.EXTRA_DIALOG_ID,
        ActionDialogFragment.SessionTimeoutDialogTag
    );
    fragment.setArguments(args);
    final FragmentTransaction transaction =
        getSupportFragmentManager().beginTransaction();
    transaction.add(fragment, "session_timeout");
    transaction.commitAllowingStateLoss();
  }

  /**
   * Opens the app settings dialog.
   */
  private void showAppSettingsDialog() {
    final ActionDialogFragment fragment = new ActionDialogFragment();
    Bundle args = new Bundle();
    args.putInt(
        ActionDialogFragment.EXTRA_DIALOG_ID,
        ActionDialogFragment.AppSettingsDialogTag
    );
    fragment.setArguments(args);
    fragment.show(getSupportFragmentManager(), "app_settings");
  }

  /**
   * Opens the multi-launch settings dialog, which edits the two static app lists.
   */
  private void showMultiLaunchSettingsDialog() {
    final ActionDialogFragment fragment = new ActionDialogFragment();
    Bundle args = new Bundle();
    args.putInt(
        ActionDialogFragment.EXTRA_DIALOG_ID,
        ActionDialogFragment.MultiLaunchSettingsDialogTag
    );
    fragment.setArguments(args);
    fragment.show(getSupportFragmentManager(), "multilaunch_settings");
  }

  /**
   * True at the first connection that is an app; false for an empty connection array.
   */
  private boolean hasApps() {
    final SolbevoHorizonApplication app =
        (SolbevoHorizonApplication) this.getApplication();
    for (LaunchItemConnection connection : app.launchItemConnections) {
      if (connection.isApp()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Keeps only protocols listed by SolbevoHorizonPcoipActivity.getAllowedProtocols(), in their
   * original order. An empty array is left as is, and filtering can also produce an empty one.
   */
  private void filterProtocols(LaunchItemConnection connection) {
    // An empty array is skipped; otherwise, for example, {"A","B","C"} with only "B" and "C"
    // allowed becomes {"B","C"}.
    if (connection.protocols.length > 0) {
      ArrayList<String> allowedProtocols = new ArrayList<>();
      for (int j = 0; j < connection.protocols.length; j += 1) {
        if (SolbevoHorizonPcoipActivity.getAllowedProtocols().contains(connection.protocols[j])) {
          allowedProtocols.add(connection.protocols[j]);
        }
      }
      connection.protocols = allowedProtocols.toArray(
          new String[allowedProtocols.size()]);
    }
  }

  /**
   * The primary button is the visible one, so this reports the tab the user sees, whichever row is
   * shown.
   */
  private String currentTabTag() {
    return allTabToggle.isPrimarySelected() ? "all" : "favorite";
  }

  /**
   * Index 0 is the all tab and 1 is the favorite tab, the same values saved in onActivityPaused.
   */
  private int currentTabIndex() {
    return allTabToggle.isPrimarySelected() ? 0 : 1;
  }

  /**
   * Restores the tab saved in onActivityPaused under SELECTED_TAB_INDEX by posting a reselection
   * 100 ms later, then deletes the key so only the next resume uses it.
   */
  @Override
  public void onActivityResumed() {
    super.onActivityResumed();

    SharedPreferences preferences =
        Utility.getMigratedPreferences(this.getApplicationContext());
    int index = preferences.getInt("SELECTED_TAB_INDEX", -1);
    // A missing key gives -1, and an index other than 0 or 1 posts nothing.
    if (index > -1) {
      Message msg = null;
      switch (index) {
        case 0:
          msg = tabHandler.obtainMessage(MSG_SELECT_ALL_TAB);
          break;
        case 1:
          msg = tabHandler.obtainMessage(MSG_SELECT_FAV_TAB);
          break;
        default:
          // Ignored.
      }
      if (msg != null) {
        tabHandler.sendMessageDelayed(msg, 100);
      }
    }
    // Clear old data if any
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.remove("SELECTED_TAB_INDEX").apply();
    }
  }

  /**
   * Saves the visible tab index before the base class pauses, so the next resume can restore it.
   */
  @Override
  protected void onActivityPaused() {
    int current = currentTabIndex();
    SharedPreferences preferences =
        Utility.getMigratedPreferences(this.getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putInt("SELECTED_TAB_INDEX", current).apply();
    }
    super.onActivityPaused();
  }

  /**
   * Closes any open logout dialog, then ends the selector with RESULT_LOGOUT and a launch intent
   * carrying the favorites and protocol.
   */
  @Override
  public void refreshItems() {
    // Close the logout dialog if it is visible
    try {
      Fragment fragment = getSupportFragmentManager()
          .findFragmentByTag("logout");
      if (fragment != null) {
        ((DialogFragment) fragment).dismiss();
      }
    } catch (Exception e) {
      // ignored
    }
    Intent returnIntent = getIntent();
    returnIntent.putExtra(
        EXTRA_FAV_LAUNCH_ITEM_IDS,
        new ArrayList<String>(favoriteIds)
    );
    returnIntent.putExtra(
        EXTRA_GLOBAL_PREFERRED_PROTOCOL,
        preferredProtocol
    );
    setResult(RESULT_LOGOUT, returnIntent);
    unregisterAndFinish();
  }

  /**
   * Back does not finish the activity directly; it opens the logout confirmation, whose button
   * returns RESULT_LOGOUT.
   */
  @Override
  public void onBackPressed() {
    final ActionDialogFragment fragment = new ActionDialogFragment();
    Bundle args = new Bundle();
    args.putInt(
        ActionDialogFragment.EXTRA_DIALOG_ID,
        ActionDialogFragment.LogoutDialogTag
    );
    args.putStringArrayList(
        EXTRA_FAV_LAUNCH_ITEM_IDS,
        new ArrayList<String>(favoriteIds)
    );
    fragment.setArguments(args);
    fragment.show(getSupportFragmentManager(), "logout");
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView,
      boolean isChecked) {
    // In multi-window mode a tab change drops pending delayed reselections, so a late message
    // cannot switch the tab back.
    if (Utility.supportsMultiWindow()) {
      if (isInMultiWindowMode()) {
        tabHandler.removeMessages(MSG_SELECT_ALL_TAB);
        tabHandler.removeMessages(MSG_SELECT_FAV_TAB);
      }
    }
    final Intent intent = this.getIntent();
    String oldTag, newTag;
    Bundle args = null;
    final int id = buttonView.getId();
    // button1 is the all tab in both rows, so the button id alone tells which tab changed,
    // whichever row fired.
    if (id == android.R.id.button1) {
      newTag = "all";
      oldTag = "favorite";
      args = intent.getExtras();
    } else // favorite
    {
      newTag = "favorite";
      oldTag = "all";
      args = new Bundle();
      args.putBoolean(
          SelectorPageFragment.ARG_FAVORITE_ONLY, true);
    }

    // Only the check event acts: the fragment of the other tab is removed and a fresh one for this
    // tab is added. The matching uncheck of the other tab is ignored.
    if (isChecked) {
      final FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction =
          fragmentManager.beginTransaction();
      // The other tab's fragment is absent on the first selection, and only a present one is
      // removed.
      final Fragment oldFragment = fragmentManager.findFragmentByTag(oldTag);
      if (oldFragment != null) {
        transaction.remove(oldFragment);
      }

      final Fragment newFragment =
          Fragment.instantiate(
              this,
              SelectorPageFragment.class
                  .getName(),
              args
          );
      ((SelectorPageFragment) newFragment).setSelectorListener(
          selectorPageListener);
      // The new fragment goes into R.id.container under its tab tag, which the broadcast receiver
      // and the favorite callbacks use to find it.
      transaction.add(R.id.container, newFragment, newTag);
      transaction.commitAllowingStateLoss();
    }
  }

  /**
   * Reacts to theme, density and orientation changes, then schedules the current tab's fragment to
   * be recreated.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (Utility.isThemeChangeSupported()) {
      // A UI mode change, such as a dark theme switch, reloads the tab text colors.
      if (Utility.isUiModeChanged(lastConfiguration, newConfig)) {
        allTabToggle.setTextColor(R.drawable.tab_text_color);
        favoriteTabToggle.setTextColor(R.drawable.tab_text_color);
      }
    }

    // Each set bit of diff marks a field that changed since the last handled configuration.
    int diff = newConfig.diff(lastConfiguration);
    lastConfiguration = new Configuration(newConfig);

    // A density change closes the options menu and every dialog and rebuilds all views with
    // setupViews. It returns early, since setupViews checks the all tab, which adds a new
    // fragment.
    if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
      // Density changed: close the menu and dialogs,
      // then rebuild the views.
      this.closeOptionsMenu();
      List<Fragment> list = getSupportFragmentManager().getFragments();
      for (Fragment fragment : list) {
        if (fragment instanceof DialogFragment) {
          ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
      }
      setupViews();
      return;
    }

    // Handle orientation change
    if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
      // Toggle the custom view display option
      int flags = actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_SHOW_CUSTOM;
      // XOR flips only DISPLAY_SHOW_CUSTOM, and the mask limits the change to that bit, so the
      // action bar row shows in landscape and hides in portrait.
      actionBar.setDisplayOptions(flags, ActionBar.DISPLAY_SHOW_CUSTOM);

      // swap tab buttons' states to preserve checked states
      allTabToggle.swapButtons();
      // Swapping makes the newly visible row's button primary in each pair and moves the listener
      // there, keeping the checked states.
      favoriteTabToggle.swapButtons();
      switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
          // An anonymous session keeps the portrait row hidden.
          if (!usingAnonymousSession) {
            tabsView.setVisibility(View.VISIBLE);
          }
          break;
        case Configuration.ORIENTATION_LANDSCAPE:
          tabsView.setVisibility(View.GONE);
          break;
        default:
          // Ignored.
      }
    }

    // The fragment is recreated 500 ms after the last configuration change; earlier pending
    // requests are removed first.
    tabHandler.removeMessages(MSG_SWITCH_TAB_FRAGMENT);
    tabHandler.sendEmptyMessageDelayed(MSG_SWITCH_TAB_FRAGMENT, 500);
  }

  /**
   * Builds the views, registers internalReceiver for the internal actions, and broadcasts
   * receiverReady within this package once it is listening.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupViews();

    IntentFilter filter =
        new IntentFilter("com.solbevo.horizon.client.android."
            + "launchItemsPrompt.updateSelectorPageIconPath");
    filter.addAction(
        "com.solbevo.horizon.client.android.launchItemsPrompt."
            + "refreshSelectorPageIcon");
    filter.addAction(
        "com.solbevo.horizon.client.android.ACTION_LOCK_SESSION");
    filter.addAction(
        "com.solbevo.horizon.client.android.ACTION_UNLOCK_SESSION");
    filter.addAction(
        "com.solbevo.horizon.client.android.ACTION_LOCK_SESSION_UNAUTH");
    filter.addAction(
        "com.solbevo.horizon.client.android.launchItemsPrompt.sessionTimeout");
    filter.addAction("ACTION_HANDLE_URI");

    // Senders need the internal broadcast permission, and RECEIVER_NOT_EXPORTED limits the
    // receiver to broadcasts from this app.
    this.registerReceiver(
        internalReceiver, filter,
        "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST",
        null, Context.RECEIVER_NOT_EXPORTED
    );
    Intent intent = new Intent(
        "com.solbevo.horizon.client.android.launchItemsPrompt."
            + "receiverReady");
    intent.setPackage(this.getPackageName());
    this.sendBroadcast(
        intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST"
    );
  }

  /**
   * Shows the protocol submenu only when some connection offers several protocols, checking the
   * item that matches preferredProtocol regardless of case; any other value leaves both protocol
   * items unchecked.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.launch_item_selector_menu, menu);
    if (hasMultiProtocolConnections()) {
      MenuItem protocolItem = menu.findItem(
          R.id.protocol);
      protocolItem.setVisible(true);

      if ("BLAST".equalsIgnoreCase(preferredProtocol)) {
        MenuItem blastMenu =
            menu.findItem(R.id.Blast);
        blastMenu.setChecked(true);
      } else if ("PCOIP".equalsIgnoreCase(preferredProtocol)) {
        MenuItem pcoipMenu =
            menu.findItem(R.id.PCoIP);
        pcoipMenu.setChecked(true);
      }
    } else {
      final MenuItem menuItem = menu.findItem(R.id.protocol);
      menuItem.setVisible(false);
    }

    // Hide seamless window option if seamless window is disabled
    if (!SharedPreferencesUtil.isSeamlessWindowEnabled(this) || !hasApps()) {
      MenuItem appSettings =
          menu.findItem(R.id.app_settings);
      appSettings.setVisible(false);
    }
    // The static multi-launch lists are filled in the fragment's onAttach, so this visibility
    // reflects the fragment attached last.
    menu.findItem(R.id.multi_launch).setVisible(
        defaultMultiSessionApps.size() > 0 || enforcedMultiSessionApps.size() > 0);
    // The account item shows only when isTitanMode holds and private mode is off.
    menu.findItem(R.id.menu_account).setVisible(isTitanMode() && !privateMode);

    // In private mode under isTitanMode the logout item is labelled as sign-out;
    // onOptionsItemSelected opens the account dialog for it.
    if (isTitanMode() && privateMode) {
      menu.findItem(R.id.menu_logout).setTitle(getString(R.string.action_signout));
    } else {
      menu.findItem(R.id.menu_logout).setTitle(getString(R.string.action_logout));
    }

    return true;
  }

  /**
   * Key presses and releases refresh the last user activity timestamp that the idle timeout is
   * measured from.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    Util.updateLastUserActivityTimestampInSeconds();
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

    Util.updateLastUserActivityTimestampInSeconds();
    return super.onKeyUp(keyCode, event);
  }

  /**
   * A protocol choice is also written into the launch intent's extras, so a later setupViews pass
   * and the result intents built from getIntent carry it.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case R.id.Blast:
        preferredProtocol = "BLAST";
        getIntent().putExtra(
            EXTRA_GLOBAL_PREFERRED_PROTOCOL,
            preferredProtocol
        );
        item.setChecked(true);
        break;
      case R.id.PCoIP:
        preferredProtocol = "PCOIP";
        getIntent().putExtra(
            EXTRA_GLOBAL_PREFERRED_PROTOCOL,
            preferredProtocol
        );
        item.setChecked(true);
        break;
      case R.id.help_url:
        // The help URL opens through a chooser, so the user picks the browser.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(HelpUrls.getHelpUrl()));
        startActivity(
            Intent.createChooser(intent, getResources().getString(R.string.choose_browser))
        );
        break;
      case R.id.app_settings:
        showAppSettingsDialog();
        break;
      case R.id.multi_launch:
        showMultiLaunchSettingsDialog();
        break;
      case R.id.menu_account:
        showAccountDialog();
        break;
      case R.id.menu_logout:
        // In private mode under isTitanMode, logout opens the account dialog instead of the logout
        // confirmation.
        if (isTitanMode() && privateMode) {
          showAccountDialog();
        } else {
          final ActionDialogFragment fragment = new ActionDialogFragment();
          Bundle args = new Bundle();
          args.putInt(
              ActionDialogFragment.EXTRA_DIALOG_ID,
              ActionDialogFragment.LogoutDialogTag
          );
          args.putStringArrayList(
              EXTRA_FAV_LAUNCH_ITEM_IDS,
              new ArrayList<String>(favoriteIds)
          );
          fragment.setArguments(args);
          fragment.show(getSupportFragmentManager(), "logout");
        }
        break;
      default:
        // Ignored.
    }
    return result;
  }

  /**
   * Each time the selector becomes visible with session resumption enabled, it announces
   * selectorShown to this package.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (Utility.isSessionResumptionEnabled(this)) {
      final Intent intent = new Intent(
          "com.solbevo.horizon.client.android.launchItemsPrompt."
              + "selectorShown");
      intent.setPackage(this.getPackageName());
      this.sendBroadcast(
          intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST"
      );
    }
  }

  /**
   * Resets the idle timer on any user interaction.
   */
  @Override
  public void onUserInteraction() {
    // Update last user seen activity timestamp.
    Util.updateLastUserActivityTimestampInSeconds();
    super.onUserInteraction();
  }

  /**
   * Unregisters the receiver and finishes. unregisterReceiver throws IllegalArgumentException when
   * the receiver is no longer registered, and finish sits inside the same try, so a second call
   * neither unregisters nor finishes again.
   */
  public void unregisterAndFinish() {
    try {
      this.unregisterReceiver(internalReceiver);
      this.finish();
    } catch (final IllegalArgumentException e) {
      // ignored
    }

  }

  /**
   * Bridge through which each SelectorPageFragment reads favorites and reports taps, long presses
   * and pauses to this activity.
   */
  private SelectorPageListener selectorPageListener =
      new SelectorPageListener() {

        @Override
        public boolean isFavorite(LaunchItemConnection connection) {
          return favoriteIds.contains(connection.id);
        }

        @Override
        public void showItemMenu(LaunchItemConnection connection) {
          // Anonymous sessions get no item menu.
          if (usingAnonymousSession) {
            return;
          }
          final ArrayList<Action> actionList = new ArrayList<>();
          final Resources resources = getResources();
          final SessionManager sessionManager =
              SessionManager.getInstance();
          if (connection.isApp()) {
            // App reset is listed for every app, but is enabled only with the intent flag or an
            // active app; disabled entries still appear, grayed by ActionAdapter.
            boolean canResetApp =
                getIntent().getBooleanExtra(EXTRA_APPS_CAN_RESET, false)
                    || sessionManager.hasActiveApp();
            actionList.add(
                new Action(
                    resources
                        .getString(R.string.application_sessions_reset),
                    R.string.warn_reset_application_sessions,
                    canResetApp, APPLICATION_ACTION_RESET
                )
            );
          } else {
            // Desktop logoff is always enabled; reset and restart follow the connection's canReset
            // and canRestart flags.
            actionList.add(
                new Action(
                    resources
                        .getString(R.string.desktops_logoff),
                    R.string.warn_logoff_from_desktop,
                    true, DESKTOP_ACTION_LOGOFF
                )
            );
            actionList.add(
                new Action(
                    resources
                        .getString(R.string.desktops_reset),
                    R.string.warn_reset_from_desktop,
                    connection.canReset, DESKTOP_ACTION_RESET
                )
            );
            actionList.add(
                new Action(
                    resources
                        .getString(R.string.desktops_restart),
                    R.string.warn_restart_from_desktop,
                    connection.canRestart, DESKTOP_ACTION_RESTART
                )
            );
          }

          boolean isFavorite = favoriteIds.contains(connection.id);
          // The same resource id serves as the entry's label and its messageId, and the entry's
          // action depends on whether the item is a favorite now.
          int prompt =
              isFavorite ? R.string.unmark_favorite
                  : R.string.mark_as_favorite;
          String action =
              isFavorite ? ACTION_UNMARK_FAVORITE : ACTION_MARK_FAVORITE;
          actionList.add(
              new Action(resources.getString(prompt), prompt, true, action));

          if ("Kindle Fire".equals(Build.MODEL) || "Amazon".equals(
              Build.MANUFACTURER)) {
            // Known device for which create short cut
            // is not supported.
          } else {
            // The shortcut entry has messageId 0 because it opens the name dialog instead of a
            // confirmation; the check above leaves it out on the listed device models.
            actionList.add(
                new Action(
                    resources
                        .getString(R.string.recent_add_shortcut),
                    0,
                    true,
                    ACTION_ADD_HOME_SHORTCUT
                )
            );
          }

          ActionDialogFragment fragment = new ActionDialogFragment();
          Bundle args = new Bundle();
          args.putInt(
              ActionDialogFragment.EXTRA_DIALOG_ID,
              ActionDialogFragment.MenuDialogTag
          );
          // The menu dialog receives its title, entries and connection in the arguments and sends
          // choices to actionListener.
          args.putString(ACTION_TITLE, connection.name);
          args.putParcelableArrayList(
              ActionDialogFragment.ACTION_ITEMS, actionList);
          args.putParcelable(
              ActionDialogFragment.PENDING_LAUNCH_CONNECTION,
              connection
          );
          fragment.setArguments(args);
          fragment.setActionListener(actionListener);
          fragment.show(getSupportFragmentManager(), "show_menu");
        }

        // Builds a new result intent with the connection and protocol. A locked session returns
        // RESULT_SESSION_LOCKED without favorites; otherwise favorites are added and the result is
        // RESULT_OK.
        @Override
        public void onItemSelected(LaunchItemConnection connection) {
          Intent intent = new Intent();
          intent.putExtra(
              EXTRA_LAUNCH_ITEM_CONNECTION,
              (Parcelable) connection
          );
          intent.putExtra(EXTRA_GLOBAL_PREFERRED_PROTOCOL, preferredProtocol);
          if (sessionLocked) {
            setResult(RESULT_SESSION_LOCKED, intent);
          } else {
            intent.putExtra(
                EXTRA_FAV_LAUNCH_ITEM_IDS,
                new ArrayList<String>(favoriteIds)
            );
            setResult(Activity.RESULT_OK, intent);
          }
          unregisterAndFinish();
        }

        // Runs when a fragment pauses, passing a copy of the favorites to notifyDelegate under
        // EXTRA_FAV_LAUNCH_ITEM_IDS.
        @Override
        public void saveFavorites() {
          LaunchItemSelectorPrompt.this.notifyDelegate(
              EXTRA_FAV_LAUNCH_ITEM_IDS,
              new ArrayList<String>(favoriteIds)
          );
        }
      };

  /**
   * Implemented by actionListener; ActionDialogFragment calls it from the menu dialog and the
   * confirmation dialog.
   */
  public interface ActionCallback {

    void onShortcutRequested(LaunchItemConnection connection);

    void onMarkFavorite(Action action, LaunchItemConnection connection);

    void onLaunchItemSelected(Bundle args);

    void onUnmarkFavorite(Action action,
        LaunchItemConnection connection);

    void onItemAction(Action action,
        LaunchItemConnection connection);
  }

  /**
   * Implemented by selectorPageListener; each SelectorPageFragment needs one set before it is
   * attached.
   */
  public interface SelectorPageListener {

    boolean isFavorite(LaunchItemConnection connection);

    void showItemMenu(LaunchItemConnection connection);

    void onItemSelected(LaunchItemConnection connection);

    void saveFavorites();
  }

  /**
   * Lays out launch items on pages of cellCountX by cellCountY cells. onAttach builds launchItems,
   * all or favorites only, and the id map; onCreateView computes the cell counts and builds the
   * paged view, and the item views are placed 100 ms later by MSG_CONFIG_CHANGED_FULL. Taps, long
   * presses and secondary clicks go to the selector listener, and the current page is kept in
   * preferences across pauses.
   */
  public static class SelectorPageFragment extends Fragment
      implements
      View.OnClickListener,
      View.OnLongClickListener,
      View.OnGenericMotionListener,
      ViewTreeObserver.OnGlobalLayoutListener {

    // Intent parameters of this fragment
    private static final String ARG_FAVORITE_ONLY =
        "com.solbevo.horizon.client.android.FAVORITE_ONLY";

    /**
     * Set by setSelectorListener before the fragment is attached; onAttach, clicks and onPause all
     * use it.
     */
    private LaunchItemSelectorPrompt.SelectorPageListener selectorListener;

    // App Context
    private FragmentActivity hostActivity;

    // View objects
    private PagedView pagedView;
    /**
     * Root of the grid; resizable layouts watch its size to recompute the cell counts.
     */
    private DragLayer dragLayer;
    private DragController pagerController;
    private PageControl pageControl;
    /**
     * Default bitmaps decoded in createPagedView; refreshItemViews compares by identity with
     * appIcon to find items still showing the default.
     */
    private Bitmap desktopIcon;
    private Bitmap appIcon;
    private Bitmap w365Icon;

    // Fields
    private List<LaunchItemConnection> launchItems;
    /**
     * Columns and rows per page, from resources and, for resizable layouts, reduced to fit the
     * drag layer; their product is the page capacity.
     */
    private int cellCountX;
    private int cellCountY;
    /**
     * Pages needed for launchItems, computed by pageCountFor; at least 1.
     */
    private int pageCount = 1;
    /**
     * Page to show after a rebuild or resume; saved in onPause and on configuration changes.
     */
    private int currentPageIndex = 0;
    private boolean favoriteOnly;
    /**
     * Id of the item to show as selected, from the launch intent; cleared on any tap or long
     * press.
     */
    private String highlightedItemId = null;
    private View highlightedView = null;
    /**
     * Maps the ids of this fragment's items to their connections, so a tapped view's tag resolves
     * to a connection.
     */
    private Map<String, LaunchItemConnection>
        connectionsById = new HashMap<>();
    /**
     * Replaced whole by updateIconPaths; buildItemData reads it for connections without an icon
     * path.
     */
    private Map<String, String>
        iconPathsById = new HashMap<>();
    /**
     * Set once a refresh decodes every pending custom icon; MSG_REFRESH_ICONS then does nothing
     * until a relayout clears it.
     */
    private boolean iconsLoaded = false;

    private PagedView.PageChangeListener pageChangeListener =
        new PagedView.PageChangeListener() {
          // Maps the content scroll to the indicator by the ratio of total page width to control
          // width; for example 3 pages of 1000 px and a 300 px control give a ratio of 10, so a
          // scroll of 1500 puts the indicator at 150.
          @Override
          public void onScrolled(int scrollOffset) {
            // Calculate indicator position based on current page offset
            float pageX =
                pagedView.getPageWidth() * pagedView.getChildCount();
            float indicatorX = scrollOffset / (pageX / pageControl.getWidth());

            pageControl.setIndicatorOffset((int) indicatorX);
          }

          @Override
          public void onPageChanged(View page, int index) {
            pageControl.setCurrentPage(index);
          }
        };
    private Handler layoutHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          // Full relayout: places a view for each item in list order, trims pages, redraws
          // backgrounds and returns to the saved page. The cell layouts must be empty beforehand,
          // as after createPagedView or removeItem.
          case MSG_CONFIG_CHANGED_FULL: {
            // Layout is re-created
            iconsLoaded = false;

            // Place every launch item on its page
            for (int i = 0; i < launchItems.size(); i += 1) {
              LaunchItemConnection connection =
                  launchItems.get(i);
              HomeScreenItem item = buildItemData(connection, i);
              addItemView(item);
            }

            // Runs after placement, so after a removal it drops pages left without items.
            updatePageCount();

            refreshItemViews(true);

            // restore the current page
            pagedView.snapToPage(currentPageIndex);
          }
          break;
          case MSG_REFRESH_ICONS:
            // Retries custom icons; the call returns at once if iconsLoaded is already set.
            refreshItemViews(false);
            break;
          // Partial rebuild after the cell counts change on a resizable layout. The listener is
          // detached from the old drag layer first, because createPagedView attaches it to the new
          // one.
          case MSG_CONFIG_CHANGED_PARTIAL: {
            ViewGroup root =
                (ViewGroup) LaunchItemSelectorPrompt.SelectorPageFragment.this.getView();
            if (root == null) {
              return;
            }
            dragLayer.getViewTreeObserver()
                .removeOnGlobalLayoutListener(
                    LaunchItemSelectorPrompt.SelectorPageFragment.this
                );
            root.removeAllViews();
            LayoutInflater inflater =
                LayoutInflater.from(hostActivity);
            View view = createPagedView(
                inflater, root, null);
            // The new pager gets the counts computed by onGlobalLayout; createPagedView itself
            // does not compute them.
            pagedView.updateCellCounts(cellCountX, cellCountY);
            root.addView(view);
          }
          break;
          default:
            // Ignored.
        }
      }
    };

    /**
     * Inflates an item view and puts it in the item's cell. Items whose page does not exist are
     * dropped: the check lets screen equal the page count through, and getChildAt then returns
     * null, which is caught next.
     */
    private void addItemView(HomeScreenItem itemData) {
      if (itemData == null) {
        return;
      }
      if (itemData.screen > pagedView.getChildCount()) {
        return;
      }
      final CellLayout cellLayout = (CellLayout) pagedView.getChildAt(
          itemData.screen);
      if (cellLayout == null) {
        return;
      }
      // Create, bind and place the actual item
      final LayoutInflater inflater = hostActivity.getLayoutInflater();
      final ItemLayout view =
          (ItemLayout) inflater
              .inflate(
                  R.layout.launch_selector_item_view,
                  cellLayout,
                  false
              );
      final View icon = view.findViewById(R.id.image);
      view.setOnClickListener(this);
      view.setOnLongClickListener(this);
      // Secondary-button clicks are handled only where generic motion is supported.
      if (Utility.supportsGenericMotion()) {
        view.setOnGenericMotionListener(this);
      }
      view.bind(icon, itemData);
      // Add to cell layout
      final CellLayout.CellLayoutParams params = new CellLayout.CellLayoutParams(
          itemData.cellX, itemData.cellY);
      params.cellX = itemData.cellX;
      params.cellY = itemData.cellY;
      cellLayout.addViewToCell(view, -1, -1, params);
    }

    /**
     * Inflates the drag layer and pager, wires the drag controller both ways, decodes the default
     * icons, sizes the page set and control, and schedules item placement. The cell counts must be
     * computed before this is called.
     */
    private View createPagedView(LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
      View rootView =
          inflater.inflate(
              R.layout.launch_selector_paged_view,
              container, false
          );
      dragLayer =
          (DragLayer) rootView.findViewById(R.id.draglayer);
      // Only resizable layouts listen for layout passes to recompute the cell counts.
      if (Utility.isResizableLayout()) {
        dragLayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
      }

      // Create drag controller and associate with PagedView
      pagedView =
          (PagedView) dragLayer.findViewById(R.id.pageview);
      pagerController = new DragController(hostActivity, pagedView);
      pagedView.setup(pagerController, null, null);
      dragLayer.attachController(pagedView, pagerController);
      pagerController.setDragLayer(dragLayer);
      pagerController.setPagedView(pagedView);

      // Create default images
      final Resources resources = hostActivity.getResources();
      desktopIcon = BitmapFactory.decodeResource(
          resources,
          R.drawable.recent_desktop
      );
      appIcon = BitmapFactory.decodeResource(
          resources,
          R.drawable.standin_application
      );
      w365Icon =
          Utility.getBitmapFromResource(hostActivity, R.drawable.w365_desktop_icon);

      // Pages must exist before items are placed, because addItemView drops items whose page is
      // missing.
      updatePageCount();

      // Update the control
      pageControl =
          (PageControl) rootView.findViewById(R.id.control);
      pageControl.setPageCount(pageCount);
      pagedView.setPageChangeListener(pageChangeListener);
      iconsLoaded = false;

      // Schedule item layout
      layoutHandler.removeMessages(MSG_CONFIG_CHANGED_FULL);
      // Items are placed 100 ms later, and any pending full relayout is replaced.
      final Message message = layoutHandler.obtainMessage(MSG_CONFIG_CHANGED_FULL);
      layoutHandler.sendMessageDelayed(message, 100);
      return rootView;
    }

    /**
     * Maps a list index to page and cell. For example, with 4 columns and 3 rows (12 per page),
     * index 17 gives screen 1, offset 5, cellY 1 and cellX 1.
     */
    private HomeScreenItem buildItemData(LaunchItemConnection connection, int index) {
      final int capacityPerPage = cellCountX * cellCountY;

      final HomeScreenItem data = new HomeScreenItem();

      // Compute screen index
      data.screen = index / capacityPerPage;
      // Compute cell indices
      final int offsetInPage = index - data.screen * capacityPerPage;
      data.cellY = offsetInPage / cellCountX;
      data.cellX = offsetInPage - cellCountX * data.cellY;

      // Set data fields
      data.id = connection.id;
      data.maxX = cellCountX;
      data.maxY = cellCountY;

      // Select icon path
      String iconPath = connection.iconPath;
      // A connection without its own path uses the path from the last icon map, if that map has
      // one for its id.
      if (iconPath == null) {
        String updatePath = iconPathsById.get(data.id);
        if (updatePath != null) {
          iconPath = iconPathsById.get(connection.id);
        }
      }

      // Load icon from given path
      Bitmap icon = null;
      // decodeFile returns null for a missing or unreadable file, and the default icon is used
      // instead.
      if (iconPath != null) {
        icon = BitmapFactory.decodeFile(iconPath);
      }

      // Load other icon
      if (icon == null) {
        if (connection.isDesktop()) {
          // Desktops from the LaunchItemSourceW365 source get their own default icon; other
          // desktops get desktopIcon and apps get appIcon.
          if (connection.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) {
            icon = w365Icon;
          } else {
            icon = desktopIcon;
          }
        } else {
          icon = appIcon;
        }
      }
      data.icon = icon;
      // Store launch item model data
      data.desktopName = connection.name;

      return data;
    }

    /**
     * Returns null when the view has no tag or its id is not in connectionsById.
     */
    private LaunchItemConnection getConnectionForView(View view) {
      HomeScreenItem data = (HomeScreenItem) view.getTag();
      LaunchItemConnection connection = null;
      if (data != null) {
        connection = connectionsById.get(data.id);
      }
      return connection;
    }

    /**
     * Brings the pager to pageCount pages, treating four as the starting count. Above four, it
     * adds pageCount minus 4 pages when the pager has fewer than pageCount; otherwise it removes
     * pages from index 3 down to pageCount. For example, a page count of 2 removes indexes 3 and
     * 2, leaving two pages.
     */
    private void updatePageCount() {
      final int appCount = launchItems.size();
      pageCount = pageCountFor(appCount);

      // Set page count to at least the initial count
      if (pageCount > 4
          && pagedView.getChildCount() < pageCount) {
        // Add pages
        final int toAdd = pageCount - 4;
        pagedView.addPages(toAdd);
      } else {
        int index = 3;
        while (index >= (pageCount)) {
          if (pagedView.getChildCount() > index) {
            pagedView.removeViewAt(index);
          }
          index -= 1;
        }
      }
    }

    /**
     * Reads the counts from resources and, for resizable layouts, shrinks them to fit the drag
     * layer. For example, a 1000 px width with a 200 px item background gives 220 px cells, so 6
     * columns (1320 px) shrink to floor(4.54) = 4. An unmeasured or missing drag layer leaves the
     * resource values, and a zero count becomes 1.
     */
    private void computeCellCounts() {
      Resources resources = hostActivity.getResources();
      cellCountX =
          resources.getInteger(R.integer.cell_countx);
      cellCountY =
          resources.getInteger(R.integer.cell_county);
      if (Utility.isResizableLayout()) {
        // Item layout size will be variable in relative layout
        // So we need to check the size here and do the computation here.
        if (dragLayer == null) {
          return;
        }
        int width = dragLayer.getWidth();
        int height = dragLayer.getHeight();
        if (width == 0 || height == 0) {
          return;
        }
        int item_bg_width = resources.getDimensionPixelSize(R.dimen.item_bg_width);
        int item_bg_height = resources.getDimensionPixelSize(R.dimen.item_bg_height);
        float cellWidth = item_bg_width * 1.1f;
        float cellHeight = item_bg_height * 1.5f;
        if (cellCountX * cellWidth > width) {
          cellCountX = (int) Math.floor(width / cellWidth);
        }
        if (cellCountY * cellHeight > height) {
          cellCountY = (int) Math.floor(height / cellHeight);
        }

        if (cellCountX == 0) {
          cellCountX = 1;
        }
        if (cellCountY == 0) {
          cellCountY = 1;
        }
      }
    }

    /**
     * Must be called before the fragment is added, since onAttach uses the listener to filter
     * favorites.
     */
    private void setSelectorListener(
        LaunchItemSelectorPrompt.SelectorPageListener listener) {
      selectorListener = listener;
    }

    /**
     * A long press or secondary click clears the highlight and opens the item menu when the view
     * maps to a connection.
     */
    private void showItemActions(View view) {
      LaunchItemConnection connection = getConnectionForView(view);
      // Reset highlight
      this.highlightedItemId = null;
      if (this.highlightedView != null) {
        this.highlightedView.setSelected(false);
      }
      if (connection != null) {
        showItemMenu(connection);
      }
    }

    /**
     * Asks the listener to show the action menu for the given launch item.
     *
     * @param connection The connection that was pressed and held.
     */
    private void showItemMenu(LaunchItemConnection connection) {
      if (connection == null) {
        return;
      }
      selectorListener.showItemMenu(connection);
    }

    /**
     * Copies matching icon paths onto the static multi-launch items; items without an entry keep
     * their current path.
     */
    private void applyIconPaths(
        List<MultiLaunchItem> launchItems,
        Map<String, String> iconPathMap) {
      for (MultiLaunchItem launchItem :
          launchItems) {
        if (iconPathMap.containsKey(launchItem.id)) {
          launchItem.iconPath = iconPathMap.get(launchItem.id);
        }
      }
    }

    /**
     * Cell counts come first because createPagedView computes the page count from them.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
      computeCellCounts();
      return createPagedView(
          inflater, container, savedInstanceState
      );
    }

    /**
     * Detaches the layout listener from the drag layer before the view goes away.
     */
    @Override
    public void onDestroyView() {
      dragLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      super.onDestroyView();
    }

    /**
     * Saves favorites through the listener and stores the current page in preferences; both tabs
     * use the same key, so the last one paused wins.
     */
    @Override
    public void onPause() {
      selectorListener.saveFavorites();

      // Store current page index for restore later
      currentPageIndex = pagedView.getCurrentPage();
      SharedPreferences preferences =
          Utility.getMigratedPreferences(hostActivity);
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt(EXTRA_CURRENT_PAGE_INDEX,
            currentPageIndex
        ).apply();
      }
      super.onPause();
    }

    /**
     * Restores the stored page, default 0, only when it is within the current page count.
     */
    @Override
    public void onResume() {
      super.onResume();

      SharedPreferences preferences = Utility.getMigratedPreferences(hostActivity);
      int index = preferences.getInt(EXTRA_CURRENT_PAGE_INDEX, 0);
      currentPageIndex = index;
      if (currentPageIndex >= 0 && currentPageIndex <
          pageCount) {
        pagedView.snapToPage(currentPageIndex);
      }
    }

    /**
     * Ceiling division with a minimum of one page: 13 items at 12 per page give 2 pages, and 0
     * items give 1.
     */
    public int pageCountFor(int appCount) {
      if (appCount <= 0) {
        return 1;
      }
      int perPage = cellCountX * cellCountY;
      int count = appCount / perPage;
      if ((appCount % perPage) != 0) {
        count += 1;
      }
      return count;
    }

    /**
     * Replaces any pending icon refresh; the receiver passes 0 for an immediate retry, and
     * refreshItemViews passes 500.
     */
    public void scheduleIconLoad(int delayInMilliseconds) {
      layoutHandler.removeMessages(MSG_REFRESH_ICONS);
      Message message = layoutHandler.obtainMessage(MSG_REFRESH_ICONS);
      layoutHandler.sendMessageDelayed(
          message,
          delayInMilliseconds
      );
    }

    /**
     * Sends the favorites to the active client as a count and an array, in HashSet iteration
     * order.
     */
    public void pushFavoritesToClient(HashSet<String> favoriteIds) {
      Client activeClient =
          ClientRegistry.getInstance().getActiveClient();
      ArrayList<String> list = new ArrayList<>(favoriteIds);
      String[] array = new String[list.size()];
      list.toArray(array);
      activeClient.setFavoriteList(list.size(), array);
    }

    /**
     * Removes given item and repack items.
     *
     * @param connection Item to remove.
     */
    public void removeItem(LaunchItemConnection connection) {
      // Clears every cell view, drops the connection from launchItems, and relays the rest out 100
      // ms later, so later items move up to fill the gap. connectionsById keeps the removed entry.
      int pageCount = pagedView.getChildCount();
      // Remove all items on screen
      for (int i = 0; i < pageCount; i += 1) {
        CellLayout cellLayout = (CellLayout) pagedView.getChildAt(i);
        cellLayout.removeAllViews();
      }
      // Remove the connection from list
      launchItems.remove(connection);
      Message message =
          layoutHandler.obtainMessage(MSG_CONFIG_CHANGED_FULL);
      layoutHandler.sendMessageDelayed(
          message,
          100
      );
    }

    /**
     * A tap clears any highlight and hands the connection to the listener, which ends the activity
     * with the selection.
     */
    @Override
    public void onClick(View view) {
      LaunchItemConnection connection = getConnectionForView(view);
      if (connection == null) {
        return;
      }
      // Reset selection
      this.highlightedItemId = null;
      if (this.highlightedView != null) {
        this.highlightedView.setSelected(false);
      }
      selectorListener.onItemSelected(connection);
    }

    /**
     * Fixed layouts are rebuilt with counts read again from resources for the new configuration;
     * resizable layouts rely on onGlobalLayout instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Store current page index for restore later
      currentPageIndex = pagedView.getCurrentPage();

      if (Utility.isResizableLayout()) {
        // Item layout is variable in relative layout, no need
        // to do a full reload.
        return;
      }
      ViewGroup root = (ViewGroup) getView();
      root.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(hostActivity);
      computeCellCounts();
      View view = createPagedView(inflater, root, null);
      root.addView(view);
    }

    /**
     * Releasing the secondary mouse button opens the item menu, like a long press.
     */
    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
          && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
        showItemActions(view);
        return true;
      }
      return false;
    }

    /**
     * Runs on every layout pass of the drag layer, but schedules a partial rebuild only when the
     * counts actually change, 100 ms after the last such pass.
     */
    @Override
    public void onGlobalLayout() {
      if (!isAdded()) {
        return;
      }
      // Check if the dimensions of the window are
      // valid to compute the cell counts.
      int oldCountX = cellCountX, oldCountY = cellCountY;
      computeCellCounts();
      if (oldCountX != cellCountX || oldCountY != cellCountY) {
        layoutHandler.removeMessages(MSG_CONFIG_CHANGED_PARTIAL);
        layoutHandler.sendEmptyMessageDelayed(MSG_CONFIG_CHANGED_PARTIAL, 100);
      }
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {
      showItemActions(view);
      // Long click event has been consumed
      return true;
    }

    /**
     * With true, redraws favorite backgrounds; with false, retries custom icons and does nothing
     * once iconsLoaded is set. Either way it updates the selection state of each item.
     */
    public void refreshItemViews(boolean favoriteChanged) {
      if (!favoriteChanged) {
        if (iconsLoaded) {
          return;
        }
      }
      int pageCount = pagedView.getChildCount();
      boolean forceReload = false;
      for (int i = 0; i < pageCount; i += 1) {
        CellLayout cellLayout =
            (CellLayout) pagedView.getChildAt(i);
        // The first child of each cell layout is the container that holds the item views.
        ViewGroup items =
            (DragParent) cellLayout.getChildAt(0);
        int itemCount = items.getChildCount();
        for (int j = 0; j < itemCount; j += 1) {
          ItemLayout itemLayout =
              (ItemLayout) items.getChildAt(j);
          HomeScreenItem itemData =
              (HomeScreenItem) itemLayout.getTag();
          LaunchItemConnection connection =
              connectionsById.get(itemData.id);
          if (favoriteChanged) {
            // Update favorite highlights
            LinearLayout view =
                itemLayout.findViewById(R.id.launch_item);
            if (connection != null) {
              boolean isFavorite =
                  selectorListener.isFavorite(connection);
              // The favorite background is used only on the all tab; on the favorite tab every
              // item has the plain background.
              view.setBackgroundResource(
                  (isFavorite && !favoriteOnly)
                      ? R.drawable.launch_item_fav_bg
                      : R.drawable.launch_item_bg
              );
            }
          } else {
            // Refresh custom icons
            Bitmap icon = itemLayout.getBitmap();
            if (connection != null) {
              // Only items still showing the default app icon are retried. A failed decode sets
              // forceReload, which schedules another pass 500 ms later instead of marking icons
              // loaded.
              if (connection.iconPath != null && icon == appIcon) {
                Bitmap newIcon = BitmapFactory.decodeFile(
                    connection.iconPath
                );
                if (newIcon == null) {
                  // Mark state as incomplete
                  forceReload = true;
                } else {
                  itemLayout.setBitmap(newIcon);
                }
              }
            }
          }

          // Update selection status
          LinearLayout view =
              itemLayout.findViewById(R.id.launch_item);
          // An item matching highlightedItemId is selected, and highlightedView records the last
          // match so a tap can clear it.
          if (itemData.id.equals(highlightedItemId)) {
            this.highlightedView = view;
            view.setSelected(true);
          } else {
            view.setSelected(false);
          }
        }
      }
      if (!favoriteChanged) {
        if (forceReload) {
          // Schedule refresh with a delay
          scheduleIconLoad(500);
        } else {
          // Update state
          iconsLoaded = true;
        }
      }
    }

    /**
     * Replaces iconPathsById with the map from the intent, then copies matching paths onto this
     * fragment's connections and both static multi-launch lists. The intent must carry the map,
     * because its contents are read without a null check.
     */
    public void updateIconPaths(Intent intent) {
      ArrayList<MultiLaunchItem> list;

      @SuppressWarnings("unchecked")
      HashMap<String, String> map =
          (HashMap<String, String>) intent.getSerializableExtra(
              EXTRA_LAUNCH_ITEM_ICON_MAP);
      iconPathsById = map;

      // Apply custom icon paths
      for (int i = 0; i < launchItems.size(); i += 1) {
        LaunchItemConnection connection =
            launchItems.get(i);
        if (iconPathsById.containsKey(connection.id)) {
          connection.iconPath =
              iconPathsById.get(connection.id);
          connectionsById.put(connection.id, connection);
        }
      }
      list = defaultMultiSessionApps;
      applyIconPaths(list, iconPathsById);
      list = enforcedMultiSessionApps;
      applyIconPaths(list, iconPathsById);
    }

    /**
     * Rebuilds the item list and the static multi-launch lists from the application's connections
     * on each attach. The favorite filter calls selectorListener, so the listener must be set
     * before the fragment is added.
     */
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      this.hostActivity =
          (FragmentActivity) activity;
      final Intent intent = activity.getIntent();

      Bundle args = this.getArguments();
      if (args != null) {
        favoriteOnly =
            args.getBoolean(
                LaunchItemSelectorPrompt.SelectorPageFragment.ARG_FAVORITE_ONLY,
                false
            );
      }

      highlightedItemId =
          intent.getStringExtra(EXTRA_HIGHLIGHT_LAUNCH_ITEM);

      final SolbevoHorizonApplication app =
          (SolbevoHorizonApplication) activity.getApplication();
      launchItems = new ArrayList<LaunchItemConnection>();
      int total = app.launchItemConnections.length;
      defaultMultiSessionApps.clear();
      enforcedMultiSessionApps.clear();
      for (int i = 0; i < total; i += 1) {
        LaunchItemConnection connection =
            app.launchItemConnections[i];
        if (!favoriteOnly
            || (favoriteOnly && selectorListener.isFavorite(
            connection))) {
          this.launchItems.add(connection);
        }
        // Every app goes through the multi-session check, even if the favorite filter left it out.
        if (connection.isApp()) {
          // Collect apps with multi-session mode: default on/off apps
          // are checked as their mode says, enforced apps are kept apart.
          URI uri = URI.create(connection.authInfo.brokerUrl);
          String urlStr = uri.getHost();
          if (uri.getPort() > 0) {
            urlStr += ":" + uri.getPort();
          }
          MultiLaunchItem item =
              new MultiLaunchItem(connection.id, urlStr, connection.iconPath,
                  connection.name, true
              );
          // Apps with a default on or off mode are listed as selectable and pre-checked only when
          // the default is on; enforced apps go to the second list, and any other mode is not
          // listed.
          if (connection.appMultiSessionMode == LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOff.value()
              || connection.appMultiSessionMode
              == LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn.value()) {
            item.setChecked(connection.appMultiSessionMode
                == LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOn.value());
            defaultMultiSessionApps.add(item);
          } else if (connection.appMultiSessionMode
              == LaunchItemConnection.AppMultiSessionMode.EnabledEnforced.value()) {
            enforcedMultiSessionApps.add(item);
          }
        }
      }
      // The id map covers only the items this fragment shows; applying the launch intent's icon
      // paths after it updates both the connections and the map.
      int size = launchItems.size();
      connectionsById.clear();
      for (int i = 0; i < size; i += 1) {
        LaunchItemConnection connection =
            launchItems.get(i);
        connectionsById.put(connection.id, connection);
      }
      // The icons that arrived before the selector opened, as the host passes them.
      updateIconPaths(intent);
    }
  }

  /**
   * Dialog fragment for the prompts and menus of the selector.
   */
  public static class ActionDialogFragment extends DialogFragment {

    /**
     * Values of EXTRA_DIALOG_ID; onCreateDialog chooses the dialog by them.
     */
    public static final int ErrorDialogTag =
        1;
    public static final int ConfirmDialogTag =
        2;
    public static final String EXTRA_MESSAGE_ID =
        "EXTRA_MESSAGE_ID";
    public static final String EXTRA_TITLE_TEXT =
        "EXTRA_TITLE_TEXT";
    public static final String TARGET_ACTION =
        "com.solbevo.horizon.client.android.TARGET_ACTION";
    /**
     * These keys have the same strings as the outer class's constants, so arguments written with
     * one are read back with the other.
     */
    public static final String EXTRA_LAUNCH_ITEM_CONNECTION =
        "EXTRA_LAUNCH_ITEM_CONNECTION";
    public static final String EXTRA_FAV_LAUNCH_ITEM_IDS =
        "EXTRA_FAV_LAUNCH_ITEM_IDS";
    public static final String EXTRA_DIALOG_ID =
        "com.solbevo.horizon.client.android.DIALOG_ID";
    public static final String EXTRA_DIALOG_TITLE =
        "com.solbevo.horizon.client.android.DIALOG_TITLE";
    public static final String EXTRA_DIALOG_MESSAGE =
        "com.solbevo.horizon.client.android.DIALOG_MESSAGE";
    public static final String ACTION_ITEMS =
        "com.solbevo.horizon.client.android.ACTION_ITEMS";
    public static final String PENDING_LAUNCH_CONNECTION =
        "com.solbevo.horizon.client.android.PENDING_CONNECTION";
    public static final int LogoutDialogTag =
        3;
    public static final int MenuDialogTag =
        4;
    public static final int ShortcutDialogTag =
        5;
    public static final int SessionTimeoutDialogTag =
        6;
    public static final int AppSettingsDialogTag =
        7;
    public static final int MultiLaunchSettingsDialogTag =
        8;
    public static final int AccountDialogTag =
        9;
    /**
     * Receives the menu and confirmation choices; it must be set before those dialogs are clicked.
     */
    private ActionCallback listener;

    /**
     * Uses the connection's icon file if it has one, otherwise a default desktop picture chosen by
     * source, and scales it to the shortcut size. It returns null when decoding fails, which the
     * caller reports.
     */
    final Bitmap createShortcutIcon(Context context, LaunchItemConnection connection) {
      Bitmap bitmap;
      if (connection.iconPath != null) {
        bitmap = BitmapFactory.decodeFile(connection.iconPath);
      } else {
        if (connection.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365.value()) {
          bitmap = Utility.getBitmapFromResource(context, R.drawable.w365_desktop_icon);
        } else {
          bitmap =
              BitmapFactory.decodeResource(getResources(),
                  R.drawable.recent_desktop
              );
        }
      }
      if (bitmap == null) {
        return null;
      }
      // Scale to needed size
      return
          Bitmap.createScaledBitmap(bitmap,
              (int) getResources()
                  .getDimension(R.dimen.shortcut_width),
              (int) getResources()
                  .getDimension(R.dimen.shortcut_height),
              true
          );
    }

    /**
     * Builds the dialog chosen by EXTRA_DIALOG_ID in the arguments; an unknown id is logged and
     * null is returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final FragmentActivity activity = getActivity();
      final Bundle args = this.getArguments();
      int dialogId = args.getInt(EXTRA_DIALOG_ID);
      switch (dialogId) {
        case ErrorDialogTag: {
          AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
          builder.setTitle(
              args.getString(ActionDialogFragment.EXTRA_DIALOG_TITLE)
          );
          builder.setMessage(
              args.getString(ActionDialogFragment.EXTRA_DIALOG_MESSAGE)
          );
          builder.setPositiveButton(
              R.string.action_ok, null
          );
          AlertDialog dialog = builder.create();
          return dialog;
        }
        case AccountDialogTag: {
          // The account dialog's negative button only dismisses; its positive button ends the
          // selector with RESULT_ACCOUNT_SIGN_OUT and the launch intent.
          final Client client = ClientRegistry.getInstance().getActiveClient();
          DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case AlertDialog.BUTTON_NEGATIVE:
                  ActionDialogFragment.this.dismiss();
                  break;
                case AlertDialog.BUTTON_POSITIVE:
                  final LaunchItemSelectorPrompt launchItemSelectorPrompt =
                      (LaunchItemSelectorPrompt) ActionDialogFragment.this.getActivity();
                  launchItemSelectorPrompt.setResult(RESULT_ACCOUNT_SIGN_OUT,
                      launchItemSelectorPrompt.getIntent());
                  launchItemSelectorPrompt.unregisterAndFinish();
                  break;
                default:
                  // Ignored.
              }
            }
          };
          return new AccountDialog(activity, client.getSignedInUserName(), client.getSignedInUser(),
              buttonListener);
        }
        case ConfirmDialogTag: {
          AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
          // The message comes from the action's warning resource and the positive button is
          // labelled with the action title; pressing it sends these same arguments to
          // onLaunchItemSelected.
          builder.setMessage(args.getInt(EXTRA_MESSAGE_ID));
          builder.setCancelable(true);
          builder.setPositiveButton(
              args.getString(EXTRA_TITLE_TEXT),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  listener.onLaunchItemSelected(args);
                }
              }
          );
          builder.setNegativeButton(
              R.string.action_cancel, null
          );
          final AlertDialog dialog = builder.create();
          return dialog;
        }
        case SessionTimeoutDialogTag: {
          AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
          // Cancel leaves the selector open; OK ends it with RESULT_SESSION_CANCELLED.
          builder.setMessage(R.string.session_idle_msg);
          builder.setPositiveButton(
              R.string.action_ok,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  final LaunchItemSelectorPrompt launchItemSelectorPrompt =
                      (LaunchItemSelectorPrompt) ActionDialogFragment.this.getActivity();
                  launchItemSelectorPrompt.setResult(
                      LaunchItemSelectorPrompt.RESULT_SESSION_CANCELLED,
                      launchItemSelectorPrompt.getIntent()
                  );
                  launchItemSelectorPrompt.unregisterAndFinish();
                }
              }
          );
          builder.setNegativeButton(
              R.string.action_cancel, null
          );
          final AlertDialog dialog = builder.create();
          return dialog;
        }
        case LogoutDialogTag: {
          AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
          builder.setTitle(R.string.log_out_dialog_title);
          builder.setMessage(R.string.log_out_msg);
          // The logout dialog cannot be cancelled by back or an outside tap, and the favorites it
          // returns are the snapshot taken when it was opened.
          builder.setCancelable(false);
          final ArrayList<String> favoriteIds = args.getStringArrayList(EXTRA_FAV_LAUNCH_ITEM_IDS);
          builder.setPositiveButton(
              R.string.action_logout,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                  final LaunchItemSelectorPrompt launchItemSelectorPrompt =
                      (LaunchItemSelectorPrompt) ActionDialogFragment.this
                          .getActivity();
                  Intent intent =
                      launchItemSelectorPrompt.getIntent();
                  intent.putExtra(
                      EXTRA_FAV_LAUNCH_ITEM_IDS,
                      favoriteIds
                  );
                  launchItemSelectorPrompt.setResult(
                      RESULT_LOGOUT,
                      intent
                  );
                  launchItemSelectorPrompt.unregisterAndFinish();
                }
              }
          );
          builder.setNegativeButton(
              R.string.action_cancel, null
          );
          AlertDialog dialog = builder.create();
          return dialog;
        }
        case MenuDialogTag: {
          AlertDialog.Builder builder =
              new AlertDialog.Builder(activity);
          builder.setTitle(
              args.getString(
                  LaunchItemSelectorPrompt.ACTION_TITLE
              )
          );
          // The adapter shows the entries in list order, so which is an index into this same list.
          final ArrayList<Action> actions = args.getParcelableArrayList(ACTION_ITEMS);
          final LaunchItemConnection connection = args.getParcelable(PENDING_LAUNCH_CONNECTION);
          builder.setAdapter(
              new ActionAdapter(activity, actions),
              new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Action action = actions.get(which);
                  // Any choice refreshes the idle timestamp; the target action picks the callback,
                  // and an unmatched action does nothing.
                  Util.updateLastUserActivityTimestampInSeconds();
                  if (action.targetAction
                      .equals(ACTION_MARK_FAVORITE)) {
                    listener.onMarkFavorite(action, connection);
                  } else if (action.targetAction
                      .equals(ACTION_UNMARK_FAVORITE)) {
                    listener.onUnmarkFavorite(action, connection);
                  } else if (action.targetAction.equals(
                      DESKTOP_ACTION_LOGOFF)
                      || action.targetAction.equals(
                      DESKTOP_ACTION_RESET)
                      || action.targetAction.equals(
                      DESKTOP_ACTION_RESTART)
                      || action.targetAction.equals(
                      APPLICATION_ACTION_RESET)) {
                    listener.onItemAction(action, connection);
                  } else if (action.targetAction.equals(
                      ACTION_ADD_HOME_SHORTCUT)) {
                    listener.onShortcutRequested(connection);
                  }
                }
              }
          );
          AlertDialog dialog = builder.create();
          dialog.setCanceledOnTouchOutside(true);
          return dialog;
        }
        // Positive and negative buttons get null listeners here; ShortcutDialogListener replaces
        // the positive button's click handler once the dialog is shown, so an empty name keeps the
        // dialog open instead of auto-dismissing it.
        case ShortcutDialogTag: {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(R.string.prompt_for_the_name_of_shortcut);
          View content =
              LayoutInflater.from(activity)
                  .inflate(
                      R.layout.create_shortcut,
                      null
                  );
          final TextView promptText =
              (TextView) content.findViewById(R.id.prompt_text);
          promptText.setVisibility(View.GONE);
          promptText.setText("");
          final EditText nameEdit =
              (EditText) content.findViewById(R.id.shortcut_name_edit);
          LaunchItemConnection connection = args.getParcelable(
              EXTRA_LAUNCH_ITEM_CONNECTION);
          nameEdit.setText(connection.name);
          builder.setView(content);
          builder.setPositiveButton(R.string.action_ok, null);
          builder.setNegativeButton(R.string.action_cancel, null);
          final AlertDialog dialog = builder.create();
          dialog.setOnShowListener(
              new ShortcutDialogListener(
                  this,
                  dialog,
                  nameEdit,
                  promptText,
                  activity,
                  connection
              )
          );
          return dialog;
        }
        // The settings and multi-launch cases return dialogs built elsewhere; the multi-launch one
        // gets the two static app lists.
        case AppSettingsDialogTag:
          return new AppSettingsDialog(activity);
        case MultiLaunchSettingsDialogTag:
          return new MultiLaunchDialog(activity, defaultMultiSessionApps, enforcedMultiSessionApps);
        default: {
          AppLog.error(
              TAG,
              "Unknown dialog id " + dialogId
          );
          return null;
        }
      }
    }

    /**
     * Builds a connection URI for the broker, desktop and user, wraps it in a view intent that
     * starts a new task and clears the top, stores the URI through setDexAutoLaunchItem, and asks
     * ShortcutCreator to make the shortcut.
     */
    public void createShortcut(String brokerHostName,
        String desktopId,
        String userName,
        String domainName,
        String shortcutName,
        Bitmap iconBitmap,
        Context context) {

      Uri uri =
          ConnectionUriParser.buildConnectionUri(
              brokerHostName, desktopId,
              userName, domainName, true
          );
      Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, uri);
      shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      shortcutIntent.addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP);
      SharedPreferencesUtil.setDexAutoLaunchItem(context, uri.toString());
      AppLog.debug(
          TAG,
          "create short cut of " + uri
      );
      ShortcutCreator shortcutCreator = ShortcutCreator.getInstance();
      shortcutCreator.createShortcut(
          context,
          shortcutName, iconBitmap, shortcutIntent
      );
    }

    public void setActionListener(ActionCallback listener) {
      this.listener = listener;
    }

    /**
     * Lists the item menu entries in order, graying disabled ones.
     */
    private class ActionAdapter extends BaseAdapter {

      private Context context;
      private List<Action> actions = new ArrayList<Action>();

      public ActionAdapter(Context context,
          List<Action> actions) {
        this.context = context;
        this.actions = actions;
      }

      /**
       * A clickable text view takes the touch itself, so the list's click listener does not fire
       * for a disabled entry; enabled entries are set not clickable so taps reach the dialog's
       * listener.
       */
      private void setDisabledStyle(TextView view) {
        if (view == null) {
          return;
        }
        view.setTextColor(context.getResources()
            .getColor(R.color.action_disable_gray));
        view.setClickable(true);
      }

      private void setEnabledStyle(TextView view) {
        if (view == null) {
          return;
        }
        view.setTextColor(context.getResources()
            .getColor(
                android.R.color.black));
        view.setClickable(false);
      }

      @Override
      public int getCount() {
        return actions.size();
      }

      @Override
      public Object getItem(int position) {
        return actions.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public int getItemViewType(int position) {
        return 0;
      }

      /**
       * Reuses convertView when given; all rows share one view type, so any recycled row fits.
       */
      @Override
      public View getView(int position, View convertView,
          ViewGroup parent) {
        Action action = actions.get(position);
        View view;
        if (convertView == null) {
          LayoutInflater inflater = LayoutInflater.from(context);
          view =
              inflater.inflate(
                  R.layout.action_item,
                  null
              );
        } else {
          view = convertView;
        }
        final TextView titleText =
            (TextView) view.findViewById(R.id.title);
        titleText.setText(action.title);

        if (action.enabled) {
          setEnabledStyle(titleText);
        } else {
          setDisabledStyle(titleText);
        }
        return view;
      }

      @Override
      public int getViewTypeCount() {
        return 1;
      }
    }
  }

  /**
   * Menu entry carried in dialog arguments as a Parcelable; readers use the title, messageId,
   * enabled flag and targetAction.
   */
  private static class Action implements Parcelable {

    public static final Parcelable.Creator<Action> CREATOR =
        new Parcelable.Creator<Action>() {
          @Override
          public Action createFromParcel(
              Parcel source) {
            return new Action(source);
          }

          @Override
          public Action[] newArray(int size) {
            return new Action[size];
          }
        };
    public boolean enabled;
    public String targetAction;
    public String title;
    public int messageId;

    public Action(String title,
        int messageId,
        boolean enabled,
        String targetAction) {
      this.title = title;
      this.messageId = messageId;
      this.enabled = enabled;
      this.targetAction = targetAction;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; the boolean travels as one
     * byte.
     */
    private Action(Parcel source) {
      title = source.readString();
      messageId = source.readInt();
      enabled = source.readByte() != 0;
      targetAction = source.readString();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(title);
      dest.writeInt(messageId);
      dest.writeByte((byte) (enabled ? 1 : 0));
      dest.writeString(targetAction);
    }
  }

  /**
   * Pairs the same tab's button from the action bar row and the in-layout row. The primary is the
   * button on the visible row and alone holds the listener; the relay copies its checked state to
   * the other button.
   */
  class TabToggle {

    public RadioButton primaryButton;
    public RadioButton secondaryButton;
    private Context context;
    private LaunchItemSelectorPrompt.TabToggle.CheckedChangeRelay listenerWrapper;

    public TabToggle(Context context,
        RadioButton primaryButton,
        RadioButton secondaryButton) {
      this.context = context;
      this.primaryButton = primaryButton;
      this.secondaryButton = secondaryButton;
    }

    /**
     * Makes the given button primary, swapping only when it is not primary already.
     */
    public void onTabButtonClicked(RadioButton button) {
      if (button.equals(primaryButton)) {
        return;
      }
      swapButtons();
    }

    public boolean isPrimarySelected() {
      return primaryButton.isChecked();
    }

    /**
     * Sets both buttons; only the primary's listener fires, and the relay sets the other button
     * again to the same value.
     */
    public void setChecked(boolean checked) {
      primaryButton.setChecked(checked);
      secondaryButton.setChecked(checked);
    }

    /**
     * The relay is kept so swapButtons can move it to whichever button becomes primary.
     */
    public void setOnCheckedChangeListener(
        OnCheckedChangeListener listener) {
      listenerWrapper = new LaunchItemSelectorPrompt.TabToggle.CheckedChangeRelay(listener);
      if (primaryButton != null) {
        primaryButton.setOnCheckedChangeListener(
            listenerWrapper
        );
      }
      // secondaryButton should not have listener
    }

    public void setLabel(int labelId) {
      CharSequence label =
          context.getResources().getText(labelId);
      primaryButton.setText(label);
      secondaryButton.setText(label);
    }

    public void setTextColor(int id) {
      ColorStateList stateList = context.getResources().getColorStateList(id);
      primaryButton.setTextColor(stateList);
      secondaryButton.setTextColor(stateList);
    }

    /**
     * Exchanges the roles and moves the listener to the new primary, clearing it on the old one so
     * a check is reported only once.
     */
    public void swapButtons() {
      RadioButton temp = primaryButton;
      primaryButton = secondaryButton;
      secondaryButton = temp;

      if (listenerWrapper != null) {
        primaryButton.setOnCheckedChangeListener(
            listenerWrapper
        );
        secondaryButton.setOnCheckedChangeListener(
            null
        );
      }
    }

    /**
     * Copies a check change onto the current secondary button, read at call time so it follows
     * swaps, then forwards the event to the activity.
     */
    private class CheckedChangeRelay implements OnCheckedChangeListener {

      private OnCheckedChangeListener delegate;

      public CheckedChangeRelay(
          OnCheckedChangeListener delegate) {
        this.delegate = delegate;
      }

      @Override
      public void onCheckedChanged(
          CompoundButton buttonView,
          boolean isChecked) {
        secondaryButton.setChecked(isChecked);
        delegate.onCheckedChanged(
            buttonView, isChecked
        );
      }
    }
  }
}

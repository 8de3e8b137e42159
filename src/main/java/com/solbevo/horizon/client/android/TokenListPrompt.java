/*
 * Shows the stored soft tokens in a list that starts with an external-token row, lets the user
 * pick one, and lets the user delete or rename a token from a menu. The outcome goes back to the
 * calling activity as a result code plus intent extras. The activity fills four parallel static
 * vectors (nickname, serial, expiration text, current-time text) from the token helper. The nested
 * adapter reads those vectors and the static current serial to draw rows and to record which row
 * is checked. Selection changes are saved under a preference key, and each exit path calls finish
 * after setResult.
 */
package com.solbevo.horizon.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solbevo.horizon.client.android.util.Utility;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * This activity displays the token list and allows you
 * to select, rename, and delete a token from the list.
 */
public class TokenListPrompt extends BaseActivity implements View.OnClickListener {

    /**
     * Adapter whose rows are drawn straight from the outer class's static vectors, so the vectors
     * must be filled, with index 0 as the external entry, before the list asks for views.
     */
    public static class TokenListAdapter extends BaseAdapter {
        /**
         * Caches the child views of one inflated row so that recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView externalTokenView;
            TextView tokenNameView;
            TextView serialNumView;
            TextView expiredTimeView;
            TextView currentTimeView;
            RadioButton checkBox;
        }

        private Context context;

        private LayoutInflater inflater;

        /**
         * Keeps the context for string and color lookups and builds the inflater once.
         */
        public TokenListAdapter(Context context) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Counts the placeholder at index 0 too, so N tokens give N + 1 rows.
         */
        public int getCount() {
            return TokenListPrompt.serialNumbers.size();
        }

        /**
         * Returns the position itself; rows are resolved by indexing into the vectors rather than
         * through this item.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each position is its own view type, paired with getViewTypeCount, so a recycled view
         * only comes back to the row it was built for. This is why the external-row visibility set
         * at inflation time never needs undoing.
         */
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Builds or reuses the row view, fills token rows from the vectors at the same index, and
         * picks the radio state from the stored serial. As a side effect it writes
         * selectedPosition for whichever row it checks.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder;
            String serialNum = null;
            String expirationTime;
            String currentTime;
            String nickname;

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.token_list_content, null);
                holder = new ViewHolder();
                holder.externalTokenView = (TextView) convertView
                        .findViewById(R.id.external_token);
                holder.tokenNameView = (TextView) convertView.findViewById(R.id.token_name);
                holder.serialNumView = (TextView) convertView.findViewById(R.id.token_serial_num);
                holder.expiredTimeView = (TextView) convertView.findViewById(R.id.token_expired_time);
                holder.currentTimeView = (TextView) convertView.findViewById(R.id.token_current_time);
                holder.checkBox = (RadioButton) convertView.findViewById(R.id.token_check);
                convertView.setTag(holder);

                // Row 0 shows only the external-token label; its other text views are hidden once,
                // when the view is inflated.
                if (type == 0) {
                    holder.externalTokenView.setVisibility(View.VISIBLE);
                    holder.tokenNameView.setVisibility(View.GONE);
                    holder.serialNumView.setVisibility(View.GONE);
                    holder.expiredTimeView.setVisibility(View.GONE);
                    holder.currentTimeView.setVisibility(View.GONE);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Token rows read index type in every vector, which lines up with the adapter position
            // because of the null placeholder at index 0.
            if (type != 0) {
                nickname = TokenListPrompt.nicknames.get(type);
                serialNum = TokenListPrompt.serialNumbers.get(type);
                expirationTime = TokenListPrompt.expirationTexts.get(type);
                currentTime = TokenListPrompt.currentTimeTexts.get(type);

                // An empty nickname is shown as the no-name string wrapped as "[ " + text + " ]"
                // in light gray, so unnamed tokens still get a label.
                if (!nickname.isEmpty()) {
                    holder.tokenNameView.setText(nickname);
                    holder.tokenNameView.setTextColor(Color.BLACK);
                } else {
                    holder.tokenNameView.setText("[ "
                            + this.context.getString(R.string.rsa_token_no_name_text) + " ]");
                    holder.tokenNameView.setTextColor(
                            this.context.getResources().getColor(R.color.lightGray));
                }

                holder.serialNumView.setText(TokenListPrompt.serialNumPrefix + serialNum);
                holder.expiredTimeView.setText(TokenListPrompt.expiredTimePrefix + expirationTime);
                holder.currentTimeView.setText(TokenListPrompt.currentTimePrefix + currentTime);
            }

            AppLog.debug("TokenListPrompt", "serialNum: " + serialNum
                    + ", curTokenSerialNum: " + TokenListPrompt.currentSerialNum + ", position: "
                    + type);

            // With a stored serial, only the row whose serial equals it is checked; row 0 keeps a
            // null serial here and so is never checked in this branch.
            if (TokenListPrompt.currentSerialNum != null) {
                if (serialNum != null && serialNum.equals(TokenListPrompt.currentSerialNum)) {
                    TokenListPrompt.selectedPosition = type;
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            } else {
                // With no stored serial, the external row 0 is the checked one.
                if (type == 0) {
                    TokenListPrompt.selectedPosition = type;
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }

            return convertView;
        }

        /**
         * Matches getItemViewType with one type per row, so the count follows the vector size.
         */
        public int getViewTypeCount() {
            return TokenListPrompt.serialNumbers.size();
        }
    }

    /**
     * Index of the checked row in the vectors; it starts at 1, the first real token, and getView
     * and the delete handler keep it in step with currentSerialNum.
     */
    private static int selectedPosition = 1;

    /**
     * The four vectors are parallel: one index describes one row, and index 0 holds nulls for the
     * external entry.
     */
    private static Vector<String> nicknames = new Vector<>();

    private static Vector<String> serialNumbers = new Vector<>();

    private static Vector<String> expirationTexts = new Vector<>();

    private static Vector<String> currentTimeTexts = new Vector<>();

    /**
     * Serial of the token chosen as current, read from preferences on load; null means the
     * external entry is selected.
     */
    private static String currentSerialNum;

    /**
     * Localized row label prefixes, loaded in loadTokenList before any row is drawn.
     */
    private static String serialNumPrefix;

    private static String expiredTimePrefix;

    private static String currentTimePrefix;

    private ListView tokenListView;

    private TokenListAdapter adapter;

    private LinearLayout addTokenButton;

    private Button backButton;

    private RsaTokenHelper securIdHelper;

    private SharedPreferences preferences;

    /**
     * Set when the selection changes or the selected token is deleted; returnSelection turns it
     * into the ClearUserName extra and resets it.
     */
    private boolean clearUserName;

    /**
     * Adapter position of the row whose menu was opened by long press or secondary click; the
     * menu, rename and prepare handlers read it later, and it is never 0.
     */
    private int longPressPosition;

    /**
     * Reports the selection through the launching intent: result 0 with the serial extra when a
     * token is current, or result 5 without it when the external entry is.
     */
    private void returnSelection() {
        Intent intent = getIntent();

        if (clearUserName) {
            intent.putExtra("com.solbevo.horizon.client.android.ClearUserName", true);
        } else {
            intent.removeExtra("com.solbevo.horizon.client.android.ClearUserName");
        }

        // Reset so that a later exit does not repeat the clear request.
        clearUserName = false;

        // Tells the caller that no import from the list is wanted on this return.
        intent.putExtra("com.solbevo.horizon.client.android.ImportTokenFromList", false);

        if (currentSerialNum == null) {
            intent.removeExtra("com.solbevo.horizon.client.android.TokenSerialNumber");
            setResult(5, intent);
        } else {
            intent.putExtra("com.solbevo.horizon.client.android.TokenSerialNumber", currentSerialNum);
            setResult(0, intent);
        }

        finish();
    }

    /**
     * Empties all four vectors and then puts back one null in each, so indexes stay aligned with
     * adapter positions.
     */
    private void clearTokenLists() {
        TokenListPrompt.nicknames.clear();
        TokenListPrompt.serialNumbers.clear();
        TokenListPrompt.expirationTexts.clear();
        TokenListPrompt.currentTimeTexts.clear();

        // Index 0 is reserved for the external token entry.
        TokenListPrompt.nicknames.add(null);
        TokenListPrompt.serialNumbers.add(null);
        TokenListPrompt.expirationTexts.add(null);
        TokenListPrompt.currentTimeTexts.add(null);
    }

    /**
     * Rebuilds the whole screen: reads the stored serial, sets the layout and buttons, then
     * refills the vectors from the token helper and wires up the list. It runs from onCreate and
     * again on each configuration change, so it has to stay repeatable; clearTokenLists makes that
     * hold for the vectors.
     */
    private void loadTokenList() {
        // The preferences are kept in a field because the menu and item handlers write the
        // selected serial back through them.
        preferences = Utility.getMigratedPreferences(this);
        currentSerialNum = preferences.getString(
                "com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM", null);

        AppLog.debug("TokenListPrompt", "curTokenSerialNum: " + currentSerialNum);

        // The layout is set before the findViewById calls below, which need it in place to find
        // the buttons and list.
        setContentView(R.layout.token_list_prompt);
        getToolbar();

        TokenListPrompt.serialNumPrefix = getString(R.string.rsa_serianum_prefix_text);
        TokenListPrompt.expiredTimePrefix = getString(R.string.rsa_expired_time_prefix_text);
        TokenListPrompt.currentTimePrefix = getString(R.string.rsa_current_time_prefix_text);

        addTokenButton = findViewById(R.id.button_add_token);
        backButton = findViewById(R.id.button_back);

        addTokenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        adapter = new TokenListAdapter(this);
        tokenListView = findViewById(android.R.id.list);
        // securIdHelper is assigned in onCreate before the first call here; if creating it failed,
        // the activity has already finished.
        ArrayList<TokenMetadata> tokenList = securIdHelper.getTokenList();
        // Clearing happens after fetching, so the token at index i in the helper's list lands at
        // vector index i + 1.
        clearTokenLists();

        if (tokenList != null) {
            for (int i = 0; i < tokenList.size(); i++) {
                TokenMetadata token = tokenList.get(i);

                String nickname = token.getNickname();
                String serialNum = token.getSerialNumber();

                TokenListPrompt.nicknames.add(nickname);
                TokenListPrompt.serialNumbers.add(serialNum);

                // getExpirationDate is used as epoch milliseconds; the date and time are formatted
                // with the device's locale and 12/24-hour settings and joined by a space.
                Date expirationDate = new Date(token.getExpirationDate());
                String expirationTime = DateFormat.getDateFormat(this).format(expirationDate) + " "
                        + DateFormat.getTimeFormat(this).format(expirationDate);
                TokenListPrompt.expirationTexts.add(expirationTime);

                // The current time is taken once per token at load, so each row shows the moment
                // the list was built, not a live clock.
                Date currentDate = new Date(System.currentTimeMillis());
                String currentTime = DateFormat.getDateFormat(this).format(currentDate) + " "
                		+ DateFormat.getTimeFormat(this).format(currentDate);
                TokenListPrompt.currentTimeTexts.add(currentTime);
            }
        }

        // Because clearTokenLists leaves the placeholder, the size is at least 1 here, so the list
        // is wired whenever the helper returned a list, even one with no tokens.
        if (tokenList != null && TokenListPrompt.serialNumbers.size() != 0) {
            tokenListView.setAdapter(adapter);
            tokenListView.setOnItemClickListener(itemClickListener);
            tokenListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Returning false for the external row leaves the long press unconsumed, so
                    // that row has no delete or rename menu.
                    if (position == 0) {
                        return false;
                    }

                    longPressPosition = position;
                    showDialog(1);

                    return true;
                }
            });

            if (Utility.isAlwaysSupported()) {
                // A secondary-button release over a token row opens the token menu.
                tokenListView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                    public boolean onGenericMotion(View view, final MotionEvent event) {
                        boolean handled = false;

                        // Only a secondary-button release is acted on; any other generic motion
                        // event falls through with false.
                        if ((event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE)
                                && (event.getActionButton() == MotionEvent.BUTTON_SECONDARY)) {
                            int count = TokenListPrompt.this.tokenListView.getChildCount();
                            int[] listLocation = new int[2];

                            TokenListPrompt.this.tokenListView.getLocationOnScreen(listLocation);

                            // Raw coordinates are screen-based, so subtracting the list's screen
                            // origin gives list-local coordinates, the frame the child hit rects
                            // use. For example, a raw y of 900 with the list at y 300 gives y 600.
                            int x = (int) event.getRawX() - listLocation[0];
                            int y = (int) event.getRawY() - listLocation[1];
                            Rect rect = new Rect();

                            // Position 0 is skipped, like the position 0 long press, and the
                            // adapter position of the hit child is stored as the menu position.
                            for (int i = 0; i < count; i++) {
                                View child = TokenListPrompt.this.tokenListView.getChildAt(i);
                                child.getHitRect(rect);

                                if (rect.contains(x, y)) {
                                    // The child index is relative to the first visible row, so
                                    // with row 4 at the top, the third child (i = 2) is position
                                    // 6.
                                    int position = TokenListPrompt.this.tokenListView
                                            .getFirstVisiblePosition() + i;
                                    if (position == 0) {
                                        break;
                                    }
                                    TokenListPrompt.this.longPressPosition = position;
                                    TokenListPrompt.this.showDialog(1);
                                    handled =  true;
                                    break;
                                }
                            }
                        }

                        // Returning false when no token row was hit leaves the event to other
                        // handlers.
                        return handled;
                    }
                });
            }

            registerForContextMenu(tokenListView);
        }
    }

    /**
     * Back uses the same result codes as returnSelection, but it neither sets nor removes the
     * ClearUserName extra and does not reset clearUserName.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();

        if (currentSerialNum == null) {
            intent.putExtra("com.solbevo.horizon.client.android.ImportTokenFromList", false);
            intent.removeExtra("com.solbevo.horizon.client.android.TokenSerialNumber");
            setResult(5, intent);
            finish();
            return;
        }

        intent.putExtra("com.solbevo.horizon.client.android.ImportTokenFromList", false);
        intent.putExtra("com.solbevo.horizon.client.android.TokenSerialNumber", currentSerialNum);
        setResult(0, intent);
        finish();
    }

    /**
     * Handles the two footer buttons; a null view is ignored.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent = getIntent();

        switch (view.getId()) {
        case R.id.button_add_token:
            // The size includes the placeholder. With 10 tokens the size is 11 and the limit toast
            // appears; with 9 tokens the size is 10 and result 3 goes back so the caller can add
            // one.
            if (TokenListPrompt.serialNumbers.size() > 10) {
                Toast.makeText(this, R.string.rsa_soft_tokens_maximum, Toast.LENGTH_SHORT).show();
            } else {
                setResult(3, intent);
                finish();
            }
            break;
        case R.id.button_back:
            returnSelection();
            break;
        }
    }

    /**
     * Rebuilds the layout for the new configuration through loadTokenList. The vectors are
     * refilled from the helper and the stored serial is read again, so the checked row follows the
     * saved preference.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadTokenList();
    }

    /**
     * Gets the token helper first; if that throws, the activity logs, finishes and skips
     * loadTokenList, which depends on the helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            securIdHelper = RsaTokenHelper.getInstance(this);
        } catch (SecurIDLibException e) {
            AppLog.errorWithThrowable("TokenListPrompt", "Exception in creating RSAHelper", e);
            finish();
            return;
        }

        this.clearUserName = false;
        loadTokenList();
    }

    /**
     * Builds the three dialogs shown through showDialog: 0 is the name-too-long notice, 1 is the
     * token menu and 2 is the rename box. Dialogs built here are reused by later showDialog calls,
     * so the handlers read longPressPosition at click time instead of capturing it.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
        case 0:
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.token_nickname_too_long);
            builder.setPositiveButton(R.string.action_ok, null);
            dialog = builder.create();
            break;
        case 1:
            builder = new AlertDialog.Builder(this);
            // Menu items are taken by index: 0 deletes the token at longPressPosition, and 1 opens
            // the rename dialog.
            builder.setItems(R.array.token_menu_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int position = longPressPosition;

                    switch (which) {
                    case 0:
                        SharedPreferences.Editor editor = preferences.edit();
                        // The same index is removed from all four vectors so they stay parallel,
                        // and then the helper deletes the token by its serial.
                        TokenListPrompt.nicknames.remove(position);
                        String serialNum = TokenListPrompt.serialNumbers.remove(position);
                        TokenListPrompt.expirationTexts.remove(position);
                        TokenListPrompt.currentTimeTexts.remove(position);
                        securIdHelper.deleteToken(serialNum);

                        // Keeps selectedPosition on the same token. Deleting the checked row falls
                        // back to row 1 and flags a user name clear; deleting an earlier row
                        // shifts it down. Example: with 3 selected, deleting 1 gives 2, while
                        // deleting 5 leaves 3.
                        if (position == TokenListPrompt.selectedPosition) {
                            clearUserName = true;
                            TokenListPrompt.selectedPosition = 1;
                        } else if (position < TokenListPrompt.selectedPosition) {
                            TokenListPrompt.selectedPosition--;
                        }

                        AppLog.debug("TokenListPrompt",
                                "tokenPosition: " + TokenListPrompt.selectedPosition);

                        // A size of 1 means only the external placeholder is left, so the stored
                        // serial is cleared and result 2 with ClearUserName goes back.
                        if (TokenListPrompt.serialNumbers.size() == 1) {
                            if (editor != null) {
                                editor.putString(
                                        "com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM",
                                        null).apply();
                            }

                            Intent intent = getIntent();
                            intent.putExtra("com.solbevo.horizon.client.android.ClearUserName", true);
                            intent.removeExtra("com.solbevo.horizon.client.android.TokenSerialNumber");
                            setResult(2, intent);
                            finish();
                        } else {
                            // Setting the adapter again makes the list draw from the shortened
                            // vectors.
                            tokenListView.setAdapter(adapter);

                            if (editor != null) {
                                // The token now at selectedPosition becomes current and is saved,
                                // so after deleting the checked row, the first remaining token is
                                // selected.
                                TokenListPrompt.currentSerialNum =
                                        TokenListPrompt.serialNumbers.get(selectedPosition);
                                editor.putString(
                                        "com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM",
                                        currentSerialNum).apply();
                            }
                        }
                        break;
                    case 1:
                        showDialog(2);
                        break;
                    }
                }
            });
            dialog = builder.create();
            break;
        case 2:
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.rsa_token_rename_title);
            builder.setMessage(R.string.rsa_token_rename_msg);

            final EditText nicknameEdit = new EditText(this);
            // The fixed id lets onPrepareDialog find this field in the reused dialog and fill in
            // the old name.
            nicknameEdit.setId(android.R.id.edit);
            builder.setView(nicknameEdit);

            final InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The keyboard is hidden on both buttons because the field may still hold
                    // focus when the dialog closes.
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
                    }
                }
            });

            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String serialNum = TokenListPrompt.serialNumbers.get(longPressPosition);
                    String nickname = nicknameEdit.getText().toString();
                    // Names of up to 32 characters go to the helper; a longer name opens dialog 0
                    // and changes nothing.
                    if (nickname != null && nickname.length() <= 32) {
                    	 // The metadata object and the local vector are updated only when the
                    	 // helper reports success, so a failed rename leaves the list as it was.
                    	 if (securIdHelper.setTokenNickname(serialNum, nickname)) {

 	                        TokenMetadata metadata = securIdHelper.getTokenMetadata(serialNum);
 	                        metadata.setNickname(nickname);
 	                        TokenListPrompt.nicknames.setElementAt(nickname, longPressPosition);
 	                        tokenListView.setAdapter(adapter);
 	                    }
                    } else if (nickname != null && nickname.length() > 32) {
                    	showDialog(0);
                    }

                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
                    }
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }

        return dialog;
    }

    /**
     * Tapping the already-checked row just returns the current selection. Tapping another row
     * makes it current, saves its serial, and returns with clearUserName set.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLog.debug("TokenListPrompt", "pos: " + position);
            RadioButton checkBox = (RadioButton) view.findViewById(R.id.token_check);

            if (checkBox.isChecked()) {
                returnSelection();
                return;
            }

            clearUserName = true;

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The loop runs over indexes up to the item count. At the tapped index it saves
                // that row's serial; any other child view found there has its radio unchecked, so
                // only the tapped radio stays checked before the screen closes.
                selectedPosition = position;
                int len = parent.getCount();

                for (int i = 0; i < len; i++) {
                    View v = parent.getChildAt(i);

                    if ((i == position) || (v == null)) {
                        if (i == position) {
                            // Tapping row 0 reads the null placeholder, so currentSerialNum
                            // becomes null and returnSelection answers with result 5 and no
                            // serial.
                            currentSerialNum = TokenListPrompt.serialNumbers.get(position);
                            editor.putString(
                                    "com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM",
                                    currentSerialNum).apply();
                        }
                    } else {
                        RadioButton checkBox1 = v.findViewById(R.id.token_check);
                        checkBox1.setChecked(false);
                    }
                }

                checkBox.setChecked(true);
                returnSelection();
            }
        }
    };

    /**
     * Runs each time a dialog is shown. For the rename dialog it loads the nickname at
     * longPressPosition into the reused field, and it leaves the earlier text when that nickname
     * is null.
     */
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case 2:
            String oldName = TokenListPrompt.nicknames.get(longPressPosition);

            EditText edit = (EditText) dialog.findViewById(android.R.id.edit);

            if (oldName != null) {
              edit.setText(oldName);
            }
            break;
        }
    }
}

/*
 * Keeps the client's connection servers with their saved credentials and flags, the recent
 * home-screen launch positions and the per-broker multi-launch choices in one SQLite database, and
 * creates and upgrades that database's schema. Callers use only the static synchronized methods.
 * Each one takes the shared adapter from getInstance, calls open, runs one query, update, insert
 * or delete through the thin instance wrappers, and calls close in a finally block, so the helper
 * and database fields are rebuilt on every call. Because every public static method locks the
 * class, one call's open and close never interleave with another's. Rows of the server table are
 * addressed by their url column after normalizeBrokerUrl. Caught database errors are logged and
 * turned into false, -1, null or an empty list instead of being thrown.
 */
package com.solbevo.horizon.client.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.UrlLabel;

import java.util.ArrayList;

import security.PinVerifier;

/**
 * Singleton that holds the helper and database of the current open-close pair; the instance
 * methods only forward to that database and assume open has already run.
 */
public class DatabaseAdapter {
    /**
     * Created lazily by getInstance and never reset, so the Context passed on the first call is
     * the one every later open uses.
     */
    private static DatabaseAdapter instance;
    private final Context context;
    /**
     * Both fields are replaced by each open; after close they still point at the closed helper and
     * database until the next open.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase database;

    private DatabaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Nulls the anonymous account of the server row whose url matches brokerUrl after
     * normalization. Returns true only when exactly one row changed. An empty url, no match,
     * duplicate urls or a database error give false, and duplicates are still all updated. The
     * setters and clear methods below follow the same rule.
     */
    public static synchronized boolean clearAnonymousAccount(Context context, String brokerUrl) {
        // An empty or null url returns false before the database is opened, so neither open nor
        // close runs for it.
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean updated = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            // putNull writes SQL NULL rather than an empty string, so getBroker and getAllBrokers
            // read the account back as null.
            values.putNull("com_solbevo_horizon_client_android_db_server_anonymous_account");
            // The where clause uses the server url column, which insertBroker filled with the
            // normalized url, so the caller's url goes through the same normalization before it is
            // matched.
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                updated = true;
            }
        } catch (Exception e) {
            // Any exception, including one thrown by open, is swallowed here and reported as
            // false; the finally block still closes the helper.
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return updated;
    }

    /**
     * Forgets the saved secret together with its credential type and resets the credential
     * timestamp, leaving usernames and domain in place, so a later getBroker reads a null secret
     * blob for the row.
     */
    public static synchronized boolean clearCredentials(Context context, String brokerUrl) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean updated = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.putNull("com_solbevo_horizon_client_android_db_server_secret");
            // The timestamp is set to 0 rather than NULL, so getBroker and getAllBrokers read a
            // cleared row back as 0 through getLong.
            values.put("com_solbevo_horizon_client_android_db_server_client_credential_timestamp", (Integer) 0);
            values.putNull("com_solbevo_horizon_client_android_db_server_credential_type");
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                updated = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return updated;
    }

    /**
     * Removes the refresh token and the key stored beside it in one update; setRefreshToken writes
     * the same two columns as a pair.
     */
    public static synchronized boolean clearRefreshToken(Context context, String brokerUrl) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean updated = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.putNull("com_solbevo_horizon_client_android_db_server_refresh_token_key");
            values.putNull("com_solbevo_horizon_client_android_db_server_refresh_token");
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                updated = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return updated;
    }

    /**
     * Writes the fields of authInfo that belong to its type onto the server row matched by the
     * normalized brokerUrl. The broker url column is set to that same normalized value.
     * keepStoredDomain is unboxed only for the Windows password type, where true keeps the stored
     * domain unchanged. A null keepStoredDomain there throws inside the try and yields false.
     */
    public static synchronized boolean updateAuthInfo(Context context, AuthInfo authInfo, Boolean keepStoredDomain) {
        // A null authInfo returns false without touching the database; authInfo.brokerUrl itself
        // is not checked for emptiness here.
        if (authInfo == null) {
            return false;
        }
        boolean updated = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            // The broker url column receives the same normalized url that the where clause below
            // matches, so after a successful update both url columns of the row hold one form.
            values.put("com_solbevo_horizon_client_android_db_server_broker_url", normalizeBrokerUrl(authInfo.brokerUrl));
            // Only the branch that matches authInfoType is written, and the columns of the other
            // types keep their stored values; for example, an anonymous AuthInfo changes only the
            // broker url and anonymous account columns.
            if (authInfo.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
                values.put("com_solbevo_horizon_client_android_db_server_windows_username", authInfo.username);
                if (!keepStoredDomain.booleanValue()) {
                    values.put("com_solbevo_horizon_client_android_db_server_domain", authInfo.domain);
                }
                // When savePassword is false the secret column is overwritten with NULL, so
                // turning the option off also drops any secret saved earlier.
                values.put("com_solbevo_horizon_client_android_db_server_secret", authInfo.savePassword ? authInfo.secret : null);
                values.put("com_solbevo_horizon_client_android_db_server_client_credential_timestamp", Long.valueOf(authInfo.clientCredentialTimestamp));
                values.put("com_solbevo_horizon_client_android_db_server_credential_type", authInfo.credentialType);

            } else if (authInfo.authInfoType == AuthInfo.TYPE_ANONYMOUS) {
                values.put("com_solbevo_horizon_client_android_db_server_anonymous_account", authInfo.anonymousAccount);
            } else {
                values.put("com_solbevo_horizon_client_android_db_server_securid_username", authInfo.username);
            }
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(authInfo.brokerUrl)}) == 1) {
                updated = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return updated;
    }

    /**
     * The Boolean is written as the integer 1 or 0; getBroker and getAllBrokers read the column
     * with getInt and treat any value other than 0 as true.
     */
    public static synchronized boolean setAnonymousDialogSuppress(Context context, String brokerUrl, boolean suppress) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress", suppress);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    /**
     * Sets only the domain column, and a null domain clears it; updateAuthInfo leaves this value
     * alone when its keepStoredDomain is true.
     */
    public static synchronized boolean setDomain(Context context, String brokerUrl, String domain) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean updated = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_domain", domain);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                updated = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return updated;
    }

    /**
     * Stored as 1 or 0 like the dialog-suppress flag and read back with getInt != 0.
     */
    public static synchronized boolean setPrivateMode(Context context, String brokerUrl, boolean privateMode) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_private_mode", privateMode);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    /**
     * Token and key are written in one update so they change together; a null argument stores NULL
     * in its column.
     */
    public static synchronized boolean setRefreshToken(Context context, String brokerUrl, String refreshToken, String refreshTokenKey) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_refresh_token", refreshToken);
            values.put("com_solbevo_horizon_client_android_db_server_refresh_token_key", refreshTokenKey);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    /**
     * Writes both ws1 columns in one update, whereas setWs1Hostname and setWs1SpId each change
     * only one of them.
     */
    public static synchronized boolean setWs1Info(Context context, String brokerUrl, String ws1Hostname, String ws1SpId) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_ws1_hostname", ws1Hostname);
            values.put("com_solbevo_horizon_client_android_db_server_ws1_sp_id", ws1SpId);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    public static synchronized boolean setWs1Hostname(Context context, String brokerUrl, String ws1Hostname) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_ws1_hostname", ws1Hostname);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    public static synchronized boolean setWs1SpId(Context context, String brokerUrl, String ws1SpId) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_ws1_sp_id", ws1SpId);
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    /**
     * Stores one of two string markers instead of a boolean; isTrustedBroker matches the trusted
     * marker exactly, so any other stored value, including NULL, counts as not trusted.
     */
    public static synchronized boolean setTrusted(Context context, String brokerUrl, boolean trusted) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_trusted", trusted ? "com_solbevo_horizon_client_android_trusted" : "com_solbevo_horizon_client_android_not_trusted");
            if (databaseAdapter.update("com_solbevo_horizon_client_android_connection_servers_table", values, "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            databaseAdapter.close();
        }
        return result;
    }

    /**
     * Rebuilds the smart_cards table so that each stored PIN is passed through
     * PinVerifier.encodePin with the key from getPinKey, while ids, names and failure counts are
     * copied as read.
     */
    private static void upgradeSmartCards(SQLiteDatabase db) {
        // All rows are read before the copy table exists; an empty table skips the rebuild and
        // only closes the cursor.
        Cursor cursor = db.rawQuery("SELECT * from smart_cards", (String[])null);
        if (cursor != null && cursor.getCount() > 0) {
            AppLog.debug("DatabaseAdapter", "Update smart card PIN");
            // The copy table has the same columns as the one onCreate makes, so the rename below
            // leaves the schema unchanged.
            db.execSQL("CREATE TABLE IF NOT EXISTS smart_cards_temp (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
            // The inserts share one transaction, and setTransactionSuccessful is reached only
            // after the last row, so an exception rolls back every copied row.
            db.beginTransaction();
            try {
                // rawQuery leaves the cursor before the first row; moving there is needed for the
                // do-while to read row one.
                cursor.moveToFirst();
                do {
                    ContentValues values = new ContentValues();
                    values.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    values.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    // The column value is handed to encodePin exactly as stored, without any check
                    // of its current form.
                    values.put("pin", PinVerifier.encodePin(cursor.getString(cursor.getColumnIndex("pin")), PinVerifier.getPinKey()));
                    values.put("pin_failed_count", cursor.getString(cursor.getColumnIndex("pin_failed_count")));
                    db.insert("smart_cards_temp", (String)null, values);
                } while (cursor.moveToNext());
                db.setTransactionSuccessful();
            }catch (Exception e){
                AppLog.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
                // Returning here skips the drop and rename below, so after a failure the original
                // smart_cards table stays in use; the finally block still closes the cursor and
                // ends the transaction.
                return;
            }finally {
                // The cursor is closed before endTransaction, and both run on success and on
                // failure.
                cursor.close();
                db.endTransaction();
            }
            // The old table is dropped and the copy renamed to its name only after the commit, so
            // smart_cards then holds the encoded PINs.
            db.execSQL("DROP TABLE smart_cards");
            db.execSQL("ALTER TABLE  smart_cards_temp RENAME TO smart_cards");
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Deletes every multi-launch row whose broker_url equals brokerUrl exactly; unlike the server
     * table this url is not normalized, so it must match the form saved by
     * replaceMultiLaunchItems. True means exactly one row was removed; zero or several rows give
     * false even though the rows are gone.
     */
    public static synchronized boolean deleteMultiLaunchItems(Context context, String brokerUrl) {
        boolean result = false;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            if (db.delete("com_solbevo_horizon_client_android_multi_launch_item_table", "broker_url=?", new String[]{brokerUrl}) == 1) {
                result = true;
            }
        } catch (SQLException e) {
            // Only SQLException is caught; other runtime exceptions propagate after the finally
            // block has closed the database.
            AppLog.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * Deletes the server row by its normalized url with no empty check first. Only SQLException is
     * logged; other exceptions leave the method after the finally block closes the database.
     */
    public static synchronized boolean deleteBroker(Context context, String brokerUrl) {
        boolean result = false;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            if (db.delete("com_solbevo_horizon_client_android_connection_servers_table",
                    "com_solbevo_horizon_client_android_db_server_url=?", new String[]{normalizeBrokerUrl(brokerUrl)}) == 1) {
                result = true;
            }
        } catch (SQLException e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            db.close();
        }
        return result;
    }

    public static synchronized boolean deleteRecentLaunchItem(Context context, HomeScreenItem homeScreenItem) {
        if (homeScreenItem == null) {
            return false;
        }
        boolean result = false;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            if (db.delete("com_solbevo_horizon_client_android_recent_launch_item_table",
                    "connection_id=?", new String[]{stripConnectionQuery(homeScreenItem.id)}) == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            db.close();
        }
        return result;
    }

    private static String normalizeBrokerUrl(String brokerUrl) {
        // Server-table writes and lookups by url all pass their url through this one function, so
        // the stored and the searched forms are produced the same way.
        return new UrlLabel(brokerUrl).getBrokerUrl();
    }

    public synchronized static DatabaseAdapter getInstance(Context context) {
        // The class lock held by every public static method also guards this lazy creation.
        if (instance == null) {
            instance = new DatabaseAdapter(context);
        }
        return instance;
    }

    // Removes the part from "?" up to the next "/" of a connection id
    private static String stripConnectionQuery(String connectionId) {
        if (!TextUtils.isEmpty(connectionId) && connectionId.contains("?")) {
            int queryStart = connectionId.indexOf("?");
            // For "a/b?x=1/c", queryStart is 3, the next "/" from there is at 7, and the result is
            // "a/b" + "/c" = "a/b/c". With no "/" after the "?", indexOf returns -1 and
            // substring(-1) throws StringIndexOutOfBoundsException.
            return connectionId.substring(0, queryStart) + connectionId.substring(connectionId.indexOf("/", queryStart));
        }
        // Null, empty and "?"-free ids are returned unchanged.
        return connectionId;
    }

    /**
     * Adds a server row with url, nickname and trust marker only; the other columns stay NULL
     * until the setters or updateAuthInfo fill them. No existing row with the same url is checked
     * for, so a second call leaves two rows, after which the setters return false and getBroker
     * returns null for that url.
     */
    public static synchronized long insertBroker(Context context, String brokerUrl, String nickname, boolean trusted) {
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put("com_solbevo_horizon_client_android_db_server_url", normalizeBrokerUrl(brokerUrl));
            values.put("com_solbevo_horizon_client_android_db_server_nickname", nickname);
            values.put("com_solbevo_horizon_client_android_db_server_trusted", trusted ? "com_solbevo_horizon_client_android_trusted" : "com_solbevo_horizon_client_android_not_trusted");
            // The row id is returned from inside try, and the finally block still closes the
            // database before the caller gets it; the id column is named as nullColumnHack.
            return db.insert("com_solbevo_horizon_client_android_connection_servers_table", "com_solbevo_horizon_client_android_db_entry_id", values);
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            db.close();
        }
        // Reached only after an exception was caught and logged.
        return -1L;
    }

    /**
     * Replaces the stored multi-launch rows of one broker with items in a single transaction, so
     * the delete and the inserts commit together. The broker is taken from the first item; rows of
     * any other broker in the list are inserted without their old rows being removed. A null or
     * empty list returns false and leaves the table unchanged.
     */
    public static synchronized boolean replaceMultiLaunchItems(Context context, ArrayList<MultiLaunchItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
        } catch (Exception e) {
            // If open fails, false is returned before any transaction begins and without calling
            // close.
            return false;
        }
        SQLiteDatabase database = db.getDatabase();
        database.beginTransaction();
        try {
            // Deleting first makes the list the complete set for that broker; for example, stored
            // items A and B replaced by a list of B and C leave only B and C.
            db.delete("com_solbevo_horizon_client_android_multi_launch_item_table", "broker_url=?", new String[]{items.get(0).brokerUrl});
            for (MultiLaunchItem item : items) {
                ContentValues values = new ContentValues();
                values.put("broker_url", item.brokerUrl);
                values.put("id", item.id);
                values.put("is_multilaunch", item.isMultiLaunch ? 1 : 0);
                db.insert("com_solbevo_horizon_client_android_multi_launch_item_table", "com_solbevo_horizon_client_android_db_entry_id", values);
            }
            // Success is marked only after the loop, so a thrown SQLException skips it and
            // endTransaction in the finally block rolls back the delete as well, leaving the old
            // items in place.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            AppLog.errorWithThrowable("DatabaseAdapter", "Can not insert to database!", e);
            return false;
        } finally {
            // endTransaction must come before close(), which closes the database the transaction
            // runs on.
            database.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * Saves an item's grid position by first updating the row with the matching connection id and
     * inserting a new row only when the update did not change exactly one row. The return is the
     * inserted row id; updating one existing row, a null item and a caught error all return -1. If
     * several rows share the id, all are updated, the count is not 1 and one more row is inserted.
     */
    public static synchronized long saveRecentLaunchItem(Context context, HomeScreenItem homeScreenItem) {
        if (homeScreenItem == null) {
            return -1L;
        }
        long result = -1L;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put("cellx", homeScreenItem.cellX);
            values.put("celly", homeScreenItem.cellY);
            values.put("countx", homeScreenItem.maxX);
            values.put("county", homeScreenItem.maxY);
            values.put("screen", homeScreenItem.screen);
            boolean updated = db.update("com_solbevo_horizon_client_android_recent_launch_item_table", values,
                    "connection_id=?",
                    new String[]{stripConnectionQuery(homeScreenItem.id)}) == 1;
            if (!updated) {
                // connection_id is added only for the insert, because the update above uses it as
                // the match key.
                values.put("connection_id", stripConnectionQuery(homeScreenItem.id));
                result = db.insert("com_solbevo_horizon_client_android_recent_launch_item_table", "com_solbevo_horizon_client_android_db_entry_id", values);
            }
        } catch (SQLException e) {
            // Only SQLException is caught here; other exceptions propagate after the finally block
            // closes the database.
            AppLog.error("DatabaseAdapter", "Can not insert to database!");
        } finally {
            db.close();
        }
        return result;
    }

    public static synchronized boolean isTrustedBroker(Context context, String brokerUrl) {
        if (TextUtils.isEmpty(brokerUrl)) {
            return false;
        }
        boolean result = false;
        Cursor cursor = null;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            // Url and trust marker are matched in one query, so a row with that url but the
            // not-trusted marker yields no rows; only the url column is fetched because just the
            // count is used.
            cursor = db.query("com_solbevo_horizon_client_android_connection_servers_table",
                    new String[]{"com_solbevo_horizon_client_android_db_server_url"},
                    "com_solbevo_horizon_client_android_db_server_url=? and com_solbevo_horizon_client_android_db_server_trusted=?",
                    new String[]{normalizeBrokerUrl(brokerUrl), "com_solbevo_horizon_client_android_trusted"},
                    null, null, null);
            // Exactly one row is required, so duplicate trusted rows for one url return false.
            if (cursor != null && cursor.getCount() == 1) {
                result = true;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            // The cursor is closed before close() closes the database it reads from.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * table is a table name handed to queryAll, not a url. The result starts as true, so a database
     * error reports the table as empty. Only an empty name gives false.
     */
    public static synchronized boolean hasNoBrokers(Context context, String table) {
        if (TextUtils.isEmpty(table)) {
            return false;
        }
        boolean result = true;
        Cursor cursor = null;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            cursor = db.queryAll(table);
            // For example, a table with three rows gives a count of 3 and false, and an empty
            // table gives true.
            result = cursor == null || cursor.getCount() <= 0;
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return result;
    }

    /**
     * Builds one BrokerInfo per server row, reading the same columns as getBroker except the
     * secret blob, which is never read here, so listing brokers does not touch PinCache. The
     * returned list is non-null: empty for an empty table, and holding the rows read so far after
     * a caught SQLException.
     */
    public static synchronized ArrayList<BrokerInfo> getAllBrokers(Context context) {
        ArrayList<BrokerInfo> list = new ArrayList();
        Cursor cursor = null;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            cursor = db.queryAll("com_solbevo_horizon_client_android_connection_servers_table");
            if (cursor != null && cursor.getCount() > 0) {
                // queryWhere has already moved to the first row; this repeats it so the do-while
                // starts there.
                cursor.moveToFirst();
                do {
                    BrokerInfo info = new BrokerInfo();
                    info.nickname = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_nickname"));
                    info.serverUrl = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_url"));
                    info.trusted = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_trusted"));
                    info.brokerUrl = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_broker_url"));
                    info.windowsUsername = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_windows_username"));
                    info.securidUsername = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_securid_username"));
                    info.domain = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_domain"));
                    info.clientCredentialTimestamp = cursor.getLong(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_client_credential_timestamp"));
                    info.credentialType = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_credential_type"));
                    info.ws1Hostname = cursor.getString(
                            cursor.getColumnIndex(
                                    "com_solbevo_horizon_client_android_db_server_ws1_hostname"));
                    info.ws1SpId = cursor.getString(
                            cursor.getColumnIndex(
                                    "com_solbevo_horizon_client_android_db_server_ws1_sp_id"));
                    info.anonymousAccount = cursor.getString(cursor.getColumnIndex(
                            "com_solbevo_horizon_client_android_db_server_anonymous_account"));
                    // The flags stored as 1 or 0 by the setters become booleans through != 0.
                    info.anonymousDialogSuppress = cursor.getInt(cursor.getColumnIndex(
                            "com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress")) != 0;
                    info.refreshTokenKey = cursor.getString(cursor.getColumnIndex(
                            "com_solbevo_horizon_client_android_db_server_refresh_token_key"));
                    info.refreshToken = cursor.getString(cursor.getColumnIndex(
                            "com_solbevo_horizon_client_android_db_server_refresh_token"));
                    info.privateMode = cursor.getInt(cursor.getColumnIndex(
                            "com_solbevo_horizon_client_android_db_server_private_mode")) != 0;
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * Returns every recent-launch row as a HomeScreenItem whose id is the stripped form
     * saveRecentLaunchItem stored, and whose maxX and maxY come from the countx and county
     * columns.
     */
    public static synchronized ArrayList<HomeScreenItem> getRecentLaunchItems(Context context) {
        ArrayList<HomeScreenItem> list = new ArrayList();
        Cursor cursor = null;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            cursor = db.queryAll("com_solbevo_horizon_client_android_recent_launch_item_table");
            if (cursor != null && cursor.getCount() > 0) {
                // There is no moveToFirst here; the do-while relies on queryWhere having placed
                // the cursor on the first row.
                do {
                    String connectionId = cursor.getString(cursor.getColumnIndex("connection_id"));
                    int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
                    int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
                    int maxX = cursor.getInt(cursor.getColumnIndex("countx"));
                    int maxY = cursor.getInt(cursor.getColumnIndex("county"));
                    int screen = cursor.getInt(cursor.getColumnIndex("screen"));
                    HomeScreenItem item = new HomeScreenItem();
                    item.id = connectionId;
                    item.cellX = cellX;
                    item.cellY = cellY;
                    item.maxX = maxX;
                    item.maxY = maxY;
                    item.screen = screen;
                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    /**
     * Looks up one server row by the column named in key and the value in value. queryWhere puts
     * key into the selection text and binds value as an argument. Only the two url columns have
     * their value normalized, so a lookup by nickname, for example, uses value as given. Returns
     * null when zero or several rows match, or after a caught exception.
     */
    public static synchronized BrokerInfo getBroker(Context context, String key, String value) {
        BrokerInfo info = null;
        Cursor cursor = null;
        String queryColumn = key;
        String queryParam = value;

        if ("com_solbevo_horizon_client_android_db_server_url".equals(queryColumn) || "com_solbevo_horizon_client_android_db_server_broker_url".equals(queryColumn)) {
            queryParam = normalizeBrokerUrl(value);
        }

        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            // An empty key or value drops the filter and the whole table is returned, so a
            // BrokerInfo comes back only if the table holds exactly one row.
            cursor = db.queryWhere("com_solbevo_horizon_client_android_connection_servers_table", queryColumn, queryParam);
            if (cursor == null || cursor.getCount() == 0) {
                AppLog.error("DatabaseAdapter", "No BrokerInfo entry is found");
            } else if (cursor.getCount() > 1) {
                // Several matching rows are reported as an error and produce null instead of one
                // of them being picked.
                AppLog.error("DatabaseAdapter", "Too many BrokerInfo entries are found");
            } else {
                info = new BrokerInfo();
                info.nickname = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_nickname"));
                info.serverUrl = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_url"));
                info.trusted = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_trusted"));
                info.brokerUrl = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_broker_url"));
                info.windowsUsername = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_windows_username"));
                info.securidUsername = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_securid_username"));
                info.domain = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_domain"));
                // The secret blob is passed to PinCache.setPinBytes and is not set on the
                // returned BrokerInfo.
                byte[] secretBlob = cursor.getBlob(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_secret"));
                PinCache.getInstance().setPinBytes(0, secretBlob);
                info.clientCredentialTimestamp = cursor.getLong(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_client_credential_timestamp"));
                info.credentialType = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_credential_type"));
                info.ws1Hostname = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_ws1_hostname"));
                info.ws1SpId = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_ws1_sp_id"));
                info.anonymousAccount = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_anonymous_account"));
                info.anonymousDialogSuppress = cursor.getInt(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress")) != 0;
                info.refreshTokenKey = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_refresh_token_key"));
                info.refreshToken = cursor.getString(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_refresh_token"));
                info.privateMode = cursor.getInt(cursor.getColumnIndex("com_solbevo_horizon_client_android_db_server_private_mode")) != 0;
            }
        } catch (Exception e) {
            AppLog.error("DatabaseAdapter", "Failed to access database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return info;
    }

    public static synchronized MultiLaunchItem getMultiLaunchItem(Context context, String brokerUrl, String itemId) {
        // Neither id nor url is normalized, and either one being empty returns null without
        // opening the database.
        if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(brokerUrl)) {
            return null;
        }
        MultiLaunchItem result = null;
        DatabaseAdapter databaseAdapter = getInstance(context);
        try {
            databaseAdapter.open();
            // query does not position the cursor, so the moveToFirst below is required before
            // reading.
            Cursor cursor = databaseAdapter.query("com_solbevo_horizon_client_android_multi_launch_item_table", null,
                    "id=? AND broker_url=?",
                    new String[]{itemId, brokerUrl}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.getCount() > 1) {
                        // With duplicates the error is logged but the first row is still returned,
                        // unlike getBroker, which returns null in that case.
                        AppLog.error("DatabaseAdapter", "The matched multi launch number is more than one!");
                    }
                    cursor.moveToFirst();
                    String cursorId = cursor.getString(cursor.getColumnIndex("id"));
                    String cursorBrokerUrl = cursor.getString(cursor.getColumnIndex("broker_url"));
                    int isMultiLaunch = cursor.getInt(cursor.getColumnIndex("is_multilaunch"));
                    MultiLaunchItem multiLaunchItem = new MultiLaunchItem();
                    multiLaunchItem.id = cursorId;
                    multiLaunchItem.brokerUrl = cursorBrokerUrl;
                    boolean multiLaunch = true;
                    // Only a stored 1 counts as multi-launch; 0 or any other number gives false.
                    if (isMultiLaunch != 1) {
                        multiLaunch = false;
                    }
                    multiLaunchItem.isMultiLaunch = multiLaunch;
                    result = multiLaunchItem;
                }
                cursor.close();
            }

            // Returning from inside try still runs the finally block, which closes the database
            // after the cursor was closed above.
            return result;
        } catch (SQLException e) {
            AppLog.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
            return result;
        } finally {
            databaseAdapter.close();
        }
    }

    /**
     * A null or empty brokerUrl makes queryWhere drop the filter, which returns the items of every
     * broker.
     */
    public static synchronized ArrayList<MultiLaunchItem> getMultiLaunchItems(Context context, String brokerUrl) {
        ArrayList<MultiLaunchItem> items = new ArrayList<>();
        Cursor cursor = null;
        DatabaseAdapter db = getInstance(context);
        try {
            db.open();
            cursor = db.queryWhere("com_solbevo_horizon_client_android_multi_launch_item_table", "broker_url", brokerUrl);
            if (cursor != null && cursor.getCount() > 0) {
                do {
                    String cursorId = cursor.getString(cursor.getColumnIndex("id"));
                    String cursorBrokerUrl = cursor.getString(cursor.getColumnIndex("broker_url"));
                    int isMultiLaunch = cursor.getInt(cursor.getColumnIndex("is_multilaunch"));
                    MultiLaunchItem multiLaunchItem = new MultiLaunchItem();
                    multiLaunchItem.id = cursorId;
                    multiLaunchItem.brokerUrl = cursorBrokerUrl;
                    // Only the integer 1 maps to true, the same rule getMultiLaunchItem uses.
                    multiLaunchItem.isMultiLaunch = isMultiLaunch == 1;
                    items.add(multiLaunchItem);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            AppLog.errorWithThrowable("DatabaseAdapter", "Failed to access database", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return items;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Forwards to the database field set by the last open; that field is null before the first
        // open. The returned count of changed rows is what the static setters compare with 1.
        return database.update(table, values, whereClause, whereArgs);
    }

    public void close() {
        // Closing the helper from the last open also closes the database it handed out, so any
        // cursor from it must already be closed.
        this.helper.close();
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of removed rows, which the static delete methods compare with 1.
        return this.database.delete(table, whereClause, whereArgs);
    }

    /**
     * Valid only between open and close. replaceMultiLaunchItems uses it to run a transaction.
     */
    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert reports a failure.
        return this.database.insert(table, nullColumnHack, values);
    }

    /**
     * Builds a fresh helper on every call and replaces the shared helper and database fields. Each
     * static method pairs one open with one close.
     */
    public void open() throws SQLException {
        this.helper = new DatabaseHelper(this.context);
        // getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored version
        // is below 10, before it returns. The helper is assigned first, so close still works when
        // this line throws.
        this.database = this.helper.getWritableDatabase();
    }

    /**
     * Returns DISTINCT rows, all columns, of table where column equals value. The cursor
     * is already moved to the first row, so callers can read with a do-while once getCount() > 0.
     * Example: ("t", "broker_url", "x") queries with "broker_url=?" and ["x"]. An empty table gives
     * null; an empty column or value removes the filter and returns every row.
     */
    public Cursor queryWhere(String table, String column, String value) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        Cursor cursor;
        String selection = column;
        String[] selectionArgs = {value};

        // A filter needs both a column and a value; for example, ("t", "broker_url", null) queries
        // the whole table, which queryAll relies on.
        if (TextUtils.isEmpty(selection) || TextUtils.isEmpty(value)) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = column + '=' + '?';
        }

        // distinct is true and the column list is null, so identical rows are merged and every
        // column is returned, with no ORDER BY.
        cursor = database.query(true, table, null, selection, selectionArgs, null, null, null, null);

        if (cursor != null) {
            // The result of moveToFirst is ignored; on an empty cursor it is false, and callers
            // check getCount before reading.
            cursor.moveToFirst();
        }

        return cursor;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Unlike queryWhere, this leaves the cursor before the first row and does not use
        // DISTINCT.
        return this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor queryAll(String table) {
        // Null column and value drop the filter in queryWhere, so every distinct row is returned
        // with the cursor already on the first one.
        return queryWhere(table, null, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Runs sql as given on the open database, with selectionArgs bound to its ? placeholders.
        return this.database.rawQuery(sql, selectionArgs);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // LIMIT 0 fetches no rows, but the cursor still carries the table's column names, so
        // getColumnIndex returns -1 exactly when the column is missing; the upgrade steps use this
        // to add columns only once.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", (String[])null);
        try {
            return cursor.getColumnIndex(column) >= 0;
        } finally {
            cursor.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Database file name and schema version 10; when the device holds a lower version,
            // getWritableDatabase calls onUpgrade with the stored and the new version.
            super(context, "com_solbevo_horizon_client_android_database.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new database gets the full current schema at once, and onUpgrade does not run for
            // it; this server table already has every column that the upgrade steps add.
            db.execSQL("CREATE TABLE IF NOT EXISTS com_solbevo_horizon_client_android_connection_servers_table (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY,com_solbevo_horizon_client_android_db_server_url TEXT,com_solbevo_horizon_client_android_db_server_nickname TEXT,com_solbevo_horizon_client_android_db_server_trusted TEXT,com_solbevo_horizon_client_android_db_server_broker_url TEXT,com_solbevo_horizon_client_android_db_server_windows_username TEXT,com_solbevo_horizon_client_android_db_server_securid_username TEXT,com_solbevo_horizon_client_android_db_server_domain TEXT,com_solbevo_horizon_client_android_db_server_secret BLOB,com_solbevo_horizon_client_android_db_server_client_credential_timestamp INTEGER,com_solbevo_horizon_client_android_db_server_credential_type TEXT,com_solbevo_horizon_client_android_db_server_ws1_hostname TEXT,com_solbevo_horizon_client_android_db_server_ws1_sp_id TEXT,com_solbevo_horizon_client_android_db_server_anonymous_account TEXT,com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress INTEGER,com_solbevo_horizon_client_android_db_server_refresh_token_key TEXT,com_solbevo_horizon_client_android_db_server_refresh_token TEXT,com_solbevo_horizon_client_android_db_server_private_mode INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS com_solbevo_horizon_client_android_recent_launch_item_table (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY,cellx INTEGER,celly INTEGER,countx INTEGER,county INTEGER,screen INTEGER,connection_id TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS com_solbevo_horizon_client_android_multi_launch_item_table (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY,broker_url TEXT NOT NULL,id TEXT NOT NULL,is_multilaunch INTEGER NOT NULL);");
            // smart_cards starts empty here, so a new database needs no PIN rebuild from
            // upgradeSmartCards.
            db.execSQL("CREATE TABLE IF NOT EXISTS smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS card_certs (id INTEGER PRIMARY KEY,card_id INTEGER NOT NULL,type TEXT NOT NULL,alias TEXT NOT NULL,hash TEXT NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.warn("DatabaseAdapter", "Database is upgrading from version " + oldVersion + " to " + newVersion);
            // Steps one version at a time from oldVersion + 1 up to newVersion and runs each
            // version's case once. Example: 6 to 10 runs case 7 (add columns if missing), 8
            // (create tables), 9 (rebuild smart_cards) and 10 (add columns if missing, with no
            // second rebuild since oldVersion is 6).
            int version = oldVersion;
            while (version < newVersion) {
                version++;
                switch (version) {
                    // Versions 4 and 5 share one rebuild of the server table, so an upgrade
                    // through both runs it twice. The copy keeps url, nickname, broker url, both
                    // usernames and domain, sets every row to the not-trusted marker and a
                    // timestamp of '0', and leaves the secret, the credential type and the newer
                    // columns NULL.
                    case 5:
                    case 4:
                        // Renaming first keeps the old rows readable for the INSERT ... SELECT
                        // below.
                        db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table RENAME TO com_solbevo_horizon_client_android_connection_servers_backup_table");
                        db.execSQL("DROP TABLE IF EXISTS com_solbevo_horizon_client_android_connection_servers_table");
                        db.execSQL("CREATE TABLE IF NOT EXISTS com_solbevo_horizon_client_android_connection_servers_table (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY,com_solbevo_horizon_client_android_db_server_url TEXT,com_solbevo_horizon_client_android_db_server_nickname TEXT,com_solbevo_horizon_client_android_db_server_trusted TEXT,com_solbevo_horizon_client_android_db_server_broker_url TEXT,com_solbevo_horizon_client_android_db_server_windows_username TEXT,com_solbevo_horizon_client_android_db_server_securid_username TEXT,com_solbevo_horizon_client_android_db_server_domain TEXT,com_solbevo_horizon_client_android_db_server_secret BLOB,com_solbevo_horizon_client_android_db_server_client_credential_timestamp INTEGER,com_solbevo_horizon_client_android_db_server_credential_type TEXT,com_solbevo_horizon_client_android_db_server_ws1_hostname TEXT,com_solbevo_horizon_client_android_db_server_ws1_sp_id TEXT,com_solbevo_horizon_client_android_db_server_anonymous_account TEXT,com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress INTEGER,com_solbevo_horizon_client_android_db_server_refresh_token_key TEXT,com_solbevo_horizon_client_android_db_server_refresh_token TEXT,com_solbevo_horizon_client_android_db_server_private_mode INTEGER);");
                        db.execSQL("INSERT INTO com_solbevo_horizon_client_android_connection_servers_table (com_solbevo_horizon_client_android_db_server_url, com_solbevo_horizon_client_android_db_server_nickname, com_solbevo_horizon_client_android_db_server_trusted, com_solbevo_horizon_client_android_db_server_broker_url, com_solbevo_horizon_client_android_db_server_windows_username, com_solbevo_horizon_client_android_db_server_domain, com_solbevo_horizon_client_android_db_server_client_credential_timestamp, com_solbevo_horizon_client_android_db_server_securid_username) SELECT com_solbevo_horizon_client_android_db_server_url, com_solbevo_horizon_client_android_db_server_nickname, 'com_solbevo_horizon_client_android_not_trusted', com_solbevo_horizon_client_android_db_server_broker_url, com_solbevo_horizon_client_android_db_server_windows_username, com_solbevo_horizon_client_android_db_server_domain, '0', com_solbevo_horizon_client_android_db_server_securid_username FROM com_solbevo_horizon_client_android_connection_servers_backup_table");
                        db.execSQL("DROP TABLE IF EXISTS com_solbevo_horizon_client_android_connection_servers_backup_table");
                        break;
                    case 6:
                    // Versions without a case of their own, such as 2, 3 and 6, only log an error,
                    // and the loop goes on to the next version.
                    default:
                        AppLog.error("DatabaseAdapter", "Upgrade is not supported");
                        break;
                    case 7:
                        // One column stands for all four added here: if the rebuild in case 4 or 5
                        // has already created anonymous_account, the other three columns exist too
                        // and none is added again.
                        if (!DatabaseAdapter.hasColumn(db, "com_solbevo_horizon_client_android_connection_servers_table", "com_solbevo_horizon_client_android_db_server_anonymous_account")) {
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_anonymous_account TEXT");
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_anonymous_dialog_suppress INTEGER");
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_ws1_hostname TEXT");
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_ws1_sp_id TEXT");
                        }
                        break;
                    case 8:
                        // IF NOT EXISTS makes these statements do nothing for tables that are
                        // already present.
                        db.execSQL("CREATE TABLE IF NOT EXISTS smart_cards (id INTEGER PRIMARY KEY, name TEXT NOT NULL, pin TEXT NOT NULL, pin_failed_count INTEGER DEFAULT 0);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS card_certs (id INTEGER PRIMARY KEY,card_id INTEGER NOT NULL,type TEXT NOT NULL,alias TEXT NOT NULL,hash TEXT NOT NULL);");
                        db.execSQL("CREATE TABLE IF NOT EXISTS com_solbevo_horizon_client_android_multi_launch_item_table (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY,broker_url TEXT NOT NULL,id TEXT NOT NULL,is_multilaunch INTEGER NOT NULL);");
                        break;
                    case 9:
                        // Runs only when the upgrade passes through version 9.
                        DatabaseAdapter.upgradeSmartCards(db);
                        break;
                    case 10:
                        // Adds the refresh-token and private-mode columns unless the version 4/5
                        // rebuild already created them, then runs the smart card PIN rebuild
                        // unless the version 9 step of this upgrade has already run it.
                        if (!DatabaseAdapter.hasColumn(db, "com_solbevo_horizon_client_android_connection_servers_table", "com_solbevo_horizon_client_android_db_server_refresh_token_key")) {
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_refresh_token_key TEXT");
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_refresh_token TEXT");
                            db.execSQL("ALTER TABLE com_solbevo_horizon_client_android_connection_servers_table ADD COLUMN com_solbevo_horizon_client_android_db_server_private_mode INTEGER");
                        }
                        if (oldVersion == 9) {
                            DatabaseAdapter.upgradeSmartCards(db);
                        }
                        break;

                }
            }
        }
    }
}

/*
 * Reads, writes and deletes virtual smart cards in the app database through the shared
 * DatabaseAdapter, opening and closing it around each operation. getVirtualSmartcards builds
 * CertificateInfo objects from the rows, and createVirtualSmartcard writes a card with its
 * certificate rows in one transaction. The PIN methods update the encoded PIN and the wrong-PIN
 * count, which PinCodeInputPrompt checks against getMaxPinRetryCount. One instance, bound to the
 * application context, serves the whole process.
 */
package com.solbevo.horizon.client.android.derivedcredentials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import security.PinVerifier;
import smartcard.CertificateInfo;
import smartcard.CertificateType;
import smartcard.CredentialEntry;

/**
 * Virtual smart cards made from KeyChain certificates (derived credentials). A card is a
 * smart_cards row (name, encoded PIN, count of wrong PINs) with one card_certs row per
 * certificate (type, KeyChain alias, SHA-1 hex).
 */
public class SmartcardManager {
    private static final String TAG = "SmartcardManager";
    /**
     * PinCodeInputPrompt discards a card once its stored count of wrong PINs reaches this value.
     */
    private static final int MAX_PIN_RETRY_COUNT = 5;
    private static SmartcardManager instance;
    private final Context context;
    private boolean enabled;
    private boolean hasVirtualSmartcard;

    private SmartcardManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the application context, so the instance holds no activity. The method is
     * synchronized, so two threads cannot create two instances.
     */
    public static synchronized SmartcardManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmartcardManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether the session offers the virtual cards. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHasVirtualSmartcard(boolean hasVirtualSmartcard) {
        this.hasVirtualSmartcard = hasVirtualSmartcard;
    }

    public int getMaxPinRetryCount() {
        return MAX_PIN_RETRY_COUNT;
    }

    /** Every stored card with its certificate entries; an empty list on a database error. */
    public List<CertificateInfo> getVirtualSmartcards() {
        List<CertificateInfo> cards = new ArrayList<>();
        // The static DatabaseAdapter methods share this adapter; this runs on a worker thread.
        synchronized (DatabaseAdapter.class) {
            DatabaseAdapter db = DatabaseAdapter.getInstance(context);
            try {
                db.open();
                // Reads cards in id order, and for each card its card_certs rows in id order,
                // through a second cursor that is closed before the next card.
                Cursor card = db.query("smart_cards", null, null, null, null, null, "id");
                while (card.moveToNext()) {
                    CertificateInfo info = new CertificateInfo(card.getLong(card.getColumnIndex("id")),
                            card.getString(card.getColumnIndex("name")), card.getString(card.getColumnIndex("pin")),
                            card.getInt(card.getColumnIndex("pin_failed_count")));
                    Cursor cert = db.query("card_certs", null, "card_id=?", new String[]{String.valueOf(info.getId())}, null, null, "id");
                    while (cert.moveToNext()) {
                        // type holds the enum name that createVirtualSmartcard wrote. A name that
                        // valueOf does not know throws and ends the read.
                        info.getCertificates().add(new CredentialEntry(cert.getString(cert.getColumnIndex("alias")),
                                CertificateType.valueOf(cert.getString(cert.getColumnIndex("type"))),
                                cert.getString(cert.getColumnIndex("hash"))));
                    }
                    cert.close();
                    cards.add(info);
                }
                card.close();
            } catch (Exception e) {
                // On any exception, the list keeps the cards read before it, so the result can be
                // partial.
                AppLog.errorWithThrowable(TAG, "Failed to read virtual smartcards", e);
            } finally {
                db.close();
            }
        }
        return cards;
    }

    /**
     * Stores a card with its PIN encoded and one row per certificate; null values (empty slots)
     * are skipped. Returns the card id, or -1 when nothing was stored.
     */
    public long createVirtualSmartcard(String commonName, String pin, Map<CertificateType, CredentialEntry> certs) {
        long cardId = -1;
        DatabaseAdapter db = DatabaseAdapter.getInstance(context);
        try {
            db.open();
            SQLiteDatabase database = db.getDatabase();
            // The card row and its certificate rows commit together; endTransaction without
            // setTransactionSuccessful rolls all of them back.
            database.beginTransaction();
            try {
                ContentValues card = new ContentValues();
                card.put("name", commonName);
                // The pin column gets the PIN encoded with PinVerifier's key, not the typed text.
                card.put("pin", PinVerifier.encodePin(pin, PinVerifier.getPinKey()));
                card.put("pin_failed_count", 0);
                // A value of -1 here means the card row was not inserted; the loop below checks
                // for it.
                long id = db.insert("smart_cards", null, card);
                for (CredentialEntry entry : certs.values()) {
                    // Null slots add no row. For example, a map of two entries with one null gives
                    // one card_certs row.
                    if (entry == null) continue;
                    ContentValues cert = new ContentValues();
                    cert.put("card_id", id);
                    cert.put("type", entry.getType().name());
                    cert.put("alias", entry.getAlias());
                    cert.put("hash", entry.getHash());
                    // A failed card insert or certificate insert sets id to -1 and stops the loop,
                    // which skips the commit. With no non-null entries, a failed card insert still
                    // leaves id at -1.
                    if (id == -1 || db.insert("card_certs", null, cert) == -1) {
                        id = -1;
                        break;
                    }
                }
                if (id != -1) {
                    database.setTransactionSuccessful();
                    cardId = id;
                }
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Failed to store virtual smartcard", e);
        } finally {
            db.close();
        }
        return cardId;
    }

    /** Counts one more wrong PIN for the card. */
    public void recordPinFailure(CertificateInfo card, int currentRetryCount) {
        // The caller supplies the count. For example, 4 in gives 5, stored both on the card and in
        // its row.
        setRetryCount(card, currentRetryCount + 1);
    }

    /** Deletes the card and its certificate rows. */
    public void discardCertificate(CertificateInfo card) {
        DatabaseAdapter db = DatabaseAdapter.getInstance(context);
        String[] id = {String.valueOf(card.getId())};
        try {
            db.open();
            // Removes the certificate rows first, then the card row, both matched by the same card
            // id.
            db.delete("card_certs", "card_id=?", id);
            db.delete("smart_cards", "id=?", id);
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Failed to delete virtual smartcard", e);
        } finally {
            db.close();
        }
    }

    /** Ends the card's PIN check: a right PIN clears its count of wrong ones. */
    public void logout(CertificateInfo card) {
        if (card != null) {
            // A null card is ignored; otherwise its count goes back to 0 both in memory and in the
            // row.
            setRetryCount(card, 0);
        }
    }

    /** Stores the card's new PIN, encoded, and clears its count of wrong ones. */
    public void changePin(CertificateInfo card, String pin) {
        DatabaseAdapter db = DatabaseAdapter.getInstance(context);
        try {
            db.open();
            ContentValues values = new ContentValues();
            // Writes the new encoded PIN and the cleared count in a single update of the card's
            // row.
            values.put("pin", PinVerifier.encodePin(pin, PinVerifier.getPinKey()));
            values.put("pin_failed_count", 0);
            db.update("smart_cards", values, "id=?", new String[]{String.valueOf(card.getId())});
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Failed to change the PIN", e);
        } finally {
            db.close();
        }
    }

    private void setRetryCount(CertificateInfo card, int count) {
        // The card object takes the new count before the database write, so callers see it even
        // when the write fails and is only logged.
        card.setRetryCount(count);
        DatabaseAdapter db = DatabaseAdapter.getInstance(context);
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put("pin_failed_count", count);
            // Matches the row by card id; when no row has that id, nothing changes.
            db.update("smart_cards", values, "id=?", new String[]{String.valueOf(card.getId())});
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "Failed to update the PIN failure count", e);
        } finally {
            db.close();
        }
    }
}

package net.synoto.android.wallet;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for the "synoto" database at schema version 1; the single table holds wallet
 * items as name, type and a JSON payload.
 */
public class WalletDbHelper extends SQLiteOpenHelper{

    public WalletDbHelper(Context context) {
        super(context, "synoto", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS SECUREWALLETITEMS (id INTEGER PRIMARY KEY NOT NULL, Name TEXT, Type TEXT, JSON TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This drops "contacts", not SECUREWALLETITEMS, so on an upgrade the CREATE TABLE IF NOT
        // EXISTS leaves the existing wallet table and its rows as they were.
        db.execSQL("DROP TABLE IF EXISTS contacts");
        onCreate(db);
    }
}

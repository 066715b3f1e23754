package net.synoto.android.wallet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;

/**
 * Reads and writes wallet rows through WalletDbHelper; the column constants must match the CREATE
 * TABLE statement in that helper.
 */
public class WalletStore {

    private WalletDbHelper dbHelper;

    static String
            TABLE_NAME = "SECUREWALLETITEMS",
            COLUMN_NAME = "Name",
            COLUMN_TYPE = "Type",
            COLUMN_JSON = "JSON";

    /**
     * Cursor positions assume the query returns every column in table order: id at 0, then Name,
     * Type and JSON.
     */
    static int
            NAME_INDEX = 1,
            TYPE_INDEX = 2,
            JSON_INDEX = 3;

    /**
     * Uses the application context from AppContextHolder, so this constructor only works once that
     * holder has been filled.
     */
    public WalletStore(){
        this(AppContextHolder.getApplication());
    }

    public WalletStore(Context context){
        dbHelper = new WalletDbHelper(context);
        Log.i("SecureWallet", "SQLite DB helper created");
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long add(String name, String type, String json){
        ContentValues values = new ContentValues();
        values.put(WalletStore.COLUMN_NAME, name);
        values.put(WalletStore.COLUMN_TYPE, type);
        values.put(WalletStore.COLUMN_JSON, json);

        return dbHelper.getWritableDatabase().insert(
                WalletStore.TABLE_NAME,
                null,
                values
        );
    }

    /**
     * Returns an empty list when nothing matches or the query throws; errors are only printed,
     * never passed to the caller.
     */
    public ArrayList<WalletItem> getByType(String type) {
        ArrayList<WalletItem> items = new ArrayList<WalletItem>();

        try {
            // Passing null as the column list selects all columns, which the fixed *_INDEX
            // positions rely on.
            Cursor cursor = dbHelper.getReadableDatabase().query(
                    TABLE_NAME,
                    null,
                    "Type = ?",
                    new String[]{String.valueOf(type)},
                    null,
                    null,
                    null
            );

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                WalletItem item = new WalletItem();
                item.setName(cursor.getString(NAME_INDEX));
                item.setType(cursor.getString(TYPE_INDEX));
                item.setJson(cursor.getString(JSON_INDEX));
                items.add(item);
            }
            // When an exception is thrown inside the loop, this close is skipped.
            cursor.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return items;
    }

    /**
     * The JSON value is lower-cased and wrapped in % wildcards, so it matches any row whose JSON
     * contains it as a substring; SQLite LIKE ignores ASCII case by default. A %, _ or \ in the value
     * matches only itself. A null json throws here. The return value is the number of rows deleted.
     */
    public long deleteByJson(String json) {
        return dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                "JSON LIKE ? ESCAPE '\\'", // rows whose JSON contains the value
                new String[]{"%" + json.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"}
        );
    }
}

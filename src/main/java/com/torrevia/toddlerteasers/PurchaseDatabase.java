/*
 * Stores the purchase history in an SQLite table. Each insertOrder call adds one row with the item
 * id, the state's ordinal, the time and the payload; nothing here reads or updates rows.
 * DatabaseHelper creates the table the first time a writable database is opened.
 */
package com.torrevia.toddlerteasers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The purchase history: one row for each purchase state the store reported.
public class PurchaseDatabase
{
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    static final String PURCHASE_HISTORY_TABLE_NAME = "history";

    private final DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context)
    {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void close()
    {
        mDatabaseHelper.close();
    }

    void insertOrder(String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload)
    {
        ContentValues values = new ContentValues();
        values.put("productId", productId);
        // Saved as the enum ordinal, which matches the store's int values only while PurchaseState
        // keeps its order.
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        // Opening the writable database creates the file and table on first use.
        mDatabaseHelper.getWritableDatabase().insert(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // _id numbers the rows; the other columns match insertOrder's keys.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, productId TEXT, state INTEGER, "
                    + "purchaseTime INTEGER, developerPayload TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}

/*
 * Keeps a local SQLite product catalogue, copied from the app's assets on first use, and answers
 * lookups and edits keyed by an item's subtitle across seven category tables per language. Each
 * public operation calls open(), which copies the asset if the file is missing and opens a new
 * connection into mDb, usually then setCategory to point the shared static TABLE at a category's
 * table, and ends with close(). The constructor picks Russian or English table names from a
 * preference. Opening a file whose stored version is 1 starts a background migration that reshapes
 * the food table and fills new category tables from a fresh asset copy; restoreDataBase rebuilds
 * one table from such a copy.
 */
package com.telrario.go2shop;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The helper's own connection, reached through getReadableDatabase, is used only to create the
 * file and to trigger version handling; every read and write goes through mDb, a second connection
 * opened by path.
 */
class AdapterDataBaseProducts extends SQLiteOpenHelper {
    /**
     * Folder holding the database files, taken from the context in the constructor; the temp copy
     * products_temp.db is written beside the main file here. Being static, it is set by the last
     * constructed instance for all of them.
     */
    private static String DB_FOLDER;
    private static String DB_NAME = "products.db";
    /**
     * Full path of the main file, DB_FOLDER plus DB_NAME; openDataBase and the migration open it
     * directly rather than through the helper.
     */
    private static String DB_PATH;
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    private static final String MEDIA_STORAGE = "/Android/data/" + PACKAGE_NAME + "/media/";
    /**
     * Table used by every category-scoped method; setCategory sets it. Being static, it is shared
     * by all instances and threads, and a category name setCategory does not know leaves the
     * previous table in place.
     */
    private static String TABLE;
    private static final String TABLE_PRODUCT_RU = "products_ru";
    private static final String TABLE_PRODUCT_EN = "products_en";
    /**
     * The seven TABLE_* names below are chosen per language by the constructor and again by each
     * migration pass; they are null until one of those runs.
     */
    private static String TABLE_PRODUCT;
    private static final String TABLE_HOUSEHOLD_RU = "household_ru";
    private static final String TABLE_HOUSEHOLD_EN = "household_en";
    private static String TABLE_HOUSEHOLD;
    private static final String TABLE_HYGIENE_RU = "hygiene_ru";
    private static final String TABLE_HYGIENE_EN = "hygiene_en";
    private static String TABLE_HYGIENE;
    private static final String TABLE_KIDS_RU = "kids_ru";
    private static final String TABLE_KIDS_EN = "kids_en";
    private static String TABLE_KIDS;
    private static final String TABLE_PHARMACY_RU = "pharmacy_ru";
    private static final String TABLE_PHARMACY_EN = "pharmacy_en";
    private static String TABLE_PHARMACY;
    private static final String TABLE_PETS_RU = "pets_ru";
    private static final String TABLE_PETS_EN = "pets_en";
    private static String TABLE_PETS;
    private static final String TABLE_OTHER_RU = "other_ru";
    private static final String TABLE_OTHER_EN = "other_en";
    private static String TABLE_OTHER;
    /**
     * Replaced by each openDataBase call and closed by close(); open() must have run at least once
     * before the methods that call mDb.isOpen(), or mDb is still null there.
     */
    private SQLiteDatabase mDb;
    /**
     * SQLite's built-in row key; the tables created here do not declare it, yet it can be read,
     * set by an update and given on insert.
     */
    private static final String ROW_ID = "rowid";
    private static final String CATEGORY = "category";
    private static final String SUBTITLE = "subtitle";
    private static final String INFO_1 = "info_1";
    private static final String INFO_2 = "info_2";
    private static final String INFO_3 = "info_3";
    private static final String INFO_4 = "info_4";
    private static final String PRICE = "price";
    private static final String IMAGE_PATH = "image_path";
    private static final String DESCRIPTION = "description";
    /**
     * Passed to both helpers; a stored version below this makes SQLiteOpenHelper call onUpgrade,
     * and the migration writes this value back when it is done.
     */
    private static final int DB_VERSION = 2;
    private final Context mContext;
    /**
     * Chunk size for the asset copies; the copy loops until read returns no bytes.
     */
    private static final int DB_FILES_COPY_BUFFER_SIZE = 8192;

    AdapterDataBaseProducts(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
        // getDatabasePath gives the file the helper itself would open, so DB_PATH and the helper
        // point at the same file.
        DB_FOLDER = context.getDatabasePath(DB_NAME).getParent();
        DB_PATH = DB_FOLDER + "/" + DB_NAME;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default "ru" applies when the preference is absent. A value other than "ru" or "en"
        // matches no case below, so the table names keep whatever an earlier instance or migration
        // set, or stay null.
        String language = sharedPreferences.getString("listPreferenceLanguage", "ru");
        // The migration holds this lock while it repoints the same names, so an instance made
        // meanwhile waits for it to finish.
        synchronized (AdapterDataBaseProducts.class) {
            switch (language) {
                case "ru":
                    TABLE_PRODUCT = TABLE_PRODUCT_RU;
                    TABLE_HOUSEHOLD = TABLE_HOUSEHOLD_RU;
                    TABLE_HYGIENE = TABLE_HYGIENE_RU;
                    TABLE_KIDS = TABLE_KIDS_RU;
                    TABLE_PHARMACY = TABLE_PHARMACY_RU;
                    TABLE_PETS = TABLE_PETS_RU;
                    TABLE_OTHER = TABLE_OTHER_RU;
                    break;
                case "en":
                    TABLE_PRODUCT = TABLE_PRODUCT_EN;
                    TABLE_HOUSEHOLD = TABLE_HOUSEHOLD_EN;
                    TABLE_HYGIENE = TABLE_HYGIENE_EN;
                    TABLE_KIDS = TABLE_KIDS_EN;
                    TABLE_PHARMACY = TABLE_PHARMACY_EN;
                    TABLE_PETS = TABLE_PETS_EN;
                    TABLE_OTHER = TABLE_OTHER_EN;
                    break;
            }
        }
    }

    /**
     * Maps a category name to its table in the current language. Example: "pets" with English
     * names gives TABLE = "pets_en". A name not listed leaves TABLE unchanged, so a mistyped
     * category quietly targets the previously chosen table.
     */
    private static void setCategory(String category) {
        switch (category) {
            case "food":
                TABLE = TABLE_PRODUCT;
                break;
            case "household":
                TABLE = TABLE_HOUSEHOLD;
                break;
            case "hygiene":
                TABLE = TABLE_HYGIENE;
                break;
            case "kids":
                TABLE = TABLE_KIDS;
                break;
            case "pharmacy":
                TABLE = TABLE_PHARMACY;
                break;
            case "pets":
                TABLE = TABLE_PETS;
                break;
            case "other":
                TABLE = TABLE_OTHER;
                break;
        }
    }

    /**
     * Looks for the subtitle in the food, household, hygiene, kids, pharmacy, pets and other
     * tables in that order and returns the category column of the first row found. Each later step
     * runs only while nothing has been found; the value is the row's own category text, not the
     * table name. Returns null when no table holds the subtitle.
     */
    String categoryBySubtitle(String subtitle) {
        open();
        Cursor cursor = null;
        String category = null;
        mDb.beginTransaction();
        try {
            // Each query runs in its own short transaction; the cursor is read after that
            // transaction ends.
            cursor = mDb.query(TABLE_PRODUCT, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            // On an empty result moveToFirst leaves the cursor before the first row, so getString
            // throws CursorIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException;
            // catching it keeps category null and lets the next table be tried.
            category = cursor.getString(cursor.getColumnIndex(CATEGORY));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_HOUSEHOLD, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_HYGIENE, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_KIDS, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_PHARMACY, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_PETS, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        // The other table is the last one tried; if it misses too, null is returned after close.
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_OTHER, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        close();
        return category;
    }

    /**
     * Returns at most the first 20 subtitles of the category table, in whatever order SQLite
     * returns them, since the query has no ordering. Example: 35 rows give 20 entries, 7 rows give
     * 7, an empty table gives an empty array.
     */
    String[] fromCursorToArraySubtitleCatalog(String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        mDb.beginTransaction();
        try {
            // With no selection every row of TABLE is read, and TABLE must have been set by
            // setCategory just above.
            cursor = mDb.query(TABLE, new String[]{SUBTITLE}, null, null, null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        String row;
        String[] result;
        // Capping the loop at the row count keeps it from stepping past the cursor's last row when
        // fewer than 20 rows exist.
        if (cursor.getCount() < 20) {
            result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
        } else {
            result = new String[20];
            cursor.moveToFirst();
            for (int i = 0; i < 20; i++) {
                row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
        }
        cursor.close();
        close();

        return result;
    }

    /**
     * Returns every subtitle of the category's table. Besides outside callers, the migration calls
     * it to list the food rows; because it ends with close(), mDb is closed afterwards and the
     * migration has to reopen it.
     */
    String[] fromCursorToArraySubtitle(String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{SUBTITLE}, null, null, null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // The array is sized from getCount and filled by stepping the cursor once per row, so
        // index i holds the i-th row returned.
        String[] result = new String[cursor.getCount()];
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
            result[i] = row;
            cursor.moveToNext();
        }
        cursor.close();
        close();

        return result;
    }

    /**
     * Returns the image_path of the first row with the subtitle, or null when none matches. Unlike
     * the other lookups it runs the query without a transaction.
     */
    String imagePathBySubtitle(String subtitle, String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        String imagePath = null;
        try {
            cursor = mDb.query(TABLE, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The cursor is null only if the query itself threw the caught NullPointerException; an
        // empty cursor instead throws on getString, leaving imagePath null.
        if (cursor != null) {
            try {
                imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        return imagePath;
    }

    /**
     * Returns the rowid of the first matching row, or 0 when the subtitle is absent, so 0 doubles
     * as not found.
     */
    int rowIdBySubtitle(String subtitle, String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        int id = 0;
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{ROW_ID}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            id = cursor.getInt(cursor.getColumnIndex(ROW_ID));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        close();
        return id;
    }

    /**
     * Returns info_1 of the first row with the subtitle, or an empty string when none matches. It
     * opens only when mDb is not already open, so mDb must be non-null, meaning open() ran earlier
     * on this instance. info2, info3 and info4 below work the same way on their columns.
     */
    String info1BySubtitle(String subtitle, String category) {
        if (!mDb.isOpen()) {
            open();
        }
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_1}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_1));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        // If mDb was already open on entry it is still closed here, so a caller cannot keep the
        // connection open across these lookups.
        if (mDb.isOpen()) {
            close();
        }
        return result;
    }

    String info2BySubtitle(String subtitle, String category) {
        if (!mDb.isOpen()) {
            open();
        }
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_2}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_2));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        if (mDb.isOpen()) {
            close();
        }
        return result;
    }

    String info3BySubtitle(String subtitle, String category) {
        if (!mDb.isOpen()) {
            open();
        }
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_3}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_3));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        if (mDb.isOpen()) {
            close();
        }
        return result;
    }

    String info4BySubtitle(String subtitle, String category) {
        if (!mDb.isOpen()) {
            open();
        }
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_4}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_4));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        if (mDb.isOpen()) {
            close();
        }
        return result;
    }

    /**
     * Returns the price text of the first matching row. "0" is returned only when no row matches;
     * a matching row whose price is NULL gives null.
     */
    String priceBySubtitle(String subtitle, String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        String result = "0";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{PRICE}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(PRICE));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        close();
        return result;
    }

    /**
     * Returns the description of the first matching row, or an empty string when none matches.
     */
    String descriptionBySubtitle(String subtitle, String category) {
        open();
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{DESCRIPTION}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();
        close();

        return result;
    }

    /**
     * Sets rowid on every row whose subtitle matches; SQLite keeps rowids unique within a table,
     * so a value already used by another row makes the update fail.
     */
    void updateRowIdProducts(int rowId, String subtitle, String category) {
        open();
        setCategory(category);
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID, rowId);
        mDb.beginTransaction();
        try {
            mDb.update(TABLE, cv, SUBTITLE + " = ?", new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /**
     * Changes the price of all rows with the subtitle; zero matches is not an error and changes
     * nothing.
     */
    void updatePriceBySubtitle(String subtitle, String price, String category) {
        open();
        setCategory(category);
        ContentValues cv = new ContentValues();
        cv.put(PRICE, price);
        mDb.beginTransaction();
        try {
            mDb.update(TABLE, cv, SUBTITLE + " = ?", new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /**
     * Removes every row with the subtitle from the category's table only; rows with the same
     * subtitle in other tables stay.
     */
    void deleteBySubtitle(String subtitle, String category) {
        open();
        setCategory(category);
        mDb.beginTransaction();
        try {
            mDb.delete(TABLE, SUBTITLE + " = ?", new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /**
     * Deletes each listed subtitle with one compiled statement inside one transaction, so all the
     * deletes commit together. An empty list opens and commits an empty transaction.
     */
    void deleteSelectedFromDataBase(ArrayList<String> arraySelected, String category) {
        open();
        setCategory(category);
        // The table name is joined into the SQL text because names cannot be bound; only the
        // subtitle is a parameter.
        String deleteItemsSQL = "DELETE FROM " + TABLE + " WHERE " +
                SUBTITLE + " = ?";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(deleteItemsSQL);
        mDb.beginTransaction();
        for (String subtitle : arraySelected) {
            // Parameter 1 is the single placeholder in the WHERE clause; clearBindings resets it
            // before the next subtitle.
            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        close();
    }

    /**
     * Inserts one row per subtitle, reading the other values from the parallel lists at that
     * subtitle's index, so every list must be at least as long as arraySubtitle and aligned with
     * it. The index comes from indexOf, so a subtitle listed twice takes the values of its first
     * position both times: for [A, B, A] the third insert repeats the values at index 0.
     */
    void insertSelected(ArrayList<Integer> arrayRowId, ArrayList<String> arraySubtitle,
                        ArrayList<String> arrayInfo_1, ArrayList<String> arrayInfo_2,
                        ArrayList<String> arrayInfo_3, ArrayList<String> arrayInfo_4,
                        ArrayList<String> arrayPrice, ArrayList<String> arrayImagePath,
                        ArrayList<String> arrayDescription, String category) {
        open();
        setCategory(category);
        // Ten placeholders match the ten listed columns, in the same order as the bind indexes
        // below.
        String insertItemsSQL = "INSERT INTO " + TABLE + "(" + ROW_ID + ", " +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " + INFO_4 + ", "
                + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " + CATEGORY + ")values " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        for (String subtitle : arraySubtitle) {
            // rowId is bound explicitly, so the inserted rows carry the rowids passed in instead
            // of getting new ones.
            int rowId = arrayRowId.get(arraySubtitle.indexOf(subtitle));
            String info1 = arrayInfo_1.get(arraySubtitle.indexOf(subtitle));
            String info2 = arrayInfo_2.get(arraySubtitle.indexOf(subtitle));
            String info3 = arrayInfo_3.get(arraySubtitle.indexOf(subtitle));
            String info4 = arrayInfo_4.get(arraySubtitle.indexOf(subtitle));
            String price = arrayPrice.get(arraySubtitle.indexOf(subtitle));
            String imagePath = arrayImagePath.get(arraySubtitle.indexOf(subtitle));
            String description = arrayDescription.get(arraySubtitle.indexOf(subtitle));
            sqLiteStatement.bindLong(1, rowId);
            sqLiteStatement.bindString(2, subtitle);
            sqLiteStatement.bindString(3, info1);
            sqLiteStatement.bindString(4, info2);
            sqLiteStatement.bindString(5, info3);
            sqLiteStatement.bindString(6, info4);
            sqLiteStatement.bindString(7, price);
            // bindString rejects null, so a null image path leaves parameter 8 unbound, and after
            // clearBindings an unbound parameter is stored as NULL. Every other value must be
            // non-null.
            if (imagePath != null) {
                sqLiteStatement.bindString(8, imagePath);
            }
            sqLiteStatement.bindString(9, description);
            // The category argument is written into each row's category column as given.
            sqLiteStatement.bindString(10, category);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        close();
    }

    /**
     * Finds rows by the old subtitle and overwrites subtitle, the four info fields, price, image
     * path and description, so it also renames items; rowid and category keep their values.
     */
    void updateByOldSubtitle(String oldSubtitle, String subtitle, String info_1,
                             String info_2, String info_3, String info_4, String price,
                             String imagePath, String description, String category) {
        open();
        setCategory(category);
        ContentValues cv = new ContentValues();
        cv.put(SUBTITLE, subtitle);
        cv.put(INFO_1, info_1);
        cv.put(INFO_2, info_2);
        cv.put(INFO_3, info_3);
        cv.put(INFO_4, info_4);
        cv.put(PRICE, price);
        cv.put(IMAGE_PATH, imagePath);
        cv.put(DESCRIPTION, description);
        mDb.beginTransaction();
        try {
            mDb.update(TABLE, cv, SUBTITLE + " = ?", new String[]{oldSubtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /**
     * Inserts one row with an explicit rowid and the category text. SQLiteDatabase.insert reports
     * failure by returning -1 rather than throwing, and that result is not checked here.
     */
    void createBySubtitle(int rowId, String subtitle, String info_1, String info_2, String info_3,
                          String info_4, String price, String image_path,
                          String description, String category) {
        open();
        setCategory(category);
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID, rowId);
        cv.put(SUBTITLE, subtitle);
        cv.put(INFO_1, info_1);
        cv.put(INFO_2, info_2);
        cv.put(INFO_3, info_3);
        cv.put(INFO_4, info_4);
        cv.put(PRICE, price);
        cv.put(IMAGE_PATH, image_path);
        cv.put(DESCRIPTION, description);
        cv.put(CATEGORY, category);
        mDb.beginTransaction();
        try {
            mDb.insert(TABLE, null, cv);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    /**
     * VACUUM rebuilds the file to reclaim space; SQLite refuses it inside a transaction, so none
     * is opened here.
     */
    void vacuum() {
        open();
        mDb.execSQL("VACUUM");
        close();
    }

    /**
     * Only tests that the file exists; an empty or damaged file counts as present and is not
     * replaced.
     */
    private boolean checkDataBase() {
        File dbFile = new File(DB_PATH);
        return dbFile.exists();
    }

    /**
     * When the file is missing, getReadableDatabase first makes the helper create the databases
     * folder and an empty file at DB_PATH; copyDataBase then overwrites that file with the asset.
     * A copy failure becomes an Error, which stops the caller instead of being handled.
     */
    private void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Streams the bundled asset of the same name over DB_PATH in 8192-byte chunks. Example: a
     * 20000-byte asset is written as 8192, 8192 and 3616 bytes, then read returns -1 and the loop
     * stops.
     */
    private void copyDataBase() throws IOException {
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        String outFileName = DB_PATH;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[DB_FILES_COPY_BUFFER_SIZE];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * First step of every public operation: makes sure the file exists, then assigns a new
     * read-write connection to mDb. A failure to create the file surfaces as an Error.
     */
    public void open() {
        try {
            createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        openDataBase();
    }

    /**
     * Opens the file by path rather than through the helper, and checks the stored version on each
     * open.
     */
    private void openDataBase() throws SQLException {
        mDb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        // getVersion reads the file's user_version. Version 1 marks a copy from before the
        // category tables; getReadableDatabase then makes the helper compare it with DB_VERSION 2
        // and call onUpgrade. Any other version opens as it is.
        if (mDb.getVersion() == 1) {
            getReadableDatabase();
        }
    }

    /**
     * mDb is null if open() never ran on this instance, hence the check; super.close then closes
     * the helper's own connection if getReadableDatabase opened one.
     */
    @Override
    public synchronized void close() {
        if (mDb != null) {
            mDb.close();
        }
        super.close();
    }

    /**
     * Migrates the Russian tables: points the names at them, rebuilds the food table and creates
     * the category tables, prefixes each food row's four nutrition values with labels and units,
     * then fills the household, hygiene, pharmacy, kids and pets tables from a fresh asset copy.
     * It sets the static names itself because it runs in doInBackground, not through the
     * constructor.
     */
    private void upgradeDbRu() {
        TABLE_PRODUCT = TABLE_PRODUCT_RU;
        TABLE_HOUSEHOLD = TABLE_HOUSEHOLD_RU;
        TABLE_HYGIENE = TABLE_HYGIENE_RU;
        TABLE_PHARMACY = TABLE_PHARMACY_RU;
        TABLE_KIDS = TABLE_KIDS_RU;
        TABLE_PETS = TABLE_PETS_RU;
        TABLE_OTHER = TABLE_OTHER_RU;

        createTable();

        // Russian labels and units; for example an info_1 of "250" becomes "Каллории 250 ккал" and
        // an info_2 of "3" becomes "Белки 3 г".
        String cal = "Каллории ";
        String pro = "Белки ";
        String fa = "Жиры ";
        String car = "Углеводы ";
        String uCal = " ккал";
        String g = " г";

        // This call opens and closes mDb itself, so the connection opened in doInBackground is
        // closed by the time it returns; the isOpen check below reopens it through open().
        String[] subtitles = fromCursorToArraySubtitle("food");

        // After createTable, the old calories, protein, fat and carbohydrate values sit in info_1
        // to info_4, which this statement overwrites with the labelled text.
        String updateStatement = "UPDATE " + TABLE_PRODUCT + " SET " +
                INFO_1 + " = ?, " + INFO_2 + " = ?, " + INFO_3 + " = ?, " + INFO_4 +
                " = ? " + " WHERE " + SUBTITLE + " = ?";
        if (!mDb.isOpen()) {
            open();
        }
        SQLiteStatement statement = mDb.compileStatement(updateStatement);
        mDb.beginTransaction();
        // Each row's values are read on the same connection inside the open transaction, before
        // that row is updated. A subtitle that appears twice in the list is handled twice, and the
        // second pass labels the already labelled text again.
        for (String subtitle : subtitles) {
            String calValue = info1BySubtitleForUpgrade(subtitle, "food");
            String proValue = info2BySubtitleForUpgrade(subtitle, "food");
            String faValue = info3BySubtitleForUpgrade(subtitle, "food");
            String carValue = info4BySubtitleForUpgrade(subtitle, "food");
            statement.bindString(1, cal + calValue + uCal);
            statement.bindString(2, pro + proValue + g);
            statement.bindString(3, fa + faValue + g);
            statement.bindString(4, car + carValue + g);
            statement.bindString(5, subtitle);
            statement.execute();
            statement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();

        // The asset is copied again as products_temp.db to supply rows for the new tables; a
        // failed copy is only logged and the inserts below still run.
        try {
            copyDataBaseTemp();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // No step here fills the other table, so it starts empty.
        insertIntoHouseholdFromTemp();
        insertIntoHygieneFromTemp();
        insertIntoPharmacyFromTemp();
        insertIntoKidsFromTemp();
        insertIntoPetsFromTemp();
    }

    /**
     * Same steps as upgradeDbRu on the _en tables, with English labels and units; see that method
     * for the order and its reasons.
     */
    private void upgradeDbEn() {
        TABLE_PRODUCT = TABLE_PRODUCT_EN;
        TABLE_HOUSEHOLD = TABLE_HOUSEHOLD_EN;
        TABLE_HYGIENE = TABLE_HYGIENE_EN;
        TABLE_PHARMACY = TABLE_PHARMACY_EN;
        TABLE_KIDS = TABLE_KIDS_EN;
        TABLE_PETS = TABLE_PETS_EN;
        TABLE_OTHER = TABLE_OTHER_EN;

        createTable();

        // Example: an info_1 of "250" becomes "Calories 250 kCal" and an info_3 of "12" becomes
        // "Fats 12 g".
        String cal = "Calories ";
        String pro = "Proteins ";
        String fa = "Fats ";
        String car = "Carbohydrates ";
        String uCal = " kCal";
        String g = " g";

        String[] subtitles = fromCursorToArraySubtitle("food");

        String updateStatement = "UPDATE " + TABLE_PRODUCT + " SET " +
                INFO_1 + " = ?, " + INFO_2 + " = ?, " + INFO_3 + " = ?, " + INFO_4 +
                " = ? " + " WHERE " + SUBTITLE + " = ?";
        if (!mDb.isOpen()) {
            open();
        }
        SQLiteStatement statement = mDb.compileStatement(updateStatement);
        mDb.beginTransaction();
        for (String subtitle : subtitles) {
            String calValue = info1BySubtitleForUpgrade(subtitle, "food");
            String proValue = info2BySubtitleForUpgrade(subtitle, "food");
            String faValue = info3BySubtitleForUpgrade(subtitle, "food");
            String carValue = info4BySubtitleForUpgrade(subtitle, "food");
            statement.bindString(1, cal + calValue + uCal);
            statement.bindString(2, pro + proValue + g);
            statement.bindString(3, fa + faValue + g);
            statement.bindString(4, car + carValue + g);
            statement.bindString(5, subtitle);
            statement.execute();
            statement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();

        try {
            copyDataBaseTemp();
        } catch (IOException e) {
            e.printStackTrace();
        }
        insertIntoHouseholdFromTemp();
        insertIntoHygieneFromTemp();
        insertIntoPharmacyFromTemp();
        insertIntoKidsFromTemp();
        insertIntoPetsFromTemp();
    }

    /**
     * Same lookup as info1BySubtitle without open() or close(), so the migration can call it once
     * per row on the connection its update statement uses. Returns an empty string when the
     * subtitle is missing; the next three methods do the same for info_2, info_3 and info_4.
     */
    private String info1BySubtitleForUpgrade(String subtitle, String category) {
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        // Called while the migration's own transaction is active, so this is a nested transaction
        // on the same connection and commits only with the outer one.
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_1}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_1));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();

        return result;
    }

    private String info2BySubtitleForUpgrade(String subtitle, String category) {
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_2}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_2));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();

        return result;
    }

    private String info3BySubtitleForUpgrade(String subtitle, String category) {
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_3}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_3));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();

        return result;
    }

    private String info4BySubtitleForUpgrade(String subtitle, String category) {
        setCategory(category);
        Cursor cursor = null;
        String result = "";
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE, new String[]{INFO_4}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            result = cursor.getString(cursor.getColumnIndex(INFO_4));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        cursor.close();

        return result;
    }

    /**
     * Copies the asset to products_temp.db beside the main file, giving an unedited copy to read
     * rows from; an existing file is overwritten, and the callers delete it when done.
     */
    private void copyDataBaseTemp() throws IOException {
        InputStream myInput = mContext.getAssets().open(DB_NAME);
        String outFileName = DB_FOLDER + "/products_temp.db";
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[DB_FILES_COPY_BUFFER_SIZE];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Reshapes the current language's food table and creates its six category tables in one
     * transaction, so an exception in any statement rolls all of them back. The food columns are
     * renamed by copying the rows into a temporary table, dropping and recreating the food table
     * with info_1 to info_4, and copying the rows back.
     */
    private void createTable() {
        mDb.beginTransaction();
        try {
            mDb.execSQL("create temporary table temp_table (subtitle text, info_1 text, info_2 " +
                    "text, info_3 text, info_4 text, price text, image_path text, " +
                    "description text);");
            // Maps calories to info_1, protein to info_2, fat to info_3 and carbohydrate to info_4
            // by their position in the select list.
            mDb.execSQL("insert into temp_table select subtitle, calories, protein, fat, " +
                    "carbohydrate, price, image_path, description from " + TABLE_PRODUCT + ";");
            mDb.execSQL("drop table " + TABLE_PRODUCT + ";");
            mDb.execSQL("create table " + TABLE_PRODUCT + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null);");
            // The copied-back rows get fresh rowids, since rowid is not part of the copy.
            mDb.execSQL("insert into " + TABLE_PRODUCT + " select " + SUBTITLE + ", " +
                    INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " + INFO_4 + ", " + PRICE +
                    ", " + IMAGE_PATH + ", " + DESCRIPTION + " from temp_table;");
            mDb.execSQL("drop table temp_table;");
            // Existing food rows receive the default, so every one of them has category food after
            // this step.
            mDb.execSQL("alter table " + TABLE_PRODUCT + " add column " + CATEGORY + " text default food not null");
            // Creating a table that already exists throws, so this can run once per language; each
            // category table carries its own category name as the column default.
            mDb.execSQL("create table " + TABLE_HOUSEHOLD + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default household not null);");
            mDb.execSQL("create table " + TABLE_HYGIENE + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default hygiene not null);");
            mDb.execSQL("create table " + TABLE_PHARMACY + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default pharmacy not null);");
            mDb.execSQL("create table " + TABLE_KIDS + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default kids not null);");
            mDb.execSQL("create table " + TABLE_PETS + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default pets not null);");
            mDb.execSQL("create table " + TABLE_OTHER + " (" + SUBTITLE + " text not null, " +
                    INFO_1 + " text not null, " + INFO_2 + " text not null, " + INFO_3 +
                    " text not null, " + INFO_4 + " text not null, " + PRICE + " text not null, " +
                    IMAGE_PATH + " text not null, " + DESCRIPTION + " text not null, " +
                    CATEGORY + " text default other not null);");
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Copies every household subtitle and its image path from the temp asset copy into the new
     * household table, with category "household". The table name comes from the static
     * TABLE_HOUSEHOLD, so the temp copy must hold a table of the same name. The hygiene, pharmacy
     * and kids methods below follow the same pattern for their tables.
     */
    private void insertIntoHouseholdFromTemp() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        // Nine placeholders and no rowid in the list, so SQLite assigns a rowid to each inserted
        // row.
        String insertItemsSQL = "insert into " + TABLE_HOUSEHOLD + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " +
                INFO_4 + ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " +
                CATEGORY + ")" + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        // The statement is compiled on mDb, so the inserts go to the main file while the names are
        // read through the temp connection.
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDBHousehold());
        for (String subtitle : arraySubtitle) {
            String imagePath = dbHelperTemp.imagePathBySubtitleFromTempDBHousehold(subtitle);
            sqLiteStatement.bindString(1, subtitle);
            // Positions 2 to 6 are info_1 to info_4 and price, bound to empty strings because
            // createTable declares those columns not null.
            sqLiteStatement.bindString(2, "");
            sqLiteStatement.bindString(3, "");
            sqLiteStatement.bindString(4, "");
            sqLiteStatement.bindString(5, "");
            sqLiteStatement.bindString(6, "");
            sqLiteStatement.bindString(7, imagePath);
            // Position 8 is description, also declared not null, so an empty string is stored.
            sqLiteStatement.bindString(8, "");
            sqLiteStatement.bindString(9, "household");
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        // Closing the helper closes both of its connections to the temp file.
        dbHelperTemp.close();
    }

    private void insertIntoHygieneFromTemp() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        String insertItemsSQL = "insert into " + TABLE_HYGIENE + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " +
                INFO_4 + ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " +
                CATEGORY + ")" + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDBHygiene());
        for (String subtitle : arraySubtitle) {
            String imagePath = dbHelperTemp.imagePathBySubtitleFromTempDBHygiene(subtitle);
            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.bindString(2, "");
            sqLiteStatement.bindString(3, "");
            sqLiteStatement.bindString(4, "");
            sqLiteStatement.bindString(5, "");
            sqLiteStatement.bindString(6, "");
            sqLiteStatement.bindString(7, imagePath);
            sqLiteStatement.bindString(8, "");
            sqLiteStatement.bindString(9, "hygiene");
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        dbHelperTemp.close();
    }

    private void insertIntoPharmacyFromTemp() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        String insertItemsSQL = "insert into " + TABLE_PHARMACY + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " +
                INFO_4 + ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " +
                CATEGORY + ")" + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDBPharmacy());
        for (String subtitle : arraySubtitle) {
            String imagePath = dbHelperTemp.imagePathBySubtitleFromTempDBPharmacy(subtitle);
            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.bindString(2, "");
            sqLiteStatement.bindString(3, "");
            sqLiteStatement.bindString(4, "");
            sqLiteStatement.bindString(5, "");
            sqLiteStatement.bindString(6, "");
            sqLiteStatement.bindString(7, imagePath);
            sqLiteStatement.bindString(8, "");
            sqLiteStatement.bindString(9, "pharmacy");
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        dbHelperTemp.close();
    }

    private void insertIntoKidsFromTemp() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        String insertItemsSQL = "insert into " + TABLE_KIDS + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " +
                INFO_4 + ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " +
                CATEGORY + ")" + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDBKids());
        for (String subtitle : arraySubtitle) {
            String imagePath = dbHelperTemp.imagePathBySubtitleFromTempDBKids(subtitle);
            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.bindString(2, "");
            sqLiteStatement.bindString(3, "");
            sqLiteStatement.bindString(4, "");
            sqLiteStatement.bindString(5, "");
            sqLiteStatement.bindString(6, "");
            sqLiteStatement.bindString(7, imagePath);
            sqLiteStatement.bindString(8, "");
            sqLiteStatement.bindString(9, "kids");
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        dbHelperTemp.close();
    }

    /**
     * Same as the household insert, except that the category text is looked up through
     * mContext.getString instead of being a literal, so it follows the resource value for the
     * current configuration.
     */
    private void insertIntoPetsFromTemp() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        String insertItemsSQL = "insert into " + TABLE_PETS + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " +
                INFO_4 + ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " +
                CATEGORY + ")" + "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDBPets());
        String category = mContext.getString(R.string.category_pets);
        for (String subtitle : arraySubtitle) {
            String imagePath = dbHelperTemp.imagePathBySubtitleFromTempDBPets(subtitle);
            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.bindString(2, "");
            sqLiteStatement.bindString(3, "");
            sqLiteStatement.bindString(4, "");
            sqLiteStatement.bindString(5, "");
            sqLiteStatement.bindString(6, "");
            sqLiteStatement.bindString(7, imagePath);
            sqLiteStatement.bindString(8, "");
            sqLiteStatement.bindString(9, category);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        dbHelperTemp.close();
    }

    /**
     * Left empty because the file is copied from assets instead of being built from SQL; the call
     * in createDataBase only creates the placeholder that copyDataBase overwrites.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * The migration runs on an AsyncTask, so this method returns before any table has changed. It
     * runs on an instance of its own, which opens its own connection into mDb, because every
     * upgrade step works through mDb; the caller's queries and close() leave it alone.
     * DataBaseUpgrade casts mContext to MainActivity, so an upgrade can only run when this helper
     * was built with that activity.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reached through openDataBase when the stored version is 1, so there oldVersion is 1 and
        // newVersion is 2.
        if (oldVersion < newVersion) {
            new AdapterDataBaseProducts(mContext).new DataBaseUpgrade().execute();
        }
    }

    /**
     * Rebuilds one category's table from a fresh asset copy: the table is dropped and recreated,
     * refilled with the asset's rows whose subtitles no local table holds, and the temp file is
     * deleted. Rows that were only in this table before the call are gone afterwards unless the
     * asset has them, and restored rows get new rowids.
     */
    void restoreDataBase(String category) throws IOException {
        open();
        setCategory(category);

        // Built the same way copyDataBaseTemp and DBHelperTemp build the path, so the delete below
        // removes the file they used.
        String tempDbPath = DB_FOLDER + "/products_temp.db";
        copyDataBaseTemp();

        mDb.beginTransaction();
        try {
            // Dropping a missing table throws, so the category table must exist before a restore;
            // the drop and the create commit together.
            mDb.execSQL("drop table " + TABLE + ";");
            // Unlike createTable, these columns have no not null rule and no category default, so
            // every restored row has to supply its category.
            mDb.execSQL("create table " + TABLE + " (" + SUBTITLE + " text, " + INFO_1 +
                    " text, " + INFO_2 + " text, " + INFO_3 + " text, " + INFO_4 + " text, " +
                    PRICE + " text, " + IMAGE_PATH + " text, " + DESCRIPTION + " text, " + CATEGORY + " text);");
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        insertIntoTableFromTempDB();
        // Deleted only after insertIntoTableFromTempDB has closed the temp helper's connections.
        File file = new File(tempDbPath);
        file.delete();

        close();
    }

    /**
     * Reads every subtitle of the temp copy's table of the same name, drops those already present
     * in any local table, and inserts the rest with all their columns. The target table was just
     * emptied, so a subtitle is skipped only when it now lives in another table. Example: temp
     * holds [Milk, Soap, Bread] and Soap sits in the household table, so only Milk and Bread are
     * inserted.
     */
    private void insertIntoTableFromTempDB() {
        DBHelperTemp dbHelperTemp = new DBHelperTemp(mContext);
        String insertItemsSQL = "insert into " + TABLE + "(" +
                SUBTITLE + ", " + INFO_1 + ", " + INFO_2 + ", " + INFO_3 + ", " + INFO_4 +
                ", " + PRICE + ", " + IMAGE_PATH + ", " + DESCRIPTION + ", " + CATEGORY + ")" +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement sqLiteStatement = mDb.compileStatement(insertItemsSQL);
        mDb.beginTransaction();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        // The subtitles come from the temp copy's table named by TABLE, which restoreDataBase set
        // through setCategory.
        Collections.addAll(arraySubtitle, dbHelperTemp.fromCursorToArraySubtitleFromTempDB());

        // Removing at i shifts the later items down, so i is stepped back to check the item that
        // moved into position i.
        for (int i = 0; i < arraySubtitle.size(); i++) {
            // This lookup runs on mDb inside the transaction opened above, as nested transactions.
            if (categoryBySubtitleForRestore(arraySubtitle.get(i)) != null) {
                arraySubtitle.remove(i);
                i--;
            }
        }

        for (String subtitle : arraySubtitle) {
            // Each column is fetched by a separate query on the temp file; a subtitle with no row
            // there would return the column name itself.
            String info1 = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "info_1");
            String info2 = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "info_2");
            String info3 = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "info_3");
            String info4 = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "info_4");
            String price = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "price");
            String imagePath = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "image_path");
            String description = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "description");
            String category = dbHelperTemp.valuesBySubtitleFromTempDB(subtitle, "category");

            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.bindString(2, info1);
            sqLiteStatement.bindString(3, info2);
            sqLiteStatement.bindString(4, info3);
            sqLiteStatement.bindString(5, info4);
            sqLiteStatement.bindString(6, price);
            sqLiteStatement.bindString(7, imagePath);
            sqLiteStatement.bindString(8, description);
            // The category comes from the temp row, so restored rows take the category the asset
            // gives them.
            sqLiteStatement.bindString(9, category);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
        dbHelperTemp.close();
    }

    /**
     * Same search order and result as categoryBySubtitle, but on the already open mDb and without
     * open() or close(), so it can run inside the restore's transaction without closing the
     * connection the insert statement uses.
     */
    private String categoryBySubtitleForRestore(String subtitle) {
        Cursor cursor = null;
        String category = null;
        mDb.beginTransaction();
        try {
            cursor = mDb.query(TABLE_PRODUCT, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        try {
            category = cursor.getString(cursor.getColumnIndex(CATEGORY));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_HOUSEHOLD, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_HYGIENE, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_KIDS, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_PHARMACY, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_PETS, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        if (category == null) {
            mDb.beginTransaction();
            try {
                cursor = mDb.query(TABLE_OTHER, new String[]{CATEGORY}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
            try {
                category = cursor.getString(cursor.getColumnIndex(CATEGORY));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return category;
    }

    /**
     * Decodes an image from the app's assets by path; a missing asset or read error yields null,
     * and BitmapFactory also returns null for a stream it cannot decode.
     */
    private static Bitmap getBitmapFromAsset(Context context, String imagePath) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        Bitmap bitmap = null;
        try {
            inputStream = assetManager.open(imagePath);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException ignored) {

        }

        return bitmap;
    }

    /**
     * Runs the migration off the main thread behind a spinner dialog. Both fields are set when the
     * task object is created inside onUpgrade, so the dialog is built for mContext before execute
     * runs.
     */
    private class DataBaseUpgrade extends AsyncTask<Void, Void, Void> {
        MainActivity mainActivity = (MainActivity) mContext;
        ProgressDialog progressDialog = new ProgressDialog(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Locked here and unlocked in onPostExecute, so the orientation stays fixed for the
            // whole migration.
            mainActivity.lockScreenOrientation();

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(mContext.getString(R.string.please_wait_db_updating));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Opened by path as openDataBase does, so the migration's statements do not run on the
            // helper connection whose getReadableDatabase call led to onUpgrade.
            mDb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            // Both languages are migrated in one pass, Russian first and then English. Each pass
            // repoints the static table names, so they are left on the English tables until the
            // next constructor call; the lock keeps any constructor from repointing them meanwhile.
            synchronized (AdapterDataBaseProducts.class) {
                upgradeDbRu();
                upgradeDbEn();

                // Writing DB_VERSION marks the file as migrated, so the next openDataBase sees 2
                // and does not start another run.
                mDb.setVersion(DB_VERSION);
            }

            // The temp copy written by the migration passes is no longer needed; the result of
            // delete is ignored.
            String tempDbPath = DB_FOLDER + "/products_temp.db";
            File file = new File(tempDbPath);
            file.delete();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mainActivity.unlockScreenOrientation();

            // The dialog shows the done text for 1000 ms before it is hidden; the Handler is made
            // on the main thread, where onPostExecute runs, so the hide runs there too.
            progressDialog.setMessage(mContext.getString(R.string.done));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.hide();
                }
            }, 1000);
            // Closes the connection the migration worked through.
            close();
        }
    }

    /**
     * Second helper over products_temp.db in the same folder, used to read unedited rows from the
     * asset copy. Its queries use the outer class's static table names, so they see the current
     * language's tables and, in the generic methods, the table last chosen by setCategory.
     */
    private class DBHelperTemp extends SQLiteOpenHelper {
        private SQLiteDatabase mDbTemp;

        DBHelperTemp(Context context) {
            // Uses the same DB_VERSION as the main helper; both callbacks below are empty, so no
            // version handling happens for the temp file.
            super(context, "products_temp.db", null, DB_VERSION);
            // Opens or creates the file through the helper before opening mDbTemp by path, so a
            // missing temp file becomes an empty one rather than an open error.
            getReadableDatabase();
            mDbTemp = SQLiteDatabase.openDatabase(DB_FOLDER + "/" + "products_temp.db", null, SQLiteDatabase.OPEN_READWRITE);
        }

        /**
         * Closes the temp file's own connection as well as the helper's.
         */
        @Override
        public synchronized void close() {
            mDbTemp.close();
            super.close();
        }

        /**
         * Lists every subtitle of TABLE in the temp copy, in query order; the restore uses it to
         * know which rows it may bring back.
         */
        private String[] fromCursorToArraySubtitleFromTempDB() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        /**
         * Returns the named column of the first temp row with the subtitle. The chain of ifs maps
         * the requested name onto one of the known column constants, and an unknown name leaves
         * parameter null. When no row matches, result still holds the column name passed in, so
         * that name is returned.
         */
        private String valuesBySubtitleFromTempDB(String subtitle, String result) {
            String parameter = null;
            Cursor cursor = null;
            if (result.equals(INFO_1)) {
                parameter = INFO_1;
            }
            if (result.equals(INFO_2)) {
                parameter = INFO_2;
            }
            if (result.equals(INFO_3)) {
                parameter = INFO_3;
            }
            if (result.equals(INFO_4)) {
                parameter = INFO_4;
            }
            if (result.equals(PRICE)) {
                parameter = PRICE;
            }
            if (result.equals(IMAGE_PATH)) {
                parameter = IMAGE_PATH;
            }
            if (result.equals(DESCRIPTION)) {
                parameter = DESCRIPTION;
            }
            if (result.equals(CATEGORY)) {
                parameter = CATEGORY;
            }
            try {
                cursor = mDbTemp.query(TABLE, new String[]{parameter}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {

                try {
                    result = cursor.getString(cursor.getColumnIndex(parameter));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return result;
        }

        /**
         * Lists the household subtitles of the temp copy for insertIntoHouseholdFromTemp; the
         * hygiene, pharmacy, kids and pets methods below do the same for their tables.
         */
        private String[] fromCursorToArraySubtitleFromTempDBHousehold() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE_HOUSEHOLD, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        /**
         * Returns the image path of the first household row with the subtitle in the temp copy, or
         * null when none matches; the hygiene, pharmacy, kids and pets versions below behave the
         * same.
         */
        private String imagePathBySubtitleFromTempDBHousehold(String subtitle) {
            Cursor cursor = null;
            String imagePath = null;
            try {
                cursor = mDbTemp.query(TABLE_HOUSEHOLD, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return imagePath;
        }

        private String[] fromCursorToArraySubtitleFromTempDBHygiene() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE_HYGIENE, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        private String imagePathBySubtitleFromTempDBHygiene(String subtitle) {
            Cursor cursor = null;
            String imagePath = null;
            try {
                cursor = mDbTemp.query(TABLE_HYGIENE, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return imagePath;
        }

        private String[] fromCursorToArraySubtitleFromTempDBPharmacy() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE_PHARMACY, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        private String imagePathBySubtitleFromTempDBPharmacy(String subtitle) {
            Cursor cursor = null;
            String imagePath = null;
            try {
                cursor = mDbTemp.query(TABLE_PHARMACY, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return imagePath;
        }

        private String[] fromCursorToArraySubtitleFromTempDBKids() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE_KIDS, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        private String imagePathBySubtitleFromTempDBKids(String subtitle) {
            Cursor cursor = null;
            String imagePath = null;
            try {
                cursor = mDbTemp.query(TABLE_KIDS, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return imagePath;
        }

        private String[] fromCursorToArraySubtitleFromTempDBPets() {
            Cursor cursor = null;
            mDbTemp.beginTransaction();
            try {
                cursor = mDbTemp.query(TABLE_PETS, new String[]{SUBTITLE}, null, null, null, null, null);
                mDbTemp.setTransactionSuccessful();
            } finally {
                mDbTemp.endTransaction();
            }
            String[] result = new String[cursor.getCount()];
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String row = cursor.getString(cursor.getColumnIndex(SUBTITLE));
                result[i] = row;
                cursor.moveToNext();
            }
            cursor.close();

            return result;
        }

        private String imagePathBySubtitleFromTempDBPets(String subtitle) {
            Cursor cursor = null;
            String imagePath = null;
            try {
                cursor = mDbTemp.query(TABLE_PETS, new String[]{IMAGE_PATH}, SUBTITLE + " = ?", new String[]{subtitle}, null, null, null);
                cursor.moveToFirst();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (cursor != null) {
                try {
                    imagePath = cursor.getString(cursor.getColumnIndex(IMAGE_PATH));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            return imagePath;
        }

        /**
         * Nothing is built here; the tables come from the asset copy written by copyDataBaseTemp.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}

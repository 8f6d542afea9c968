/*
 * Stores shopping lists in one local SQLite file with three tables. main holds one row per list
 * (title, qty, price), items holds each list's entries keyed by title and subtitle, and favorite
 * holds favorite entries. Most methods open a fresh DatabaseHelper, run one statement inside a
 * transaction, close the helper and return plain values or arrays, so callers never hold a cursor.
 * The column readers that take no argument filter by mTitle, so setTitle must run before them.
 * arrayBitmapsByTitle also loads preview images from assets or external storage and writes a
 * working image path back.
 */
package com.telrario.go2shop;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class AdapterDataBase {

    /**
     * Replaced on every open(). close() closes whichever helper was made last, and mDb then refers
     * to a closed database until the next open().
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Used to build each helper, to read the favorite title string resource and to open assets.
     */
    private final Context mContext;

    /**
     * File name given to SQLiteOpenHelper. The file is created in the app's database directory on
     * the first getWritableDatabase call.
     */
    private static final String DB_NAME = "database.db";
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    /**
     * Relative to the external storage root. arrayBitmapsByTitle joins root + this + image path,
     * so it has to begin and end with a slash.
     */
    private static final String MEDIA_STORAGE = "/Android/data/com.telrario.go2shop/media/";

    // Main
    private static final String DB_TABLE_MAIN = "main";

    private static final String KEY_TITLE_MAIN = "title";
    private static final String KEY_QTY_MAIN = "qty";
    private static final String KEY_PRICE_MAIN = "price";

    /**
     * All main columns are text, so qty and price are stored and returned as strings. No key is
     * declared, so rows are addressed through SQLite's implicit rowid.
     */
    private static final String DB_CREATE_MAIN = "create table " + DB_TABLE_MAIN
            + "(" + KEY_TITLE_MAIN + " text, " + KEY_QTY_MAIN + " text, "
            + KEY_PRICE_MAIN + " text)";

    /**
     * rowid is SQLite's built-in row key, not a declared column. Writing it in an insert or update
     * sets the key itself, and no two rows of a table can share one.
     */
    private static final String ROW_ID_MAIN = "rowid";

    // Items
    private static final String DB_TABLE_ITEMS = "items";

    private static final String KEY_TITLE_ITEMS = "title";
    private static final String KEY_SUBTITLE_ITEMS = "subtitle";
    private static final String KEY_QTY_ITEMS = "qty";
    private static final String KEY_VALUE_ITEMS = "value";
    private static final String KEY_PRICE_ITEMS = "price";
    private static final String KEY_IMAGE_PATH_ITEMS = "image_path";
    private static final String KEY_STRIKE_ITEMS = "strike";

    /**
     * strike is the only integer column. It is read with getInt, so a NULL strike comes back as 0.
     */
    private static final String DB_CREATE_ITEMS = "create table " + DB_TABLE_ITEMS
            + "(" + KEY_TITLE_ITEMS + " text, " + KEY_SUBTITLE_ITEMS + " text, "
            + KEY_QTY_ITEMS + " text, " + KEY_VALUE_ITEMS + " text, "
            + KEY_PRICE_ITEMS + " text, " + KEY_IMAGE_PATH_ITEMS + " text, "
            + KEY_STRIKE_ITEMS + " integer)";

    private static final String ROW_ID_ITEMS = "rowid";

    // Favorite
    private static final String DB_TABLE_FAVORITE = "favorite";

    private static final String KEY_TITLE_FAVORITE = "title";
    private static final String KEY_SUBTITLE_FAVORITE = "subtitle";
    private static final String KEY_QTY_FAVORITE = "qty";
    private static final String KEY_VALUE_FAVORITE = "value";
    private static final String KEY_PRICE_FAVORITE = "price";
    private static final String KEY_IMAGE_PATH_FAVORITE = "image_path";

    /**
     * favorite has the same columns as items except strike.
     */
    private static final String DB_CREATE_FAVORITE = "create table " + DB_TABLE_FAVORITE
            + "(" + KEY_TITLE_FAVORITE + " text, " + KEY_SUBTITLE_FAVORITE + " text, "
            + KEY_QTY_FAVORITE + " text, " + KEY_VALUE_FAVORITE + " text, "
            + KEY_PRICE_FAVORITE + " text, " + KEY_IMAGE_PATH_FAVORITE + " text)";

    private static final String ROW_ID_FAVORITE = "rowid";

    /**
     * Current list title used as the filter by the no-argument main and items readers. It is null
     * until setTitle is called.
     */
    private String mTitle;

    /**
     * Raising this number makes onUpgrade drop and recreate every table, discarding all stored
     * lists.
     */
    private static final int DB_VERSION = 1;

    /**
     * Chooses which list the parameterless readers filter on; the database is not touched.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Opens a new connection and hands it out still open. The caller closes it with close() and
     * can run the CopySelected lookups on it meanwhile.
     */
    SQLiteDatabase getDb() {
        open();
        return mDb;
    }

    /**
     * Creates the three tables when the database file is first opened.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_MAIN);
            db.execSQL(DB_CREATE_ITEMS);
            db.execSQL(DB_CREATE_FAVORITE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped before being recreated, so an upgrade keeps no old rows. IF
            // EXISTS lets the drop run even when a table is absent.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_MAIN);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_ITEMS);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_FAVORITE);
            onCreate(db);
        }

    }

    /**
     * Only stores the context; no database is opened until a method calls open().
     */
    AdapterDataBase(Context context) {
        mContext = context;
    }

    /**
     * Returns up to four preview bitmaps for the entries of the list with this title, in cursor
     * order, skipping entries whose image can't be loaded. Each subtitle's stored path is tried as
     * an asset under media/ and then as a file under external storage. If both fail, a path from
     * AdapterDataBaseProducts is tried as an asset and, when it loads, saved back to items.
     * Example: six entries where entries 1 and 3 have no image yield bitmaps from entries 2, 4, 5
     * and 6.
     */
    ArrayList<Bitmap> arrayBitmapsByTitle(String title) {

        // Built once and reused for every fallback lookup in the loop.
        AdapterDataBaseProducts adapterDataBaseProducts = new AdapterDataBaseProducts(mContext);

        ArrayList<Bitmap> arrayBitmaps = new ArrayList<>();
        Cursor cursor;

        open();
        mDb.beginTransaction();

        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_SUBTITLE_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{title},
                    null, null, null);
            // Positions on the first row while still inside the transaction. An empty result
            // leaves the cursor before the first row.
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();

        // Ends after four bitmaps or when the cursor runs past its last row, whichever happens
        // first.
        while (arrayBitmaps.size() < 4) {

            Bitmap bitmap = null;
            // External storage root, used only by the file fallback below.
            String pathToFile = Environment.getExternalStorageDirectory().toString();

            String subtitle;
            try {
                // Past the last row, or on an empty result, getString throws
                // CursorIndexOutOfBoundsException. That exception is the loop's end-of-data
                // signal.
                subtitle = cursor.getString(cursor.getColumnIndexOrThrow(KEY_SUBTITLE_ITEMS));
            } catch (CursorIndexOutOfBoundsException e) {
                break;
            }

            // Opens and closes its own connection for each entry.
            String imagePath = imagePathBySubtitleItems(subtitle);

            // A null or empty stored path skips every loading attempt, including the catalog
            // fallback, so this entry adds no bitmap.
            if (imagePath != null && !imagePath.equals("")) {

                // Assets are tried first. A missing asset yields null rather than an exception.
                bitmap = getBitmapFromAsset(mContext, "media/" + imagePath);

                if (bitmap == null) {
                    // Example: imagePath "x.png" resolves to <external storage
                    // root>/Android/data/com.telrario.go2shop/media/x.png.
                    File f = new File(pathToFile + MEDIA_STORAGE + imagePath);

                    if (f.exists()) {
                        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    }
                }

                // Reached only when both attempts with the stored path have failed.
                if (bitmap == null) {

                    String categoryOfProduct = adapterDataBaseProducts.categoryBySubtitle(subtitle);

                    // If this returns null, the concatenation below yields media/null, which fails
                    // to open and leaves bitmap null.
                    imagePath = adapterDataBaseProducts.imagePathBySubtitle(subtitle, categoryOfProduct);

                    bitmap = getBitmapFromAsset(mContext, "media/" + imagePath);

                    // Only a path that actually loaded is written back, so later calls succeed on
                    // the first try. updateImagePathBySubtitleItems changes every items row with
                    // this subtitle, in any list.
                    if (bitmap != null) {
                        updateImagePathBySubtitleItems(subtitle, imagePath);
                    }
                }

            }

            if (bitmap != null) {
                arrayBitmaps.add(bitmap);
            }

            // The cursor advances even when no bitmap was added, so entries without images don't
            // stall the loop.
            cursor.moveToNext();
        }

        cursor.close();
        close();

        return arrayBitmaps;
    }

    /**
     * Decodes an asset into a bitmap. Returns null when the asset can't be opened or its data
     * isn't a decodable image, so callers test for null instead of catching.
     */
    private static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream is;
        Bitmap bitmap = null;
        try {
            is = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            // nothing to do
        }

        return bitmap;
    }

    // Main
    void vacuumMain() {
        // Runs outside any transaction, since SQLite refuses VACUUM inside one. SQLite reads the
        // word after VACUUM as a schema name, and main is the name of the primary schema, so the
        // whole database file is compacted rather than one table.
        open();
        mDb.execSQL("VACUUM " + DB_TABLE_MAIN);
        close();
    }

    void createMain(String title, String qty, String price) {
        // Adds a list row with rowid 0. Because rowid is unique, this works only while no row
        // already holds 0. Otherwise insert returns -1 without throwing, and nothing is added even
        // though the transaction is still marked successful.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_MAIN, 0);
        cv.put(KEY_TITLE_MAIN, title);
        cv.put(KEY_QTY_MAIN, qty);
        cv.put(KEY_PRICE_MAIN, price);

        mDb.beginTransaction();
        try {
            mDb.insert(DB_TABLE_MAIN, null, cv);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void insertMain(int rowId, String title, String qty, String price) {
        // Same as createMain but with a caller-chosen rowid. A rowid already in use makes insert
        // return -1 and leaves the table unchanged.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_MAIN, rowId);
        cv.put(KEY_TITLE_MAIN, title);
        cv.put(KEY_QTY_MAIN, qty);
        cv.put(KEY_PRICE_MAIN, price);

        mDb.beginTransaction();
        try {
            mDb.insert(DB_TABLE_MAIN, null, cv);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateQtyAndPriceMain(String title, String qty, String price) {
        // Updates every main row whose title equals the argument; the schema doesn't make titles
        // unique, so duplicates all change. No match is not an error.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_QTY_MAIN, qty);
        cv.put(KEY_PRICE_MAIN, price);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_MAIN, cv, KEY_TITLE_MAIN + " = ?", new String[]{title});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateTitleMain(String oldTitle, String title) {
        // Renames a list in main only. Entries are tied to lists purely by title text, so
        // updateTitleItems must be called too to keep them attached.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE_MAIN, title);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_MAIN, cv, KEY_TITLE_MAIN + " = ?", new String[]{oldTitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateTitleItems(String oldTitle, String title) {
        // Moves every entry of oldTitle to title. Entries already under title stay, so the two
        // sets merge.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE_ITEMS, title);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_TITLE_ITEMS + " = ?", new String[]{oldTitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateRowIdMain(int rowId, String title) {
        // Sets the rowid of the list row with this title. If another row already holds that rowid,
        // the update throws a constraint exception; the finally block ends the transaction without
        // committing, and the exception leaves the method.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_MAIN, rowId);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_MAIN, cv, KEY_TITLE_MAIN + " = ?", new String[]{title});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void deleteByTitleMain(String title) {
        // Deletes the list row only. Its entries in items remain until deleteByTitleItems is
        // called with the same title.
        open();
        mDb.beginTransaction();
        try {
            mDb.delete(DB_TABLE_MAIN, KEY_TITLE_MAIN + " = ?", new String[]{title});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    //From cursor to array
    String[] fromCursorToArrayTitlePopup() {
        // Returns every list title in main, in the order the unfiltered query yields them. An
        // empty table gives an empty array, and mTitle plays no part.
        open();
        Cursor cursor = getAllData();

        String[] titles = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_TITLE_MAIN);
        // The bound comes from getCount, so the moveToNext after the last row does no harm. A row
        // with a NULL title puts null in the array.
        for (int i = 0; i < cursor.getCount(); i++) {
            String title = cursor.getString(index);
            titles[i] = title;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return titles;
    }

    String[] fromCursorToArrayTitleMain() {
        // Builds the same all-titles array as fromCursorToArrayTitlePopup, in the same way.
        open();
        Cursor cursor = getAllData();

        String[] titles = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_TITLE_MAIN);
        for (int i = 0; i < cursor.getCount(); i++) {
            String title = cursor.getString(index);
            titles[i] = title;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return titles;
    }

    String[] fromCursorToArrayAllTitles() {
        open();
        Cursor cursor = getAllData();

        // One extra slot: index 0 holds the favorite list's display title from resources, and list
        // titles follow. Example: main rows A and B give [favorite title, A, B]; an empty main
        // gives just [favorite title].
        String[] titles = new String[cursor.getCount() + 1];
        titles[0] = mContext.getString(R.string.title_favorite);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_TITLE_MAIN);
        // i starts at 1, so cursor row i-1 fills slot i.
        for (int i = 1; i < titles.length; i++) {
            String title = cursor.getString(index);
            titles[i] = title;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return titles;
    }

    /**
     * Needs mDb already open; each caller here calls open() first. Returns every column of every
     * main row, and the caller closes the cursor.
     */
    private Cursor getAllData() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, null, null, null, null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayQtyMain() {
        // Returns the qty of the main rows titled mTitle: usually one element, none if no list has
        // that title.
        open();
        Cursor cursor = getAllDataQtyMain();

        String[] quantities = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_QTY_MAIN);
        for (int i = 0; i < cursor.getCount(); i++) {
            String quantity = cursor.getString(index);
            quantities[i] = quantity;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return quantities;
    }

    /**
     * Filters by mTitle, so setTitle must have supplied a non-null value. A null selection
     * argument is rejected when the query binds it.
     */
    private Cursor getAllDataQtyMain() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, new String[]{KEY_QTY_MAIN},
                    KEY_TITLE_MAIN + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayPriceMain() {
        // Price counterpart of fromCursorToArrayQtyMain, filtered by mTitle the same way.
        open();
        Cursor cursor = getAllDataPriceMain();

        String[] prices = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_PRICE_MAIN);
        for (int i = 0; i < cursor.getCount(); i++) {
            String price = cursor.getString(index);
            prices[i] = price;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return prices;
    }

    private Cursor getAllDataPriceMain() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, new String[]{KEY_PRICE_MAIN},
                    KEY_TITLE_MAIN + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    // Get data from main DB
    int rowIdByTitleMain(String title) {

        // Looks up the rowid of the first main row with this title and returns 0 when none
        // matches. 0 is also the rowid createMain stores, so a 0 result fits both cases.
        Cursor cursor;
        open();

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, new String[]{ROW_ID_MAIN},
                    KEY_TITLE_MAIN + " = ?", new String[]{title},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        int rowId = 0;
        try {
            // With no matching row the cursor sits before the first row, and getInt throws
            // CursorIndexOutOfBoundsException. That is a subclass of IndexOutOfBoundsException, so
            // it is caught here and 0 is returned.
            rowId = cursor.getInt(cursor.getColumnIndex(ROW_ID_MAIN));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return rowId;
    }

    String qtyByTitleMain(String title) {

        // Returns the qty of the first main row with this title, or null when none matches; the
        // failed read is caught as in rowIdByTitleMain.
        Cursor cursor;
        open();

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, new String[]{KEY_QTY_MAIN},
                    KEY_TITLE_MAIN + " = ?", new String[]{title},
                    null, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String qty = null;
        try {
            qty = cursor.getString(cursor.getColumnIndex(KEY_QTY_MAIN));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return qty;
    }

    String priceByTitleMain(String title) {

        // Returns the price of the first main row with this title, or null when there is none.
        Cursor cursor;
        open();

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_MAIN, new String[]{KEY_PRICE_MAIN},
                    KEY_TITLE_MAIN + " = ?", new String[]{title},
                    null, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String price = null;
        try {
            price = cursor.getString(cursor.getColumnIndex(KEY_PRICE_MAIN));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return price;
    }

    // Items
    void vacuumItems() {
        // A plain VACUUM compacts the whole database file, main and favorite included, not just
        // items. It has to run outside a transaction.
        open();
        mDb.execSQL("VACUUM");
        close();
    }

    void createItems(String title, String subtitle, String qty, String value, String price,
                     String image_path, int strike) {
        // Inserts an entry and lets SQLite choose its rowid, normally one more than the largest in
        // use, or 1 in an empty table. Null arguments are stored as NULL.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_TITLE_ITEMS, title);
        cv.put(KEY_SUBTITLE_ITEMS, subtitle);
        cv.put(KEY_QTY_ITEMS, qty);
        cv.put(KEY_VALUE_ITEMS, value);
        cv.put(KEY_PRICE_ITEMS, price);
        cv.put(KEY_IMAGE_PATH_ITEMS, image_path);
        cv.put(KEY_STRIKE_ITEMS, strike);

        mDb.beginTransaction();
        try {
            mDb.insert(DB_TABLE_ITEMS, null, cv);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void insertItems(int rowId, String title, String subtitle, String qty, String value, String price,
                     String image_path, int strike) {
        // Inserts an entry with a caller-chosen rowid through a compiled statement. bindString
        // rejects null with IllegalArgumentException, so title, subtitle, qty, value and price
        // must be non-null; only image_path may be null.
        open();

        String sql = "INSERT INTO items (" + ROW_ID_ITEMS + ", " + KEY_TITLE_ITEMS + ", "
                + KEY_SUBTITLE_ITEMS + ", " + KEY_QTY_ITEMS + ", " + KEY_VALUE_ITEMS + ", "
                + KEY_PRICE_ITEMS + ", " + KEY_IMAGE_PATH_ITEMS + ", " + KEY_STRIKE_ITEMS +
                ") values (?, ?, ?, ?, ?, ?, ?, ?);";

        // Compiled before the transaction starts. It is closed in the finally block whether or not
        // execute succeeds.
        SQLiteStatement statement = mDb.compileStatement(sql);

        mDb.beginTransaction();
        try {
            statement.bindLong(1, rowId);
            statement.bindString(2, title);
            statement.bindString(3, subtitle);
            statement.bindString(4, qty);
            statement.bindString(5, value);
            statement.bindString(6, price);
            // Leaving slot 7 unbound makes SQLite insert NULL for image_path.
            if (image_path != null) {
                statement.bindString(7, image_path);
            }
            statement.bindLong(8, strike);
            // A rowid already in use raises a constraint exception here. The finally block then
            // ends the transaction without success, which rolls it back, closes the statement and
            // the connection, and lets the exception reach the caller.
            statement.execute();
            statement.clearBindings();

            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            statement.close();
            // close() sits in finally here, so the connection is closed even when execute throws.
            close();
        }
    }

    void updateByOldSubtitleItems(String title, String oldSubtitle, String subtitle, String qty, String value,
                                  String price, String image_path, int strike) {
        // Rewrites every column except title for the entries in list title whose subtitle is
        // oldSubtitle. Passing the same value as oldSubtitle and subtitle edits in place, and a
        // null image_path clears the stored path.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_SUBTITLE_ITEMS, subtitle);
        cv.put(KEY_QTY_ITEMS, qty);
        cv.put(KEY_VALUE_ITEMS, value);
        cv.put(KEY_PRICE_ITEMS, price);
        cv.put(KEY_IMAGE_PATH_ITEMS, image_path);
        cv.put(KEY_STRIKE_ITEMS, strike);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_TITLE_ITEMS + " = ? and " + KEY_SUBTITLE_ITEMS
                    + " = ?", new String[]{title, oldSubtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateByOldSubtitleFromFragmentEditItems(String subtitleEdited, String subtitle, String price,
                                                  String imagePath) {
        // Matches on subtitle alone, so the new subtitle, price and image path apply to that entry
        // in every list holding it. qty, value and strike are left as they are.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_SUBTITLE_ITEMS, subtitle);
        cv.put(KEY_PRICE_ITEMS, price);
        cv.put(KEY_IMAGE_PATH_ITEMS, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_SUBTITLE_ITEMS + " = ?",
                    new String[]{subtitleEdited});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateBySubtitleFromFragmentEditItems(String subtitle, String price, String imagePath) {
        // Like the method above but keeps the subtitle. Every list's entry with this subtitle is
        // still changed.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_PRICE_ITEMS, price);
        cv.put(KEY_IMAGE_PATH_ITEMS, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_SUBTITLE_ITEMS + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updatePriceBySubtitleItems(String subtitle, String price) {
        // Sets the price on every items row with this subtitle, across all lists.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_PRICE_ITEMS, price);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_SUBTITLE_ITEMS + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateImagePathBySubtitleItems(String subtitle, String imagePath) {
        // arrayBitmapsByTitle uses this to store a catalog image path. The change reaches every
        // list that contains the subtitle.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_IMAGE_PATH_ITEMS, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_SUBTITLE_ITEMS + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateRowIdItems(int rowId, String title, String subtitle) {
        // Gives entry (title, subtitle) a new rowid. As with updateRowIdMain, the target rowid
        // must be free or the update throws; fromCursorToArrayRowIdItems reads the new values
        // back.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_ITEMS, rowId);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_TITLE_ITEMS + " = ? and "
                    + KEY_SUBTITLE_ITEMS + " = ?", new String[]{title, subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateStrikeBySubtitleItems(String title, String subtitle, int strike) {
        // Sets strike for one entry of one list. Other lists holding the same subtitle keep their
        // own value.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_STRIKE_ITEMS, strike);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_TITLE_ITEMS + " = ? and "
                    + KEY_SUBTITLE_ITEMS + " = ?", new String[]{title, subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateRowIdAndStrikeItems(int rowId, String title, String subtitle, int strike) {
        // Changes rowid and strike in a single statement, so both change or neither does.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_ITEMS, rowId);
        cv.put(KEY_STRIKE_ITEMS, strike);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, KEY_TITLE_ITEMS + " = ? and "
                    + KEY_SUBTITLE_ITEMS + " = ?", new String[]{title, subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateAllQtyItems() {
        // Resets qty to the string 1 on every items row of every list, not only mTitle's.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_QTY_ITEMS, "1");

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_ITEMS, cv, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void deleteBySubtitleItems(String title, String subtitle) {
        // Deletes the matching entries of one list. If the subtitle appears twice in that list,
        // both rows go.
        open();
        mDb.beginTransaction();
        try {
            mDb.delete(DB_TABLE_ITEMS, KEY_TITLE_ITEMS + " = ? and " + KEY_SUBTITLE_ITEMS +
                    " = ?", new String[]{title, subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    void deleteByTitleItems(String title) {
        // Removes every entry of a list. Pair it with deleteByTitleMain to remove the list
        // completely.
        open();
        mDb.beginTransaction();
        try {
            mDb.delete(DB_TABLE_ITEMS, KEY_TITLE_ITEMS + " = ?", new String[]{title});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    // From cursor to array

    String[] fromCursorToArraySubtitleItems() {
        // Returns the subtitles of list mTitle. The qty, value, price, image path, strike and
        // rowid readers below each run their own query with the same filter and no ORDER BY, so
        // code that pairs these arrays by index relies on SQLite returning rows in the same order
        // each time.
        open();
        Cursor cursor = getAllDataSubtitle();

        String[] subtitles = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_SUBTITLE_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            String subtitle = cursor.getString(index);
            subtitles[i] = subtitle;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return subtitles;
    }

    /**
     * Needs an open mDb and a non-null mTitle; the caller closes the returned cursor.
     */
    private Cursor getAllDataSubtitle() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_SUBTITLE_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayQtyItems() {
        // Quantities of list mTitle, as the stored strings.
        open();
        Cursor cursor = getAllDataQtyItems();

        String[] quantities = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_QTY_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            String quantity = cursor.getString(index);
            quantities[i] = quantity;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return quantities;
    }

    private Cursor getAllDataQtyItems() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_QTY_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayValueItems() {
        // Value column of list mTitle, one string per entry.
        open();
        Cursor cursor = getAllDataValueItems();

        String[] values = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_VALUE_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            String value = cursor.getString(index);
            values[i] = value;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return values;
    }

    private Cursor getAllDataValueItems() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_VALUE_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayPriceItems() {
        // Prices of list mTitle, as strings.
        open();
        Cursor cursor = getAllDataPriceItems();

        String[] prices = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_PRICE_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            String price = cursor.getString(index);
            prices[i] = price;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return prices;
    }

    private Cursor getAllDataPriceItems() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_PRICE_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayImagePathItems() {
        // Image paths of list mTitle. Entries stored without a path give null elements.
        open();
        Cursor cursor = getAllDataImagePath();

        String[] imagePath = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_IMAGE_PATH_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            String valueImagePath = cursor.getString(index);
            imagePath[i] = valueImagePath;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return imagePath;
    }

    private Cursor getAllDataImagePath() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_IMAGE_PATH_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    Integer[] fromCursorToArrayStrikeItems() {
        // Strike flags of list mTitle as boxed integers. getInt turns a NULL strike into 0.
        open();
        Cursor cursor = getAllDataStrike();

        Integer[] strike = new Integer[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_STRIKE_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            int value = cursor.getInt(index);
            strike[i] = value;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return strike;
    }

    private Cursor getAllDataStrike() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_STRIKE_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    Integer[] fromCursorToArrayRowIdItems() {
        // Rowids of list mTitle, the values set by insertItems and the updateRowId methods.
        open();
        Cursor cursor = getAllDataRowId();

        Integer[] rowId = new Integer[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(ROW_ID_ITEMS);
        for (int i = 0; i < cursor.getCount(); i++) {
            int value = cursor.getInt(index);
            rowId[i] = value;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return rowId;
    }

    private Cursor getAllDataRowId() {
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{ROW_ID_ITEMS},
                    KEY_TITLE_ITEMS + " = ?", new String[]{mTitle},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    // Get data from items DB
    String priceBySubtitleItems(String subtitle) {
        // Returns the price of the first items row with this subtitle, from any list, or the
        // string 0 when none matches. A matching row whose price is NULL yields null.
        open();
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_PRICE_ITEMS},
                    KEY_SUBTITLE_ITEMS + " = ?", new String[]{subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String price = "0";
        try {
            price = cursor.getString(cursor.getColumnIndex(KEY_PRICE_ITEMS));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return price;
    }

    String imagePathBySubtitleItems(String subtitle) {
        // Returns the image path of the first items row with this subtitle, from any list, or null
        // when nothing matches or the path is NULL. arrayBitmapsByTitle calls it once per entry.
        open();
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_IMAGE_PATH_ITEMS},
                    KEY_SUBTITLE_ITEMS + " = ?", new String[]{subtitle},
                    null, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String image_path = null;
        try {
            image_path = cursor.getString(cursor.getColumnIndex(KEY_IMAGE_PATH_ITEMS));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return image_path;
    }

    // Uses the database already opened by the caller and leaves it open
    String imagePathBySubtitleForCopySelectedItems(String subtitle) {
        // open() is never called, so mDb must still be open, for example after getDb(). Several of
        // these lookups can then share one connection.
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_IMAGE_PATH_ITEMS},
                    KEY_SUBTITLE_ITEMS + " = ?", new String[]{subtitle},
                    null, null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String image_path = null;
        try {
            image_path = cursor.getString(cursor.getColumnIndex(KEY_IMAGE_PATH_ITEMS));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        return image_path;
    }

    int rowIdBySubtitleItems(String title, String subtitle) {
        // Returns the rowid of entry (title, subtitle), or 0 when no such entry exists.
        open();

        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_ITEMS, new String[]{ROW_ID_ITEMS},
                    KEY_TITLE_ITEMS + " = ? and "
                            + KEY_SUBTITLE_ITEMS + " = ?", new String[]{title, subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        int rowId = 0;
        try {
            rowId = cursor.getInt(cursor.getColumnIndex(ROW_ID_ITEMS));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return rowId;
    }

    // Get titles
    String[] fromCursorToArrayTitlesBySubtitle(String subtitle) {
        // Returns the title of every list holding this subtitle, one element per matching row, so
        // a list holding it twice appears twice. Unlike the other readers, this query runs without
        // a transaction.
        open();

        Cursor cursor = mDb.query(DB_TABLE_ITEMS, new String[]{KEY_TITLE_ITEMS},
                KEY_SUBTITLE_ITEMS + " = ?", new String[]{subtitle},
                null, null, null, null);

        String[] titles = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_TITLE_ITEMS);
        // The bound is the array length, which equals getCount.
        for (int i = 0; i < titles.length; i++) {
            String title = cursor.getString(index);
            titles[i] = title;
            cursor.moveToNext();
        }

        cursor.close();

        close();

        return titles;
    }

    // Favorite
    void vacuumFavorite() {
        open();
        // The same whole-file VACUUM as vacuumItems.
        mDb.execSQL("VACUUM");
        close();
    }

    void insertFavorite(int rowId, String title, String subtitle, String qty, String value, String price,
                        String image_path) {
        // Inserts a favorite with a caller-chosen rowid; if that rowid is taken, insert returns -1
        // and nothing is stored. The favorite readers only see rows whose title equals the
        // favorite title resource, so the row shows there only when that string is passed as
        // title.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_FAVORITE, rowId);
        cv.put(KEY_TITLE_FAVORITE, title);
        cv.put(KEY_SUBTITLE_FAVORITE, subtitle);
        cv.put(KEY_QTY_FAVORITE, qty);
        cv.put(KEY_VALUE_FAVORITE, value);
        cv.put(KEY_PRICE_FAVORITE, price);
        cv.put(KEY_IMAGE_PATH_FAVORITE, image_path);

        mDb.beginTransaction();
        try {
            mDb.insert(DB_TABLE_FAVORITE, null, cv);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateByOldSubtitleFromFragmentEditFavorite(String subtitleEdited, String subtitle, String price,
                                                     String imagePath) {
        // Matches subtitle only, so every favorite row with subtitleEdited is renamed and gets the
        // new price and path.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_SUBTITLE_FAVORITE, subtitle);
        cv.put(KEY_PRICE_FAVORITE, price);
        cv.put(KEY_IMAGE_PATH_FAVORITE, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitleEdited});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateBySubtitleFromFragmentEditFavorite(String subtitle, String price, String imagePath) {
        // Keeps the subtitle and updates price and image path on every favorite row with it.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_PRICE_FAVORITE, price);
        cv.put(KEY_IMAGE_PATH_FAVORITE, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updatePriceBySubtitleFavorite(String subtitle, String price) {
        // Sets the price on every favorite row with this subtitle.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_PRICE_FAVORITE, price);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateImagePathBySubtitleFavorite(String subtitle, String imagePath) {
        // Sets the image path on every favorite row with this subtitle.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_IMAGE_PATH_FAVORITE, imagePath);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateRowIdFavorite(int rowId, String subtitle) {
        // Favorites are matched by subtitle alone here. If two rows share the subtitle, they can't
        // both take the same rowid, and the update throws.
        open();
        ContentValues cv = new ContentValues();
        cv.put(ROW_ID_FAVORITE, rowId);

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void updateAllQtyFavorite() {
        // Resets qty to the string 1 in every favorite row.
        open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_QTY_FAVORITE, "1");

        mDb.beginTransaction();
        try {
            mDb.update(DB_TABLE_FAVORITE, cv, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        close();
    }

    void deleteBySubtitleFavorite(String subtitle) {
        // Deletes favorites with this subtitle, whatever their title.
        open();
        mDb.beginTransaction();
        try {
            mDb.delete(DB_TABLE_FAVORITE, KEY_SUBTITLE_FAVORITE + " = ?",
                    new String[]{subtitle});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        close();
    }

    // From cursor to array
    String[] fromCursorToArraySubtitleFavorite() {
        // Subtitles of the favorite rows titled with the favorite resource string. Rows with any
        // other title are not returned.
        open();
        Cursor cursor = getAllDataSubtitleFavorite();

        String[] subtitles = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_SUBTITLE_FAVORITE);
        for (int i = 0; i < cursor.getCount(); i++) {
            String subtitle = cursor.getString(index);
            subtitles[i] = subtitle;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return subtitles;
    }

    private Cursor getAllDataSubtitleFavorite() {
        Cursor cursor;
        // Resolved on every call, so it follows the current locale's resource. Rows stored under
        // that title's text in another locale no longer match.
        String title = mContext.getString(R.string.title_favorite);

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_SUBTITLE_FAVORITE},
                    KEY_TITLE_FAVORITE + " = ?", new String[]{title},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayQtyFavorite() {
        // Quantities of favorites, with the same filter and the same row-order reliance as the
        // subtitle reader.
        open();
        Cursor cursor = getAllDataQtyFavorite();

        String[] quantities = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_QTY_FAVORITE);
        for (int i = 0; i < cursor.getCount(); i++) {
            String quantity = cursor.getString(index);
            quantities[i] = quantity;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return quantities;
    }

    private Cursor getAllDataQtyFavorite() {
        Cursor cursor;
        String title = mContext.getString(R.string.title_favorite);

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_QTY_FAVORITE},
                    KEY_TITLE_FAVORITE + " = ?", new String[]{title},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayValueFavorite() {
        // Value column of favorites under the same title filter.
        open();
        Cursor cursor = getAllDataValueFavorite();

        String[] values = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_VALUE_FAVORITE);
        for (int i = 0; i < cursor.getCount(); i++) {
            String value = cursor.getString(index);
            values[i] = value;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return values;
    }

    private Cursor getAllDataValueFavorite() {
        Cursor cursor;
        String title = mContext.getString(R.string.title_favorite);

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_VALUE_FAVORITE},
                    KEY_TITLE_FAVORITE + " = ?", new String[]{title},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    String[] fromCursorToArrayPriceFavorite() {
        // Prices of favorites under the same title filter.
        open();
        Cursor cursor = getAllDataPriceFavorite();

        String[] prices = new String[cursor.getCount()];
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(KEY_PRICE_FAVORITE);
        for (int i = 0; i < cursor.getCount(); i++) {
            String price = cursor.getString(index);
            prices[i] = price;
            cursor.moveToNext();
        }
        cursor.close();

        close();

        return prices;
    }

    private Cursor getAllDataPriceFavorite() {
        Cursor cursor;
        String title = mContext.getString(R.string.title_favorite);

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_PRICE_FAVORITE},
                    KEY_TITLE_FAVORITE + " = ?", new String[]{title},
                    null, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        return cursor;
    }

    // Get data from favorite DB
    String priceBySubtitleFavorite(String subtitle) {
        // Returns the first favorite price for this subtitle, or the string 0 when none matches.
        // The items price constant used below holds the same text as KEY_PRICE_FAVORITE, so it
        // names the favorite price column.
        open();
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_PRICE_ITEMS},
                    KEY_SUBTITLE_FAVORITE + " = ?", new String[]{subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String price = "0";
        try {
            price = cursor.getString(cursor.getColumnIndex(KEY_PRICE_ITEMS));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return price;
    }

    String imagePathBySubtitleFavorite(String subtitle) {
        // Returns the first favorite image path for this subtitle, or null when there is none.
        open();
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_IMAGE_PATH_FAVORITE},
                    KEY_SUBTITLE_FAVORITE + " = ?", new String[]{subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String image_path = null;
        try {
            image_path = cursor.getString(cursor.getColumnIndex(KEY_IMAGE_PATH_FAVORITE));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return image_path;
    }

    // Uses the database already opened by the caller and leaves it open
    String imagePathBySubtitleForCopySelectedFavorite(String subtitle) {
        // Needs mDb already open, like the items variant. The cursor is closed here, but the
        // connection stays open.
        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{KEY_IMAGE_PATH_FAVORITE},
                    KEY_SUBTITLE_FAVORITE + " = ?", new String[]{subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        String image_path = null;
        try {
            image_path = cursor.getString(cursor.getColumnIndex(KEY_IMAGE_PATH_FAVORITE));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        return image_path;
    }

    int rowIdBySubtitleFavorite(String subtitle) {
        // Returns the rowid of the first favorite with this subtitle, or 0 when there is none.
        open();

        Cursor cursor;

        mDb.beginTransaction();
        try {
            cursor = mDb.query(DB_TABLE_FAVORITE, new String[]{ROW_ID_FAVORITE},
                    KEY_SUBTITLE_FAVORITE + " = ?", new String[]{subtitle},
                    null, null, null);
            cursor.moveToFirst();
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

        int rowId = 0;
        try {
            rowId = cursor.getInt(cursor.getColumnIndex(ROW_ID_FAVORITE));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        cursor.close();

        close();

        return rowId;
    }

    /**
     * Each call builds a new helper and connection. On a device's first call the file is created
     * and onCreate runs. A failure to open surfaces as SQLException, and this is returned so calls
     * can be chained.
     */
    public AdapterDataBase open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the most recent helper and its database. Before any open() mDbHelper is null, so this
     * does nothing.
     */
    void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

}

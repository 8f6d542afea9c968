/*
 * Checks that a version 1 products.db, written by the test before the app starts, is upgraded to
 * version 2 at start. writeVersion1Database builds the old schema, with nutrition in separate
 * columns of products_ru and products_en and one row in each. During start the upgrade runs as an
 * AsyncTask on an executor the test holds paused, so the progress dialog can be checked
 * mid-upgrade. query reads single values back from the file. The test then checks the migrated
 * row, the added hygiene table, and how the catalog and details screens show the old row.
 */
package com.telrario.go2shop;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import static com.telrario.go2shop.SettingsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * The database path under the name products.db that the test writes and later queries.
     */
    private static File productsFile() {
        return RuntimeEnvironment.getApplication().getDatabasePath("products.db");
    }

    /** An older install's products.db: version 1, food tables only, nutrition in columns of its own. */
    private static void writeVersion1Database() {
        productsFile().getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(productsFile(), null);
        for (String table : new String[]{"products_ru", "products_en"}) {
            db.execSQL("create table " + table + " (subtitle text, calories text, protein text, fat text, "
                    + "carbohydrate text, price text, image_path text, description text)");
        }
        db.execSQL("insert into products_ru values (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"Кефир", "40", "3", "1", "4", "70", "", "Старая запись"});
        db.execSQL("insert into products_en values (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"Kefir", "40", "3", "1", "4", "1.1", "", "Old row"});
        // Version 1 on a file that already exists is the state the test expects start to upgrade;
        // afterwards user_version must read 2.
        db.setVersion(1);
        db.close();
    }

    /**
     * Opens read only and returns column 0 of the first row as a string, so the query must yield
     * at least one row.
     */
    private static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(productsFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String result = cursor.getString(0);
        cursor.close();
        db.close();
        return result;
    }

    @Test
    public void olderProductsDatabaseIsUpgradedAtStartBehindTheProgressDialog() {
        writeVersion1Database();
        // Holding AsyncTasks on a paused executor keeps the upgrade from finishing, so the dialog
        // and the portrait lock can be checked while it is pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        start();
        ProgressDialog progress = (ProgressDialog) dialog();
        assertTrue(progress.isShowing());
        assertEquals("Please wait, updating the database…", shadowOf(progress).getMessage().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity().getRequestedOrientation());

        // Running the queued upgrade and then the main looper turns the message to Done and
        // unlocks the orientation. The dialog must be closed once 1000 ms of looper time have
        // passed.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Done", shadowOf(progress).getMessage().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity().getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(progress.isShowing());

        assertEquals("2", query("pragma user_version"));
        // The four old nutrition columns become labelled texts in info_1 to info_4, and the row
        // gets the category food.
        assertEquals("Каллории 40 ккал|Белки 3 г|Жиры 1 г|Углеводы 4 г|food", query(
                "select info_1 || '|' || info_2 || '|' || info_3 || '|' || info_4 || '|' || category from products_ru"));
        // A hygiene_ru table with six rows exists after the upgrade, although version 1 had only
        // food tables.
        assertEquals("6", query("select count(*) from hygiene_ru"));

        drawer(R.id.nav_catalog);
        // Food's preview reads exactly Kefir, so the upgraded food table holds the old row alone,
        // while Household shows bundled rows starting with Dish soap.
        assertEquals("Kefir", rowText(R.id.recycler_view_catalog, 0, R.id.text_view_qty).getText().toString());
        assertTrue(rowText(R.id.recycler_view_catalog, 1, R.id.text_view_qty).getText().toString().startsWith("Dish soap, "));
        openRow(R.id.recycler_view_catalog, 0);
        assertEquals("1.1 $", rowText(R.id.recycler_view_products, 0, R.id.text_view_price).getText().toString());
        openRow(R.id.recycler_view_products, 0);
        assertEquals("Calories 40 kCal", text(R.id.text_view_info_1));
        assertEquals("Proteins 3 g", text(R.id.text_view_info_2));
        assertEquals("Fats 1 g", text(R.id.text_view_info_3));
        assertEquals("Carbohydrates 4 g", text(R.id.text_view_info_4));
        assertEquals("Old row", text(R.id.text_view_description));

        // A second start must find the same progress dialog object on show.
        start();
        assertSame(progress, dialog());
    }
}

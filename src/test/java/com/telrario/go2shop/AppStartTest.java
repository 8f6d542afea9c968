/*
 * Starts the app through TestHelper and checks the first screen: the app name in the toolbar and
 * the visible empty-list message. It then checks that products.db exists and that its food
 * category lists Milk.
 */
package com.telrario.go2shop;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnListsScreenAndReadsBundledProducts() {
        MainActivity activity = TestHelper.start();

        assertEquals(activity.getString(R.string.app_name), activity.mToolBarMain.getTitle().toString());
        View empty = activity.findViewById(R.id.layout_empty_list);
        // A fresh start has no shopping lists, so the empty layout is shown.
        assertEquals(View.VISIBLE, empty.getVisibility());
        String emptyText = ((TextView) activity.findViewById(R.id.text_view_empty_list)).getText().toString();
        assertTrue(emptyText, emptyText.contains(activity.getString(R.string.empty_list_main)));

        // A new adapter on the started activity reads the food category subtitles.
        String[] food = new AdapterDataBaseProducts(activity).fromCursorToArraySubtitleCatalog("food");
        assertTrue(activity.getDatabasePath("products.db").exists());
        assertTrue(Arrays.asList(food).contains("Milk"));
    }
}

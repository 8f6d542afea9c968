/*
 * Robolectric tests of the product details screen, reached from the Food category or from a list
 * item's popup through the user-level steps of DetailsDriver. Each test writes any settings it
 * needs to the default shared preferences, then starts MainActivity. The tests then check the
 * shown fields, the web search intent, copying to a list once, deletion with confirmation and
 * undo, and the edit screen round trip.
 */
package com.telrario.go2shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.telrario.go2shop.DetailsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Robolectric's legacy graphics decode any path, even a missing file, to a bitmap: real decoding is needed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsScreenTest {

    /** A setting saved earlier on the settings screen. */
    private static void setting(String key, Object value) {
        // Must run before TestHelper.start for the activity to see the value; commit writes
        // synchronously. Values that are not Boolean are cast to String.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    @Test
    public void showsTheProduct() {
        // Text size setting 4 gives 22 sp titles and 18 sp descriptions, checked at the end
        // against scaledDensity.
        setting("listPreferenceTextSize", "4");
        MainActivity activity = TestHelper.start();
        openDetailsFromProducts(activity, "Milk");

        assertEquals("Details", activity.mToolBarMain.getTitle().toString());
        assertEquals("Milk", text(activity, R.id.text_view_title_subtitle));
        assertEquals("Food", text(activity, R.id.text_view_category));
        assertEquals("1.2 $", text(activity, R.id.text_view_price));
        assertEquals("Calories 52 kCal", text(activity, R.id.text_view_info_1));
        assertEquals("Carbohydrates 4.7 g", text(activity, R.id.text_view_info_4));
        assertTrue(text(activity, R.id.text_view_description).startsWith("Pasteurized"));
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view_fragment_details)).getDrawable());
        // The edit pencil stays hidden for a catalog product; the hand-typed item below shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(22 * sp, ((TextView) activity.findViewById(R.id.text_view_title_subtitle)).getTextSize(), 0.1);
        assertEquals(18 * sp, ((TextView) activity.findViewById(R.id.text_view_description)).getTextSize(), 0.1);
    }

    @Test
    public void webSearchOpensTheBrowserOnTheEncodedName() {
        MainActivity activity = TestHelper.start();
        openDetailsFromProducts(activity, "White loaf");

        menu(activity, R.id.menu_internet);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The name goes into the q parameter, with the space encoded as +.
        assertEquals("http://www.google.com/search?q=White+loaf", intent.getDataString());
    }

    @Test
    public void copiesToAListOnce() {
        MainActivity activity = TestHelper.start();
        openDetailsFromProducts(activity, "Milk");
        // Copy is disabled while no list exists; once Week is created, it opens a list picker.
        assertFalse(menuEnabled(activity, R.id.menu_copy_details));

        drawer(activity, R.id.nav_lists);
        createList(activity, "Week");
        openDetailsFromProducts(activity, "Milk");
        menu(activity, R.id.menu_copy_details);
        dialogItem("Week");
        assertEquals("Milk added to list Week", snackbarText(activity));

        // A second copy to the same list is refused with an already present message, and the list
        // still holds Milk.
        menu(activity, R.id.menu_copy_details);
        dialogItem("Week");
        assertEquals("Milk already present in list Week", snackbarText(activity));

        drawer(activity, R.id.nav_lists);
        clickRow(activity, R.id.recycler_view_main, "Week");
        assertNotNull(row(activity, R.id.recycler_view_items, "Milk"));
    }

    @Test
    public void deleteGoesBackAndDeletesTheRowWithUndo() {
        MainActivity activity = TestHelper.start();
        openDetailsFromProducts(activity, "Milk");

        // Delete asks first, and the same dialog must still be on show after leaving and
        // returning.
        menu(activity, R.id.menu_delete_details);
        AlertDialog asked = latestDialog();
        TestHelper.leaveAndReturn(activity);
        assertSame("one question, not two", asked, latestDialog());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Confirming returns to the Food category without Milk and with a snackbar offering Undo;
        // reopening the category shows Milk stays deleted when undo is not used.
        assertEquals("Food", activity.mToolBarMain.getTitle().toString());
        assertNull(row(activity, R.id.recycler_view_products, "Milk"));
        assertEquals("Deleted: Milk", snackbarText(activity));
        assertEquals("Undo", text(activity, R.id.snackbar_action));
        drawer(activity, R.id.nav_lists);
        openCategory(activity, "Food");
        assertNull(row(activity, R.id.recycler_view_products, "Milk"));
    }

    @Test
    public void editFabOpensTheEditScreenAndBackReturns() {
        MainActivity activity = TestHelper.start();
        openDetailsFromProducts(activity, "Milk");

        // The edit FAB opens the Product edit screen filled with the product's name; back returns
        // to the details of the same product.
        activity.mFabEdit.performClick();
        TestHelper.idle();
        assertEquals("Product", activity.mToolBarMain.getTitle().toString());
        assertEquals("Milk", text(activity, R.id.edit_text_subtitle));

        activity.onBackPressed();
        TestHelper.idle();
        assertEquals("Details", activity.mToolBarMain.getTitle().toString());
        assertEquals("Milk", text(activity, R.id.text_view_title_subtitle));
    }

    /** A product typed into a list by hand has no catalog row; with prices and confirmation off. */
    @Test
    public void handTypedItemFromAList() {
        // With prices off the price view is hidden; with delete confirmation off the delete below
        // goes through without a dialog being answered.
        setting("switchPrice", false);
        setting("switchDelete", false);
        MainActivity activity = TestHelper.start();
        // Two lists give the copy picker Home as a target besides Week, the list that holds
        // Gadget.
        createList(activity, "Home");
        createList(activity, "Week");
        addItem(activity, "Week", "Gadget");
        popup(activity, R.id.recycler_view_items, "Gadget", R.id.menu_popup_details);

        // With no catalog row the screen shows placeholder category and description texts and the
        // edit pencil.
        assertEquals("Gadget", text(activity, R.id.text_view_title_subtitle));
        assertEquals("No category", text(activity, R.id.text_view_category));
        assertEquals("No additional information", text(activity, R.id.text_view_description));
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_price).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());

        menu(activity, R.id.menu_copy_details);
        dialogItem("Home");
        assertEquals("Gadget added to list Home", snackbarText(activity));

        // Delete goes straight back to the Week list, and Gadget is gone from it.
        menu(activity, R.id.menu_delete_details);
        assertEquals("Week", activity.mToolBarMain.getTitle().toString());
        assertNull(row(activity, R.id.recycler_view_items, "Gadget"));
        assertEquals("Deleted: Gadget", snackbarText(activity));
    }
}

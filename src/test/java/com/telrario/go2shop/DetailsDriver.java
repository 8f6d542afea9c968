package com.telrario.go2shop;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the details and edit screen tests, taken the way a user takes them. */
class DetailsDriver extends TestHelper {

    /** The catalog, then the category with this title, e.g. "Food". */
    static void openCategory(MainActivity activity, String categoryTitle) {
        drawer(activity, R.id.nav_catalog);
        clickRow(activity, R.id.recycler_view_catalog, categoryTitle);
    }

    /** From the lists screen: the Food products, then the details of the product. */
    static void openDetailsFromProducts(MainActivity activity, String subtitle) {
        openCategory(activity, activity.getString(R.string.title_food));
        clickRow(activity, R.id.recycler_view_products, subtitle);
    }

    /** From the lists screen: the details of the Food product, then its edit FAB. */
    static void openEditFromProducts(MainActivity activity, String subtitle) {
        openDetailsFromProducts(activity, subtitle);
        activity.mFabEdit.performClick();
        TestHelper.idle();
    }

    /** Taps the product image of the edit screen and picks the source that reads label. */
    static void setImage(MainActivity activity, String label) {
        activity.findViewById(R.id.image_view_fragment_edit).performClick();
        TestHelper.idle();
        dialogItem(label);
    }

    /** The labels of the dialog on show. */
    static List<String> dialogItems() {
        ListAdapter entries = latestDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) labels.add(String.valueOf(entries.getItem(i)));
        return labels;
    }

    /** The colour at the centre of the image the view shows. */
    static int centrePixel(View imageView) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A w x h image of one colour, as a photo taken by the camera app. */
    static Bitmap solid(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Writes a w x h PNG of one colour, as the crop app would. */
    static void writePng(File file, int w, int h, int color) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(w, h, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Creates a list on the lists screen: the create FAB, the name, Enter. */
    static void createList(MainActivity activity, String title) {
        activity.mFabCreate.performClick();
        TestHelper.idle();
        typeAndEnter(activity.mAutoCompleteTextViewMain, title);
    }

    /** Opens the list on the lists screen and adds the product: Enter on name, qty and price. */
    static void addItem(MainActivity activity, String list, String subtitle) {
        clickRow(activity, R.id.recycler_view_main, list);
        activity.mFabCreate.performClick();
        TestHelper.idle();
        typeAndEnter(activity.mAutoCompleteTextViewItems, subtitle);
        typeAndEnter((EditText) activity.findViewById(R.id.edit_text_qty_items), "1");
        EditText price = (EditText) activity.findViewById(R.id.edit_text_price_items);
        if (price.isEnabled()) typeAndEnter(price, "");
    }

    /** Taps the row's more button and picks the popup entry. */
    static void popup(MainActivity activity, int recyclerId, String text, int itemId) {
        ArrayList<View> more = new ArrayList<>();
        row(activity, recyclerId, text).findViewsWithText(more, activity.getString(R.string.cd_more),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        more.get(0).performClick();
        TestHelper.idle();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        TestHelper.idle();
    }

    /** Picks a toolbar menu item (nothing happens when it is off). */
    static void menu(MainActivity activity, int itemId) {
        activity.mToolBarMain.getMenu().performIdentifierAction(itemId, 0);
        TestHelper.idle();
    }

    static boolean menuEnabled(MainActivity activity, int itemId) {
        return activity.mToolBarMain.getMenu().findItem(itemId).isEnabled();
    }

    /** Taps the row whose title reads text (its android:onClick="onClickCardView" view). */
    static void clickRow(MainActivity activity, int recyclerId, String text) {
        View row = row(activity, recyclerId, text);
        if (row == null) fail("no row " + text);
        ((ViewGroup) row).getChildAt(0).performClick();
        TestHelper.idle();
    }

    /** The row of the list whose title reads text, or null. */
    static View row(MainActivity activity, int recyclerId, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text_view_title_subtitle);
            if (title.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE ...) of the dialog on show. */
    static void dialogButton(int which) {
        latestDialog().getButton(which).performClick();
        TestHelper.idle();
    }

    /** Taps the list entry that reads text in the dialog on show. */
    static void dialogItem(String text) {
        int position = dialogItems().indexOf(text);
        assertTrue("no entry " + text, position >= 0);
        latestDialog().getListView().performItemClick(null, position, position);
        TestHelper.idle();
    }

    /** Lets the main looper and real background work run until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}

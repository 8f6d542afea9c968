package com.telrario.go2shop;

import android.support.v4.view.GravityCompat;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** User steps on the lists screen, its items screen, the drawer and Back. */
class ListsDriver {

    private static final int[] CONTROLS = {R.id.fab_create, R.id.fab_delete, R.id.fab_copy,
            R.id.fab_copy_items, R.id.fab_add_cart, R.id.fab_remove_cart, R.id.fab_plus, R.id.fab_minus,
            R.id.fab_edit, R.id.text_input_layout_main, R.id.text_input_layout_items,
            R.id.auto_complete_text_view_products};

    final MainActivity activity;

    ListsDriver() {
        activity = TestHelper.start();
    }

    // ---- what the user sees

    /** The titles of the rows on show in the RecyclerView. */
    List<String> rows(int recyclerId) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.text_view_title_subtitle));
        }
        return titles;
    }

    List<String> lists() {
        return rows(R.id.recycler_view_main);
    }

    List<String> items() {
        return rows(R.id.recycler_view_items);
    }

    /** The row (card) titled so in the RecyclerView. */
    View row(int recyclerId, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(recyclerId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.text_view_title_subtitle).equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + rows(recyclerId));
    }

    View listRow(String title) {
        return row(R.id.recycler_view_main, title);
    }

    /** The list row's item count and total, e.g. "Items: 2 | 3.8 $". */
    String summary(String title) {
        View row = listRow(title);
        return text(row, R.id.text_view_qty) + " | " + text(row, R.id.text_view_price);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    String title() {
        return activity.mToolBarMain.getTitle().toString();
    }

    boolean shown(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The names of the activity's FABs and inputs on show. */
    List<String> controls() {
        List<String> names = new ArrayList<>();
        for (int id : CONTROLS) {
            if (shown(id)) names.add(activity.getResources().getResourceEntryName(id));
        }
        return names;
    }

    /** Whether the toolbar shows the drawer indicator (not the up arrow). */
    boolean drawerIndicator() {
        return activity.mToolBarMain.getNavigationIcon() instanceof DrawerArrowDrawable;
    }

    boolean drawerOpen() {
        return activity.mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Whether the list's image button shows the green check of a selected row. */
    boolean checked(String list) {
        ImageButton check = (ImageButton) listRow(list).findViewById(R.id.image_button_click);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_done_green_24dp;
    }

    /** The text of the snackbar on show, or null. */
    String snackbar() {
        return TestHelper.snackbarText(activity);
    }

    // ---- taps and keys

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        TestHelper.idle();
    }

    /** Taps the row's card, which carries android:onClick="onClickCardView". */
    void tapCard(int recyclerId, String title) {
        ((ViewGroup) row(recyclerId, title)).getChildAt(0).performClick();
        TestHelper.idle();
    }

    /** Taps the row's image button, android:onClick="onClickSelect". */
    void tapImage(int recyclerId, String title) {
        row(recyclerId, title).findViewById(R.id.image_button_click).performClick();
        TestHelper.idle();
    }

    /** Taps the list's more button (android:onClick="showPopup"), the last view of the card. */
    PopupMenu showPopup(String title) {
        ViewGroup card = (ViewGroup) ((ViewGroup) listRow(title)).getChildAt(0);
        ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(0).performClick();
        TestHelper.idle();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Opens the list's popup and picks the item. */
    void popup(String title, int itemId) {
        showPopup(title).getMenu().performIdentifierAction(itemId, 0);
        TestHelper.idle();
    }

    /** Picks an option menu item of the toolbar. */
    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        TestHelper.idle();
    }

    /** Picks the item of the drawer's navigation menu. */
    void drawer(int itemId) {
        TestHelper.drawer(activity, itemId);
        settleDrawer();
    }

    void back() {
        activity.onBackPressed();
        settleDrawer();
    }

    /** Taps the toolbar's navigation button (drawer indicator or up arrow). */
    void up() {
        for (int i = 0; i < activity.mToolBarMain.getChildCount(); i++) {
            if (activity.mToolBarMain.getChildAt(i) instanceof ImageButton) {
                activity.mToolBarMain.getChildAt(i).performClick();
                settleDrawer();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Robolectric draws no frames, so the drawer's slide (stepped by computeScroll on each draw)
     * is stepped here by hand.
     */
    private void settleDrawer() {
        for (int i = 0; i < 20; i++) {
            activity.mDrawerLayout.computeScroll();
            TestHelper.idle();
        }
    }

    // ---- gestures, through the ItemTouchHelper callback the lists screen attached

    private ItemTouchHelper.Callback touchCallback() {
        return TestHelper.attachedTouchCallback((RecyclerView) activity.findViewById(R.id.recycler_view_main));
    }

    private RecyclerView.ViewHolder holder(String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_main);
        return list.getChildViewHolder(listRow(title));
    }

    void swipe(String title) {
        ItemTouchHelper.Callback callback = touchCallback();
        RecyclerView.ViewHolder holder = holder(title);
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_SWIPE);
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.onSwiped(holder, ItemTouchHelper.START);
        TestHelper.idle();
    }

    /** Drags the row of one list onto the row of another and lets go. */
    void drag(String from, String to) {
        ItemTouchHelper.Callback callback = touchCallback();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_main);
        RecyclerView.ViewHolder source = holder(from);
        callback.onSelectedChanged(source, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, source, holder(to));
        TestHelper.idle();
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        callback.clearView(list, source);
        TestHelper.idle();
    }

    // ---- user steps made of the above

    /** Create FAB, the list name, Enter. */
    void createList(String name) {
        click(R.id.fab_create);
        TestHelper.typeAndEnter(activity.mAutoCompleteTextViewMain, name);
    }

    /** Creates a list and adds items given as name, qty, price, ...; ends on the lists screen. */
    void createList(String name, String... items) {
        createList(name);
        open(name);
        for (int i = 0; i < items.length; i += 3) {
            click(R.id.fab_create);
            TestHelper.typeAndEnter(activity.mAutoCompleteTextViewItems, items[i]);
            TestHelper.typeAndEnter((EditText) activity.findViewById(R.id.edit_text_qty_items), items[i + 1]);
            TestHelper.typeAndEnter((EditText) activity.findViewById(R.id.edit_text_price_items), items[i + 2]);
        }
        back();
    }

    void open(String list) {
        tapCard(R.id.recycler_view_main, list);
    }

    void select(String list) {
        tapImage(R.id.recycler_view_main, list);
    }

    /** Leaves the lists screen for the catalog and comes back, both through the drawer. */
    void reopenLists() {
        drawer(R.id.nav_catalog);
        drawer(R.id.nav_lists);
    }
}

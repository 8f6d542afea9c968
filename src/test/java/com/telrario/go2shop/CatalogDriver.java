package com.telrario.go2shop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the catalog, products and favorites screens, as a user takes them. */
class CatalogDriver extends TestHelper {

    // Robolectric runs the app's AsyncTasks (drag, restore) on real threads that idling the main
    // looper does not wait for; queued here, they run when background() says so.
    private static PausedExecutorService tasks;

    static MainActivity start() {
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return TestHelper.start();
    }

    /** Lets the app's background tasks finish, then what they post. */
    static void background() {
        tasks.runAll();
        TestHelper.idle();
    }

    /** Creates a shopping list on the lists screen: create FAB, type the name, Enter. */
    static void createList(MainActivity activity, String name) {
        drawer(activity, R.id.nav_lists);
        activity.mFabCreate.performClick();
        TestHelper.idle();
        activity.mAutoCompleteTextViewMain.setText(name);
        pressEnter(activity.mAutoCompleteTextViewMain);
    }

    /** Opens the catalog and taps the card of the category title (e.g. "Food"). */
    static void openCategory(MainActivity activity, String title) {
        drawer(activity, R.id.nav_catalog);
        tap(row(activity, R.id.recycler_view_catalog, title));
    }

    static RecyclerView list(MainActivity activity, int listId) {
        return (RecyclerView) activity.findViewById(listId);
    }

    /** The text of one view of each row on screen, top to bottom. */
    static List<String> texts(MainActivity activity, int listId, int textId) {
        RecyclerView list = list(activity, listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static List<String> names(MainActivity activity, int listId) {
        return texts(activity, listId, R.id.text_view_title_subtitle);
    }

    /** The row (card) on screen whose name is the given text. */
    static View row(MainActivity activity, int listId, String name) {
        RecyclerView list = list(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text_view_title_subtitle)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not on screen: " + names(activity, listId));
    }

    static RecyclerView.ViewHolder holder(MainActivity activity, int listId, String name) {
        return list(activity, listId).getChildViewHolder(row(activity, listId, name));
    }

    static String text(View row, int textId) {
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** Taps the row itself (its android:onClick view). */
    static void tap(View row) {
        ((ViewGroup) row).getChildAt(0).performClick();
        TestHelper.idle();
    }

    /** Taps the row's image, which selects or unselects it. */
    static void select(View row) {
        row.findViewById(R.id.image_button_click).performClick();
        TestHelper.idle();
    }

    /** Taps the row's more button and then the popup menu item. */
    static void popup(View row, int menuItemId) {
        ViewGroup content = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        ViewGroup more = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        more.getChildAt(0).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(menuItemId, 0);
        TestHelper.idle();
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps the entry of the open list dialog. */
    static void choose(String entry) {
        ListView listView = dialog().getListView();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entry.equals(String.valueOf(adapter.getItem(i)))) {
                listView.performItemClick(null, i, i);
                TestHelper.idle();
                return;
            }
        }
        throw new AssertionError(entry + " not in the dialog");
    }

    /** Taps Yes in the open dialog. */
    static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.idle();
    }

    static void undo(MainActivity activity) {
        activity.mCoordinatorLayout.findViewById(R.id.snackbar_action).performClick();
        TestHelper.idle();
    }

    /** Marks each product of Food as a favorite with its row popup. */
    static void favorite(MainActivity activity, String... products) {
        openCategory(activity, "Food");
        for (String product : products) {
            popup(row(activity, R.id.recycler_view_products, product), R.id.menu_popup_copy_to_favorite);
        }
    }

    /** Taps an option menu item of the toolbar. */
    static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        TestHelper.idle();
    }

    /** The empty-list text, or null while it is hidden. */
    static String emptyText(MainActivity activity) {
        View layout = activity.findViewById(R.id.layout_empty_list);
        return layout.getVisibility() == View.VISIBLE ? text(layout, R.id.text_view_empty_list) : null;
    }

    /** The touch callback that the screen attached to its list. */
    static SimpleItemTouchHelperCallback touch(MainActivity activity, int listId) {
        return (SimpleItemTouchHelperCallback) attachedTouchCallback(list(activity, listId));
    }

    static void swipe(MainActivity activity, int listId, String name) {
        touch(activity, listId).onSwiped(holder(activity, listId, name), ItemTouchHelper.END);
        TestHelper.idle();
    }

    /** Drags the row onto the place of the other row, as a long press and move do. */
    static void drag(MainActivity activity, int listId, String name, String onto) {
        SimpleItemTouchHelperCallback touch = touch(activity, listId);
        touch.onSelectedChanged(holder(activity, listId, name), ItemTouchHelper.ACTION_STATE_DRAG);
        touch.onMove(list(activity, listId), holder(activity, listId, name), holder(activity, listId, onto));
        touch.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        background();
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        TestHelper.idle();
    }
}

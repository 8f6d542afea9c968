package com.telrario.go2shop;

import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared user steps on the lists and items screens. */
class ItemsDriver {

    /**
     * Starts the app and creates the given lists on the lists screen. The app's AsyncTasks run
     * their background part at once, so that idling the main looper finishes each step.
     */
    static MainActivity startWithLists(String... titles) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = TestHelper.start();
        for (String title : titles) createList(activity, title);
        return activity;
    }

    /** Creates a list on the lists screen: create FAB, the name, Enter. */
    static void createList(MainActivity activity, String title) {
        tap(activity.mFabCreate);
        activity.mAutoCompleteTextViewMain.setText(title);
        TestHelper.pressEnter(activity.mAutoCompleteTextViewMain);
    }

    /** Taps a view such as a FAB; a user can tap only what is shown and enabled. */
    static void tap(View view) {
        if (!view.isShown() || !view.isEnabled()) throw new AssertionError("cannot tap " + view);
        view.performClick();
        TestHelper.idle();
    }

    /** Taps the list's card on the lists screen. */
    static void openList(MainActivity activity, String title) {
        RecyclerView lists = (RecyclerView) activity.findViewById(R.id.recycler_view_main);
        tap(((ViewGroup) rowView(lists, title)).getChildAt(0));
    }

    /** Back to the lists screen and into the list again. */
    static void reopen(MainActivity activity, String title) {
        back(activity);
        openList(activity, title);
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        TestHelper.idle();
    }

    /**
     * The focused view. Robolectric's activity shadow answers getCurrentFocus from a field of its
     * own (null unless set), so the window's view tree is asked instead.
     */
    static View focused(MainActivity activity) {
        return activity.getWindow().getDecorView().findFocus();
    }

    static void type(MainActivity activity, String text) {
        ((TextView) focused(activity)).setText(text);
    }

    /** Types the text into the focused field and presses Enter there. */
    static void typeAndEnter(MainActivity activity, String text) {
        type(activity, text);
        TestHelper.pressEnter(focused(activity));
    }

    /**
     * Adds an item through the create FAB: the name, then qty, unit and price, each field left
     * with Enter. A unit not in the spinner is typed after its last entry; null leaves a field
     * empty.
     */
    static void addItem(MainActivity activity, String name, String qty, String unit, String price) {
        tap(activity.mFabCreate);
        typeAndEnter(activity, name);
        fillQtyUnitPrice(activity, qty, unit, price);
    }

    /** From the qty field on: types qty, picks the unit and goes on to price. */
    static void fillQtyUnitPrice(MainActivity activity, String qty, String unit, String price) {
        type(activity, qty == null ? "" : qty);
        List<String> units = Arrays.asList(activity.getResources().getStringArray(R.array.array_values));
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_value_items);
        spinner.setSelection(units.contains(unit) ? units.indexOf(unit) : units.size() - 1);
        TestHelper.idle();
        if (!units.contains(unit)) type(activity, unit);
        TestHelper.pressEnter(focused(activity));
        typeAndEnter(activity, price == null ? "" : price);
    }

    static RecyclerView items(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler_view_items);
    }

    /** The names of the items screen's rows, top to bottom. */
    static List<String> names(MainActivity activity) {
        RecyclerView list = items(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.text_view_title_subtitle));
        }
        return names;
    }

    /** From now on, the number of rows that the items adapter has told its RecyclerView of. */
    static int[] announcedRows(MainActivity activity) {
        final RecyclerView.Adapter<?> adapter = items(activity).getAdapter();
        final int[] rows = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        return rows;
    }

    /** The row (card) whose name is the given text. */
    static View rowView(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.text_view_title_subtitle))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    static View row(MainActivity activity, String name) {
        return rowView(items(activity), name);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row's qty, unit price and line total, as shown. */
    static String amounts(MainActivity activity, String name) {
        View row = row(activity, name);
        return text(row, R.id.text_view_qty) + " | " + text(row, R.id.text_view_price) + " | "
                + text(row, R.id.text_view_price_calc);
    }

    static String subtitle(MainActivity activity) {
        CharSequence subtitle = activity.mToolBarMain.getSubtitle();
        return subtitle == null ? null : subtitle.toString();
    }

    /** The part of the toolbar subtitle drawn struck through, or null. */
    static String struckPartOfSubtitle(MainActivity activity) {
        CharSequence subtitle = activity.mToolBarMain.getSubtitle();
        if (!(subtitle instanceof Spanned)) return null;
        Spanned spanned = (Spanned) subtitle;
        StrikethroughSpan[] spans = spanned.getSpans(0, spanned.length(), StrikethroughSpan.class);
        if (spans.length == 0) return null;
        return spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    /** Taps the row (strikes or unstrikes it). */
    static void tapRow(MainActivity activity, String name) {
        tap(((ViewGroup) row(activity, name)).getChildAt(0));
    }

    /** Taps the row's image (selects it). */
    static void tapImage(MainActivity activity, String name) {
        tap(row(activity, name).findViewById(R.id.image_button_click));
    }

    /** A selected row's image carries the green check. */
    static boolean isSelected(MainActivity activity, String name) {
        ImageView check = (ImageView) row(activity, name).findViewById(R.id.image_button_click);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_done_green_24dp;
    }

    /** Opens the row's popup with its more button and picks the item. */
    static void popup(MainActivity activity, String name, int itemId) {
        pick(popupMenuOf(activity, name), itemId);
    }

    /** Picks a shown and enabled menu item. */
    static void pick(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (!item.isVisible() || !item.isEnabled()) throw new AssertionError("cannot pick " + item);
        menu.performIdentifierAction(itemId, 0);
        TestHelper.idle();
    }

    /** Opens the row's popup with the more button at the row's end. */
    static Menu popupMenuOf(MainActivity activity, String name) {
        ViewGroup card = (ViewGroup) ((ViewGroup) row(activity, name)).getChildAt(0);
        tap(((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(0));
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Picks an item of the toolbar's menu, as a tap on it does. */
    static void menu(MainActivity activity, int itemId) {
        pick(activity.mToolBarMain.getMenu(), itemId);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the entry of the dialog's list that has the text. */
    static void pickInDialog(String entry) {
        AlertDialog dialog = dialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (dialog.isShowing() && entry.equals(entries.getItem(i).toString())) {
                dialog.getListView().performItemClick(null, i, i);
                TestHelper.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    static void dialogButton(int which) {
        tap(dialog().getButton(which));
    }

    static Snackbar snackbar(MainActivity activity) {
        return activity.mFragmentItems.mSnackBar;
    }

    static String snackbarText(MainActivity activity) {
        return ((TextView) snackbar(activity).getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    static void undo(MainActivity activity) {
        tap(snackbar(activity).getView().findViewById(R.id.snackbar_action));
    }

    static RecyclerView.ViewHolder holder(MainActivity activity, String name) {
        return items(activity).getChildViewHolder(row(activity, name));
    }

    static SimpleItemTouchHelperCallback touchCallback(MainActivity activity) {
        return new SimpleItemTouchHelperCallback((AdapterRecycleView) items(activity).getAdapter(),
                activity.mFragmentItems);
    }

    /** Swipes the row away through the touch helper's callback. */
    static void swipe(MainActivity activity, String name) {
        SimpleItemTouchHelperCallback callback = touchCallback(activity);
        RecyclerView.ViewHolder holder = holder(activity, name);
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_SWIPE);
        callback.onSwiped(holder, ItemTouchHelper.START);
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        TestHelper.idle();
    }

    /** Drags the row onto the other row's place through the touch helper's callback. */
    static void drag(MainActivity activity, String name, String onto) {
        SimpleItemTouchHelperCallback callback = touchCallback(activity);
        RecyclerView.ViewHolder holder = holder(activity, name);
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(items(activity), holder, holder(activity, onto));
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        TestHelper.idle();
    }
}

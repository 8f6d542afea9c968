/*
 * Shows the favorites kept in the favorite table and lets the user open, delete, select, copy and
 * reorder them. onCreateView loads four parallel lists (subtitle, qty, price, value) from
 * AdapterDataBase, and deletions and moves change those lists and the favorite table together,
 * then notify AdapterRecycleView by position. Deletions offer undo on a Snackbar and put off
 * vacuumFavorite until the bar goes away, which the isVacuumDataBase and isSnackBarDismiss flags
 * track. Selection is a list of subtitles that onResume and onPause trade with MainActivity, and
 * copies go into the items table of another list.
 */
package com.telrario.go2shop;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Implements OnStartDragListener so a row can hand a drag to the ItemTouchHelper built in
 * onViewCreated.
 */
public class FragmentFavorite extends Fragment
        implements OnStartDragListener {

    /**
     * Prefix for the Bundle keys that onSaveInstanceState writes and onActivityCreated reads.
     */
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    private static final String INDEX = PACKAGE_NAME + ".index";
    private static final String TITLE = PACKAGE_NAME + ".title";
    /**
     * Set from outside through setSwiped; while true, snackBarDismiss leaves the bar alone.
     */
    private boolean isSwiped;
    /**
     * True while a deletion's undo is open, meaning vacuumFavorite is owed once the bar is gone;
     * any undo and both copy paths set it back to false.
     */
    private boolean isVacuumDataBase;
    /**
     * Read by the delayed task in snackBarDismiss: true dismisses the bar, false skips one
     * dismissal and resets itself to true.
     */
    private boolean isSnackBarDismiss = true;
    private String mSubTitle;
    /**
     * Adapter position of the card last opened or popped up; the popup actions and copyPopup read
     * it, and it is saved in the Bundle.
     */
    private int mIndex;
    private AlertDialog mAlertDialogDelete;
    /**
     * Preference switchDelete, default true; when on, deleting the selection asks for confirmation
     * first.
     */
    private Boolean isSwitchDelete;
    private MainActivity mainActivity;
    protected Snackbar mSnackBar;
    private AdapterDataBase mAdapterDataBase;
    private AdapterRecycleView mAdapterRecyclerView;
    protected RecyclerView mRecyclerView;
    private CoordinatorLayout mCoordinatorLayout;
    private String mTitleMain;
    /**
     * Parallel lists: index i of subtitle, qty, price and value describes the same favorite, so
     * every insert, remove and swap must touch all four at the same index.
     */
    protected ArrayList<String> mArraySubtitle;
    protected ArrayList<String> mArrayQty;
    protected ArrayList<String> mArrayPrice;
    /**
     * Holds subtitles of the checked rows rather than positions; onResume replaces it with the
     * list MainActivity holds.
     */
    protected ArrayList<String> mArraySelected;
    protected ArrayList<String> mArrayValue;
    private ItemTouchHelper mItemTouchHelper;
    private MenuItem mMenuSelectAll;
    private FloatingActionButton mFabDelete, mFabCopy;
    private RelativeLayout mLayoutEmptyText;

    public boolean isSnackBarDismiss() {
        return isSnackBarDismiss;
    }

    public void setSnackBarDismiss(boolean snackBarDismiss) {
        isSnackBarDismiss = snackBarDismiss;
    }

    public boolean isVacuumDataBase() {
        return isVacuumDataBase;
    }

    public void setVacuumDataBase(boolean vacuumDataBase) {
        isVacuumDataBase = vacuumDataBase;
    }

    public boolean isSwiped() {
        return isSwiped;
    }

    public void setSwiped(boolean swiped) {
        isSwiped = swiped;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);


        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_items);
        mLayoutEmptyText = (RelativeLayout) rootView.findViewById(R.id.layout_empty_list);

        TextView textView = (TextView) rootView.findViewById(R.id.text_view_empty_list);
        textView.setText(String.format("%s%s", getString(R.string.empty_list), getString(R.string.empty_list_favorite)));

        // The coordinator layout and both floating buttons belong to the host, so the host must be
        // MainActivity or this cast throws.
        mainActivity = (MainActivity) getActivity();
        mCoordinatorLayout = mainActivity.mCoordinatorLayout;
        mFabDelete = mainActivity.mFabDelete;
        mFabCopy = mainActivity.mFabCopy;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        isSwitchDelete = sharedPreferences.getBoolean("switchDelete", true);

        // The adapter is pointed at the current main list here; copySelected and copyPopup later
        // call setTitle with the target list, and the undo paths set the favorite title before
        // inserting.
        mAdapterDataBase = new AdapterDataBase(mainActivity);
        mTitleMain = mainActivity.getTitleMain();
        mAdapterDataBase.setTitle(mTitleMain);

        // Because onCreate retains the instance, a recreated view finds the lists already built
        // and keeps their in-memory order instead of reloading from the table.
        if (mArraySubtitle == null) {
            mArraySubtitle = new ArrayList<>();
            mArrayQty = new ArrayList<>();
            mArrayValue = new ArrayList<>();
            mArrayPrice = new ArrayList<>();
            mArraySelected = new ArrayList<>();

            // The four reads must return rows in the same order, since the lists are paired only
            // by index.
            Collections.addAll(mArraySubtitle, mAdapterDataBase.fromCursorToArraySubtitleFavorite());
            Collections.addAll(mArrayQty, mAdapterDataBase.fromCursorToArrayQtyFavorite());
            Collections.addAll(mArrayPrice, mAdapterDataBase.fromCursorToArrayPriceFavorite());
            Collections.addAll(mArrayValue, mAdapterDataBase.fromCursorToArrayValueFavorite());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapterRecyclerView = new AdapterRecycleView(mainActivity, null, this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapterRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));


        // The callback gets the same adapter and this fragment; once attached, the helper handles
        // the row gestures, and onStartDrag starts drags through mItemTouchHelper.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapterRecyclerView, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {

                    // When the user starts scrolling the list, an open undo bar is dismissed, and
                    // a vacuum owed by a deletion runs then because undo is no longer offered.
                    case RecyclerView.SCROLL_STATE_DRAGGING: {

                        if (mSnackBar != null && mSnackBar.isShown()) {
                            mSnackBar.dismiss();
                            if (isVacuumDataBase) {
                                mAdapterDataBase.vacuumFavorite();
                            }
                        }
                    }
                    break;

                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on recreation; a first creation keeps mTitleMain from MainActivity and mIndex at 0.
        if (savedInstanceState != null) {

            mTitleMain = savedInstanceState.getString(TITLE);
            mIndex = savedInstanceState.getInt(INDEX);
        }
    }

    /**
     * Shows the bar 500 ms later but assigns mSnackBar at once, so callers such as deleteDismissed
     * can attach the undo action right after this returns. A bar already on screen is reused with
     * the new text and duration, and a following setAction replaces its earlier undo.
     */
    protected void snackBarShow(String string, boolean isSnackBarDismiss, int duration) {

        setSnackBarDismiss(isSnackBarDismiss);

        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.setText(string);
            mSnackBar.setDuration(duration);

        } else {

            mSnackBar = Snackbar.make(mCoordinatorLayout, string, duration);
        }


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSnackBar.show();
            }
        }, 500);

    }

    /**
     * Dismisses an open bar 300 ms later unless a swipe is in progress. If isSnackBarDismiss was
     * false the bar stays and the flag returns to true, so only a later call dismisses it; an owed
     * vacuum runs in both branches.
     */
    protected void snackBarDismiss() {

        if (mSnackBar != null && mSnackBar.isShown() && !isSwiped()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isSnackBarDismiss()) {

                        mSnackBar.dismiss();

                    } else {
                        setSnackBarDismiss(true);

                    }

                    if (isVacuumDataBase()) {
                        mAdapterDataBase.vacuumFavorite();
                    }
                }
            }, 300);
        }
    }

    /**
     * The subtitle must be in the list: indexOf gives -1 otherwise, and deleteDismissed's get(-1)
     * throws.
     */
    protected void deleteDetails(String subtitle) {

        int position = mArraySubtitle.indexOf(subtitle);
        deleteDismissed(position);
    }

    /**
     * Deletes one favorite from the lists and the table at once, keeping its fields, row id and
     * image path in final locals so the undo action can rebuild the same row at the same position.
     */
    protected void deleteDismissed(final int position) {

        // Row id and image path must be read before deleteBySubtitleFavorite removes the row.
        final String subtitle = mArraySubtitle.get(position);
        final int rowId = mAdapterDataBase.rowIdBySubtitleFavorite(subtitle);
        final String qty = mArrayQty.get(position);
        final String value = mArrayValue.get(position);
        final String price = mArrayPrice.get(position);
        final String imagePath = mAdapterDataBase.imagePathBySubtitleFavorite(subtitle);

        final String stringSnackBar = getString(R.string.deleted) +
                ": " +
                subtitle;

        mArraySubtitle.remove(position);
        mArrayQty.remove(position);
        mArrayValue.remove(position);
        mArrayPrice.remove(position);

        // notifyItemRemoved animates the one row; the full rebind 500 ms later refreshes rows
        // whose positions shifted.
        mAdapterRecyclerView.notifyItemRemoved(position);

        // Any single delete drops the selection, so updateToolBarAfterDelete hides both floating
        // buttons.
        if (!mArraySelected.isEmpty()) {
            mArraySelected.clear();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 500);

        // The row is deleted from the table right away; undo does not cancel this but inserts a
        // new row from the saved values.
        mAdapterDataBase.deleteBySubtitleFavorite(subtitle);

        // The empty-list view is updated 500 ms later.
        updateToolBarAfterDelete(500);

        snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_INDEFINITE);
        // While undo is offered, vacuumFavorite is deferred. It runs when a scroll,
        // snackBarDismiss or leaving the screen removes the bar, and undo turns the flag off.
        setVacuumDataBase(true);

        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                setVacuumDataBase(false);

                // Reinserting at the saved index in all four lists keeps them paired; the index
                // must not exceed the list size at that moment or add throws.
                mArraySubtitle.add(position, subtitle);
                mArrayQty.add(position, qty);
                mArrayValue.add(position, value);
                mArrayPrice.add(position, price);

                mAdapterRecyclerView.notifyItemInserted(position);

                // Restoring row 0 scrolls to the top so the reinserted row is in view.
                if (position == 0) {

                    mRecyclerView.scrollToPosition(position);
                }

                // The favorite title is set before insertFavorite because a copy may have left the
                // adapter on another list; the vacuum runs here since undo ends the deferred
                // state.
                String title = getString(R.string.title_favorite);
                mAdapterDataBase.setTitle(title);
                mAdapterDataBase.insertFavorite(rowId, title, subtitle, qty, value, price, imagePath);
                mAdapterDataBase.vacuumFavorite();

                updateToolBarAfterDelete(0);

            }
        });
    }

    /**
     * With switchDelete on, the dialog is kept in mAlertDialogDelete so onResume can show it
     * again; its dismiss listener clears the field once it closes.
     */
    protected void deleteSelectedDialogInterface() {

        if (isSwitchDelete) {
            mAlertDialogDelete = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_selected_items)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            deleteSelected();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            mAlertDialogDelete = null;

                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();

        } else {

            deleteSelected();
        }
    }

    /**
     * Deletes every selected favorite in one pass and offers one undo for the batch.
     * mapSubtitlePosition records positions before any removal, while the removal loop looks each
     * position up again because every removal shifts later rows up.
     */
    void deleteSelected() {

        ArrayList<Integer> arrayRowId = new ArrayList<>();
        ArrayList<String> arraySubtitle = new ArrayList<>();
        ArrayList<String> arrayQty = new ArrayList<>();
        ArrayList<String> arrayValue = new ArrayList<>();
        ArrayList<String> arrayPrice = new ArrayList<>();
        ArrayList<String> arrayImagePath = new ArrayList<>();

        final String stringSnackBar = getString(R.string.deleted) +
                ": " +
                mArraySelected.size();

        // Keys are positions in the unchanged list. Example: with A,B,C,D,E and B, D selected, the
        // map holds 1→B and 3→D.
        HashMap<Integer, String> mapSubtitlePosition = new HashMap<>();
        for (String subtitle : mArraySelected) {
            int positionInArray = mArraySubtitle.indexOf(subtitle);
            mapSubtitlePosition.put(positionInArray, subtitle);
        }

        // indexOf runs after earlier removals: in the example, if B is removed at 1 first, D is
        // then found and removed at 2, not 3.
        for (String subtitle : mArraySelected) {
            int positionInArray = mArraySubtitle.indexOf(subtitle);

            arrayRowId.add(mAdapterDataBase.rowIdBySubtitleFavorite(subtitle));
            arraySubtitle.add(subtitle);
            mArraySubtitle.remove(positionInArray);
            arrayQty.add(mArrayQty.get(positionInArray));
            mArrayQty.remove(positionInArray);
            arrayValue.add(mArrayValue.get(positionInArray));
            mArrayValue.remove(positionInArray);
            arrayPrice.add(mArrayPrice.get(positionInArray));
            mArrayPrice.remove(positionInArray);
            arrayImagePath.add(mAdapterDataBase.imagePathBySubtitleFavorite(subtitle));

            mAdapterRecyclerView.notifyItemRemoved(positionInArray);
        }

        // Runs after the loop because it walks mArraySelected and then clears it, while the loop
        // above still needs the selection.
        deleteSelectedFromDataBase();

        updateToolBarAfterDelete(500);

        // If an earlier undo bar is still open, its text is replaced, the vacuum is not deferred,
        // and isSnackBarDismiss false makes the next snackBarDismiss keep the bar once.
        if (mSnackBar != null && mSnackBar.isShown()) {
            snackBarShow(stringSnackBar, false, BaseTransientBottomBar.LENGTH_INDEFINITE);
            setVacuumDataBase(false);
        } else {
            snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_INDEFINITE);
            setVacuumDataBase(true);
        }

        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {

            // A field of the listener so the delayed Runnable can read it; the sorted loop sets it
            // to the smallest restored position.
            int scrollToPosition = -1;

            @Override
            public void onClick(View v) {

                String title = getString(R.string.title_favorite);

                setVacuumDataBase(false);

                SQLiteDatabase db = mAdapterDataBase.getDb();
                String insertItemsSQL =
                        "INSERT INTO favorite " +
                                "(rowId, title, subtitle, qty, value, price, image_path) " +
                                "values (?, ?, ?, ?, ?, ?, ?);";

                // One compiled statement inside one transaction re-inserts the whole batch with
                // the saved row ids under the favorite title.
                SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
                db.beginTransaction();

                for (String subtitle : arraySubtitle) {

                    // Values are looked up through the subtitle's index in the saved lists, which
                    // the removal loop filled in the same order.
                    String qty = arrayQty.get(arraySubtitle.indexOf(subtitle));
                    String value = arrayValue.get(arraySubtitle.indexOf(subtitle));
                    String price = arrayPrice.get(arraySubtitle.indexOf(subtitle));
                    String imagePath = arrayImagePath.get(arraySubtitle.indexOf(subtitle));

                    sqLiteStatement.bindLong(1, arrayRowId.get(arraySubtitle.indexOf(subtitle)));
                    sqLiteStatement.bindString(2, title);
                    sqLiteStatement.bindString(3, subtitle);
                    sqLiteStatement.bindString(4, qty);
                    sqLiteStatement.bindString(5, value);
                    sqLiteStatement.bindString(6, price);

                    // When imagePath is null, parameter 7 stays unbound and SQLite stores NULL;
                    // clearBindings after each execute stops a previous row's path from carrying
                    // over.
                    if (imagePath != null) {
                        sqLiteStatement.bindString(7, imagePath);

                    }

                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }

                db.setTransactionSuccessful();
                db.endTransaction();
                mAdapterDataBase.close();
                mAdapterDataBase.vacuumFavorite();

                // Ascending order restores the original layout: in the example, B goes back at 1
                // giving A,B,C,E, then D at 3 giving A,B,C,D,E. Inserting D first would end with
                // A,B,C,E,D.
                ArrayList<Integer> arrayPositions = new ArrayList<>(mapSubtitlePosition.keySet());
                Collections.sort(arrayPositions);

                for (int positionInArray : arrayPositions) {

                    if (scrollToPosition == -1) {

                        scrollToPosition = positionInArray;
                    }

                    String subtitle = mapSubtitlePosition.get(positionInArray);

                    mArraySubtitle.add(positionInArray, subtitle);
                    mArrayQty.add(positionInArray, arrayQty.get(arraySubtitle.indexOf(subtitle)));
                    mArrayValue.add(positionInArray, arrayValue.get(arraySubtitle.indexOf(subtitle)));
                    mArrayPrice.add(positionInArray, arrayPrice.get(arraySubtitle.indexOf(subtitle)));

                    mAdapterRecyclerView.notifyItemInserted(positionInArray);
                }

                updateToolBarAfterDelete(0);

                // Position 0 is scrolled to at once; any other position waits 500 ms.
                if (scrollToPosition == 0) {

                    mRecyclerView.scrollToPosition(scrollToPosition);

                } else {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.scrollToPosition(scrollToPosition);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Deletes by subtitle, so each favorite row with a matching subtitle goes; the selection is
     * cleared only after the loop that reads it.
     */
    private void deleteSelectedFromDataBase() {

        SQLiteDatabase db = mAdapterDataBase.getDb();
        String deleteItemsSQL =
                "DELETE FROM favorite WHERE subtitle = ?";

        SQLiteStatement sqLiteStatement = db.compileStatement(deleteItemsSQL);
        db.beginTransaction();

        for (String subtitle : mArraySelected) {

            sqLiteStatement.bindString(1, subtitle);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        mAdapterDataBase.close();
        mArraySelected.clear();
    }

    /**
     * The tapped view sits four levels below the row view the RecyclerView owns, so getParent is
     * climbed four times; the count must match the row layout.
     */
    public void onClickSelect(View view) {

        RecyclerView.ViewHolder viewHolder =
                mRecyclerView.getChildViewHolder((View) view.getParent().getParent().getParent().getParent());

        int position = viewHolder.getAdapterPosition();
        String subtitle = mArraySubtitle.get(position);

        // Toggles membership by subtitle, then rebinds only that row.
        if (mArraySelected.contains(subtitle)) {
            mArraySelected.remove(subtitle);
        } else {

            mArraySelected.add(subtitle);
        }

        mAdapterRecyclerView.notifyItemChanged(position);

        // Runs 200 ms later; updateToolbarAfterClickImageView reads mMenuSelectAll, so the options
        // menu must already exist.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateToolbarAfterClickImageView();
            }
        }, 200);


    }

    /**
     * Later checks override earlier ones. Example: with 3 rows and 3 selected, both buttons show
     * and select-all ends disabled; with 3 rows and 1 selected it ends enabled.
     */
    private void updateToolbarAfterClickImageView() {

        if (mArraySelected.isEmpty()) {
            mFabDelete.hide();
            mFabCopy.hide();

            mMenuSelectAll.setEnabled(true);

        } else {

            mFabDelete.show();
            mFabCopy.show();
        }

        if (!mArraySelected.isEmpty() &
                mArraySelected.size() < mArraySubtitle.size()) {

            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.size() == mArraySubtitle.size()) {

            mMenuSelectAll.setEnabled(false);
        }
        if (mArraySubtitle.isEmpty()) {

            mMenuSelectAll.setEnabled(false);
        }
    }

    /**
     * Drops any selection first, then hands the subtitle to MainActivity and switches to the
     * details fragment, naming this fragment for the back stack.
     */
    public void onClickCardView(final View view) {

        if (!mArraySelected.isEmpty()) {
            mArraySelected.clear();
            mFabCopy.hide();
            mFabDelete.hide();
        }

        // Here the card is one level below the row view, unlike the select button.
        RecyclerView.ViewHolder viewHolder =
                mRecyclerView.getChildViewHolder((View) view.getParent());

        mIndex = viewHolder.getAdapterPosition();
        mSubTitle = mArraySubtitle.get(mIndex);

        mainActivity.setFragmentBackStack("FragmentFavorite");
        mainActivity.setSubtitleItems(mSubTitle);
        mainActivity.selectFragment("FragmentDetails", false);
    }

    /**
     * The same titles array is passed to copySelected, so the chosen index picks the list shown in
     * the dialog.
     */
    protected void copySelectedDialogInterface() {

        final String[] titles = mAdapterDataBase.fromCursorToArrayTitlePopup();

        new AlertDialog.Builder(mainActivity, R.style.AlertDialog)
                .setTitle(R.string.dialog_copy_selected_items)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        copySelected(titles, which);

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Copies the selected favorites into the items table of the chosen list, skipping subtitles
     * that list already holds, compared without case. If the number of matches equals the number
     * selected, nothing is inserted and only the already-present message is shown.
     */
    private void copySelected(String[] titles, int which) {

        String title = titles[which];

        mAdapterDataBase.setTitle(title);

        int countSubtitlesInArray = 0;
        int countSelected = mArraySelected.size();
        ArrayList<String> arraySubtitlesInWhichCopy = new ArrayList<>();
        String[] subtitles = mAdapterDataBase.fromCursorToArraySubtitleItems();
        Collections.addAll(arraySubtitlesInWhichCopy, subtitles);

        for (int i = 0; i < countSelected; i++) {

            String subtitle = mArraySelected.get(i);
            for (String item : arraySubtitlesInWhichCopy) {

                if (item.equalsIgnoreCase(subtitle)) {
                    countSubtitlesInArray++;
                }
            }
        }

        if (countSubtitlesInArray != countSelected) {

            int strike = 0;
            int rowId = 0;

            // The reversal sets insertion order: row ids start at 0 and drop by one per inserted
            // row. Example: selected A,B,C with none present become C,B,A and get 0, -1, -2.
            Collections.reverse(mArraySelected);

            SQLiteDatabase db = mAdapterDataBase.getDb();
            String insertItemsSQL =
                    "INSERT INTO items " +
                            "(rowId, title, subtitle, qty, value, price, image_path, strike) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?);";

            SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
            db.beginTransaction();

            for (int i = 0; i < countSelected; i++) {

                String subtitle = mArraySelected.get(i);
                // Values come from the favorite lists through the subtitle's position, so each
                // selected subtitle must still be in mArraySubtitle.
                String qty = mArrayQty.get(mArraySubtitle.indexOf(subtitle));
                String value = mArrayValue.get(mArraySubtitle.indexOf(subtitle));
                String price = mArrayPrice.get(mArraySubtitle.indexOf(subtitle));
                String imagePath = mAdapterDataBase.imagePathBySubtitleForCopySelectedFavorite(subtitle);

                boolean isContains = false;
                for (String item : arraySubtitlesInWhichCopy) {

                    if (item.equalsIgnoreCase(subtitle)) {
                        isContains = true;
                        break;
                    } else {
                        isContains = false;
                    }
                }
                if (!isContains) {
                    sqLiteStatement.bindLong(1, rowId);
                    sqLiteStatement.bindString(2, title);
                    sqLiteStatement.bindString(3, subtitle);
                    sqLiteStatement.bindString(4, qty);
                    sqLiteStatement.bindString(5, value);
                    sqLiteStatement.bindString(6, price);

                    if (imagePath != null) {
                        sqLiteStatement.bindString(7, imagePath);
                    }

                    // strike is bound as 0 for every copied row.
                    sqLiteStatement.bindLong(8, strike);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();

                    rowId--;
                }

            }

            db.setTransactionSuccessful();
            db.endTransaction();
            mAdapterDataBase.close();
            // unSelectAll empties the selection, so it must follow the loop that reads it.
            unSelectAll();
            mAdapterDataBase.vacuumItems();


            String stringSnackBar = getString(R.string.dialog_selected) +
                    getString(R.string.added_1) +
                    getString(R.string.to_list) +
                    title;

            snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_LONG);

        } else {

            String stringSnackBar = getString(R.string.dialog_selected) +
                    getString(R.string.already_present) +
                    getString(R.string.in_list) +
                    " " +
                    title;

            snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_LONG);
        }

        // A copy never owes a vacuum of the favorite table, so the flag is cleared in both
        // branches.
        setVacuumDataBase(false);
    }

    /**
     * Adds only subtitles not yet selected, so repeated calls add no duplicates, then rebinds
     * every row.
     */
    protected void selectAll() {

        for (int i = 0; i < mArraySubtitle.size(); i++) {

            if (!mArraySelected.contains(mArraySubtitle.get(i))) {
                mArraySelected.add(mArraySubtitle.get(i));
            }

        }
        mAdapterRecyclerView.notifyDataSetChanged();
        updateActionBar();
    }

    /**
     * isAdded guards the view updates when the fragment is detached; the selection is cleared
     * either way.
     */
    protected void unSelectAll() {

        mArraySelected.clear();

        if (isAdded()) {
            mAdapterRecyclerView.notifyDataSetChanged();
            updateActionBar();
        }
    }

    /**
     * Syncs floating buttons, select-all and toolbar with the selection. Copy shows only when
     * fromCursorToArrayTitleMain returns a list. Select-all ends enabled when some but not all
     * rows are selected, or none are and the list is not empty. Needs mMenuSelectAll from
     * onCreateOptionsMenu.
     */
    public void updateActionBar() {

        if (!mArraySelected.isEmpty()) {

            if (mAdapterDataBase.fromCursorToArrayTitleMain().length > 0)
                mFabCopy.show();

            mFabDelete.show();
        } else {

            mFabDelete.hide();
            mFabCopy.hide();
        }

        if (mArraySelected.size() > 0 &
                mArraySelected.size() < mArraySubtitle.size()) {

            mMenuSelectAll.setEnabled(true);
        }

        if (mArraySelected.size() == mArraySubtitle.size()) {
            mMenuSelectAll.setEnabled(false);
        }

        if (mArraySelected.size() == 0) {

            mMenuSelectAll.setEnabled(true);
        }

        if (mArraySubtitle.isEmpty()) {

            mMenuSelectAll.setEnabled(false);
        }

        updateLayoutEmptyList(300);

        mainActivity.setHomeAsUpIndicator(true);
        mainActivity.setTitle(getString(R.string.title_favorite));
        mainActivity.mToolBarMain.setSubtitle(null);
    }

    /**
     * Same button and select-all checks as updateActionBar without touching the toolbar title;
     * postDelay only delays the empty-list view.
     */
    private void updateToolBarAfterDelete(int postDelay) {

        if (!mArraySelected.isEmpty()) {

            if (mAdapterDataBase.fromCursorToArrayTitleMain().length > 0)
                mFabCopy.show();

            mFabDelete.show();
        } else {

            mFabDelete.hide();
            mFabCopy.hide();
        }

        if (mArraySelected.size() > 0 &
                mArraySelected.size() < mArraySubtitle.size()) {

            mMenuSelectAll.setEnabled(true);
        }

        if (mArraySelected.size() == mArraySubtitle.size()) {

            mMenuSelectAll.setEnabled(false);
        }

        if (mArraySelected.size() == 0) {

            mMenuSelectAll.setEnabled(true);
        }

        if (mArraySubtitle.isEmpty()) {

            mMenuSelectAll.setEnabled(false);
        }

        updateLayoutEmptyList(postDelay);
    }

    /**
     * After postDelay ms, shows the empty-list view when no favorites remain; after a fixed 500
     * ms, passes toolbarBehaviorSwitch whether the content is taller than the list view.
     */
    private void updateLayoutEmptyList(int postDelay) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mArraySubtitle.isEmpty()) {

                    mLayoutEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mLayoutEmptyText.setVisibility(View.GONE);
                }
            }
        }, postDelay);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.toolbarBehaviorSwitch(mRecyclerView.computeVerticalScrollRange() > mRecyclerView.getHeight());
            }
        }, 500);
    }

    /**
     * Subtitles are read before the swap, so the task receives the items at their old positions,
     * while the lists are swapped right away.
     */
    public void moveItem(int fromPosition, int toPosition) {

        new MoveItem(mArraySubtitle.get(fromPosition), mArraySubtitle.get(toPosition)).execute(fromPosition, toPosition);
        // The lists are swapped here, on the main thread that binds the rows
        Collections.swap(mArraySubtitle, fromPosition, toPosition);
        Collections.swap(mArrayQty, fromPosition, toPosition);
        Collections.swap(mArrayValue, fromPosition, toPosition);
        Collections.swap(mArrayPrice, fromPosition, toPosition);
    }

    /**
     * Background task that rewrites the row ids of the two swapped favorites; its parameters are
     * fromPosition then toPosition.
     */
    protected class MoveItem extends AsyncTask<Integer, Integer, Void> {
        // subtitles at both positions, read by moveItem before its swap
        private final String subtitleFromPosition, subtitleToPosition;

        MoveItem(String subtitleFromPosition, String subtitleToPosition) {
            this.subtitleFromPosition = subtitleFromPosition;
            this.subtitleToPosition = subtitleToPosition;
        }

        @Override
        protected Void doInBackground(Integer... integers) {

            // Exchange the stored row ids of both items
            // Row ids follow 1-based list positions. Moving an item from 2 to 3 parks it at 0,
            // gives the other item id 3, then gives the moved item id 4. Parking at 0 means the
            // two items never hold the same id between the updates.
            mAdapterDataBase.updateRowIdFavorite(0, subtitleFromPosition);

            mAdapterDataBase.updateRowIdFavorite((integers[0] + 1), subtitleToPosition);

            mAdapterDataBase.updateRowIdFavorite((integers[1] + 1), subtitleFromPosition);

            return null;
        }
    }

    /**
     * The menu button sits three levels below the row view. mIndex records the row for the menu
     * actions, and copy is disabled when fromCursorToArrayTitleMain is empty.
     */
    public void showPopup(final View view) {

        ViewGroup viewGroup = (ViewGroup) view.getParent().getParent();
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder((View) viewGroup.getParent());
        mIndex = viewHolder.getAdapterPosition();

        PopupMenu popup = new PopupMenu(mainActivity, view);
        mainActivity.getMenuInflater().inflate(R.menu.popup_favorite, popup.getMenu());

        final String[] titles = mAdapterDataBase.fromCursorToArrayTitleMain();

        if (titles.length == 0) {

            popup.getMenu().findItem(R.id.menu_popup_copy_item).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.menu_popup_details: {

                        if (!mArraySelected.isEmpty()) {

                            unSelectAll();
                        }

                        mSubTitle = mArraySubtitle.get(mIndex);

                        mainActivity.setFragmentBackStack("FragmentFavorite");
                        mainActivity.setSubtitleItems(mSubTitle);
                        mainActivity.selectFragment("FragmentDetails", false);

                        return true;
                    }

                    case R.id.menu_popup_delete: {

                        deleteDismissed(mIndex);

                        return true;
                    }

                    case R.id.menu_popup_copy_item: {

                        if (!mArraySelected.isEmpty()) {

                            unSelectAll();
                        }

                        mSubTitle = mArraySubtitle.get(mIndex);


                        // The dialog lists the titles array read when the popup opened, and
                        // copyPopup indexes that same array.
                        new AlertDialog.Builder(mainActivity, R.style.AlertDialog)
                                .setTitle(R.string.dialog_copy_selected_items)
                                .setItems(titles, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        copyPopup(titles, which);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();

                        return true;
                    }

                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Copies the favorite at mIndex into the chosen list unless a subtitle equal ignoring case is
     * already there; the new row gets rowId 0 and strike 0, then vacuumItems runs.
     */
    protected void copyPopup(String[] titles, int i) {

        String title = titles[i];
        String subtitle = mArraySubtitle.get(mIndex);
        String qty = mArrayQty.get(mIndex);
        String value = mArrayValue.get(mIndex);
        String price = mArrayPrice.get(mIndex);
        String imagePath = mAdapterDataBase.imagePathBySubtitleFavorite(subtitle);

        mAdapterDataBase.setTitle(title);

        ArrayList<String> arraySubtitleItems = new ArrayList<>();
        Collections.addAll(arraySubtitleItems, mAdapterDataBase.fromCursorToArraySubtitleItems());

        for (String item : arraySubtitleItems) {

            if (item.equalsIgnoreCase(subtitle)) {

                String stringSnackBar = subtitle + getString(R.string.already_present) +
                        getString(R.string.in_list) +
                        " " +
                        title;
                setVacuumDataBase(false);
                snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_LONG);
                return;
            }
        }

        mAdapterDataBase.insertItems(0, title, subtitle, qty, value, price, imagePath, 0);
        mAdapterDataBase.vacuumItems();

        String stringSnackBar = subtitle + getString(R.string.added) +
                getString(R.string.to_list) +
                title;
        setVacuumDataBase(false);
        snackBarShow(stringSnackBar, true, BaseTransientBottomBar.LENGTH_LONG);
    }

    /**
     * Only select-all is handled here; the superclass call still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_select_all) {
            selectAll();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * mMenuSelectAll is first set here, and every method that toggles select-all reads it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_favorite, menu);

        mMenuSelectAll = menu.findItem(R.id.menu_select_all);

        updateActionBar();
    }

    /**
     * Restores the scroll state saved by onPause and takes the selection list from MainActivity,
     * replacing the fragment's own.
     */
    @Override
    public void onResume() {
        super.onResume();
        Parcelable stateRecyclerView = mainActivity.getStateFavorite();
        if (stateRecyclerView != null) {

            mRecyclerView.getLayoutManager().onRestoreInstanceState(stateRecyclerView);
        }

        mArraySelected = mainActivity.getArraySelected();

        // A delete dialog that was open when paused is shown again if it is no longer on show.
        // Dismissal nulls the field so that a closed dialog is not reopened.
        if (mAlertDialogDelete != null && !mAlertDialogDelete.isShowing()) {
            mAlertDialogDelete.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The bar goes with the screen, and with it the undo, so a deferred vacuum runs now.
        if (mSnackBar != null && mSnackBar.isShown()) {

            mSnackBar.dismiss();
            if (isVacuumDataBase) {
                mAdapterDataBase.vacuumFavorite();
            }
        }

        // Layout state and selection are parked in MainActivity so onResume can restore them.
        Parcelable stateRecyclerView = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mainActivity.setStateFavorite(stateRecyclerView);
        mainActivity.setArraySelected(mArraySelected);

        if (mSnackBar != null && mSnackBar.isShown() && isSnackBarDismiss) {
            mSnackBar.dismiss();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Saves the title and card index that onActivityCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        saveInstanceState.putString(TITLE, mTitleMain);
        saveInstanceState.putInt(INDEX, mIndex);
    }

    /**
     * setRetainInstance keeps this object and its lists across activity recreation, which is why
     * onCreateView loads only when mArraySubtitle is null; setHasOptionsMenu makes the system call
     * onCreateOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);
    }
}

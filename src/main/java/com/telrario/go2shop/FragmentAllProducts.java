/*
 * Shows the products of one category in a RecyclerView and lets the user search, select, delete
 * with undo, reorder by dragging, copy to other lists and restore the default products.
 * mArraySubtitle holds the subtitles on show. The filter replaces it as a whole, while delete,
 * undo and drag change it in place and notify mAdapterRecyclerView after each change.
 * mArraySelected holds the selected subtitles by value and is handed to MainActivity in onPause
 * and taken back in onResume. The flags isSnackBarDismiss and isVacuumDataBase are shared between
 * the snackbar helpers and the delete paths, and decide whether a later dismiss closes the
 * snackbar and vacuums the database. onCreateView must run before onViewCreated, and
 * onCreateOptionsMenu must run before any code that touches the menu items.
 */
package com.telrario.go2shop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnStartDragListener so row handles can start a drag through mItemTouchHelper, and
 * Filterable so the search box's text drives ItemFilter.
 */
public class FragmentAllProducts extends Fragment implements OnStartDragListener, Filterable {
    /**
     * Set in onCreateView from getActivity. The shared views (fabs, search box, coordinator
     * layout) are taken from it there.
     */
    private MainActivity mainActivity;
    private AutoCompleteTextView mAutoCompleteTextViewProducts;
    /**
     * Holds the delete confirmation while it is open. Its dismiss listener sets the field back to
     * null, and onResume shows it again when it is held but not showing.
     */
    private AlertDialog mAlertDialogDelete;
    /**
     * A single snackbar that snackBarShow reuses while it is shown and recreates once it has gone.
     */
    protected Snackbar mSnackBar;

    /**
     * While true, snackBarDismiss does nothing at all. The flag is only read and written through
     * its accessors.
     */
    private boolean isSwiped;
    /**
     * Acts as a one-shot skip. When it is false, the next delayed snackBarDismiss leaves the
     * snackbar up and sets the flag back to true. onPause also dismisses the snackbar only while
     * it is true.
     */
    private boolean isSnackBarDismiss = true;
    /**
     * True while a deletion can still be undone. Scroll-dragging or snackBarDismiss then vacuums
     * the products database, and Undo clears the flag before it vacuums by itself.
     */
    private boolean isVacuumDataBase;
    /**
     * Whether the search box is open. onPause stores it in MainActivity and onActivityCreated
     * reads it back.
     */
    private boolean isLayoutInputVisible;

    /**
     * Request code that onActivityResult matches to recognise the speech result.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    private CoordinatorLayout mCoordinatorLayout;
    protected RecyclerView mRecyclerView;
    private AdapterRecycleView mAdapterRecyclerView;
    private AdapterDataBase mAdapterDataBase;
    private AdapterDataBaseProducts mAdapterDataBaseProducts;

    private FloatingActionButton mFabDelete;
    private FloatingActionButton mFabSearch;
    private FloatingActionButton mFabCopy;

    private ItemTouchHelper mItemTouchHelper;
    private ItemFilter mFilter;

    /**
     * Replaced, not refilled, by ItemFilter.publishResults, so code must read the field each time
     * rather than keep a reference to the list.
     */
    protected ArrayList<String> mArraySubtitle;
    /**
     * Selection kept by subtitle, not by position, so it survives rows moving. onResume swaps in
     * the list kept by MainActivity.
     */
    protected ArrayList<String> mArraySelected;

    private RelativeLayout mLayoutEmptyText;

    private TextWatcherProduct mTextWatcherProduct;

    /**
     * These stay null until onCreateOptionsMenu looks them up, and updateActionBar,
     * updateToolbarAfterSelect and the search layout methods all rely on them.
     */
    private MenuItem mMenuCreate, mMenuRestore, mMenuVoiceInput;

    private String mCategory;

    /**
     * Adapter position of the row whose popup menu was opened last. copyPopup and
     * copyPopupToFavorite read it after the menu closes.
     */
    private int mIndex;
    /**
     * The shared preference "switchDelete", true by default. When true, deleting a selection asks
     * for confirmation first.
     */
    private Boolean isSwitchDelete;

    public boolean isLayoutInputVisible() {
        return isLayoutInputVisible;
    }

    public void setLayoutInputVisible(boolean layoutInputVisible) {
        isLayoutInputVisible = layoutInputVisible;
    }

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
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Only the superclass state is saved here. The list state, selection and search flag go to
        // MainActivity in onPause instead.
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment's fields across activity re-creation. The views are still rebuilt,
        // so onCreateView runs again and reloads the list.
        setRetainInstance(true);
        // Without this call, onCreateOptionsMenu would never run and the menu item fields would
        // stay null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, which has already set mainActivity and mCategory for the
        // adapter.
        mAdapterRecyclerView = new AdapterRecycleView(mainActivity, this, mCategory);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapterRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        // Drag and swipe gestures on rows reach the adapter and this fragment through this
        // callback.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapterRecyclerView, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When the user starts dragging the list, a shown snackbar is closed, so its Undo
                // is no longer offered, and a pending deletion is vacuumed from the database.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (mSnackBar != null && mSnackBar.isShown()) {
                            mSnackBar.dismiss();
                            if (isVacuumDataBase) {
                                mAdapterDataBaseProducts.vacuum();
                            }
                        }
                        break;
                }
            }

            // Hide search fab on scroll down, show it on scroll up
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy means the content moved up, and the search fab hides. On a move
                // back down it returns only while the search box is closed and nothing is
                // selected, so the fab never shows over a search or a selection.
                if (dy > 0) {
                    mFabSearch.hide();
                } else {
                    if (dy < 0) {
                        if (!isLayoutInputVisible & mArraySelected.isEmpty()) {
                            mFabSearch.show();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has just loaded the full list. If the search box was open before the view
        // was rebuilt, running the watcher on its current text filters the list again to match the
        // query.
        setLayoutInputVisible(mainActivity.isLayoutInputVisibleFragmentProducts());
        if (isLayoutInputVisible()) {
            mTextWatcherProduct.afterTextChanged(mAutoCompleteTextViewProducts.getText());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_products, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_products);
        mLayoutEmptyText = (RelativeLayout) rootView.findViewById(R.id.layout_empty_list);
        TextView textView = (TextView) rootView.findViewById(R.id.text_view_empty_list);
        // The empty-list message is built by joining two string resources.
        textView.setText(String.format("%s%s", getString(R.string.empty_list),
                getString(R.string.empty_list_product)));

        // This is the first place mainActivity is set. onViewCreated and every later method depend
        // on it.
        mainActivity = (MainActivity) getActivity();
        mCoordinatorLayout = mainActivity.mCoordinatorLayout;
        // The activity's create fab is reused as this screen's search button, so its icon is
        // replaced here.
        mFabSearch = mainActivity.mFabCreate;
        mFabSearch.setImageResource(R.drawable.ic_search_white_24dp);
        mFabDelete = mainActivity.mFabDelete;
        mFabCopy = mainActivity.mFabCopy;

        // Shared Preferences
        isSwitchDelete = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchDelete", true);

        mAutoCompleteTextViewProducts = mainActivity.mAutoCompleteTextViewProducts;
        // Two database helpers: mAdapterDataBase works on the shopping lists and favorites,
        // mAdapterDataBaseProducts on the products of mCategory.
        mAdapterDataBase = new AdapterDataBase(mainActivity);
        mAdapterDataBaseProducts = new AdapterDataBaseProducts(mainActivity);
        mArraySelected = new ArrayList<>();

        // The category must be known before the subtitles are loaded on the next lines.
        mCategory = mainActivity.getCategory();

        // Adapter for recycler view
        mArraySubtitle = new ArrayList<>();
        // Starts with the full, unfiltered product list of the category.
        Collections.addAll(mArraySubtitle, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mCategory));

        // Text watcher for autoCompleteTextView
        mTextWatcherProduct = new TextWatcherProduct();
        // A watcher is attached each time the view is created, and onDestroyView removes it, so
        // the search box never holds two of them.
        mAutoCompleteTextViewProducts.addTextChangedListener(mTextWatcherProduct);

        return rootView;
    }

    /**
     * Its instance initializer creates a fresh ItemFilter, so mFilter is set in onCreateView when
     * the watcher is built, before any text can change. Only afterTextChanged does work.
     */
    private class TextWatcherProduct implements TextWatcher {
        {
            mFilter = new ItemFilter();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filtering runs on the Filter's worker thread and the result arrives later through
            // publishResults. The scroll to the top happens at once.
            getFilter().filter(s);
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * performFiltering runs on a worker thread and reads the full subtitle list from the database
     * each time. A query is therefore matched against every product, not only against the rows the
     * last query left.
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The match is a case-insensitive substring test. For example, "mil" keeps "Milk" and
            // "Almond milk", and an empty query keeps every product.
            String filterString = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();
            List<String> listOriginal = new ArrayList<>();
            Collections.addAll(listOriginal, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mCategory));
            // The original size is the most the filtered list can hold, so it is used as the
            // starting capacity.
            List<String> listFiltered = new ArrayList<>(listOriginal.size());
            // Keep products which contain the typed text
            for (String filterableString : listOriginal) {
                if (filterableString.toLowerCase().contains(filterString)) {
                    listFiltered.add(filterableString);
                }
            }
            filterResults.values = listFiltered;
            filterResults.count = listFiltered.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. It swaps the reference the adapter reads and then redraws
            // every row.
            mArraySubtitle = (ArrayList<String>) results.values;
            mAdapterRecyclerView.notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Starts the system speech recogniser in free-form mode. The recognised text comes back in
     * onActivityResult.
     */
    private void voiceInput() {
        // Voice input
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (final ActivityNotFoundException e) {
            String errorMessage = "Your device doesn't support speech input!";
            Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request, or a cancelled recognition, is passed to the superclass unchanged.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The first phrase in the result list is the one used.
            String spokenText = results.get(0);
            // Capitalize the first letter
            spokenText = spokenText.substring(0, 1).toUpperCase() + spokenText.substring(1).toLowerCase();
            // Setting the text fires the TextWatcher, so the list is filtered by the spoken
            // phrase. The cursor is then moved to the end of the text.
            mAutoCompleteTextViewProducts.setText(spokenText);
            mAutoCompleteTextViewProducts.setSelection(mAutoCompleteTextViewProducts.getText().length());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the dismiss flag and hides the search fab. A snackbar that is already shown only gets
     * new text and a new duration, and keeps its callback. Otherwise a new one is made and the
     * callback is attached once.
     */
    private void snackBarShow(String string, boolean isSnackBarDismiss, final int duration) {
        setSnackBarDismiss(isSnackBarDismiss);
        mFabSearch.hide();
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.setText(string);
            mSnackBar.setDuration(duration);
        } else {
            mSnackBar = Snackbar.make(mCoordinatorLayout, string, duration);
            snackBarCallback();
        }
        // The snackbar appears 500 ms later, the same delay that deleteDismissed and
        // updateActionBar use for their refreshes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSnackBar.show();
            }
        }, 500);
    }

    /**
     * Does nothing while isSwiped is set. After 300 ms it either dismisses the snackbar or uses up
     * a one-shot skip. For example, deleteSelected with a snackbar already up sets the flag to
     * false, so the next call keeps the snackbar and resets the flag, and the call after that
     * dismisses it.
     */
    protected void snackBarDismiss() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            if (!isSwiped()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isSnackBarDismiss()) {
                            mSnackBar.dismiss();
                        } else {
                            setSnackBarDismiss(true);
                        }
                        // The vacuum runs whether the snackbar was dismissed or kept.
                        if (isVacuumDataBase()) {
                            mAdapterDataBaseProducts.vacuum();
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * On dismissal, the search fab comes back only if nothing is selected and the search box is
     * closed. While the snackbar is shown, the fab stays hidden so the two do not overlap.
     */
    private void snackBarCallback() {
        mSnackBar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (mArraySelected.isEmpty() & !isLayoutInputVisible) {
                    mFabSearch.show();
                }
            }
            @Override
            public void onShown(Snackbar snackbar) {
                mFabSearch.hide();
            }
        });
    }

    protected void deleteDetails(String subtitle) {
        // Finds the subtitle's current position in the visible list and deletes it through the
        // same path as a swipe.
        int position = mArraySubtitle.indexOf(subtitle);
        deleteDismissed(position);
    }

    // Delete swiped product with undo option (Snackbar)
    protected void deleteDismissed(final int position) {
        // Deletes the row at position from both the list and the database right away. Every column
        // is read first so that Undo can insert the same row again.
        if (isLayoutInputVisible()) {
            mainActivity.hideSoftInput(false, 300);
        }
        final String subtitle = mArraySubtitle.get(position);
        // For undo option
        final int rowId = mAdapterDataBaseProducts.rowIdBySubtitle(subtitle, mCategory);
        final String info1 = mAdapterDataBaseProducts.info1BySubtitle(subtitle, mCategory);
        final String info2 = mAdapterDataBaseProducts.info2BySubtitle(subtitle, mCategory);
        final String info3 = mAdapterDataBaseProducts.info3BySubtitle(subtitle, mCategory);
        final String info4 = mAdapterDataBaseProducts.info4BySubtitle(subtitle, mCategory);
        final String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
        final String imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);
        final String description = mAdapterDataBaseProducts.descriptionBySubtitle(subtitle, mCategory);
        final String stringSnackBar = getString(R.string.deleted) + ": " + subtitle;
        // Remove from array adapter
        mArraySubtitle.remove(subtitle);
        mAdapterRecyclerView.notifyItemRemoved(position);
        // The selection is cleared because the removal shifts positions.
        if (!mArraySelected.isEmpty()) {
            mArraySelected.clear();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A full redraw after 500 ms, once the removal animation has had time to run.
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 500);
        // Remove from database
        mAdapterDataBaseProducts.deleteBySubtitle(subtitle, mCategory);
        updateActionBar(500);
        // LENGTH_INDEFINITE keeps Undo on offer until the user scrolls, something calls
        // snackBarDismiss, or another message replaces it.
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
        // Set after snackBarShow so that the next dismissal vacuums the deleted row away.
        setVacuumDataBase(true);
        // Undo
        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVacuumDataBase(false);
                // The subtitle goes back at its old index in the list as it is now.
                mArraySubtitle.add(position, subtitle);
                mAdapterRecyclerView.notifyItemInserted(position);
                // A row inserted at index 0 can land above the first visible row, so the list
                // scrolls back to show it.
                if (position == 0) {
                    mRecyclerView.scrollToPosition(position);
                }
                mAdapterDataBaseProducts.createBySubtitle(rowId, subtitle, info1, info2,
                        info3, info4, price, imagePath, description, mCategory);
                mAdapterDataBaseProducts.vacuum();
                updateActionBar(0);
            }
        });
    }

    // Delete selected products
    protected void deleteSelectedDialogInterface() {
        // The dialog is kept in mAlertDialogDelete so onResume can show it again. The No button
        // has no listener and only closes the dialog.
        if (isSwitchDelete) {
            mAlertDialogDelete = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_selected_items)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSelected();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The dialog stays in mAlertDialogDelete while it is open. onResume
                            // shows it again only if it is no longer on show.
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
     * Works in two passes. The first pass records each selected subtitle's index before anything
     * is removed. The second pass saves every column for Undo and removes rows one by one,
     * notifying the adapter with each row's index in the list at that moment.
     */
    protected void deleteSelected() {
        final ArrayList<Integer> rowIdArray = new ArrayList<>();
        final ArrayList<String> subtitleArray = new ArrayList<>();
        final ArrayList<String> info1Array = new ArrayList<>();
        final ArrayList<String> info2Array = new ArrayList<>();
        final ArrayList<String> info3Array = new ArrayList<>();
        final ArrayList<String> info4Array = new ArrayList<>();
        final ArrayList<String> priceArray = new ArrayList<>();
        final ArrayList<String> imagePathArray = new ArrayList<>();
        final ArrayList<String> descriptionArray = new ArrayList<>();
        // The count is taken now because mArraySelected is cleared further down.
        String stringSnackBar = getString(R.string.deleted) + ": " + mArraySelected.size();
        final HashMap<Integer, String> mapSubtitlePosition = new HashMap<>();
        // Get positions of selected items
        for (String subtitle : mArraySelected) {
            // For example, with the list [A, B, C, D] and B and D selected, the map becomes {1: B,
            // 3: D}.
            int positionInArray = mArraySubtitle.indexOf(subtitle);
            mapSubtitlePosition.put(positionInArray, subtitle);
        }

        for (String subtitle : mArraySelected) {
            int positionInArray = mArraySubtitle.indexOf(subtitle);
            // For undo option
            rowIdArray.add(mAdapterDataBaseProducts.rowIdBySubtitle(subtitle, mCategory));
            subtitleArray.add(subtitle);
            // Remove from array adapter
            mArraySubtitle.remove(subtitle);
            info1Array.add(mAdapterDataBaseProducts.info1BySubtitle(subtitle, mCategory));
            info2Array.add(mAdapterDataBaseProducts.info2BySubtitle(subtitle, mCategory));
            info3Array.add(mAdapterDataBaseProducts.info3BySubtitle(subtitle, mCategory));
            info4Array.add(mAdapterDataBaseProducts.info4BySubtitle(subtitle, mCategory));
            priceArray.add(mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory));
            imagePathArray.add(mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory));
            descriptionArray.add(mAdapterDataBaseProducts.descriptionBySubtitle(subtitle, mCategory));

            // Continuing the example, B is removed at index 1, which leaves [A, C, D], and D is
            // then removed at its new index 2.
            mAdapterRecyclerView.notifyItemRemoved(positionInArray);
        }
        // Remove from database
        mAdapterDataBaseProducts.deleteSelectedFromDataBase(mArraySelected, mCategory);
        mArraySelected.clear();

        updateActionBar(500);
        // If an earlier delete's snackbar is still up, it is reused and the skip flag is set so
        // the next snackBarDismiss keeps it. Its Undo is replaced by this one below.
        if (mSnackBar != null && mSnackBar.isShown()) {
            snackBarShow(stringSnackBar, false, Snackbar.LENGTH_INDEFINITE);
            setVacuumDataBase(false);
        } else {
            snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
            setVacuumDataBase(true);
        }
        // Undo
        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            // A field of the listener, so the value stays set between clicks. It starts at -1 and
            // takes the lowest restored index.
            int scrollToPosition = -1;
            @Override
            public void onClick(View view) {
                setVacuumDataBase(false);
                // The saved rows go back into the database with their old rowIds in one call, and
                // the table is then vacuumed directly.
                mAdapterDataBaseProducts.insertSelected(rowIdArray, subtitleArray, info1Array,
                        info2Array, info3Array, info4Array, priceArray, imagePathArray, descriptionArray, mCategory);
                mAdapterDataBaseProducts.vacuum();
                // Create array of positions for adding and animation in appropriate pos's
                ArrayList<Integer> arrayPositions = new ArrayList<>(mapSubtitlePosition.keySet());
                // Inserting in ascending order makes each index valid when it is used. In the
                // example, B goes in at 1 to give [A, B, C], and D at 3 to give [A, B, C, D].
                Collections.sort(arrayPositions);

                for (int positionInArray : arrayPositions) {
                    if (scrollToPosition == -1) {
                        scrollToPosition = positionInArray;
                    }
                    String subtitle = mapSubtitlePosition.get(positionInArray);
                    mArraySubtitle.add(positionInArray, subtitle);
                    mAdapterRecyclerView.notifyItemInserted(positionInArray);
                }
                updateActionBar(0);
                // Index 0 is scrolled to at once. Any other index is scrolled to after 500 ms,
                // once the insert animations have run.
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

    protected void copySelectedDialogInterface() {
        if (isLayoutInputVisible()) {
            mainActivity.hideSoftInput(false, 300);
        }
        // Every list title is offered here, including the favorites title, which copySelected
        // handles separately.
        final String[] allTitles = mAdapterDataBase.fromCursorToArrayAllTitles();
        new AlertDialog.Builder(mainActivity, R.style.AlertDialog)
                .setTitle(R.string.dialog_copy_selected_items)
                .setItems(allTitles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copySelected(allTitles, which);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Copies the selected products into the chosen list, skipping any that the list already holds
     * under a case-insensitive match. setTitle points mAdapterDataBase at that list for the
     * subtitle query that follows.
     */
    private void copySelected(String[] titles, int which) {
        String title = titles[which];
        if (title.equals(getString(R.string.title_favorite))) {
            copySelectedToFavorite();
        } else {
            mAdapterDataBase.setTitle(title);
            int countSubtitlesInArray = 0;
            int countSelected = mArraySelected.size();
            int rowId = 0;
            String qty = "1";
            // New items get the first entry of array_values as their value, and a quantity of "1".
            String value = getResources().getStringArray(R.array.array_values)[0];
            int strike = 0;
            boolean isSubtitleInArray;
            ArrayList<String> arraySubtitlesInWhichCopy = new ArrayList<>();
            // Append array with subtitles from chosen list
            Collections.addAll(arraySubtitlesInWhichCopy, mAdapterDataBase.fromCursorToArraySubtitleItems());
            // Count subtitles which already present in chosen list
            for (int i = 0; i < countSelected; i++) {
                String subtitle = mArraySelected.get(i);
                for (String item : arraySubtitlesInWhichCopy) {
                    // The comparison ignores case, so "milk" in the list counts as "Milk" in the
                    // selection.
                    if (item.equalsIgnoreCase(subtitle)) {
                        countSubtitlesInArray++;
                    }
                }
            }

            // For example, with 3 selected and 2 already in the list, 2 != 3, so the one missing
            // product is inserted.
            if (countSubtitlesInArray != countSelected) {
                // If not all selected subtitles are already present
                Collections.reverse(mArraySelected);
                // One compiled statement is reused for every row inside a single transaction,
                // which commits only after setTransactionSuccessful.
                SQLiteDatabase db = mAdapterDataBase.getDb();
                String insertItemsSQL = "INSERT INTO items (rowId, title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?, ?);";
                SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
                db.beginTransaction();
                for (int i = 0; i < countSelected; i++) {
                    String subtitle = mArraySelected.get(i);
                    String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
                    // An empty price is stored as "0".
                    if (price.equals("")) {
                        price = "0";
                    }
                    String imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);
                    // Insert selected items
                    isSubtitleInArray = false;
                    for (String item : arraySubtitlesInWhichCopy) {
                        if (item.equalsIgnoreCase(subtitle)) {
                            isSubtitleInArray = true;
                            break;
                        } else {
                            isSubtitleInArray = false;
                        }
                    }
                    if (!isSubtitleInArray) {
                        sqLiteStatement.bindLong(1, rowId);
                        sqLiteStatement.bindString(2, title);
                        sqLiteStatement.bindString(3, subtitle);
                        sqLiteStatement.bindString(4, qty);
                        sqLiteStatement.bindString(5, value);
                        sqLiteStatement.bindString(6, price);
                        // A null image path leaves parameter 7 unbound, so it is stored as NULL.
                        // clearBindings after each execute stops the previous row's path from
                        // carrying over.
                        if (imagePath != null) {
                            sqLiteStatement.bindString(7, imagePath);
                        }
                        sqLiteStatement.bindLong(8, strike);
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                        // The counter moves down only when a row was inserted, so the rowIds stay
                        // consecutive.
                        rowId--;
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                sqLiteStatement.close();
                // The database is closed and the items table vacuumed only after the transaction
                // has ended.
                mAdapterDataBase.close();
                mAdapterDataBase.vacuumItems();
                updateToolBarAfterCopy();
                // Snack bar with message
                String stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.added_1) + getString(R.string.to_list) + title;
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_SHORT);
            } else {
                // If all selected subtitles are already present
                String stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.already_present) +
                        getString(R.string.in_list) + " " + title;
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_SHORT);
            }
            // A copy deletes nothing, so no vacuum is left pending.
            setVacuumDataBase(false);
        }
    }

    private void updateToolBarAfterCopy() {
        // Clears the selection, redraws the rows and hides the selection fabs. The search fab
        // comes back later through the snackbar callback.
        mArraySelected.clear();
        mAdapterRecyclerView.notifyDataSetChanged();
        mFabDelete.hide();
        mFabCopy.hide();
        mMenuRestore.setEnabled(true);
    }

    /**
     * Works like copySelected but writes to the favorite table, which has no strike column.
     * Afterwards every row's favorite icon is refreshed, because several products may have
     * changed.
     */
    private void copySelectedToFavorite() {
        String title = getString(R.string.title_favorite);
        mAdapterDataBase.setTitle(title);
        int countSubtitlesInArray = 0;
        int countSelected = mArraySelected.size();
        int rowId = 0;
        String stringSnackBar;
        boolean isSubtitleInArray;
        ArrayList<String> arraySubtitlesInWhichCopy = new ArrayList<>();
        // Append array with subtitles from chosen list
        Collections.addAll(arraySubtitlesInWhichCopy, mAdapterDataBase.fromCursorToArraySubtitleFavorite());
        // Count subtitles which already present in chosen list
        for (int i = 0; i < countSelected; i++) {
            String subtitle = mArraySelected.get(i);
            for (String item : arraySubtitlesInWhichCopy) {
                if (item.equalsIgnoreCase(subtitle)) {
                    countSubtitlesInArray++;
                }
            }
        }

        if (countSubtitlesInArray != countSelected) {
            // If not all selected subtitles are already present
            Collections.reverse(mArraySelected);
            SQLiteDatabase db = mAdapterDataBase.getDb();
            String insertFavoriteSQL = "INSERT INTO favorite (rowId, title, subtitle, qty, value, price, image_path) values (?, ?, ?, ?, ?, ?, ?);";
            SQLiteStatement sqLiteStatement = db.compileStatement(insertFavoriteSQL);
            db.beginTransaction();
            for (int i = 0; i < countSelected; i++) {
                String subtitle = mArraySelected.get(i);
                String qty = "1";
                // These values are the same on every pass through the loop.
                String value = getResources().getStringArray(R.array.array_values)[0];
                String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
                if (price.equals("")) {
                    price = "0";
                }
                String imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);
                // Insert selected items
                isSubtitleInArray = false;
                for (String item : arraySubtitlesInWhichCopy) {
                    if (item.equalsIgnoreCase(subtitle)) {
                        isSubtitleInArray = true;
                        break;
                    } else {
                        isSubtitleInArray = false;
                    }
                }
                if (!isSubtitleInArray) {
                    sqLiteStatement.bindLong(1, rowId);
                    sqLiteStatement.bindString(2, title);
                    sqLiteStatement.bindString(3, subtitle);
                    sqLiteStatement.bindString(4, qty);
                    sqLiteStatement.bindString(5, value);
                    sqLiteStatement.bindString(6, price);
                    if (imagePath != null) {
                        sqLiteStatement.bindString(7, imagePath);
                    }
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                    rowId--;
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            sqLiteStatement.close();
            mAdapterDataBase.close();
            mAdapterDataBase.vacuumFavorite();
            updateToolBarAfterCopy();
            // Every row's icon is updated, since any number of selected rows may have become
            // favorites.
            mAdapterRecyclerView.updateAllFavoriteIcons();
            // Snack bar with message
            stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.added_1) + getString(R.string.to_list) + title;
        } else {
            // If all selected subtitles are already present
            stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.already_present) +
                    getString(R.string.in_list) + " " + title;
        }
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_SHORT);
        setVacuumDataBase(false);
    }

    // Menu for popup button
    public void showPopupDialogInterface(View view) {
        // Climbs from the popup button to the row view, which must be a direct child of
        // mRecyclerView for getChildViewHolder. A change to the nesting in the row layout changes
        // how many levels must be climbed.
        ViewGroup viewGroup = (ViewGroup) view.getParent().getParent();
        View container = (View) viewGroup.getParent();
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(container);
        mIndex = viewHolder.getAdapterPosition();
        PopupMenu popup = new PopupMenu(mainActivity, view);
        mainActivity.getMenuInflater().inflate(R.menu.popup_products, popup.getMenu());
        // Copy is disabled when fromCursorToArrayTitleMain returns no titles.
        final String[] titles = mAdapterDataBase.fromCursorToArrayTitleMain();
        if (titles.length == 0) {
            popup.getMenu().findItem(R.id.menu_popup_copy_item).setEnabled(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_popup_delete:
                        // A popup delete takes the same path as a swipe, with the same Undo.
                        deleteDismissed(mIndex);
                        break;
                    case R.id.menu_popup_copy_item:
                        // Any multi-selection is cleared first, because this copy acts only on the
                        // row at mIndex.
                        if (!mArraySelected.isEmpty()) {
                            unSelectAll();
                        }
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
                        break;
                    case R.id.menu_popup_copy_to_favorite:
                        copyPopupToFavorite();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Copies the single row at mIndex into the chosen list, with rowId 0 and strike 0. If the list
     * already holds the subtitle under a case-insensitive match, only a message is shown.
     */
    protected void copyPopup(String[] titles, int which) {
        String title = titles[which];
        String subtitle = mArraySubtitle.get(mIndex);
        String qty = "1";
        String value = getResources().getStringArray(R.array.array_values)[0];
        String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
        if (price.equals("")) {
            price = "0";
        }
        String imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);

        mAdapterDataBase.setTitle(title);

        ArrayList<String> arraySubtitleItems = new ArrayList<>();
        Collections.addAll(arraySubtitleItems, mAdapterDataBase.fromCursorToArraySubtitleItems());

        for (String item : arraySubtitleItems) {
            if (item.equalsIgnoreCase(subtitle)) {
                String stringSnackBar = subtitle + getString(R.string.already_present) + getString(R.string.in_list) + " " + title;
                setVacuumDataBase(false);
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_SHORT);
                // Returning here skips the insert and the vacuum.
                return;
            }
        }

        mAdapterDataBase.insertItems(0, title, subtitle, qty, value, price, imagePath, 0);
        mAdapterDataBase.vacuumItems();
        updateToolBarAfterCopy();
        String stringSnackBar = subtitle + getString(R.string.added) + getString(R.string.to_list) + title;
        setVacuumDataBase(false);
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_SHORT);
    }

    protected void copyPopupToFavorite() {
        // Add product to favorite list or remove it if already present
        String title = getString(R.string.title_favorite);
        // Toggles the product between in and out of favorites. setTitle points mAdapterDataBase at
        // the favorite list first.
        mAdapterDataBase.setTitle(title);
        boolean isFavorite = true;
        String subtitle = mArraySubtitle.get(mIndex);
        String qty = "1";
        String[] values = getResources().getStringArray(R.array.array_values);
        String value = values[0];
        String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
        if (price.equals("")) {
            price = "0";
        }
        ArrayList<String> arraySubtitleFavorite = new ArrayList<>();
        // Append array with subtitles from chosen list
        Collections.addAll(arraySubtitleFavorite, mAdapterDataBase.fromCursorToArraySubtitleFavorite());

        // The loop does not stop at the first match, so every case-insensitive match is removed.
        // Finding any match means no insert follows.
        for (String item : arraySubtitleFavorite) {
            if (item.equalsIgnoreCase(subtitle)) {
                mAdapterDataBase.deleteBySubtitleFavorite(subtitle);
                mAdapterDataBase.vacuumFavorite();
                isFavorite = false;
                mAdapterRecyclerView.updateOneFavoriteIcon(subtitle, false);
            }
        }

        if (isFavorite) {
            String imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);
            mAdapterDataBase.insertFavorite(0, title, subtitle, qty, value, price, imagePath);
            mAdapterDataBase.vacuumFavorite();
            mAdapterRecyclerView.updateOneFavoriteIcon(subtitle, true);
        }
        // The row at mIndex is redrawn to show its new favorite state.
        mAdapterRecyclerView.notifyItemChanged(mIndex);
    }

    // Select products for deleting or copying
    public void onClickSelect(View view) {
        // Four levels up from the clicked view is the row view that is a direct child of the
        // RecyclerView. This depends on how the row layout is nested.
        View container = (View) view.getParent().getParent().getParent().getParent();
        // Get position of the clicked item
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(container);
        final int position = viewHolder.getAdapterPosition();

        String subtitle = mArraySubtitle.get(position);
        // Tapping a selected product unselects it, and tapping an unselected one selects it.
        if (mArraySelected.contains(subtitle)) {
            mArraySelected.remove(subtitle);
        } else {
            mArraySelected.add(subtitle);
        }
        mAdapterRecyclerView.notifyItemChanged(position);
        // The fabs and menu are updated 200 ms later rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateToolbarAfterSelect();
            }
        }, 200);
    }

    // Update menu items and fabs after selection change
    private void updateToolbarAfterSelect() {
        // With nothing selected, restore is enabled and the search fab returns unless the search
        // box is open. With a selection, delete and copy fabs replace the search fab and restore
        // is disabled.
        if (mArraySelected.isEmpty()) {
            if (!isLayoutInputVisible) {
                mFabSearch.show();
            }
            mMenuRestore.setEnabled(true);
            mFabDelete.hide();
            mFabCopy.hide();
        } else {
            mFabSearch.hide();
            mMenuRestore.setEnabled(false);
            mFabDelete.show();
            mFabCopy.show();
        }
        updateLayoutEmptyList(500);
    }

    // Open details of the clicked product
    public void onClickCardView(View view) {
        // Unselect products item before opening
        if (!mArraySelected.isEmpty()) {
            // The selection is dropped before leaving, so the details screen opens with nothing
            // selected.
            mArraySelected.clear();
            mFabCopy.hide();
            mFabDelete.hide();
        }
        // Get subtitle of the item for the details fragment
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder((View) view.getParent());
        // Here the clicked view's direct parent is the row view.
        int position = viewHolder.getAdapterPosition();
        String subtitle = mArraySubtitle.get(position);
        // Hide soft keyboard
        if (isLayoutInputVisible) {
            mainActivity.hideSoftInput(false, 0);
            if (!mArraySelected.isEmpty()) {
                mArraySelected.clear();
            }
        }
        // The back-stack name and the subtitle are passed to the activity before the switch to the
        // details fragment.
        mainActivity.setFragmentBackStack("FragmentProducts");
        mainActivity.setSubtitleItems(subtitle);
        mainActivity.selectFragment("FragmentDetails", false);
    }

    // Show autocomplete text view
    protected void showSearchLayout() {
        // On Lollipop and later the box is made INVISIBLE rather than left GONE, so it takes part
        // in layout. After 50 ms its bounds can be read for the reveal.
        isLayoutInputVisible = true;
        mFabSearch.hide();
        mMenuCreate.setVisible(false);
        mMenuRestore.setVisible(false);
        mMenuVoiceInput.setVisible(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAutoCompleteTextViewProducts.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // Previously invisible view
                    // Get the center for the clipping circle
                    int cx = (mAutoCompleteTextViewProducts.getLeft() + mAutoCompleteTextViewProducts.getRight()) / 2;
                    int cy = (mAutoCompleteTextViewProducts.getTop() + mAutoCompleteTextViewProducts.getBottom()) / 2;
                    // Get the final radius for the clipping circle
                    int finalRadius = Math.max(mAutoCompleteTextViewProducts.getWidth(), mAutoCompleteTextViewProducts.getHeight());
                    // Create the animator for this view (the start radius is zero)
                    Animator animator = ViewAnimationUtils.createCircularReveal(mAutoCompleteTextViewProducts, cx, cy, 0, finalRadius);
                    // Make the view visible and start the animation
                    mAutoCompleteTextViewProducts.setVisibility(View.VISIBLE);
                    animator.start();
                }
            }, 50);
        } else {
            mAutoCompleteTextViewProducts.setVisibility(View.VISIBLE);
        }
        // Show soft keyboard
        mainActivity.showSoftInput(mAutoCompleteTextViewProducts, false);
    }

    // Hide autocomplete text view and searching (filter)
    protected void hideSearchLayout() {
        // Clearing the text fires the TextWatcher, and the filter with an empty query brings back
        // the full list.
        isLayoutInputVisible = false;
        mAutoCompleteTextViewProducts.setText("");
        // The menu items return after 400 ms, the same length as the hide animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuCreate.setVisible(true);
                mMenuRestore.setVisible(true);
                mMenuVoiceInput.setVisible(false);
            }
        }, 400);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get the center for the clipping circle
            int cx = (mAutoCompleteTextViewProducts.getLeft() + mAutoCompleteTextViewProducts.getRight()) / 2;
            int cy = (mAutoCompleteTextViewProducts.getTop() + mAutoCompleteTextViewProducts.getBottom()) / 2;
            // Get the initial radius for the clipping circle
            int initialRadius = mAutoCompleteTextViewProducts.getWidth();
            // Create the animation (the final radius is zero)
            Animator animator = ViewAnimationUtils.createCircularReveal(mAutoCompleteTextViewProducts, cx, cy, initialRadius, 0);
            // Hide autoCompleteTextView when the animation ends
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The box becomes GONE only when the animation ends, so the shrinking stays
                    // visible.
                    mAutoCompleteTextViewProducts.setVisibility(View.GONE);
                }
            });
            animator.setDuration(400);
            animator.start();

        } else {
            mAutoCompleteTextViewProducts.setVisibility(View.GONE);
        }
        // Unselect all products
        if (!mArraySelected.isEmpty()) {
            unSelectAll();
        }
        // Close soft keyboard
        mainActivity.hideSoftInput(true, 300);
    }

    // Unselect all selected products
    protected void unSelectAll() {
        // The selection is always cleared, but the adapter and toolbar are refreshed only while
        // the fragment is attached to its activity.
        mArraySelected.clear();
        if (isAdded()) {
            mAdapterRecyclerView.notifyDataSetChanged();
            updateToolbarAfterSelect();
        }
    }

    // Update menu items and empty layout if rows empty
    private void updateActionBar(int postDelay) {
        // The fabs and menu are set from two inputs: whether anything is selected and whether the
        // search box is open. For example, with search closed and 2 selected, restore is disabled,
        // the search fab hides and copy and delete show.
        if (mArraySelected.isEmpty()) {
            mMenuRestore.setEnabled(true);
            if (!isLayoutInputVisible) {
                mFabSearch.show();
                mFabDelete.hide();
                mFabCopy.hide();
            }
        } else {
            mMenuRestore.setEnabled(false);
            mFabSearch.hide();
            mFabCopy.show();
            if (!isLayoutInputVisible) {
                mFabDelete.show();
            }
        }
        // While searching, the delete fab stays hidden even with a selection, and only copy can
        // show. Create and restore stay hidden and voice input shows.
        if (isLayoutInputVisible) {
            isLayoutInputVisible = true;
            mFabSearch.setVisibility(View.GONE);
            mAutoCompleteTextViewProducts.setVisibility(View.VISIBLE);
            mMenuCreate.setVisible(false);
            mMenuRestore.setVisible(false);
            mFabDelete.hide();
            mMenuVoiceInput.setVisible(true);
            if (mArraySelected.isEmpty()) {
                mFabCopy.hide();
            } else {
                mFabCopy.show();
            }
        } else {
            mMenuVoiceInput.setVisible(false);
            // With search closed and a selection, the visibility of create and restore is left as
            // it was. Only their enabled state was set above.
            if (mArraySelected.isEmpty()) {
                mFabSearch.setVisibility(View.VISIBLE);
                mMenuCreate.setVisible(true);
                mMenuRestore.setVisible(true);
            }
        }
        // The toolbar shows the activity's items title with no subtitle and the up indicator.
        mainActivity.setTitle(mainActivity.getTitleItems());
        mainActivity.mToolBarMain.setSubtitle(null);
        mainActivity.setHomeAsUpIndicator(true);
        updateLayoutEmptyList(postDelay);
    }

    private void updateLayoutEmptyList(int postDelay) {
        // The empty-list message shows only when the list is empty and the search box is closed. A
        // search that matches nothing therefore shows no message.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean empty = mArraySubtitle.isEmpty();
                if (!isLayoutInputVisible & empty) {
                    mLayoutEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mLayoutEmptyText.setVisibility(View.GONE);
                }
            }
        }, postDelay);

        // After a fixed 500 ms, the toolbar behaviour is off while searching. Otherwise it is on
        // only when the content is taller than the list; for example, 600 px of rows in a 1000 px
        // list gives false.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLayoutInputVisible) {
                    mainActivity.toolbarBehaviorSwitch(false);
                } else {
                    mainActivity.toolbarBehaviorSwitch(mRecyclerView.computeVerticalScrollRange() > mRecyclerView.getHeight());
                }
            }
        }, 500);
    }

    // Drag product (change position and update db)
    public void moveItem(int fromPosition, int toPosition) {
        // Both subtitles are read before the swap and passed by value, so the task works on the
        // right pair even after the list has changed.
        new MoveItem().execute(mArraySubtitle.get(fromPosition), mArraySubtitle.get(toPosition));
        // Swap products in array, here on the main thread that binds the rows
        Collections.swap(mArraySubtitle, fromPosition, toPosition);
    }

    // Drag product (change position and update db)
    protected class MoveItem extends AsyncTask<String, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. moveItem reads both subtitles from the list before it swaps it,
         * so params[0] and params[1] are the dragged and target products.
         */
        @Override
        protected Void doInBackground(String... params) {
            // Update DataBase
            String subtitleFromPosition = params[0];
            // The rowIds of the two products are swapped with the dragged one parked at 0 first.
            // For example, with from at 5 and to at 8, from becomes 0, then to becomes 5, then
            // from becomes 8. At no step do the two products share a rowId.
            int rowIdFromPosition = mAdapterDataBaseProducts.rowIdBySubtitle(subtitleFromPosition, mCategory);
            mAdapterDataBaseProducts.updateRowIdProducts(0, subtitleFromPosition, mCategory);
            String subtitleToPosition = params[1];
            int rowIdToPosition = mAdapterDataBaseProducts.rowIdBySubtitle(subtitleToPosition, mCategory);
            mAdapterDataBaseProducts.updateRowIdProducts(rowIdFromPosition, subtitleToPosition, mCategory);
            mAdapterDataBaseProducts.updateRowIdProducts(rowIdToPosition, subtitleFromPosition, mCategory);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Called from a row's drag handle. The drag is handed to the ItemTouchHelper attached in
     * onViewCreated.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_products, menu);
        // The menu item fields are set here, and updateActionBar can run only after they have been
        // looked up.
        mMenuVoiceInput = menu.findItem(R.id.menu_voice_input);
        mMenuRestore = menu.findItem(R.id.menu_restore_default);
        mMenuCreate = menu.findItem(R.id.menu_create);
        updateActionBar(500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item id is checked on its own, and the superclass result is returned in every case.
        int id = item.getItemId();
        if (id == R.id.menu_create) {
            createProduct();
        }
        if (id == R.id.menu_voice_input) {
            voiceInput();
        }
        if (id == R.id.menu_restore_default) {
            restoreDataBaseAlertDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    // Open Fragment for create new product
    public void createProduct() {
        // Unselect products item before opening
        if (!mArraySelected.isEmpty()) {
            // Drops any selection and closes the keyboard. The activity then gets a null subtitle
            // before the edit fragment opens.
            mArraySelected.clear();
            mFabCopy.hide();
            mFabDelete.hide();
        }
        // Hide soft keyboard
        if (isLayoutInputVisible) {
            mainActivity.hideSoftInput(false, 0);
            if (!mArraySelected.isEmpty()) {
                mArraySelected.clear();
            }
        }
        mainActivity.setSubtitleItems(null);
        mainActivity.setFragmentBackStack("FragmentProducts");
        mainActivity.selectFragment("FragmentEdit", false);
    }

    /**
     * Only the Yes button starts the restore task. No only closes the dialog.
     */
    private void restoreDataBaseAlertDialog() {
        // Alert Dialog for restore
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.menu_restore_data_base)
                .setMessage(R.string.clear_all_changes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new RestoreDataBase().execute();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * onPreExecute locks the screen orientation, closes the search box and shows a spinner.
     * doInBackground restores the category's products and then copies prices from the lists, and
     * onPostExecute reopens this screen a second later. The progress dialog is created together
     * with the task.
     */
    private class RestoreDataBase extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(mainActivity);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainActivity.lockScreenOrientation();
            // Make sure that search layout is hidden
            if (isLayoutInputVisible) {
                hideSearchLayout();
            }
            // Show progress dialog
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.please_wait_db_restoring));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An IOException is only printed, and the price pass below still runs.
                mAdapterDataBaseProducts.restoreDataBase(mCategory);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Take prices of products from all lists
            ArrayList<String> arrayTitle = new ArrayList<>();
            // Every list title is visited, and the favorites title is read through its own
            // queries.
            Collections.addAll(arrayTitle, mAdapterDataBase.fromCursorToArrayAllTitles());
            // The restored table is read into a list of the task's own before it is matched
            // against. The list on show stays as it is until onPostExecute reopens the screen.
            ArrayList<String> arraySubtitleRestored = new ArrayList<>();
            Collections.addAll(arraySubtitleRestored, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mCategory));

            for (String title : arrayTitle) {
                ArrayList<String> arraySubTitle = new ArrayList<>();
                mAdapterDataBase.setTitle(title);

                if (title.equals(getString(R.string.title_favorite))) {
                    Collections.addAll(arraySubTitle, mAdapterDataBase.fromCursorToArraySubtitleFavorite());

                    if (!arraySubTitle.isEmpty()) {
                        for (String subtitle : arraySubTitle) {
                            // This match is case-sensitive, unlike the copy methods. When several
                            // lists hold the same subtitle, the price from the list visited last
                            // remains.
                            if (arraySubtitleRestored.contains(subtitle)) {
                                String price = mAdapterDataBase.priceBySubtitleFavorite(subtitle);
                                // For example, if "Milk" costs 2.50 in one list, the restored
                                // product "Milk" is given a price of 2.50.
                                mAdapterDataBaseProducts.updatePriceBySubtitle(subtitle, price, mCategory);
                            }
                        }
                    }
                } else {
                    Collections.addAll(arraySubTitle, mAdapterDataBase.fromCursorToArraySubtitleItems());

                    if (!arraySubTitle.isEmpty()) {
                        for (String subtitle : arraySubTitle) {
                            if (arraySubtitleRestored.contains(subtitle)) {
                                String price = mAdapterDataBase.priceBySubtitleItems(subtitle);
                                mAdapterDataBaseProducts.updatePriceBySubtitle(subtitle, price, mCategory);
                            }
                        }
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The orientation is unlocked before the one-second pause that shows the done message.
            mainActivity.unlockScreenOrientation();
            progressDialog.setMessage(getString(R.string.done));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    // Selecting this fragment again rebuilds the screen from the restored table.
                    mainActivity.selectFragment("FragmentProducts", true);
                }
            }, 1000);
        }
    }

    // Restore the state of the recyclerView and arrays
    @Override
    public void onResume() {
        // The scroll position is restored per category from MainActivity. The selection list is
        // then replaced by the one the activity kept.
        super.onResume();
        // Restore state of the recyclerView
        Parcelable stateRecyclerView = mainActivity.getStateProducts(mCategory);
        if (stateRecyclerView != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(stateRecyclerView);
        }
        // Restore arraySelected
        mArraySelected = mainActivity.getArraySelected();
        // If Alert Dialog not null and not on show
        if (mAlertDialogDelete != null && !mAlertDialogDelete.isShowing()) {
            mAlertDialogDelete.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Store state of the recyclerView
        mainActivity.setLayoutInputVisibleFragmentProducts(isLayoutInputVisible);
        Parcelable stateRecyclerView = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mainActivity.setStateProducts(stateRecyclerView, mCategory);
        mainActivity.setArraySelected(mArraySelected);
        // Dismiss snackBar
        if (mSnackBar != null && mSnackBar.isShown()) {
            // The snackbar is left up when the skip flag is false. A pending vacuum does not run
            // on this path.
            if (isSnackBarDismiss) {
                mSnackBar.dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is detached with the view, and a new one is attached in onCreateView.
        mAutoCompleteTextViewProducts.removeTextChangedListener(mTextWatcherProduct);
    }

}

/*
 * Shows one shopping list, the items stored under the title taken from MainActivity, in a
 * RecyclerView, and lets the user add, edit, strike into the cart, reorder, select, delete with
 * undo, copy to other lists or favorites, and share the items. Each row lives in five parallel
 * lists (subtitle, qty, value, price, strike) that share one index and are kept in step with the
 * items table through AdapterDataBase. The subtitle acts as the key: the selection holds
 * subtitles, and most lookups go through indexOf. Struck rows move to the end and unstruck ones to
 * the top. After a change, calculatePrice rebuilds the totals, and updateActionBar, updateFab and
 * updateMenuItems refresh the toolbar, FABs and menu, often through Handler delays that wait for
 * animations. Enter moves focus along the input row until saveItems, which either edits the item
 * named by mOldSubtitle or creates a new one.
 */
package com.telrario.go2shop;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentItems extends Fragment implements OnStartDragListener {

    /**
     * Prefix for the saved-state keys below, which are written in onSaveInstanceState and read
     * back in onActivityCreated.
     */
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    private static final String
            STATE_INPUT_LAYOUT_SUBTITLE = PACKAGE_NAME + ".state_input_layout_subtitle",
            STATE_INPUT_LAYOUT_QTY_PRICE = PACKAGE_NAME + ".state_input_layout_qty_price",
            STATE_VIEW_FOCUSED_ID = PACKAGE_NAME + ".state_view_focused_id",
            INDEX = PACKAGE_NAME + ".index";
    /**
     * Request code that onActivityResult checks, so only the speech recognizer's result is written
     * into the focused field.
     */
    private static final int SPEECH_REQUEST_CODE = 0;

    /**
     * The adapter is built in onViewCreated with this fragment, and the item touch helper drives
     * drag and swipe on this view.
     */
    protected RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Holds the qty, unit and price fields. While hidden it is INVISIBLE, not GONE, so it keeps a
     * measured size for the next circular reveal.
     */
    private LinearLayout mLayoutInputQtyPrice;
    /**
     * Placeholder that updateLayoutEmptyList shows only while the list is empty and the input row
     * is closed.
     */
    private RelativeLayout mLayoutEmptyText;

    /**
     * A non-null mOldSubtitle means the input row is editing that item, and saveItems then calls
     * editItems instead of createItems. mCurrency comes from the "listPreferenceCurrency"
     * preference, defaults to "-1" and is appended to every price shown or shared.
     */
    private String mOldPrice, mOldQty, mOldSubtitle, mOldValue, mCurrency;
    /**
     * Total of all items, total of struck items, and their difference, as strings with trailing
     * zeros trimmed. They stay null until calculatePrice first runs, which onCreateOptionsMenu
     * starts when the price switch is on.
     */
    private String mPriceCalc, mPriceCalcLeft, mPriceCalcStrike;

    /**
     * Field that gets voice input and the soft keyboard when the input opens. onCreateView
     * restores it from mViewFocusedId, and hideLayoutInput clears it.
     */
    private EditText mViewFocused;

    /**
     * mTextInputLayoutItems and mAutoCompleteTextViewSubtitle belong to the activity's layout; the
     * other fields are in this fragment's view.
     */
    private TextInputLayout mTextInputLayoutItems, mTextInputLayoutQty, mTextInputLayoutValueItems, mTextInputLayoutPrice;
    private TextInputEditText mEditTextQtyItems, mEditTextValueItems, mEditTextPriceItems;
    private AutoCompleteTextView mAutoCompleteTextViewSubtitle;

    /**
     * Set in onCreateOptionsMenu; updateMenuItems, hideMenuItems and showMenuItems expect them to
     * be non-null.
     */
    private MenuItem mMenuSelectAll, mMenuSelectStrike, mMenuShare, mMenuVoiceInput;

    /**
     * For each index i, the subtitle, qty, value and price lists plus mArrayStrike describe one
     * row, so every add, remove or swap has to touch all five lists at the same index.
     * mArraySelected stores subtitles, not positions, and onResume replaces it with the list kept
     * by the activity.
     */
    protected ArrayList<String> mArraySubtitle, mArrayQty, mArrayValue, mArrayPrice, mArraySelected;
    /**
     * 1 marks a struck item (in the cart), 0 an open one.
     */
    protected ArrayList<Integer> mArrayStrike;

    /**
     * mIndex is the row a popup menu action applies to; editItems, copyItemToFavorite and
     * copyPopup read it. mViewFocusedId is the view id of the focused input, saved across pause
     * and rotation, and 0 means none.
     */
    private int mViewFocusedId, mIndex;

    protected boolean isLayoutInputVisible, isLayoutInputQtyPriceVisible;

    /**
     * isSnackBarDismiss false makes the next delayed snackBarDismiss skip the dismissal once and
     * reset the flag to true. isVacuumDataBase marks a delete still open to undo, so dismissing
     * the snackbar vacuums the items table. While isSwiped is set, snackBarDismiss does nothing.
     */
    private boolean isSnackBarDismiss = true, isVacuumDataBase, isSwiped;

    /**
     * One snackbar is reused: snackBarShow only changes its text and duration while it is on
     * screen.
     */
    public Snackbar mSnackBar;

    /**
     * These FABs belong to MainActivity and are shared with its other screens, so this fragment
     * resets their icon and visibility itself.
     */
    private FloatingActionButton mFabDelete, mFabCreate, mFabRemoveFromCart, mFabAddToCart, mFabCopy, mFabPlus, mFabMinus;

    private AppBarLayout mAppBarLayout;

    private CoordinatorLayout mCoordinatorLayout;

    private MainActivity mainActivity;

    /**
     * Kept in fields so onResume can show a dialog again that is still open. Each is set back to
     * null on dismiss.
     */
    private AlertDialog mAlertDialogDelete, mAlertDialogShareList;

    /**
     * Its title is shared state. copyPopup, copySelected and copyItemToFavorite point it at
     * another list, and calculatePrice sets it back to mTitle before reading.
     */
    private AdapterDataBase mAdapterDataBase;
    private AdapterDataBaseProducts mAdapterDataBaseProducts;

    private AdapterRecycleView mAdapterRecyclerView;

    private Spinner mSpinnerValueItems;

    private String mTitle;

    /**
     * Built from R.array.array_values. Picking its last entry swaps the spinner for the free-text
     * unit field.
     */
    private ArrayAdapter<CharSequence> mArrayAdapterSpinner;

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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bundle is null on a first start, and then the fields keep their defaults. Otherwise
        // the input-row flags, the popup index and the focused field id come back as
        // onSaveInstanceState stored them.
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt(INDEX);
            isLayoutInputVisible = savedInstanceState.getBoolean(STATE_INPUT_LAYOUT_SUBTITLE);
            isLayoutInputQtyPriceVisible = savedInstanceState.getBoolean(STATE_INPUT_LAYOUT_QTY_PRICE);
            mViewFocusedId = savedInstanceState.getInt(STATE_VIEW_FOCUSED_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created on each new view, but the lists it shows survive in the retained
        // instance.
        mAdapterRecyclerView = new AdapterRecycleView(mainActivity, this, null);
        // The RecyclerView's own size does not change with the number of rows.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapterRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));

        // The callback gets this fragment as OnStartDragListener, so onStartDrag at the end of the
        // class hands drags to mItemTouchHelper.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapterRecyclerView, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // Once scrolling stops, the create FAB is toggled only when the content is
                    // shorter than the view but, together with the toolbar height, reaches past
                    // the FAB's top. Example: a content range of 600, a view height of 700, a
                    // toolbar of 56 and a FAB top of 640 give 600 < 700 and 656 > 640, so the FAB
                    // flips.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        int sumRecyclerViewHeight = recyclerView.computeVerticalScrollRange();
                        int sumRecyclerViewHeightWithToolbarHeight = recyclerView.computeVerticalScrollRange() + mainActivity.mToolBarMain.getHeight();
                        int calculatedRecyclerViewHeight = recyclerView.getHeight();
                        int calculatedFabTop = mFabCreate.getTop();
                        boolean isScrollAvailable = sumRecyclerViewHeight >= calculatedRecyclerViewHeight;
                        boolean isScrollAvailableWithToolBar = sumRecyclerViewHeightWithToolbarHeight > calculatedFabTop;
                        // The non-short-circuit & gives the same result here, since both sides are
                        // plain booleans.
                        if (!isScrollAvailable & isScrollAvailableWithToolBar) {
                            if (mFabCreate.isShown()) {
                                mFabCreate.hide();
                            } else {
                                mFabCreate.show();
                            }
                        }
                        break;
                    // Dragging the list dismisses the snackbar, which ends any pending undo. If a
                    // delete was waiting, the table is vacuumed at this point.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (mSnackBar != null && mSnackBar.isShown()) {
                            mSnackBar.dismiss();
                            if (isVacuumDataBase()) mAdapterDataBase.vacuumItems();
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the create FAB. Scrolling up brings it back only when
                // nothing is selected and the input row is closed, so it does not show together
                // with the selection FABs.
                boolean isSelectedEmpty = mArraySelected.isEmpty();
                if (dy > 0) {
                    mFabCreate.hide();
                } else if (dy < 0 & isSelectedEmpty & !isLayoutInputVisible) {
                    mFabCreate.show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, takes the shared views and FABs from MainActivity, loads the lists
        // from the database the first time, fills the product suggestions and the unit spinner,
        // and sets up the Enter-key chain across the input fields.
        View v = inflater.inflate(R.layout.fragment_items, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_items);

        mLayoutEmptyText = (RelativeLayout) v.findViewById(R.id.layout_empty_list);
        TextView emptyTextListTextView = (TextView) v.findViewById(R.id.text_view_empty_list);

        String stringEmptyList = String.format("%s%s", getString(R.string.empty_list), getString(R.string.empty_list_items));
        emptyTextListTextView.setText(stringEmptyList);

        // The host activity has to be a MainActivity. Later steps read its public views and call
        // its helpers.
        mainActivity = (MainActivity) getActivity();

        mAppBarLayout = mainActivity.mAppBarLayout;
        mCoordinatorLayout = mainActivity.mCoordinatorLayout;

        mFabCreate = mainActivity.mFabCreate;
        // The create FAB is shared, so its icon is set back to "add" for this screen.
        mFabCreate.setImageResource(R.drawable.ic_add_white_24dp);
        mFabDelete = mainActivity.mFabDelete;
        mFabMinus = mainActivity.mFabMinus;
        mFabPlus = mainActivity.mFabPlus;
        mFabCopy = mainActivity.mFabCopyItems;
        mFabAddToCart = mainActivity.mFabAddCart;
        mFabRemoveFromCart = mainActivity.mFabRemoveCart;

        mLayoutInputQtyPrice = (LinearLayout) v.findViewById(R.id.layout_input_qty_price);
        mEditTextQtyItems = (TextInputEditText) v.findViewById(R.id.edit_text_qty_items);
        mSpinnerValueItems = (Spinner) v.findViewById(R.id.spinner_value_items);
        mEditTextValueItems = (TextInputEditText) v.findViewById(R.id.edit_text_value_items);
        mEditTextPriceItems = (TextInputEditText) v.findViewById(R.id.edit_text_price_items);
        mTextInputLayoutQty = (TextInputLayout) v.findViewById(R.id.text_input_layout_qty_items);
        mTextInputLayoutValueItems = (TextInputLayout) v.findViewById(R.id.text_input_layout_value_items);
        mTextInputLayoutPrice = (TextInputLayout) v.findViewById(R.id.text_input_layout_price_items);
        mTextInputLayoutItems = mainActivity.mTextInputLayoutItems;
        mAutoCompleteTextViewSubtitle = mainActivity.mAutoCompleteTextViewItems;

        // An id of 0, or an id that is not in this layout, gives null. showLayoutInput then
        // focuses the subtitle field.
        mViewFocused = (EditText) v.findViewById(mViewFocusedId);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        mCurrency = sharedPreferences.getString("listPreferenceCurrency", "-1");

        mEditTextQtyItems.setRawInputType(Configuration.KEYBOARD_12KEY);
        mEditTextPriceItems.setRawInputType(Configuration.KEYBOARD_12KEY);

        mAdapterDataBase = new AdapterDataBase(mainActivity);
        mAdapterDataBaseProducts = new AdapterDataBaseProducts(mainActivity);

        // The list title is also the key of every items row this fragment reads or writes.
        mTitle = mainActivity.getTitleItems();

        mAdapterDataBase.setTitle(mTitle);

        // The lists are filled only when null. Because the instance is retained (see onCreate), a
        // rebuilt view keeps the in-memory lists instead of reading the database again. The five
        // fromCursor arrays have to come back the same length and in the same row order.
        if (mArraySubtitle == null) {
            mArraySubtitle = new ArrayList<>();
            mArrayQty = new ArrayList<>();
            mArrayValue = new ArrayList<>();
            mArrayPrice = new ArrayList<>();
            mArrayStrike = new ArrayList<>();
            mArraySelected = new ArrayList<>();

            Collections.addAll(mArraySubtitle, mAdapterDataBase.fromCursorToArraySubtitleItems());
            Collections.addAll(mArrayQty, mAdapterDataBase.fromCursorToArrayQtyItems());
            Collections.addAll(mArrayPrice, mAdapterDataBase.fromCursorToArrayPriceItems());
            Collections.addAll(mArrayValue, mAdapterDataBase.fromCursorToArrayValueItems());
            Collections.addAll(mArrayStrike, mAdapterDataBase.fromCursorToArrayStrikeItems());
        }

        // Suggestions join the product subtitles of all seven categories and sort them
        // case-insensitively. A name found in several categories appears once for each.
        ArrayList<String> arraySubtitleForInputLayout = new ArrayList<>();
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_food)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_household)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_hygiene)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_kids)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_pharmacy)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_pets)));
        Collections.addAll(arraySubtitleForInputLayout, mAdapterDataBaseProducts.fromCursorToArraySubtitle(mainActivity.getString(R.string.category_other)));
        Collections.sort(arraySubtitleForInputLayout, String.CASE_INSENSITIVE_ORDER);

        ArrayAdapter<String> arrayAdapterProducts = new ArrayAdapter<>(mainActivity, R.layout.items_search_list, arraySubtitleForInputLayout);

        mAutoCompleteTextViewSubtitle.setAdapter(arrayAdapterProducts);

        mArrayAdapterSpinner = ArrayAdapter.createFromResource(mainActivity, R.array.array_values, android.R.layout.simple_spinner_item);
        mArrayAdapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerValueItems.setAdapter(mArrayAdapterSpinner);
        // Index 0 is the default unit, which saveItems also falls back to.
        mSpinnerValueItems.setSelection(0);

        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        boolean isSwitchButtons = sharedPreferences.getBoolean("switchButtons", false);

        // The plus and minus FABs follow focus on the qty field only when both switches are on.
        // The defaults are true for switchQty and false for switchButtons, so out of the box they
        // stay hidden.
        if ((isSwitchQty & isSwitchButtons)) {
            mEditTextQtyItems.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mFabMinus.show();
                        mFabPlus.show();
                    } else {
                        mFabMinus.hide();
                        mFabPlus.hide();
                    }
                }
            });
        }

        mSpinnerValueItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the last entry switches to free-text unit input. Any other choice keeps the
                // spinner.
                if (position == parent.getCount() - 1) {
                    mSpinnerValueItems.setVisibility(View.INVISIBLE);
                    mTextInputLayoutValueItems.setVisibility(View.VISIBLE);
                    mEditTextValueItems.setVisibility(View.VISIBLE);
                    mEditTextValueItems.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mAutoCompleteTextViewSubtitle.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_UP is handled, so one Enter press acts once, and returning true
                // consumes it. With the qty and price row open, focus moves to qty, or to price
                // when qty is disabled, and that field is cleared. With the row closed, the item
                // is saved at once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (isLayoutInputQtyPriceVisible) {
                        if (mEditTextQtyItems.isEnabled()) {
                            mEditTextQtyItems.setText("");
                            mEditTextQtyItems.requestFocus();
                        } else {
                            mEditTextPriceItems.setText("");
                            mEditTextPriceItems.requestFocus();
                        }
                    } else {
                        saveItems();
                    }
                    return true;
                }
                return false;
            }
        });

        mEditTextQtyItems.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in qty goes to the free-text unit field when it is shown, else to price
                // when price is enabled, else saves.
                if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mTextInputLayoutValueItems.getVisibility() == View.VISIBLE) {
                        mEditTextValueItems.setSelection(mEditTextValueItems.getText().length());
                        mEditTextValueItems.requestFocus();
                    } else if (mEditTextPriceItems.isEnabled()) {
                        mEditTextPriceItems.setText("");
                        mEditTextPriceItems.requestFocus();
                    } else {
                        saveItems();
                    }
                    return true;
                }
                return false;
            }
        });

        mEditTextValueItems.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // An empty custom unit goes back to the spinner at its first entry before
                    // focus moves on.
                    if (mEditTextValueItems.getText().toString().equals("")) {
                        mTextInputLayoutValueItems.setVisibility(View.GONE);
                        mSpinnerValueItems.setVisibility(View.VISIBLE);
                        mSpinnerValueItems.setSelection(0);
                    }
                    if (mEditTextPriceItems.isEnabled()) {
                        mEditTextPriceItems.setText("");
                        mEditTextPriceItems.requestFocus();
                    } else {
                        saveItems();
                    }
                    return true;
                }
                return false;
            }
        });

        // A long press cancels the custom unit, puts the spinner back at its first entry and moves
        // to the end of the price field.
        mEditTextValueItems.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mEditTextValueItems.setVisibility(View.GONE);
                mTextInputLayoutValueItems.setVisibility(View.GONE);
                mSpinnerValueItems.setVisibility(View.VISIBLE);
                mSpinnerValueItems.setSelection(0);
                mEditTextPriceItems.setSelection(mEditTextPriceItems.getText().length());
                mEditTextPriceItems.requestFocus();
                return true;
            }
        });

        // Enter in price always ends input by saving.
        mEditTextPriceItems.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveItems();
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    protected void showFab() {

        // The delete FAB appears first and the other three follow 100 ms later. Nothing is
        // re-shown when delete is already visible, but the enabled states below are always
        // refreshed.
        boolean isVisibleDelete = !mFabDelete.isShown();

        if (isVisibleDelete) {
            mFabDelete.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFabRemoveFromCart.show();
                    mFabCopy.show();
                    mFabAddToCart.show();
                }
            }, 100);
        }
        int selectedCount = selectedCount();
        int selectedStrikeCount = selectedStrikeCount();
        // Add-to-cart is enabled only when some selected item is not struck, and remove-from-cart
        // only when some selected item is. Example: 3 selected with 1 struck enables both; 2
        // selected with both struck enables only remove.
        if (selectedCount <= selectedStrikeCount) {
            mFabAddToCart.setEnabled(false);
        } else {
            mFabAddToCart.setEnabled(true);
        }
        if (selectedStrikeCount == 0) {
            mFabRemoveFromCart.setEnabled(false);
        } else {
            mFabRemoveFromCart.setEnabled(true);
        }
    }

    private void hideFab() {
        // Runs in the reverse order of showFab: the three side FABs hide first and the delete FAB
        // 100 ms later. Nothing happens when delete is already hidden.
        if (mFabDelete.isShown()) {
            mFabCopy.hide();
            mFabAddToCart.hide();
            mFabRemoveFromCart.hide();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFabDelete.hide();
                }
            }, 100);
        }
    }

    private void updateFab(final boolean isFabCreateShow, final int postDelay) {
        // With nothing selected, the selection FABs hide and, if asked, the create FAB returns
        // after postDelay ms. With a selection, the create FAB hides and the selection FABs show.
        if (mArraySelected.isEmpty()) {
            if (isFabCreateShow) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFabCreate.show();
                    }
                }, postDelay);
            }
            hideFab();
        } else {
            mFabCreate.hide();
            showFab();
        }
    }

    private void updateMenuItems() {
        // Later checks override earlier ones. In the end, select-all is enabled only when the
        // number of selected items differs from the number of rows, so it is off when all are
        // selected or the list is empty. Select-strike is decided by the last strike check alone:
        // it is enabled only when some struck item is not yet selected. Share is enabled only when
        // the list is not empty.
        int selectedCount = selectedCount();
        int arraySubtitleSize = mArraySubtitle.size();
        boolean isSelectedNotEmpty = !mArraySelected.isEmpty();
        boolean isSelectedLessArraySubtitle = selectedCount < arraySubtitleSize;
        if (isSelectedNotEmpty & isSelectedLessArraySubtitle) {
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.isEmpty()) {
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.size() == mArraySubtitle.size()) {
            mMenuSelectAll.setEnabled(false);
        }
        if (strikeCount() > 0 & strikeCount() < mArraySubtitle.size()) {
            mMenuSelectStrike.setEnabled(true);
        }
        if (strikeCount() == mArraySubtitle.size()) {
            mMenuSelectStrike.setEnabled(true);
        }
        if (strikeCount() == 0) {
            mMenuSelectStrike.setEnabled(false);
        }
        if (strikeCount() == selectedStrikeCount()) {
            mMenuSelectStrike.setEnabled(false);
        } else {
            mMenuSelectStrike.setEnabled(true);
        }
        if (mArraySubtitle.isEmpty()) {
            mMenuSelectAll.setEnabled(false);
            mMenuShare.setEnabled(false);
        } else {
            mMenuShare.setEnabled(true);
        }
    }
    private void updateToolBarAfterSelect() {
        updateMenuItems();
        // After a selection change, the create FAB waits 500 ms before it reappears.
        updateFab(true, 500);
    }

    private int selectedCount() {
        return mArraySelected.size();
    }

    private int selectedStrikeCount() {
        int count = 0;
        for (String subtitle : mArraySelected) {
            // Every selected subtitle has to be in mArraySubtitle. indexOf returns the first
            // match, so subtitles are used as unique keys; createItems and editItems refuse
            // case-insensitive duplicates.
            int itemPosition = mArraySubtitle.indexOf(subtitle);
            int itemStrike = mArrayStrike.get(itemPosition);
            if (itemStrike == 1) {
                count++;
            }
        }
        return count;
    }

    public int strikeCount() {
        int count = 0;
        for (int i = 0; i < mArraySubtitle.size(); i++) {
            if (mArrayStrike.get(i) == 1) count++;
        }
        return count;
    }

    public void updateActionBar() {

        updateFab(true, 0);

        updateMenuItems();

        if (isLayoutInputVisible) {
            showLayoutInput();
        } else {
            // With the input closed, the stored focus id is cleared so a later rebuilt view does
            // not look up a field of a closed input.
            mViewFocusedId = 0;
        }

        if (isLayoutInputQtyPriceVisible) {
            showLayoutInputQtyPrice();
        }

        updateLayoutEmptyList(500);

        mainActivity.setTitle(mTitle);

        // Prices are on by default. When they are off, the toolbar subtitle is removed.
        boolean isSwitchPrice = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchPrice", true);

        if (isSwitchPrice) {
            updateToolBarPrice();
        } else {
            mainActivity.mToolBarMain.setSubtitle(null);
        }

        mainActivity.setHomeAsUpIndicator(true);
    }

    private void updateToolBarAfterDelete(int postDelay) {
        // Unlike the CalculatePrice task, this recomputes the totals on the calling thread before
        // redrawing the subtitle.
        updateMenuItems();
        updateLayoutEmptyList(postDelay);
        boolean isSwitchPrice = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchPrice", true);
        if (isSwitchPrice) {
            calculatePrice();
        }

        if (isSwitchPrice) {
            updateToolBarPrice();
        } else {
            mainActivity.mToolBarMain.setSubtitle(null);
        }
    }

    private void updateToolbarAfterStrike() {
        // Striking does not change the total, so only the struck sum is rebuilt, from the
        // in-memory lists, and mPriceCalc is reused. Example: rows 2 x 1.5 and 1 x 4 with the
        // second struck, and a total of 7, give struck 4 and left 3. parseDouble has no fallback
        // here, so every stored qty and price must parse.
        mArraySelected.clear();
        updateFab(true, 200);
        updateMenuItems();
        boolean isSwitchPrice = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchPrice", true);

        if (isSwitchPrice) {
            double tempStrike;
            double priceTempStrike = 0;
            for (int i = 0; i < mArraySubtitle.size(); i++) {
                if (mArrayStrike.get(i) == 1) {
                    double qty = Double.parseDouble(mArrayQty.get(i));
                    double price = Double.parseDouble(mArrayPrice.get(i));
                    tempStrike = qty * price + priceTempStrike;
                    // Each running sum is rounded to two decimals, HALF_UP, before the next row is
                    // added.
                    priceTempStrike = new BigDecimal(tempStrike).setScale(2, RoundingMode.HALF_UP).doubleValue();
                }
            }
            double priceTemp = Double.parseDouble(mPriceCalc);
            double priceTempLeft = priceTemp - priceTempStrike;
            mPriceCalcLeft = String.valueOf(new BigDecimal(priceTempLeft).setScale(2, RoundingMode.HALF_UP).doubleValue());
            // Trailing zeros are stripped only when a "." is present, so "12.50" becomes "12.5",
            // "3.0" becomes "3", and "100" stays as it is.
            mPriceCalcLeft = mPriceCalcLeft.contains(".") ? (mPriceCalcLeft.replaceAll("0*$", "").replaceAll("\\.$", "")) : mPriceCalcLeft;
            mPriceCalcStrike = String.valueOf(priceTempStrike);
            mPriceCalcStrike = mPriceCalcStrike.contains(".") ? (mPriceCalcStrike.replaceAll("0*$", "").replaceAll("\\.$", "")) : mPriceCalcStrike;
            // With nothing struck, the subtitle shows the plain total without the three-part
            // layout.
            if (mPriceCalcStrike.equals("0")) {
                mainActivity.mToolBarMain.setSubtitle(mPriceCalc + " " + mCurrency);
            } else {
                updateToolBarPrice();
            }
        }
    }

    private void updateToolBarAfterCopy() {
        // Clears the selection after a copy and redraws every row to match.
        mArraySelected.clear();
        mAdapterRecyclerView.notifyDataSetChanged();
        updateMenuItems();
    }

    public void onClickSelect(View v) {

        // v sits four parents below the card view that RecyclerView knows as a child, so this
        // depends on the row layout's nesting.
        View cardMain = (View) v.getParent().getParent().getParent().getParent();
        RecyclerView.ViewHolder recyclerViewHolder = mRecyclerView.getChildViewHolder(cardMain);
        final int index = recyclerViewHolder.getAdapterPosition();
        String strText = mArraySubtitle.get(index);

        // Tapping a selected row unselects it, and tapping any other row selects it.
        if (mArraySelected.contains(strText)) {
            mArraySelected.remove(strText);
        } else {
            mArraySelected.add(strText);
        }
        mAdapterRecyclerView.notifyItemChanged(index);

        // With the input open, the toolbar update waits 600 ms so the 400 ms close animation
        // finishes first. Otherwise it waits 200 ms.
        if (isLayoutInputVisible) {
            hideLayoutInput();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateToolBarAfterSelect();
                }
            }, 600);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateToolBarAfterSelect();
                }
            }, 200);
        }
    }

    private void voiceInput() {
        // Starts the free-form speech recognizer. On a device with no recognizer,
        // startActivityForResult throws ActivityNotFoundException and a toast appears instead.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (final ActivityNotFoundException e) {
            String errorMessage = "Your device doesn't support speech input!";
            Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Uses the first result, with only its first letter upper-case. Example: "MILK powder"
            // becomes "Milk powder".
            String textResult = results.get(0);
            textResult = textResult.substring(0, 1).toUpperCase() + textResult.substring(1).toLowerCase();
            // The currently focused view wins. Without one, the text goes into the field stored
            // earlier in mViewFocused.
            View view = this.mainActivity.getCurrentFocus();
            if (view != null) {
                mViewFocusedId = view.getId();
                mViewFocused = (EditText) mainActivity.findViewById(mViewFocusedId);
            }
            mViewFocused.setText(textResult);
            mViewFocused.setSelection(mViewFocused.getText().length());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Steps qty down by 1 but not below 0: "0.5" gives 0, not -0.5. An empty field, a lone "." or
     * other text that is no number, such as "1..5", counts as 0.
     */
    void onClickFabMinus() {
        double qtyDouble;
        String qtyTemp = mEditTextQtyItems.getText().toString();
        if (qtyTemp.equals("") || qtyTemp.equals(".")) {
            qtyDouble = 0;
        } else {
            try {
                qtyDouble = Double.parseDouble(qtyTemp);
            } catch (NumberFormatException e) {
                qtyDouble = 0;
            }
        }
        // Only values above 0 step down. Zero, and text that did not parse, become 0.
        if (qtyDouble > 0) {
            qtyDouble -= 1;
        } else {
            qtyDouble = 0;
        }
        if (qtyDouble < 0) {
            qtyDouble = 0;
        }
        // new BigDecimal(double) takes the exact binary value and rounds it to two places.
        // Example: 2.999 - 1 = 1.999 rounds to 2.00, so the field shows "2".
        String qty = String.valueOf(new BigDecimal(qtyDouble).setScale(2, RoundingMode.HALF_UP).doubleValue());
        qty = qty.contains(".") ? (qty.replaceAll("0*$", "").replaceAll("\\.$", "")) : qty;
        mEditTextQtyItems.setText(qty);
        mEditTextQtyItems.setSelection(mEditTextQtyItems.getText().length());
    }

    void onClickFabPlus() {
        // The same parsing as minus, with no upper bound. Example: "2.5" becomes "3.5", and "abc"
        // counts as 0 and becomes "1".
        double qtyDouble;
        String qtyTemp = mEditTextQtyItems.getText().toString();
        if (qtyTemp.equals("") || qtyTemp.equals(".")) {
            qtyDouble = 0;
        } else {
            try {
                qtyDouble = Double.parseDouble(qtyTemp);
            } catch (NumberFormatException e) {
                qtyDouble = 0;
            }
        }
        qtyDouble += 1;
        String qty = String.valueOf(new BigDecimal(qtyDouble).setScale(2, RoundingMode.HALF_UP).doubleValue());
        qty = qty.contains(".") ? (qty.replaceAll("0*$", "").replaceAll("\\.$", "")) : qty;
        mEditTextQtyItems.setText(qty);
        mEditTextQtyItems.setSelection(mEditTextQtyItems.getText().length());
    }

    private void shareListDialogInterface() {
        // The choices depend on the qty and price switches: price off offers qty only, qty off
        // offers the two price entries, and with both on all three are offered. With both off, the
        // dialog is skipped and only the names are shared.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
        if (isSwitchQty | isSwitchPrice) {

            final CharSequence[] items;

            final String qty = getString(R.string.dialog_qty);
            final String price = getString(R.string.dialog_price);
            final String priceTotal = getString(R.string.dialog_price_total);

            if (!isSwitchQty) {
                items = new CharSequence[]{price, priceTotal};
            } else if (!isSwitchPrice) {
                items = new CharSequence[]{qty};
            } else {
                items = new CharSequence[]{qty, price, priceTotal};
            }

            // Starts with every item, which matches the all-checked state passed to
            // setMultiChoiceItems. The listener then adds and removes entries as boxes change.
            final List<Object> checkedItems = new ArrayList<>();
            Collections.addAll(checkedItems, items);

            mAlertDialogShareList = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_share_list)
                    .setMultiChoiceItems(items, new boolean[]{true, true, true}, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i, boolean b) {

                            if (b) {
                                checkedItems.add(items[i]);
                            } else if (checkedItems.contains(items[i])) {
                                checkedItems.remove(items[i]);
                            }
                        }
                    })

                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            boolean isQty = false, isPrice = false, isPriceTotal = false;
                            for (Object checkedItem : checkedItems) {
                                // Checked entries are matched against the same string resources
                                // that labelled them, so any entry left checked turns its flag on.
                                if (checkedItem.equals(getString(R.string.dialog_qty))) {
                                    isQty = true;
                                } else if (checkedItem.equals(getString(R.string.dialog_price))) {
                                    isPrice = true;
                                } else if (checkedItem.equals(getString(R.string.dialog_price_total))) {
                                    isPriceTotal = true;
                                }
                            }
                            shareList(isQty, isPrice, isPriceTotal);
                        }
                    })

                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the dialog keeps onResume from showing it again.
                            mAlertDialogShareList = null;
                        }
                    })

                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mAlertDialogShareList = null;
                        }
                    })

                    .show();

        } else {
            shareList(false, false, false);
        }
    }

    private void shareList(boolean qty, boolean price, boolean priceTotal) {

        int index = 1;
        String qtyValue = "";
        String priceValueCurrency = "";
        String priceValueCalc = "";

        StringBuilder stringBuilderMain = new StringBuilder();
        stringBuilderMain.append(mTitle).append(":");

        for (String subtitle : mArraySubtitle) {

            if (qty) {
                String strQty = mArrayQty.get(mArraySubtitle.indexOf(subtitle));
                String strValue = mArrayValue.get(mArraySubtitle.indexOf(subtitle));
                qtyValue = " - " + strQty + " " + strValue;
            }

            if (price) {
                if (qty) {
                    String strPrice = mArrayPrice.get(mArraySubtitle.indexOf(subtitle));
                    priceValueCurrency = " x " + strPrice + " " + mCurrency;
                    double priceDoubleCalc;
                    try {
                        priceDoubleCalc = Double.valueOf(mArrayQty.get(mArraySubtitle.indexOf(subtitle))) * (Double.valueOf(mArrayPrice.get(mArraySubtitle.indexOf(subtitle))));
                    } catch (NumberFormatException e) {
                        // As in calculatePrice, a qty or price that is not a number counts as 1 x 0.
                        priceDoubleCalc = 0;
                    }
                    // The line total is qty times price, rounded to two places and trimmed.
                    // Example: 2 x 1.5 gives "3".
                    priceValueCalc = String.valueOf(new BigDecimal(priceDoubleCalc).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    if (priceValueCalc.contains(".")) {
                        priceValueCalc = priceValueCalc.replaceAll("0*$", "").replaceAll("\\.$", "");
                    }
                    priceValueCalc = " = " + priceValueCalc + " " + mCurrency;
                } else {
                    String strPrice = mArrayPrice.get(mArraySubtitle.indexOf(subtitle));
                    priceValueCurrency = " - " + strPrice + " " + mCurrency;
                }
            }
            stringBuilderMain.append("\n").append(index++).append(") ").append(subtitle).append(qtyValue).append(priceValueCurrency).append(priceValueCalc);
        }
        // The total line uses mPriceCalc, which covers struck items too, so calculatePrice must
        // have run first.
        if (priceTotal) {
            String subtitlePriceTotal = "\n" + getString(R.string.dialog_price_total) + " - " + " " + mPriceCalc + " " + mCurrency;
            stringBuilderMain.append(subtitlePriceTotal);
        }

        // Sends plain text through ACTION_SEND, and the system lets the user pick the receiving
        // app.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilderMain.toString());
        intent.setType("text/plain");
        startActivity(intent);
    }

    private void snackBarShow(String strText, boolean isDismiss, int duration) {
        // The FABs hide so the snackbar does not sit over them. The snackbar appears 500 ms later,
        // and after this method mSnackBar is never null.
        setSnackBarDismiss(isDismiss);
        hideFab();
        mFabCreate.hide();
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.setText(strText);
            mSnackBar.setDuration(duration);
        } else {
            mSnackBar = Snackbar.make(mCoordinatorLayout, strText, duration);
            snackBarCallback();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSnackBar.show();
            }
        }, 500);
    }

    protected void snackBarDismiss() {
        // The check runs again after 300 ms because the snackbar may have gone in the meantime. A
        // pending vacuum runs even when this one dismissal was skipped.
        if (mSnackBar != null && mSnackBar.isShown() && !isSwiped()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSnackBar != null && mSnackBar.isShown()) {
                        if (isSnackBarDismiss()) {
                            mSnackBar.dismiss();
                        } else {
                            setSnackBarDismiss(true);
                        }
                        if (isVacuumDataBase()) mAdapterDataBase.vacuumItems();
                    }
                }
            }, 300);
        }
    }

    private void snackBarCallback() {
        // Each new snackbar gets this callback, which puts the FABs back once it disappears for
        // any reason.
        mSnackBar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                updateFab(true, 0);
            }

            @Override
            public void onShown(Snackbar snackbar) {
            }
        });
    }

    protected void deleteDismissed(final int position) {

        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        final String subtitle = mArraySubtitle.get(position);
        final int rowId = mAdapterDataBase.rowIdBySubtitleItems(mTitle, subtitle);
        final String qty = mArrayQty.get(position);
        final String value = mArrayValue.get(position);
        final String price = mArrayPrice.get(position);
        final String imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
        final int strike = mArrayStrike.get(position);
        String stringSnackBar = getString(R.string.deleted) + ": " + subtitle;

        mArraySubtitle.remove(position);
        mArrayQty.remove(position);
        mArrayValue.remove(position);
        mArrayPrice.remove(position);
        mArrayStrike.remove(position);
        mAdapterRecyclerView.notifyItemRemoved(position);
        // Positions shift after a removal, so any selection is dropped.
        if (!mArraySelected.isEmpty()) mArraySelected.clear();

        // A full rebind 500 ms later, after the remove animation, refreshes the positions of the
        // remaining rows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 500);

        mAdapterDataBase.deleteBySubtitleItems(mTitle, subtitle);

        updateToolBarAfterDelete(500);
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
        // The vacuum waits until the snackbar goes without undo. Undo below cancels it first, then
        // vacuums after reinserting.
        setVacuumDataBase(true);

        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVacuumDataBase(false);
                mArraySubtitle.add(position, subtitle);
                mArrayQty.add(position, qty);
                mArrayValue.add(position, value);
                mArrayPrice.add(position, price);
                mArrayStrike.add(position, strike);

                mAdapterRecyclerView.notifyItemInserted(position);

                // Scrolls only when the restored row is the first one, so it comes into view at
                // the top.
                if (position == 0) {
                    mRecyclerView.scrollToPosition(position);
                }

                mAdapterDataBase.insertItems(rowId, mTitle, subtitle, qty, value, price, imagePath, strike);
                mAdapterDataBase.vacuumItems();

                updateToolBarAfterDelete(0);
            }
        });
    }

    private void updateToolBarPrice() {
        // The subtitle reads "total C | struck C | left C" with the middle part struck through.
        // Example: total "10", struck "4" and C "€" give a span from 2+1+4 = 7 to 2+1+2+5 = 10,
        // which covers "4 €" in "10 € | 4 € | 6 €".
        if (mPriceCalcStrike.equals("0")) {
            mainActivity.mToolBarMain.setSubtitle(mPriceCalc + " " + mCurrency);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            builder.append(mPriceCalc).append(" ").append(mCurrency).append(" | ").append(mPriceCalcStrike).append(" ").append(mCurrency).append(" | ").append(mPriceCalcLeft).append(" ").append(mCurrency);
            // strike through the middle part: the price of items already in the cart
            builder.setSpan(strikethroughSpan, mPriceCalc.length() + mCurrency.length() + 4, mPriceCalc.length() + mPriceCalcStrike.length() + mCurrency.length() * 2 + 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mainActivity.mToolBarMain.setSubtitle(builder);
        }
    }

    protected void deleteSelectedDialogInterface() {
        // Confirmation is on by default through "switchDelete"; with it off, the delete runs at
        // once.
        Boolean isSwitchDelete = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchDelete", true);
        if (isSwitchDelete) {
            mAlertDialogDelete = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_selected_items)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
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

    private void deleteSelected() {
        // The local lists keep the removed rows' data in selection order so undo can put them
        // back.
        final ArrayList<Integer> arrayRowId = new ArrayList<>();
        final ArrayList<String> arraySubtitle = new ArrayList<>();
        final ArrayList<String> arrayQty = new ArrayList<>();
        final ArrayList<String> arrayValue = new ArrayList<>();
        final ArrayList<String> arrayPrice = new ArrayList<>();
        final ArrayList<String> arrayImagePath = new ArrayList<>();
        final ArrayList<Integer> arrayStrike = new ArrayList<>();

        // The count is taken now because deleteSelectedFromDataBase clears the selection.
        String stringSnackBar = getString(R.string.deleted) + ": " + mArraySelected.size();

        final HashMap<Integer, String> mapSubtitlePositionInArray = new HashMap<>();

        int positionInArray;

        // All original positions are recorded before any removal, because each removal shifts the
        // later indices.
        for (String subtitleDeleted : mArraySelected) {
            positionInArray = mArraySubtitle.indexOf(subtitleDeleted);
            mapSubtitlePositionInArray.put(positionInArray, subtitleDeleted);
        }

        for (String subtitleDeleted : mArraySelected) {
            positionInArray = mArraySubtitle.indexOf(subtitleDeleted);

            arrayRowId.add(mAdapterDataBase.rowIdBySubtitleItems(mTitle, subtitleDeleted));
            arraySubtitle.add(subtitleDeleted);

            // Removal uses the current index found just above, which accounts for rows already
            // removed in this loop.
            mArraySubtitle.remove(positionInArray);
            arrayQty.add(mArrayQty.get(positionInArray));
            mArrayQty.remove(positionInArray);
            arrayValue.add(mArrayValue.get(positionInArray));
            mArrayValue.remove(positionInArray);
            arrayPrice.add(mArrayPrice.get(positionInArray));
            mArrayPrice.remove(positionInArray);
            arrayStrike.add(mArrayStrike.get(positionInArray));
            mArrayStrike.remove(positionInArray);

            arrayImagePath.add(mAdapterDataBase.imagePathBySubtitleItems(subtitleDeleted));

            mAdapterRecyclerView.notifyItemRemoved(positionInArray);
        }

        deleteSelectedFromDataBase();

        updateToolBarAfterDelete(500);

        // When an earlier snackbar is still showing, the next snackBarDismiss request is skipped
        // once, and vacuuming is turned off.
        if (mSnackBar != null && mSnackBar.isShown()) {
            snackBarShow(stringSnackBar, false, Snackbar.LENGTH_INDEFINITE);
            setVacuumDataBase(false);
        } else {
            snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
            setVacuumDataBase(true);
        }

        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {

            // Holds the smallest restored position. It is set only once for this listener.
            int scrollToPosition = -1;

            @Override
            public void onClick(View view) {
                setVacuumDataBase(false);
                int rowId;
                String qty, value, price, imagePath;
                int strike;
                SQLiteDatabase db = mAdapterDataBase.getDb();
                String insertItemsSQL = "INSERT INTO items (rowId, title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?, ?);";
                SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
                // All rows go back in one transaction with their old rowIds.
                db.beginTransaction();
                for (String strDeleted : arraySubtitle) {
                    rowId = arrayRowId.get(arraySubtitle.indexOf(strDeleted));
                    qty = arrayQty.get(arraySubtitle.indexOf(strDeleted));
                    value = arrayValue.get(arraySubtitle.indexOf(strDeleted));
                    price = arrayPrice.get(arraySubtitle.indexOf(strDeleted));
                    imagePath = arrayImagePath.get(arraySubtitle.indexOf(strDeleted));
                    strike = arrayStrike.get(arraySubtitle.indexOf(strDeleted));
                    sqLiteStatement.bindLong(1, rowId);
                    sqLiteStatement.bindString(2, mTitle);
                    sqLiteStatement.bindString(3, strDeleted);
                    sqLiteStatement.bindString(4, qty);
                    sqLiteStatement.bindString(5, value);
                    sqLiteStatement.bindString(6, price);
                    // A null image path leaves parameter 7 unbound, and SQLite stores NULL for an
                    // unbound parameter, also after clearBindings.
                    if (imagePath != null)
                        sqLiteStatement.bindString(7, imagePath);
                    sqLiteStatement.bindLong(8, strike);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                mAdapterDataBase.close();

                mAdapterDataBase.vacuumItems();

                ArrayList<Integer> arrayPositions = new ArrayList<>(mapSubtitlePositionInArray.keySet());
                // Reinserting in ascending original order puts each row back at its old index.
                // Example: with B at 1 and D at 3 removed from [A, B, C, D], leaving [A, C], B
                // goes back at 1 to give [A, B, C], then D at 3 gives [A, B, C, D].
                Collections.sort(arrayPositions);

                for (Integer positionInList : arrayPositions) {
                    if (scrollToPosition == -1) {
                        scrollToPosition = positionInList;
                    }
                    String subtitle = mapSubtitlePositionInArray.get(positionInList);
                    mArraySubtitle.add(positionInList, subtitle);
                    mArrayQty.add(positionInList, arrayQty.get(arraySubtitle.indexOf(subtitle)));
                    mArrayValue.add(positionInList, arrayValue.get(arraySubtitle.indexOf(subtitle)));
                    mArrayPrice.add(positionInList, arrayPrice.get(arraySubtitle.indexOf(subtitle)));
                    mArrayStrike.add(positionInList, arrayStrike.get(arraySubtitle.indexOf(subtitle)));
                    mAdapterRecyclerView.notifyItemInserted(positionInList);
                }
                updateToolBarAfterDelete(0);

                // A restore at the top scrolls at once. Any other position waits 500 ms for the
                // insert animations.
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

    private void deleteSelectedFromDataBase() {
        // All DELETEs for the current title run in one transaction. The selection is cleared at
        // the end, so callers must read it first.
        SQLiteDatabase db = mAdapterDataBase.getDb();
        String deleteItemsSQL = "DELETE FROM items WHERE title = ? and subtitle = ?";
        SQLiteStatement sqLiteStatement = db.compileStatement(deleteItemsSQL);
        db.beginTransaction();
        for (String subtitleDeleted : mArraySelected) {
            sqLiteStatement.bindString(1, mTitle);
            sqLiteStatement.bindString(2, subtitleDeleted);
            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        mAdapterDataBase.close();
        mArraySelected.clear();
    }

    /**
     * Swaps the database rowIds of two items, given as subtitles subtitles[0] and subtitles[1],
     * from doInBackground; moveItem swaps the parallel lists on the main thread.
     */
    protected class MoveItem extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... subtitles) {
            int rowId;
            String subtitle;

            subtitle = subtitles[0];
            // The first item is parked at rowId 0 so its old rowId is free for the second item.
            // The two rows therefore never hold the same rowId at once. Example: A at 5 and B at 6
            // go A to 0, B to 5, then A to 6.
            rowId = mAdapterDataBase.rowIdBySubtitleItems(mTitle, subtitle);
            mAdapterDataBase.updateRowIdItems(0, mTitle, subtitle);

            subtitle = subtitles[1];
            int rowIdTo = mAdapterDataBase.rowIdBySubtitleItems(mTitle, subtitle);
            mAdapterDataBase.updateRowIdItems(rowId, mTitle, subtitle);

            // subtitles[0] names the first item, which now takes the second item's old rowId.
            subtitle = subtitles[0];
            mAdapterDataBase.updateRowIdItems(rowIdTo, mTitle, subtitle);

            return null;
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Starts a new MoveItem for each call. By default, since API 11, AsyncTask.execute runs
        // tasks one after another on a single background thread.
        new MoveItem().execute(mArraySubtitle.get(fromPosition), mArraySubtitle.get(toPosition));
        // The task gets the subtitles from before the swap; the lists are swapped here, on the
        // main thread that binds the rows.
        Collections.swap(mArraySubtitle, fromPosition, toPosition);
        Collections.swap(mArrayQty, fromPosition, toPosition);
        Collections.swap(mArrayValue, fromPosition, toPosition);
        Collections.swap(mArrayPrice, fromPosition, toPosition);
        Collections.swap(mArrayStrike, fromPosition, toPosition);
    }

    private void calculatePriceIfFragmentAdded() {
        // Runs the sum in the background and refreshes the screen in onPostExecute. Nothing starts
        // once the fragment is detached.
        if (isAdded()) {
            new CalculatePrice().execute();
        }
    }

    private void calculatePrice() {
        // Puts the adapter back on this list, since the copy methods may have pointed it at
        // another title.
        mAdapterDataBase.setTitle(mTitle);
        double qtyMain = mAdapterDataBase.fromCursorToArraySubtitleItems().length;
        String qtyMainString = String.valueOf(qtyMain);
        String[] qtyStringArray = mAdapterDataBase.fromCursorToArrayQtyItems();
        String[] priceStringArray = mAdapterDataBase.fromCursorToArrayPriceItems();
        double qty, price, temp;
        double priceTemp = 0;
        double tempStrike;
        double priceTempStrike = 0;
        // qty and price come from the database in its row order, while strike comes from
        // mArrayStrike at the same index, so the two orders must match. A row that does not parse
        // counts as 1 x 0. Example: rows 2 x 1.25 and 3 x 0.5, with the second struck, give a
        // total of 4, a struck sum of 1.5 and 2.5 left.
        for (int i = 0; i < qtyMain; i++) {
            try {
                qty = Double.parseDouble(qtyStringArray[i]);
                price = Double.parseDouble(priceStringArray[i]);
            } catch (NumberFormatException e) {
                qty = 1;
                price = 0;
            }
            temp = (qty * price) + priceTemp;
            priceTemp = new BigDecimal(temp).setScale(2, RoundingMode.HALF_UP).doubleValue();
            if (mArrayStrike.get(i) == 1) {
                tempStrike = (qty * price) + priceTempStrike;
                priceTempStrike = new BigDecimal(tempStrike).setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
        }
        double priceTempLeft = priceTemp - priceTempStrike;
        mPriceCalcLeft = String.valueOf(new BigDecimal(priceTempLeft).setScale(2, RoundingMode.HALF_UP).doubleValue());
        mPriceCalcLeft = mPriceCalcLeft.contains(".") ? (mPriceCalcLeft.replaceAll("0*$", "").replaceAll("\\.$", "")) : mPriceCalcLeft;
        mPriceCalc = String.valueOf(priceTemp);
        mPriceCalc = mPriceCalc.contains(".") ? (mPriceCalc.replaceAll("0*$", "").replaceAll("\\.$", "")) : mPriceCalc;
        mPriceCalcStrike = String.valueOf(priceTempStrike);
        mPriceCalcStrike = mPriceCalcStrike.contains(".") ? (mPriceCalcStrike.replaceAll("0*$", "").replaceAll("\\.$", "")) : mPriceCalcStrike;
        // The item count is a double, so for example "3.0" is trimmed to "3" before the count and
        // total are written to the list's summary row.
        qtyMainString = qtyMainString.contains(".") ? (qtyMainString.replaceAll("0*$", "").replaceAll("\\.$", "")) : qtyMainString;
        mAdapterDataBase.updateQtyAndPriceMain(mTitle, qtyMainString, mPriceCalc);
    }

    private class CalculatePrice extends AsyncTask<Void, Void, Void> {
        /**
         * The sum runs off the main thread, and updateActionBar then redraws the toolbar on the
         * main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            calculatePrice();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateActionBar();
        }
    }

    protected void deleteDetails(String oldSubtitle) {
        // Deletes through the same undo path as a swipe and clears the scroll state the activity
        // kept for this list.
        final int index = mArraySubtitle.indexOf(oldSubtitle);
        deleteDismissed(index);
        mainActivity.setStateItems(null);
    }

    public void onClickCardView(View v) {

        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        View cardMain = (View) v.getParent();
        RecyclerView.ViewHolder recyclerViewHolder = mRecyclerView.getChildViewHolder(cardMain);
        final int position = recyclerViewHolder.getAdapterPosition();
        int itemStrike = -1;
        try {
            itemStrike = mArrayStrike.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (itemStrike == 0) {
            if (mArraySubtitle.size() - 1 == position) {
                mArrayStrike.set(position, 1);
                mAdapterRecyclerView.notifyDataSetChanged();
                mAdapterDataBase.updateStrikeBySubtitleItems(mTitle, mArraySubtitle.get(position), 1);
                updateToolbarAfterStrike();
            } else {
                strikeItem(position);
            }
        } else if (itemStrike == 1) {
            if (position > 0) {
                unStrikeItem(position);
            } else {
                mArrayStrike.set(position, 0);
                mAdapterRecyclerView.notifyDataSetChanged();
                mAdapterDataBase.updateStrikeBySubtitleItems(mTitle, mArraySubtitle.get(position), 0);
                updateToolbarAfterStrike();
            }
        }
    }

    protected void strikeItem(final int position) {
        // Removes the row from the lists and the database now. After 500 ms, when the remove
        // animation is done, it appends the row at the end of the lists and creates a new database
        // row with strike 1. The image path is read before the delete.
        final String subtitle = mArraySubtitle.get(position);
        final String qty = mArrayQty.get(position);
        final String value = mArrayValue.get(position);
        final String price = mArrayPrice.get(position);
        final String imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
        mArraySubtitle.remove(position);
        mArrayQty.remove(position);
        mArrayValue.remove(position);
        mArrayPrice.remove(position);
        mArrayStrike.remove(position);
        mAdapterRecyclerView.notifyItemRemoved(position);
        mAdapterDataBase.deleteBySubtitleItems(mTitle, subtitle);
        mAdapterDataBase.vacuumItems();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mArraySubtitle.add(subtitle);
                mArrayQty.add(qty);
                mArrayValue.add(value);
                mArrayPrice.add(price);
                mArrayStrike.add(1);
                mAdapterDataBase.createItems(mTitle, subtitle, qty, value, price, imagePath, 1);
                updateToolbarAfterStrike();
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 500);
    }

    protected void unStrikeItem(final int position) {
        // The database row is kept and only updated to rowId 0 and strike 0, the same rowId
        // createItems gives a new top row. The lists get the row back at index 0 after 400 ms, and
        // a full rebind at 900 ms refreshes every position.
        final String subtitle = mArraySubtitle.get(position);
        final String qty = mArrayQty.get(position);
        final String value = mArrayValue.get(position);
        final String price = mArrayPrice.get(position);

        mArraySubtitle.remove(position);
        mArrayQty.remove(position);
        mArrayValue.remove(position);
        mArrayPrice.remove(position);
        mArrayStrike.remove(position);
        mAdapterRecyclerView.notifyItemRemoved(position);
        mAdapterDataBase.updateRowIdAndStrikeItems(0, mTitle, subtitle, 0);
        mAdapterDataBase.vacuumItems();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mArraySubtitle.add(0, subtitle);
                mArrayQty.add(0, qty);
                mArrayValue.add(0, value);
                mArrayPrice.add(0, price);
                mArrayStrike.add(0, 0);
                mAdapterRecyclerView.notifyItemInserted(0);
                updateToolbarAfterStrike();
            }
        }, 400);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 900);
    }

    protected void strikeSelected() {
        // Selection FABs go first. After 500 ms, the create FAB returns and the task starts.
        hideFab();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFabCreate.show();
                new StrikeSelected().execute();
            }
        }, 500);
    }

    private class StrikeSelected extends AsyncTask<Void, Void, Void> {
        /**
         * Only selected items that are still open are moved. arrayImagePath stays index-aligned
         * with arraySubtitlesNonStrike.
         */
        ArrayList<String> arraySubtitlesNonStrike, arrayImagePath;

        StrikeSelected() {
            arraySubtitlesNonStrike = new ArrayList<>();
            arrayImagePath = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            for (String subtitleSelected : mArraySelected) {
                if (mArrayStrike.get(mArraySubtitle.indexOf(subtitleSelected)) == 0) {
                    arraySubtitlesNonStrike.add(subtitleSelected);
                }
                mAdapterRecyclerView.notifyItemChanged(mArraySubtitle.indexOf(subtitleSelected));
            }

            for (String subtitleNonStrike : arraySubtitlesNonStrike) {
                int position = mArraySubtitle.indexOf(subtitleNonStrike);
                String qty = mArrayQty.get(position);
                String value = mArrayValue.get(position);
                String price = mArrayPrice.get(position);
                String imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitleNonStrike);
                int strike = 1;

                mArraySubtitle.remove(position);
                mArrayQty.remove(position);
                mArrayValue.remove(position);
                mArrayPrice.remove(position);
                mArrayStrike.remove(position);
                mAdapterRecyclerView.notifyItemRemoved(position);

                mArraySubtitle.add(subtitleNonStrike);
                mArrayQty.add(qty);
                mArrayValue.add(value);
                mArrayPrice.add(price);
                arrayImagePath.add(imagePath);
                mArrayStrike.add(strike);
                mAdapterRecyclerView.notifyItemInserted(mArraySubtitle.size() - 1);
            }
            updateToolbarAfterStrike();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            SQLiteDatabase db = mAdapterDataBase.getDb();
            String deleteItemsSQL = "DELETE FROM items WHERE title = ? and subtitle = ?";
            SQLiteStatement sqLiteStatement = db.compileStatement(deleteItemsSQL);
            db.beginTransaction();
            for (String subtitle : arraySubtitlesNonStrike) {
                sqLiteStatement.bindString(1, mTitle);
                sqLiteStatement.bindString(2, subtitle);
                sqLiteStatement.execute();
                sqLiteStatement.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();

            String insertItemsSQL = "INSERT INTO items (title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?);";
            sqLiteStatement = db.compileStatement(insertItemsSQL);
            db.beginTransaction();
            for (String subtitle : arraySubtitlesNonStrike) {
                int position = mArraySubtitle.indexOf(subtitle);
                String qty = mArrayQty.get(position);
                String value = mArrayValue.get(position);
                String price = mArrayPrice.get(position);
                String imagePath = arrayImagePath.get(arraySubtitlesNonStrike.indexOf(subtitle));
                int strike = 1;
                sqLiteStatement.bindString(1, mTitle);
                sqLiteStatement.bindString(2, subtitle);
                sqLiteStatement.bindString(3, qty);
                sqLiteStatement.bindString(4, value);
                sqLiteStatement.bindString(5, price);
                if (imagePath != null)
                    sqLiteStatement.bindString(6, imagePath);
                sqLiteStatement.bindLong(7, strike);
                sqLiteStatement.execute();
                sqLiteStatement.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            mAdapterDataBase.close();

            mAdapterDataBase.vacuumItems();
            return null;
        }
    }

    protected void unStrikeSelected() {
        hideFab();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFabCreate.show();
                new UnStrikeSelected().execute();
            }
        }, 500);
    }

    private class UnStrikeSelected extends AsyncTask<Void, Void, Void> {
        /**
         * Only selected items that are struck move, each to the top, and their database rows get
         * new rowIds instead of being recreated.
         */
        ArrayList<String> arraySubtitlesStrike;

        UnStrikeSelected() {
            arraySubtitlesStrike = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            for (String subtitleSelected : mArraySelected) {
                if (mArrayStrike.get(mArraySubtitle.indexOf(subtitleSelected)) == 1) {
                    arraySubtitlesStrike.add(subtitleSelected);
                }
                mAdapterRecyclerView.notifyItemChanged(mArraySubtitle.indexOf(subtitleSelected));
            }

            // Moving each item to index 0 in reverse order leaves them at the top in selection
            // order. Example: P then Q selected become Q, P; Q goes to 0, then P goes to 0, giving
            // P, Q.
            Collections.reverse(arraySubtitlesStrike);

            for (String subtitleStrike : arraySubtitlesStrike) {
                int position = mArraySubtitle.indexOf(subtitleStrike);
                String qty = mArrayQty.get(position);
                String value = mArrayValue.get(position);
                String price = mArrayPrice.get(position);

                mArraySubtitle.remove(position);
                mArrayQty.remove(position);
                mArrayValue.remove(position);
                mArrayPrice.remove(position);
                mArrayStrike.remove(position);
                mAdapterRecyclerView.notifyItemRemoved(position);

                mArraySubtitle.add(0, subtitleStrike);
                mArrayQty.add(0, qty);
                mArrayValue.add(0, value);
                mArrayPrice.add(0, price);
                mArrayStrike.add(0, 0);
                mAdapterRecyclerView.notifyItemInserted(0);

            }
            updateToolbarAfterStrike();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = mAdapterDataBase.getDb();
            String updateStatement = "UPDATE items SET rowid = ?, strike = 0 WHERE title = ? and subtitle = ?";
            SQLiteStatement statement = db.compileStatement(updateStatement);
            db.beginTransaction();
            int rowId = 0;
            for (String subtitle : arraySubtitlesStrike) {
                statement.bindLong(1, rowId--);
                statement.bindString(2, mTitle);
                statement.bindString(3, subtitle);
                statement.execute();
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            mAdapterDataBase.close();
            mAdapterDataBase.vacuumItems();
            return null;
        }
    }

    private void selectAll() {
        // Adds only the missing subtitles, so the selection never holds the same subtitle twice.
        for (int i = 0; i < mArraySubtitle.size(); i++) {
            if (!mArraySelected.contains(mArraySubtitle.get(i))) {
                mArraySelected.add(mArraySubtitle.get(i));
            }
        }
        mAdapterRecyclerView.notifyDataSetChanged();
        updateToolBarAfterSelect();
    }

    protected void unSelectAll() {
        // The selection is cleared in any case; the redraw happens only while the fragment is
        // attached.
        mArraySelected.clear();
        if (isAdded()) {
            mAdapterRecyclerView.notifyDataSetChanged();
            updateToolBarAfterSelect();
        }
    }

    private void selectStrikeAll() {
        // Replaces the selection with every struck item.
        mArraySelected.clear();
        for (String subtitle : mArraySubtitle) {
            if (mArrayStrike.get(mArraySubtitle.indexOf(subtitle)) == 1) {
                mArraySelected.add(subtitle);
            }
        }
        mAdapterRecyclerView.notifyDataSetChanged();
        updateToolBarAfterSelect();
    }

    protected void showLayoutInput() {
        // Opens the input: the subtitle field is revealed, menu items change, the keyboard opens
        // on the remembered field or the subtitle, and the qty and price row follows when either
        // switch is on.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);

        isLayoutInputVisible = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the subtitle layout is made INVISIBLE first so it has bounds.
            // Then 50 ms later it is revealed from its centre with a radius of max(width, height),
            // enough to cover it.
            mTextInputLayoutItems.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    int cx = (int) ((mTextInputLayoutItems.getLeft() + mTextInputLayoutItems.getRight()) / 2f);
                    int cy = (int) ((mTextInputLayoutItems.getTop() + mTextInputLayoutItems.getBottom()) / 2f);
                    int finalRadius = Math.max(mTextInputLayoutItems.getWidth(), mTextInputLayoutItems.getHeight());
                    Animator anim = ViewAnimationUtils.createCircularReveal(mTextInputLayoutItems, cx, cy, 0, finalRadius);
                    mTextInputLayoutItems.setVisibility(View.VISIBLE);
                    anim.start();
                }
            }, 50);

        } else {
            mTextInputLayoutItems.setVisibility(View.VISIBLE);
        }

        hideMenuItems();

        updateLayoutEmptyList(0);

        if (mViewFocused != null) {
            mainActivity.showSoftInput(mViewFocused, true);
        } else {
            mainActivity.showSoftInput(mAutoCompleteTextViewSubtitle, true);
        }

        if (isSwitchQty || isSwitchPrice) {
            showLayoutInputQtyPrice();
        }
    }

    protected void showLayoutInputQtyPrice() {
        // Fields for a switched-off value are disabled and get a "not used" hint. The row is
        // revealed at once, since its INVISIBLE state keeps its size. The app bar expands so the
        // row stays in view.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);

        int cx, cy, finalRadius;
        isLayoutInputQtyPriceVisible = true;
        if (!isSwitchQty) {
            mTextInputLayoutQty.setEnabled(false);
            mEditTextQtyItems.setEnabled(false);
            mSpinnerValueItems.setEnabled(false);
            mTextInputLayoutQty.setHint(getString(R.string.do_not_use_1));
        }
        if (!isSwitchPrice) {
            mTextInputLayoutPrice.setEnabled(false);
            mEditTextPriceItems.setEnabled(false);
            mTextInputLayoutPrice.setHint(getString(R.string.do_not_use_1));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cx = (int) ((mLayoutInputQtyPrice.getLeft() + mLayoutInputQtyPrice.getRight()) / 2f);
            cy = (int) ((mLayoutInputQtyPrice.getTop() + mLayoutInputQtyPrice.getBottom()) / 2f);
            finalRadius = Math.max(mLayoutInputQtyPrice.getWidth(), mLayoutInputQtyPrice.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(mLayoutInputQtyPrice, cx, cy, 0, finalRadius);
            mLayoutInputQtyPrice.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            mLayoutInputQtyPrice.setVisibility(View.VISIBLE);
        }

        mAppBarLayout.setExpanded(true);
    }

    protected void hideLayoutInput() {
        // Clears every field and the edit state. With mOldSubtitle null, the next save creates a
        // new item.
        mAutoCompleteTextViewSubtitle.setText("");
        mAutoCompleteTextViewSubtitle.setError(null);
        isLayoutInputVisible = false;
        mOldSubtitle = null;
        mViewFocused = null;
        mEditTextQtyItems.setText("");
        if (mTextInputLayoutValueItems.getVisibility() == View.VISIBLE) {
            mTextInputLayoutValueItems.setVisibility(View.INVISIBLE);
            mSpinnerValueItems.setVisibility(View.VISIBLE);
        }
        mEditTextValueItems.setText("");
        mSpinnerValueItems.setSelection(0);
        mEditTextPriceItems.setText("");
        // The menu comes back after 400 ms, the length of the close animation below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showMenuItems();
            }
        }, 400);

        int cx, cy, initialRadius;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circle shrinks from a radius equal to the width down to 0, and the view becomes
            // GONE when the animation ends.
            cx = (int) ((mTextInputLayoutItems.getLeft() + mTextInputLayoutItems.getRight()) / 2f);
            cy = (int) ((mTextInputLayoutItems.getTop() + mTextInputLayoutItems.getBottom()) / 2f);
            initialRadius = mTextInputLayoutItems.getWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(mTextInputLayoutItems, cx, cy, initialRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mTextInputLayoutItems.setVisibility(View.GONE);
                }
            });
            anim.setDuration(400);
            anim.start();
        } else {
            mTextInputLayoutItems.setVisibility(View.GONE);
        }

        hideLayoutInputQtyPrice();
        // The keyboard hides after 300 ms, and the placeholder check waits 500 ms for the close to
        // settle.
        mainActivity.hideSoftInput(true, 300);
        updateLayoutEmptyList(500);
    }


    protected void hideLayoutInputQtyPrice() {

        isLayoutInputQtyPriceVisible = false;

        int cx, cy, initialRadius;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            cx = (int) ((mLayoutInputQtyPrice.getLeft() + mLayoutInputQtyPrice.getRight()) / 2f);
            cy = (int) ((mLayoutInputQtyPrice.getTop() + mLayoutInputQtyPrice.getBottom()) / 2f);
            initialRadius = mLayoutInputQtyPrice.getWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(mLayoutInputQtyPrice, cx, cy, initialRadius, 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mLayoutInputQtyPrice.setVisibility(View.INVISIBLE);
                }
            });
            anim.setDuration(400);
            anim.start();

        } else {
            mLayoutInputQtyPrice.setVisibility(View.INVISIBLE);
        }
    }

    private void updateLayoutEmptyList(int postDelay) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isArraySubtitleEmpty = mArraySubtitle.isEmpty();
                if (!isLayoutInputVisible & isArraySubtitleEmpty) {
                    mLayoutEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mLayoutEmptyText.setVisibility(View.GONE);
                }
            }
        }, postDelay);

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

    private void hideMenuItems() {
        // In input mode, only voice input stays in the menu.
        mMenuSelectAll.setVisible(false);
        mMenuSelectStrike.setVisible(false);
        mMenuShare.setVisible(false);
        mMenuVoiceInput.setVisible(true);
    }

    private void showMenuItems() {
        // Share comes back only when there is something to share.
        mMenuSelectAll.setVisible(true);
        mMenuSelectStrike.setVisible(true);
        if (!mArraySubtitle.isEmpty()) {
            mMenuShare.setVisible(true);
        }
        mMenuVoiceInput.setVisible(false);
    }

    public void saveItems() {

        String price, value, subtitle, qty, imagePath, category;
        value = getResources().getStringArray(R.array.array_values)[0];

        subtitle = mAutoCompleteTextViewSubtitle.getText().toString();

        category = mAdapterDataBaseProducts.categoryBySubtitle(subtitle);

        price = "0";
        imagePath = null;

        if (mSpinnerValueItems.getVisibility() == View.VISIBLE) {
            value = mSpinnerValueItems.getSelectedItem().toString();
        }
        if (mTextInputLayoutValueItems.getVisibility() == View.VISIBLE) {
            if (mEditTextValueItems.getText().toString().equals("")) {
                value = (String) mArrayAdapterSpinner.getItem(0);
            } else {
                value = mEditTextValueItems.getText().toString();
            }
        }

        // An empty qty or a lone "." saves as "1". Other text is rounded to two places and
        // trimmed, so "2.505" becomes "2.51" and "3.10" becomes "3.1", and text that does not
        // parse becomes "1".
        if (mEditTextQtyItems.getText().toString().equals("")) {

            qty = "1";

        } else if (mEditTextQtyItems.getText().toString().equals(".")) {

            qty = "1";

        } else {

            qty = mEditTextQtyItems.getText().toString();

            double qtyDouble;

            try {

                qtyDouble = new BigDecimal(qty).setScale(2, RoundingMode.HALF_UP).doubleValue();

            } catch (NumberFormatException e) {

                qtyDouble = 1;
            }

            qty = String.valueOf(qtyDouble);

            if (qty.contains(".")) {
                qty = qty.replaceAll("0*$", "").replaceAll("\\.$", "");
            }
        }

        // An empty price takes the catalog price when the subtitle is a known product, and a
        // missing or empty catalog price becomes "0". A lone "." becomes "0". Other text is
        // rounded and trimmed as for qty, and text that does not parse becomes "0".
        if (mEditTextPriceItems.getText().toString().equals("")) {

            if (category != null) {

                price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, category);

            }
            if (price != null) {
                if (price.equals("")) {
                    price = "0";
                }
            } else price = "0";

        } else if (mEditTextPriceItems.getText().toString().equals(".")) {

            price = "0";

        } else {

            price = mEditTextPriceItems.getText().toString();

            double priceDouble;

            try {

                priceDouble = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).doubleValue();

            } catch (NumberFormatException e) {

                priceDouble = 0;
            }

            price = String.valueOf(priceDouble);

            if (price.contains(".")) {
                price = price.replaceAll("0*$", "").replaceAll("\\.$", "");
            }
        }

        // The image path falls back step by step: the product catalog, then any items row with
        // this subtitle, then favorites. When editing, the old subtitle's image comes last.
        if (mOldSubtitle != null) {
            if (category != null) {
                imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, category);
            }
            if (imagePath == null) {
                imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
            }
            if (imagePath == null) {
                imagePath = mAdapterDataBase.imagePathBySubtitleFavorite(subtitle);
            }
            if (imagePath == null) {
                imagePath = mAdapterDataBase.imagePathBySubtitleItems(mOldSubtitle);
            }
            editItems(subtitle, qty, value, price, imagePath, category);

        } else {

            if (category != null) {
                imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, category);
            }
            if (imagePath == null) {
                imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
            }
            if (imagePath == null) {
                imagePath = mAdapterDataBase.imagePathBySubtitleFavorite(subtitle);
            }
            createItems(subtitle, qty, value, price, imagePath, category);
        }
    }

    protected void editItems(String subtitle, String qty, String value, String price, String imagePath, String category) {

        if (!subtitle.isEmpty()) {

            for (int i = 0; i < mArraySubtitle.size(); i++) {

                String strText = mArraySubtitle.get(i);
                int index = mArraySubtitle.indexOf(strText);

                if ((strText.equalsIgnoreCase(subtitle)) & (mIndex != index)) {

                    int colorRed;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        colorRed = ContextCompat.getColor(mainActivity, R.color.textColorRed);
                    } else {
                        colorRed = getResources().getColor(R.color.textColorRed);
                    }

                    String stringErrorText = subtitle + getString(R.string.already_present) + getString(R.string.input_another);

                    ForegroundColorSpan foreground = new ForegroundColorSpan(colorRed);
                    SpannableStringBuilder textForegroundColorRed = new SpannableStringBuilder(stringErrorText);
                    textForegroundColorRed.setSpan(foreground, 0, stringErrorText.length(), 0);

                    mAutoCompleteTextViewSubtitle.setError(textForegroundColorRed);

                    mAutoCompleteTextViewSubtitle.requestFocus();

                    return;
                }
            }

            int strike = mArrayStrike.get(mIndex);

            mAdapterDataBase.updateByOldSubtitleItems(mTitle, mOldSubtitle, subtitle, qty, value, price, imagePath, strike);

            // The new price is also written through to other stores keyed by subtitle:
            // updatePriceBySubtitleItems, which takes no title, the favorites and, for catalog
            // products, the product table.
            mAdapterDataBase.updatePriceBySubtitleItems(subtitle, price);

            mAdapterDataBase.updatePriceBySubtitleFavorite(subtitle, price);

            if (category != null) {
                mAdapterDataBaseProducts.updatePriceBySubtitle(subtitle, price, category);
            }

            mArraySubtitle.set(mIndex, subtitle);
            mArrayQty.set(mIndex, qty);
            mArrayValue.set(mIndex, value);
            mArrayPrice.set(mIndex, price);
            mArrayStrike.set(mIndex, strike);

            mAdapterRecyclerView.updateAllFavoriteIcons();
            mAdapterRecyclerView.notifyItemChanged(mIndex);
            hideLayoutInput();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
            // With prices on, the task redraws the screen when it finishes. Otherwise the screen
            // is redrawn at once.
            if (isSwitchPrice) {
                calculatePriceIfFragmentAdded();
            } else {
                updateActionBar();
            }

        } else {
            int colorRed;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorRed = ContextCompat.getColor(mainActivity, R.color.textColorRed);
            } else {
                colorRed = getResources().getColor(R.color.textColorRed);
            }

            String stringErrorText = getString(R.string.enter_items);

            ForegroundColorSpan foreground = new ForegroundColorSpan(colorRed);
            SpannableStringBuilder textForegroundColorRed = new SpannableStringBuilder(stringErrorText);
            textForegroundColorRed.setSpan(foreground, 0, stringErrorText.length(), 0);

            mAutoCompleteTextViewSubtitle.setError(textForegroundColorRed);

            mAutoCompleteTextViewSubtitle.requestFocus();
        }
    }

    protected void createItems(String subtitle, String qty, String value, String price, String imagePath, String category) {

        if (!subtitle.isEmpty()) {

            for (String strText : mArraySubtitle) {

                if (strText.equalsIgnoreCase(subtitle)) {

                    int colorRed;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        colorRed = ContextCompat.getColor(mainActivity, R.color.textColorRed);
                    } else {
                        colorRed = getResources().getColor(R.color.textColorRed);
                    }

                    String stringErrorText = subtitle + getString(R.string.already_present) + getString(R.string.input_another);

                    ForegroundColorSpan foreground = new ForegroundColorSpan(colorRed);
                    SpannableStringBuilder textForegroundColorRed = new SpannableStringBuilder(stringErrorText);
                    textForegroundColorRed.setSpan(foreground, 0, stringErrorText.length(), 0);

                    mAutoCompleteTextViewSubtitle.setError(textForegroundColorRed);

                    mAutoCompleteTextViewSubtitle.requestFocus();

                    return;
                }
            }

            int strike = 0;

            mArraySubtitle.add(0, subtitle);
            mArrayQty.add(0, qty);
            mArrayValue.add(0, value);
            mArrayPrice.add(0, price);
            mArrayStrike.add(0, strike);

            mAdapterDataBase.insertItems(0, mTitle, subtitle, qty, value, price, imagePath, strike);
            mAdapterDataBase.vacuumItems();
            // The lists already hold the item, so the adapter is told at once; the list is
            // scrolled to the top 200 ms later.
            mAdapterRecyclerView.notifyItemInserted(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(0);
                }
            }, 200);

            // The price is also written through to favorites and, for catalog products, to the
            // product table.
            mAdapterDataBase.updatePriceBySubtitleFavorite(subtitle, price);

            if (category != null) {
                mAdapterDataBaseProducts.updatePriceBySubtitle(subtitle, price, category);
            }

            hideLayoutInput();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
            if (isSwitchPrice) {
                calculatePriceIfFragmentAdded();
            } else {
                updateActionBar();
            }
            mAdapterRecyclerView.updateAllFavoriteIcons();
        } else {

            int colorRed;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorRed = ContextCompat.getColor(mainActivity, R.color.textColorRed);
            } else {
                colorRed = getResources().getColor(R.color.textColorRed);
            }

            String stringErrorText = getString(R.string.enter_items);

            ForegroundColorSpan foreground = new ForegroundColorSpan(colorRed);
            SpannableStringBuilder textForegroundColorRed = new SpannableStringBuilder(stringErrorText);
            textForegroundColorRed.setSpan(foreground, 0, stringErrorText.length(), 0);

            mAutoCompleteTextViewSubtitle.setError(textForegroundColorRed);

            mAutoCompleteTextViewSubtitle.requestFocus();
        }
    }

    protected void copyItemToFavorite() {
        // Toggles favorite status for the mIndex row. A case-insensitive match in favorites is
        // deleted and the star cleared; otherwise the item is inserted with rowId 0. The adapter
        // is left pointing at the favorites title.
        String title = getString(R.string.title_favorite);
        mAdapterDataBase.setTitle(title);
        String subtitle = mArraySubtitle.get(mIndex);
        String qty = mArrayQty.get(mIndex);
        String value = mArrayValue.get(mIndex);
        String price = mArrayPrice.get(mIndex);
        boolean isCopy = true;
        ArrayList<String> arraySubtitleFavorite = new ArrayList<>();
        String[] subtitles = mAdapterDataBase.fromCursorToArraySubtitleFavorite();

        Collections.addAll(arraySubtitleFavorite, subtitles);

        for (String subtitleFavorite : arraySubtitleFavorite) {
            if (subtitleFavorite.equalsIgnoreCase(subtitle)) {
                mAdapterDataBase.deleteBySubtitleFavorite(subtitle);
                mAdapterDataBase.vacuumFavorite();
                isCopy = false;
                mAdapterRecyclerView.updateOneFavoriteIcon(subtitle, false);
            }
        }
        if (isCopy) {
            String imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
            mAdapterDataBase.insertFavorite(0, title, subtitle, qty, value, price, imagePath);
            mAdapterDataBase.vacuumFavorite();
            mAdapterRecyclerView.updateOneFavoriteIcon(subtitle, true);
        }
        mAdapterRecyclerView.notifyItemChanged(mIndex);
    }

    public void showPopup(View v) {
        // v sits three parents below the card's RecyclerView child. mIndex stores the row that the
        // chosen action will use.
        View cardMain = (View) v.getParent().getParent();
        RecyclerView.ViewHolder recyclerViewHolder = mRecyclerView.getChildViewHolder((View) cardMain.getParent());
        mIndex = recyclerViewHolder.getAdapterPosition();

        PopupMenu popup = new PopupMenu(mainActivity, v);
        MenuInflater inflater = mainActivity.getMenuInflater();
        inflater.inflate(R.menu.popup_items, popup.getMenu());

        if (isLayoutInputVisible) {
            hideLayoutInput();
        }

        String[] allTitles = mAdapterDataBase.fromCursorToArrayTitlePopup();
        final ArrayList<String> arrayListTitles = new ArrayList<>();
        for (String str : allTitles) {
            if (!str.equals(mTitle)) {
                arrayListTitles.add(str);
            }
        }

        // Copying is offered only when at least one other list exists.
        if (arrayListTitles.size() == 0) {
            popup.getMenu().findItem(R.id.menu_popup_copy_item).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_popup_details) {
                    if (!mArraySelected.isEmpty()) unSelectAll();
                    // Before opening details, the scroll state and the list and item names are
                    // handed to the activity, which restores them on return.
                    Parcelable stateRecyclerView = mRecyclerView.getLayoutManager().onSaveInstanceState();
                    mainActivity.setStateItems(stateRecyclerView);
                    mOldSubtitle = mArraySubtitle.get(mIndex);
                    mainActivity.setFragmentBackStack("FragmentItems");
                    mainActivity.setTitleItems(mTitle);
                    mainActivity.setSubtitleItems(mOldSubtitle);
                    mainActivity.selectFragment("FragmentDetails", false);
                    return true;
                }

                if (id == R.id.menu_popup_edit) {
                    if (!mArraySelected.isEmpty())
                        unSelectAll();
                    mOldSubtitle = mArraySubtitle.get(mIndex);
                    // A stored "0" opens as an empty field, so qty and price show empty rather
                    // than 0 while editing.
                    mOldQty = mArrayQty.get(mIndex);
                    mOldQty = mOldQty.equals("0") ? "" : mOldQty;
                    mOldQty = mOldQty.contains(".") ? (mOldQty.replaceAll("0*$", "").replaceAll("\\.$", "")) : mOldQty;
                    mOldValue = mArrayValue.get(mIndex);
                    mOldPrice = mArrayPrice.get(mIndex);
                    mOldPrice = mOldPrice.equals("0") ? "" : mOldPrice;
                    mOldPrice = mOldPrice.contains(".") ? (mOldPrice.replaceAll("0*$", "").replaceAll("\\.$", "")) : mOldPrice;
                    showLayoutInput();
                    mAutoCompleteTextViewSubtitle.setText(mOldSubtitle);
                    mEditTextQtyItems.setText(mOldQty);
                    // If any spinner entry equals the old unit, the spinner shows it. If none
                    // does, the free-text field shows the old unit, because each non-matching pass
                    // before a match switches to it.
                    for (int i = 0; i < mSpinnerValueItems.getCount(); i++) {
                        if (mOldValue.equals(mArrayAdapterSpinner.getItem(i))) {
                            mTextInputLayoutValueItems.setVisibility(View.INVISIBLE);
                            mSpinnerValueItems.setVisibility(View.VISIBLE);
                            mSpinnerValueItems.setSelection(mArrayAdapterSpinner.getPosition(mOldValue));
                            break;
                        } else {
                            mSpinnerValueItems.setVisibility(View.INVISIBLE);
                            mTextInputLayoutValueItems.setVisibility(View.VISIBLE);
                            mEditTextValueItems.setVisibility(View.VISIBLE);
                            mEditTextValueItems.setText(mOldValue);
                        }
                    }
                    mEditTextPriceItems.setText(mOldPrice);
                    // mIndex is found again from the subtitle, and editItems uses it as the row
                    // being edited.
                    mIndex = mArraySubtitle.indexOf(mOldSubtitle);
                    return true;
                }
                if (id == R.id.menu_popup_delete) {
                    deleteDismissed(mIndex);
                    return true;
                }

                if (id == R.id.menu_popup_copy_to_favorite) {
                    copyItemToFavorite();
                    return true;
                }

                if (id == R.id.menu_popup_copy_item) {
                    if (!mArraySelected.isEmpty())
                        unSelectAll();
                    final String[] titles = new String[arrayListTitles.size()];
                    for (int i = 0; i < arrayListTitles.size(); i++) {
                        titles[i] = arrayListTitles.get(i);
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
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

    private void copyPopup(String[] titles, int which) {
        // Copies the mIndex row into the chosen list as an open item with rowId 0. A
        // case-insensitive match already in that list only shows a snackbar. The adapter is left
        // on the target title.
        String subtitle, qty, value, price;
        String title = titles[which];
        subtitle = mArraySubtitle.get(mIndex);
        qty = mArrayQty.get(mIndex);
        value = mArrayValue.get(mIndex);
        price = mArrayPrice.get(mIndex);
        String imagePath = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
        mAdapterDataBase.setTitle(title);
        ArrayList<String> arraySubtitleInWhichCopy = new ArrayList<>();
        String[] subtitles = mAdapterDataBase.fromCursorToArraySubtitleItems();
        Collections.addAll(arraySubtitleInWhichCopy, subtitles);
        for (String subtitleInArraySubtitleInWhichCopy : arraySubtitleInWhichCopy) {
            if (subtitleInArraySubtitleInWhichCopy.equalsIgnoreCase(subtitle)) {
                String stringSnackBar = subtitle + getString(R.string.already_present) + getString(R.string.in_list) + " " + title;
                setVacuumDataBase(false);
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_LONG);
                return;
            }
        }
        mAdapterDataBase.insertItems(0, title, subtitle, qty, value, price, imagePath, 0);
        mAdapterDataBase.vacuumItems();

        String stringSnackBar = subtitle + getString(R.string.added) + getString(R.string.to_list) + title;
        setVacuumDataBase(false);
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_LONG);
    }

    protected void copySelectedDialogInterface() {
        // Lists every title except this one, favorites included when fromCursorToArrayAllTitles
        // returns it. copySelected handles that title on its own path.
        String[] allTitles = mAdapterDataBase.fromCursorToArrayAllTitles();
        ArrayList<String> arrayTitles = new ArrayList<>();
        for (String str : allTitles) {
            if (!str.equals(mTitle)) {
                arrayTitles.add(str);
            }
        }
        final String[] titles = new String[arrayTitles.size()];
        for (int i = 0; i < arrayTitles.size(); i++) {
            titles[i] = arrayTitles.get(i);
        }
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

    private void copySelected(String[] titles, int which) {
        // Counts selected names that already exist in the target, ignoring case. Only when all
        // exist does it just report. Otherwise the selection is reversed in place and the missing
        // ones are inserted with rowIds 0, -1, -2 and so on. Example: A, B, C selected with none
        // present reverse to C, B, A and get 0, -1, -2.
        String title = titles[which];
        if (title.equals(getString(R.string.title_favorite))) {
            copySelectedToFavorite();
        } else {
            mAdapterDataBase.setTitle(title);
            int countSubtitlesInArray = 0, countSelected = mArraySelected.size();
            String qty, value, price, imagePath;
            ArrayList<String> arraySubtitlesInWhichCopy = new ArrayList<>();
            Collections.addAll(arraySubtitlesInWhichCopy, mAdapterDataBase.fromCursorToArraySubtitleItems());
            for (String subtitleSelected : mArraySelected) {
                for (String subtitle : arraySubtitlesInWhichCopy) {
                    if (subtitle.equalsIgnoreCase(subtitleSelected)) {
                        countSubtitlesInArray++;
                    }
                }
            }

            if (countSubtitlesInArray != countSelected) {
                boolean isSubtitleInArray = false;
                int strike = 0, rowId = 0;
                Collections.reverse(mArraySelected);
                SQLiteDatabase db = mAdapterDataBase.getDb();
                String insertItemsSQL = "INSERT INTO items (rowId, title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?, ?);";
                SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
                db.beginTransaction();
                for (int i = 0; i < countSelected; i++) {
                    String subtitle = mArraySelected.get(i);

                    qty = mArrayQty.get(mArraySubtitle.indexOf(subtitle));
                    value = mArrayValue.get(mArraySubtitle.indexOf(subtitle));
                    price = mArrayPrice.get(mArraySubtitle.indexOf(subtitle));
                    imagePath = mAdapterDataBase.imagePathBySubtitleForCopySelectedItems(subtitle);

                    for (String itemArraySubtitlesInWhichCopy : arraySubtitlesInWhichCopy) {
                        if (itemArraySubtitlesInWhichCopy.equalsIgnoreCase(subtitle)) {
                            isSubtitleInArray = true;
                            break;
                        } else isSubtitleInArray = false;
                    }
                    // rowId counts down only for rows actually inserted, so skipped duplicates
                    // leave no gap.
                    if (!isSubtitleInArray) {
                        sqLiteStatement.bindLong(1, rowId--);
                        sqLiteStatement.bindString(2, title);
                        sqLiteStatement.bindString(3, subtitle);
                        sqLiteStatement.bindString(4, qty);
                        sqLiteStatement.bindString(5, value);
                        sqLiteStatement.bindString(6, price);
                        if (imagePath != null)
                            sqLiteStatement.bindString(7, imagePath);
                        sqLiteStatement.bindLong(8, strike);
                        sqLiteStatement.execute();
                        sqLiteStatement.clearBindings();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                mAdapterDataBase.close();
                mAdapterDataBase.vacuumItems();
                updateToolBarAfterCopy();
                String stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.added_1) + getString(R.string.to_list) + title;
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_LONG);
            } else {
                String stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.already_present) + getString(R.string.in_list) + " " + title;
                snackBarShow(stringSnackBar, true, Snackbar.LENGTH_LONG);
            }
            setVacuumDataBase(false);
        }
    }

    private void copySelectedToFavorite() {
        // The same flow as copySelected, for the favorite table, which has no strike column.
        // Favorite icons are refreshed after the insert.
        String title = getString(R.string.title_favorite);
        mAdapterDataBase.setTitle(title);
        int countSubtitlesInArray = 0, countSelected = mArraySelected.size();
        String qty, value, price, imagePath;
        ArrayList<String> arraySubtitlesInWhichCopy = new ArrayList<>();
        String[] subtitles = mAdapterDataBase.fromCursorToArraySubtitleFavorite();
        Collections.addAll(arraySubtitlesInWhichCopy, subtitles);
        for (int i = 0; i < countSelected; i++) {
            String subtitle = mArraySelected.get(i);
            for (String subtitleInArraySubtitlesInWhichCopy : arraySubtitlesInWhichCopy) {
                if (subtitleInArraySubtitlesInWhichCopy.equalsIgnoreCase(subtitle)) {
                    countSubtitlesInArray++;
                }
            }
        }
        String stringSnackBar;
        if (countSubtitlesInArray != countSelected) {
            boolean isSubtitleInArray = false;
            int rowId = 0;
            Collections.reverse(mArraySelected);
            SQLiteDatabase db = mAdapterDataBase.getDb();
            String insertItemsSQL = "INSERT INTO favorite (rowId, title, subtitle, qty, value, price, image_path) values (?, ?, ?, ?, ?, ?, ?);";
            SQLiteStatement sqLiteStatement = db.compileStatement(insertItemsSQL);
            db.beginTransaction();
            for (int i = 0; i < countSelected; i++) {
                String subtitle = mArraySelected.get(i);

                qty = mArrayQty.get(mArraySubtitle.indexOf(subtitle));
                value = mArrayValue.get(mArraySubtitle.indexOf(subtitle));
                price = mArrayPrice.get(mArraySubtitle.indexOf(subtitle));
                imagePath = mAdapterDataBase.imagePathBySubtitleForCopySelectedItems(subtitle);

                for (String itemArraySubtitlesInWhichCopy : arraySubtitlesInWhichCopy) {
                    if (itemArraySubtitlesInWhichCopy.equalsIgnoreCase(subtitle)) {
                        isSubtitleInArray = true;
                        break;
                    } else isSubtitleInArray = false;
                }
                if (!isSubtitleInArray) {
                    sqLiteStatement.bindLong(1, rowId--);
                    sqLiteStatement.bindString(2, title);
                    sqLiteStatement.bindString(3, subtitle);
                    sqLiteStatement.bindString(4, qty);
                    sqLiteStatement.bindString(5, value);
                    sqLiteStatement.bindString(6, price);
                    if (imagePath != null)
                        sqLiteStatement.bindString(7, imagePath);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            mAdapterDataBase.close();
            mAdapterDataBase.vacuumFavorite();

            updateToolBarAfterCopy();
            mAdapterRecyclerView.updateAllFavoriteIcons();
            stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.added_1) + getString(R.string.to_list) + title;
        } else {
            stringSnackBar = getString(R.string.dialog_selected) + getString(R.string.already_present) + getString(R.string.in_list) + " " + title;
        }
        setVacuumDataBase(false);
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_LONG);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_voice_input) {
            voiceInput();
        }
        if (id == R.id.menu_select_all) {
            selectAll();
        }
        if (id == R.id.menu_select_strikeout) {
            selectStrikeAll();
        }

        if (id == R.id.menu_share_list) {
            shareListDialogInterface();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.menu_items, menu);
        mMenuSelectAll = menu.findItem(R.id.menu_select_all);
        mMenuSelectStrike = menu.findItem(R.id.menu_select_strikeout);
        mMenuShare = menu.findItem(R.id.menu_share_list);
        mMenuVoiceInput = menu.findItem(R.id.menu_voice_input);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
        if (isSwitchPrice) {
            calculatePriceIfFragmentAdded();
        } else {
            updateActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the scroll position the activity saved before opening details.
        Parcelable stateRecyclerView = mainActivity.getStateItems();
        if (stateRecyclerView != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(stateRecyclerView);
        }

        // Takes the selection the activity kept during onPause.
        mArraySelected = mainActivity.getArraySelected();

        // A dialog still set here is not yet dismissed and is shown again, unless it is still
        // on the screen, so no second copy stacks on it.
        if (mAlertDialogDelete != null && !mAlertDialogDelete.isShowing()) {
            mAlertDialogDelete.show();
        }

        if (mAlertDialogShareList != null && !mAlertDialogShareList.isShowing()) {
            mAlertDialogShareList.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The focused field is remembered only while input is open, so it can get focus and voice
        // input again.
        if (isLayoutInputVisible | isLayoutInputQtyPriceVisible) {
            View view = this.mainActivity.getCurrentFocus();
            if (view != null) {
                mViewFocusedId = view.getId();
            }
        }

        mainActivity.setArraySelected(mArraySelected);

        // A snackbar flagged to stay, after a second delete, is not dismissed on pause.
        if (mSnackBar != null && mSnackBar.isShown()) {
            if (isSnackBarDismiss()) {
                mSnackBar.dismiss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        // Saves the popup index, both input-row flags and the focused field id that
        // onActivityCreated reads back.
        super.onSaveInstanceState(saveInstanceState);
        saveInstanceState.putInt(INDEX, mIndex);
        saveInstanceState.putBoolean(STATE_INPUT_LAYOUT_SUBTITLE, isLayoutInputVisible);
        saveInstanceState.putBoolean(STATE_INPUT_LAYOUT_QTY_PRICE, isLayoutInputQtyPriceVisible);
        saveInstanceState.putInt(STATE_VIEW_FOCUSED_ID, mViewFocusedId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the lists, dialogs and snackbar across
        // configuration changes; onCreateView relies on this.
        setRetainInstance(true);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }
}

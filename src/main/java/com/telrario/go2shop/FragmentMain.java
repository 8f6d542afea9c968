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
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentMain extends Fragment implements OnStartDragListener {
    //constant
    private static final String INDEX = "com.telrario.go2shop.state_index";
    private static final String STATE_INPUT_LAYOUT = "com.telrario.go2shop.state_input_layout";
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    private static final int SPEECH_REQUEST_CODE = 0;
    //View
    protected RecyclerView mRecyclerView;
    public Snackbar mSnackBar;
    //adapter
    private AdapterRecycleView mAdapterRecyclerView;
    private AdapterDataBase mAdapterDataBase;
    //layout
    private RelativeLayout mLayoutEmptyText;
    //fab
    private FloatingActionButton mFabCreate;
    private FloatingActionButton mFabDelete;
    //array list
    protected ArrayList<String> mArraySelected;
    /**
     * mArrayTitle, mArrayQty and mArrayPrice are parallel lists. Every add, remove and swap is
     * done on all three at the same index. Titles identify lists throughout: selection, database
     * deletes and undo all look lists up by title.
     */
    protected ArrayList<String> mArrayTitle;
    protected ArrayList<String> mArrayQty;
    protected ArrayList<String> mArrayPrice;
    //MainActivity
    private MainActivity mainActivity;
    private CoordinatorLayout mCoordinatorLayout;
    //toolbar
    private EditText mAutoCompleteTextViewMain;
    private TextInputLayout mTextInputLayoutMain;
    private MenuItem mMenuVoiceInput, mMenuSelectAll;
    //String
    private String mTitle;
    protected boolean isLayoutInputVisible;
    private String mPriceCalcMain;
    //CRUD
    private String mTitleEdited;
    //int
    private int mIndex;
    //RecyclerView drag and drop and swipe to dismiss
    private ItemTouchHelper mItemTouchHelper;
    //boolean
    private boolean isSwiped;
    private boolean isVacuumDataBase;
    private boolean isSnackBarDismiss = true;
    //AlertDialog
    private AlertDialog mAlertDialogDelete, mAlertDialogShareList;

    //get and set boolean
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
        super.onSaveInstanceState(saveInstanceState);
        saveInstanceState.putInt(INDEX, mIndex);
        saveInstanceState.putBoolean(STATE_INPUT_LAYOUT, isLayoutInputVisible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt(INDEX);
            isLayoutInputVisible = savedInstanceState.getBoolean(STATE_INPUT_LAYOUT);
        }
    }

    /**
     * Runs the database part of one drag step as a background task. It rewrites the main-table row
     * ids of two lists so the ids keep following list order (index i gets id i + 1). The in-memory
     * entries are swapped by moveItem on the main thread, which binds the rows.
     * Each call takes two arguments: fromPosition and toPosition.
     */
    protected class MoveItem extends AsyncTask<Integer, Integer, Void> {
        //titles at both positions, read by moveItem before its swap
        private final String titleFromPosition, titleToPosition;

        MoveItem(String titleFromPosition, String titleToPosition) {
            this.titleFromPosition = titleFromPosition;
            this.titleToPosition = titleToPosition;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            {
                //Swap id
                //fromPosition
                // The row ids are swapped through 0 as a temporary value, so no two titles hold
                // the same id between the updates. The moved title is parked at 0 first, then each
                // title gets its new index + 1. Example: from 2 to 3 gives the "from" title 0,
                // then the "to" title 3, then the "from" title 4.
                mAdapterDataBase.updateRowIdMain(0, titleFromPosition);
                //toPosition
                // The ++ operators turn the zero-based indexes into row ids.
                mAdapterDataBase.updateRowIdMain(++params[0], titleToPosition);
                //end position
                mAdapterDataBase.updateRowIdMain(++params[1], titleFromPosition);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    //RecyclerView
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Create adapter
        mAdapterRecyclerView = new AdapterRecycleView(mainActivity, this);
        //RecyclerView
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapterRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        //item touch helper callback
        ItemTouchHelper.Callback callBack = new SimpleItemTouchHelperCallback(mAdapterRecyclerView, this);
        //Create mItemTouchHelper
        this.mItemTouchHelper = new ItemTouchHelper(callBack);
        this.mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        //addOnScrollListener
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //check position:
                switch (newState) {
                    //This state means the list is not scrolling (IDLE)
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //calculate the vertical scroll range
                        int verticalScrollRangeRecycleView = recyclerView.computeVerticalScrollRange();
                        // The toolbar height is added to the content height before comparing
                        // with the fab's top.
                        int verticalScrollRangeToolBar = recyclerView.computeVerticalScrollRange() + mainActivity.mToolBarMain.getHeight();
                        int heightRecyclerView = recyclerView.getHeight();
                        int topFabCreate = mFabCreate.getTop();
                        /**
                         * Toggle the fab when the whole list fits in the RecyclerView and
                         * its content reaches the fab
                         */
                        boolean isFabShouldBeHide = ((verticalScrollRangeRecycleView >= heightRecyclerView ? false : true)
                                & (verticalScrollRangeToolBar > topFabCreate ? true : false));
                        // The fab is toggled only when the whole list fits in the view and its
                        // content, with the toolbar added, reaches down to the fab.
                        if (isFabShouldBeHide) {
                            if (mFabCreate.isShown()) {
                                mFabCreate.hide();
                            } else {
                                mFabCreate.show();
                            }
                        }
                        break;
                    //This state means the list is being dragged (DRAGGING)
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Starting a drag dismisses the snack bar, and with it ends any chance
                        // to undo. A pending vacuum runs here.
                        if (mSnackBar != null && mSnackBar.isShown()) {
                            mSnackBar.dismiss();
                            //vacuum database if isVacuumDataBase is true
                            if (isVacuumDataBase) {
                                mAdapterDataBase.vacuumItems();
                                mAdapterDataBase.vacuumMain();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //hide fab if a list has been moved down
                if (dy > 0) {
                    mFabCreate.hide();
                }
                //show fab if a list has been moved up and no item is selected and no input layout is showed
                else if (dy < 0 & mArraySelected.isEmpty() & (isLayoutInputVisible ? false : true)) {
                    // The fab comes back on upward scroll only when nothing is selected and the
                    // input layout is closed.
                    mFabCreate.show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        //RecyclerView
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_main);
        //inflate View
        mLayoutEmptyText = (RelativeLayout) rootView.findViewById(R.id.layout_empty_list);
        TextView textViewEmptyList = (TextView) rootView.findViewById(R.id.text_view_empty_list);
        textViewEmptyList.setText(String.format("%s%s", getString(R.string.empty_list), getString(R.string.empty_list_main)));
        //Get MainActivity
        mainActivity = (MainActivity) getActivity();
        //coordinator layout
        mCoordinatorLayout = mainActivity.mCoordinatorLayout;
        //fab
        mFabCreate = mainActivity.mFabCreate;
        mFabCreate.setImageResource(R.drawable.ic_add_white_24dp);
        mFabDelete = mainActivity.mFabDelete;
        //EditText main
        mTextInputLayoutMain = mainActivity.mTextInputLayoutMain;
        mAutoCompleteTextViewMain = mainActivity.mAutoCompleteTextViewMain;
        //adapter data base
        mAdapterDataBase = new AdapterDataBase(mainActivity);
        //Array list
        mArrayTitle = new ArrayList<>();
        mArrayQty = new ArrayList<>();
        mArrayPrice = new ArrayList<>();
        mArraySelected = new ArrayList<>();
        // Titles are loaded first. The loop below then fills qty and price for each title in the
        // same order, keeping the three lists aligned.
        Collections.addAll(mArrayTitle, mAdapterDataBase.fromCursorToArrayTitleMain());
        //reset qty in database if switchQty is false
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // "switchQty" defaults to true. When it is off, all item and favorite quantities are reset
        // before the totals are worked out.
        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        if (!isSwitchQty) {
            mAdapterDataBase.updateAllQtyItems();
            mAdapterDataBase.updateAllQtyFavorite();
        }
        //update qty and price of every list in database and export them to mArrayQty and mArrayPrice
        for (String title : mArrayTitle) {
            // calculatePrice refreshes the stored qty and price before they are read back into the
            // lists.
            mAdapterDataBase.setTitle(title);
            calculatePrice(title);
            Collections.addAll(mArrayQty, mAdapterDataBase.fromCursorToArrayQtyMain());
            Collections.addAll(mArrayPrice, mAdapterDataBase.fromCursorToArrayPriceMain());
        }
        //Edit text
        //setOnKeyListener
        mAutoCompleteTextViewMain.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Only the key-up of Enter saves. Down and up both arrive here, and acting on
                    // both would save twice.
                    saveMain();
                    return true;
                }
                return false;
            }
        });
        //TextChangedListener
        mAutoCompleteTextViewMain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String titleEditMain = mAutoCompleteTextViewMain.getText().toString();

                if (titleEditMain.equals("")) {
                    // Emptying the field clears an earlier error message.
                    mAutoCompleteTextViewMain.setError(null);
                }
            }
        });
        return rootView;
    }

    private void voiceInput() {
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
            // Only the first, most likely recognition result is used.
            String spokenText = results.get(0);
            //Capitalize the first letter of the string
            spokenText = spokenText.substring(0, 1).toUpperCase() + spokenText.substring(1).toLowerCase();
            //put in the editText
            mAutoCompleteTextViewMain.setText(spokenText);
            mAutoCompleteTextViewMain.setSelection(mAutoCompleteTextViewMain.getText().length());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With both qty and price turned off in settings, the list is sent as plain titles and no
     * dialog is shown.
     */
    private void shareList() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        boolean isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
        if (!isSwitchQty & !isSwitchPrice) {
            sendList(false, false, false);
        } else {
            final String qty = getString(R.string.dialog_qty);
            final String price = getString(R.string.dialog_price);
            final String priceTotal = getString(R.string.dialog_price_total);
            final List<Object> checkedItems = new ArrayList<>();
            final CharSequence[] items;
            //offer only the options enabled in the settings
            if (!isSwitchQty) {
                items = new CharSequence[]{price, priceTotal};
            } else if (!isSwitchPrice) {
                items = new CharSequence[]{qty};
            } else {
                items = new CharSequence[]{qty, price, priceTotal};
            }
            // checkedItems starts with every option offered, to match the dialog opening with all
            // boxes checked. Options are later told apart by comparing their label strings.
            Collections.addAll(checkedItems, items);
            // The dialog is kept in a field, so onResume can show it again if it is no longer
            // showing. Cancel and dismiss set it back to null to stop that.
            mAlertDialogShareList = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_share_list)
                    .setMultiChoiceItems(items, new boolean[]{true, true, true}, new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            if (isChecked) {
                                checkedItems.add(items[which]);
                            } else if (checkedItems.contains(items[which])) {
                                checkedItems.remove(items[which]);
                            }
                        }
                    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    //value Qty
                    boolean isQty = false;
                    //value price
                    boolean isPrice = false;
                    //value price total
                    boolean isPriceTotal = false;
                    //check value
                    for (Object item : checkedItems) {
                        if (item.equals(getString(R.string.dialog_qty))) {
                            isQty = true;
                        } else if (item.equals(getString(R.string.dialog_price))) {
                            isPrice = true;
                        } else if (item.equals(getString(R.string.dialog_price_total))) {
                            isPriceTotal = true;
                        }
                    }
                    sendList(isQty, isPrice, isPriceTotal);
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mAlertDialogShareList = null;
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAlertDialogShareList = null;
                }
            }).show();
        }
    }

    private void sendList(boolean isQty, boolean isPrice, boolean isPriceTotal) {
        //retrieve data from database by index
        String listName = mArrayTitle.get(mIndex);
        // mIndex must point at the list chosen in showPopup. The item arrays below come back in
        // the same row order, so they are read by matching index.
        mAdapterDataBase.setTitle(listName);
        ArrayList<String> arraySubtitle = new ArrayList<>();
        Collections.addAll(arraySubtitle, mAdapterDataBase.fromCursorToArraySubtitleItems());
        ArrayList<String> arrayQty = new ArrayList<>();
        Collections.addAll(arrayQty, mAdapterDataBase.fromCursorToArrayQtyItems());
        ArrayList<String> arrayValue = new ArrayList<>();
        Collections.addAll(arrayValue, mAdapterDataBase.fromCursorToArrayValueItems());
        ArrayList<String> arrayPrice = new ArrayList<>();
        Collections.addAll(arrayPrice, mAdapterDataBase.fromCursorToArrayPriceItems());
        //build string to share
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(listName).append(":");
        //create a list with quantity, value, price and price calculation
        int listPosition = 1;
        String strQty = "", strPrice = "", strPriceTotalValue = "";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // If no currency was ever chosen, the text "-1" is printed as the currency.
        String currency = sharedPreferences.getString("listPreferenceCurrency", "-1");
        for (String itemSubtitle : arraySubtitle) {
            //config the string to add in "stringBuilder"
            if (isQty) {
                // Values are found by the subtitle's index. If two items share a subtitle, both
                // lines take the first one's values.
                strQty = arrayQty.get(arraySubtitle.indexOf(itemSubtitle));
                String strValue = arrayValue.get(arraySubtitle.indexOf(itemSubtitle));
                strQty = String.format(" - %s %s", strQty, strValue);
            }
            if (isPrice) {
                if (isQty) {
                    strPrice = arrayPrice.get(arraySubtitle.indexOf(itemSubtitle));
                    strPrice = String.format(" x %s %s", strPrice, currency);
                    // With both qty and price checked, each line ends in " = total". Example: "2 l
                    // x 1.5 <currency> = 3 <currency>".
                    double priceTotal;
                    try {
                        priceTotal = Double.valueOf(arrayQty.get(arraySubtitle.indexOf(itemSubtitle)))
                                * Double.valueOf(arrayPrice.get(arraySubtitle.indexOf(itemSubtitle)));
                    } catch (NumberFormatException e) {
                        // As in calculatePrice, a qty or price that is not a number counts as 1 x 0.
                        priceTotal = 0;
                    }
                    strPriceTotalValue = String.valueOf(new BigDecimal(priceTotal).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    //trim string if end with .0 or .00
                    if (strPriceTotalValue.contains(".")) {
                        // Trailing zeros and then a lone dot are removed, but only when there is a
                        // decimal point. "7.0" becomes "7", "7.50" becomes "7.5", and "100" stays
                        // as it is.
                        strPriceTotalValue = strPriceTotalValue.replaceAll("0*$", "").replaceAll("\\.$", "");
                    }
                    strPriceTotalValue = String.format(" = %s %s", strPriceTotalValue, currency);
                } else {
                    strPrice = arrayPrice.get(arraySubtitle.indexOf(itemSubtitle));
                    strPrice = String.format(" - %s %s", strPrice, currency);
                }
            }

            // Lines are numbered from 1. Any part whose option is unchecked stays an empty string.
            stringBuilder.append("\n").append(listPosition++).append(") ").append(itemSubtitle).append(strQty).append(strPrice).append(strPriceTotalValue);
        }
        //add price total if true
        if (isPriceTotal) {
            // This also rewrites the main row's qty and total for the list, and refreshes
            // mPriceCalcMain.
            calculatePrice(listName);
            stringBuilder.append("\n").append(getString(R.string.dialog_price_total)).append(" - ").append(String.format(" %s %s", mPriceCalcMain, currency));
        }

        //send list
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * isSnackBarDismiss chooses what the next snackBarDismiss does. The fab is hidden before the
     * snack bar appears.
     */
    private void snackBarShow(String text, boolean isSnackBarDismiss, int duration) {
        //Dismiss snackBar if it showing
        setSnackBarDismiss(isSnackBarDismiss);
        mFabCreate.hide();
        //Check if snackBar is already showing , else create snackBar
        if (mSnackBar != null && mSnackBar.isShown()) {
            //Change text if mSnackBar is already showing
            mSnackBar.setText(text);
            mSnackBar.setDuration(duration);
        } else {
            // The callback is attached only to a new snack bar. A reused one keeps its callback.
            mSnackBar = Snackbar.make(mCoordinatorLayout, text, duration);
            //snackBarCallBack
            snackBarCallback();
        }
        //show snack bar
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The snack bar is shown after 500 ms. An action set right after this call is
                // already in place when it appears.
                mSnackBar.show();
            }
        }, 500);
    }

    /**
     * Nothing happens while a swipe is in progress.
     */
    protected void snackBarDismiss() {
        //Dismiss snackBar if it showing
        if (mSnackBar != null && mSnackBar.isShown() && !isSwiped()) {
            //Delay 300 ms
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //dismiss snackbar if isSnackBarDismiss is true
                    if (isSnackBarDismiss()) {
                        mSnackBar.dismiss();
                    } else {
                        // A false flag is used up by one call and then reset, so the next call
                        // dismisses.
                        setSnackBarDismiss(true);
                    }
                    //vacuum database if isVacuumDataBase is true
                    if (isVacuumDataBase()) {
                        // Vacuum follows the flag alone, whether or not the snack bar was
                        // dismissed.
                        mAdapterDataBase.vacuumItems();
                        mAdapterDataBase.vacuumMain();
                    }
                }
            }, 300);
        }
    }

    private void snackBarCallback() {
        mSnackBar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // The fab comes back only when no list is selected. With a selection, the delete
                // fab stays in its place.
                if (mArraySelected.isEmpty()) {
                    mFabCreate.show();
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                mFabCreate.hide();
            }
        });
    }

    public void deleteDismissed(final int position) {
        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        final ArrayList<Integer> arrayRowId = new ArrayList<>();
        final ArrayList<String> arraySubtitle = new ArrayList<>();
        final ArrayList<String> arrayQty = new ArrayList<>();
        final ArrayList<String> arrayValue = new ArrayList<>();
        final ArrayList<String> arrayPrice = new ArrayList<>();
        final ArrayList<String> arrayImagePath = new ArrayList<>();
        final ArrayList<Integer> arrayStrike = new ArrayList<>();

        //String
        final String title = mArrayTitle.get(position);
        // The list's main row and all its item rows are read into memory before they are deleted,
        // because undo restores them from these copies.
        final int rowId = mAdapterDataBase.rowIdByTitleMain(title);
        final String qty = mArrayQty.get(position);
        final String price = mArrayPrice.get(position);
        String stringSnackBar = getString(R.string.deleted) + ": " + title;

        //export data from database by list name
        mAdapterDataBase.setTitle(title);
        Collections.addAll(arrayRowId, mAdapterDataBase.fromCursorToArrayRowIdItems());
        Collections.addAll(arraySubtitle, mAdapterDataBase.fromCursorToArraySubtitleItems());
        Collections.addAll(arrayQty, mAdapterDataBase.fromCursorToArrayQtyItems());
        Collections.addAll(arrayValue, mAdapterDataBase.fromCursorToArrayValueItems());
        Collections.addAll(arrayPrice, mAdapterDataBase.fromCursorToArrayPriceItems());
        Collections.addAll(arrayImagePath, mAdapterDataBase.fromCursorToArrayImagePathItems());
        Collections.addAll(arrayStrike, mAdapterDataBase.fromCursorToArrayStrikeItems());

        //delete from array list
        mArrayTitle.remove(position);
        // The position must be removed from all three parallel lists before notifyItemRemoved.
        mArrayQty.remove(position);
        mArrayPrice.remove(position);
        //delete from adapter
        mAdapterRecyclerView.notifyItemRemoved(position);

        //clear mArraySelected to restore selected item
        if (!mArraySelected.isEmpty()) {
            mArraySelected.clear();
        }

        // A full refresh after the removal animation, so item positions bound to the remaining
        // views are redrawn.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterRecyclerView.notifyDataSetChanged();
            }
        }, 500);
        //delete from table items and main
        mAdapterDataBase.deleteByTitleItems(title);
        // Both tables are deleted at once. Vacuum waits until the snack bar is dismissed, and undo
        // turns it off.
        mAdapterDataBase.deleteByTitleMain(title);
        //delete SnackBar
        snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
        //info to execute vacuum definitively
        setVacuumDataBase(true);
        //Update list empty and toolbar
        updateToolBarAfterDelete(500);
        //set Action Snack Bar
        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turn off the pending vacuum, so a later dismiss does not run it again; undo runs
                // vacuum itself below.
                setVacuumDataBase(false);
                //Restore the list
                SQLiteDatabase db = mAdapterDataBase.getDb();
                final String INSERT_SQL = "INSERT INTO items (rowId, title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?, ?);";
                SQLiteStatement statement = db.compileStatement(INSERT_SQL);
                db.beginTransaction();
                for (String itemName : arraySubtitle) {
                    String qty = arrayQty.get(arraySubtitle.indexOf(itemName));
                    String value = arrayValue.get(arraySubtitle.indexOf(itemName));
                    String price = arrayPrice.get(arraySubtitle.indexOf(itemName));
                    String imagePath = arrayImagePath.get(arraySubtitle.indexOf(itemName));
                    int strike = arrayStrike.get(arraySubtitle.indexOf(itemName));
                    statement.bindLong(1, arrayRowId.get(arraySubtitle.indexOf(itemName)));
                    statement.bindString(2, title);
                    statement.bindString(3, itemName);
                    statement.bindString(4, qty);
                    statement.bindString(5, value);
                    statement.bindString(6, price);
                    // A null path is left unbound and stored as NULL, because bindString does not
                    // accept null.
                    if (imagePath != null) {
                        statement.bindString(7, imagePath);
                    }
                    statement.bindLong(8, strike);
                    statement.execute();
                    // The bindings are cleared after each row. A null image path then stays
                    // unbound, which SQLite treats as NULL, and the row does not inherit the
                    // previous row's path.
                    statement.clearBindings();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                statement.close();
                mAdapterDataBase.close();

                //restore IntoMain
                mArrayTitle.add(position, title);
                // Here, outside the loop, qty and price again refer to the list's main-row values
                // captured before the delete, not the item values declared inside the loop.
                mArrayQty.add(position, qty);
                mArrayPrice.add(position, price);
                mAdapterRecyclerView.notifyItemInserted(position);
                mRecyclerView.smoothScrollToPosition(position);
                mAdapterDataBase.insertMain(rowId, title, qty, price);
                //execute vacuum to defragment the database
                mAdapterDataBase.vacuumItems();
                mAdapterDataBase.vacuumMain();
                //Update list empty and toolbar
                updateToolBarAfterDelete(0);
            }
        });
    }

    private void updateLayoutEmptyList(int delay) {
        //update empty list
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isListEmpty = mArrayTitle.isEmpty();
                // The empty-list text shows only when there are no lists and the input layout is
                // closed.
                if (!isLayoutInputVisible & isListEmpty) {
                    mLayoutEmptyText.setVisibility(View.VISIBLE);
                } else {
                    mLayoutEmptyText.setVisibility(View.GONE);
                }
            }
        }, delay);
        final int TOOLBAR_DELAY = 500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLayoutInputVisible) {
                    mainActivity.toolbarBehaviorSwitch(false);
                } else {
                    //update list height
                    int verticalScrollRange = mRecyclerView.computeVerticalScrollRange();
                    int height = mRecyclerView.getHeight();
                    // Toolbar scrolling is turned on only when the content is taller than the
                    // view. The 500 ms delay lets the layout settle before measuring.
                    mainActivity.toolbarBehaviorSwitch(verticalScrollRange > height ? true : false);
                }
            }
        }, TOOLBAR_DELAY);
    }

    private void deleteSelected() {
        final ArrayList<Integer> arrayRowIdMain = new ArrayList<>();
        final ArrayList<String> arrayTitleMain = new ArrayList<>();
        final ArrayList<String> arrayQtyMain = new ArrayList<>();
        final ArrayList<String> arrayPriceMain = new ArrayList<>();
        //create an Hash Map to save every items list
        final HashMap<String, ArrayList<Integer>> mapTitleRowIdItems = new HashMap<>();
        final HashMap<String, ArrayList<String>> mapTitleSubtitleItems = new HashMap<>();
        final HashMap<String, ArrayList<String>> mapTitleQtyItems = new HashMap<>();
        final HashMap<String, ArrayList<String>> mapTitleValueItems = new HashMap<>();
        final HashMap<String, ArrayList<String>> mapTitlePriceItems = new HashMap<>();
        final HashMap<String, ArrayList<String>> mapTitleImagePathItems = new HashMap<>();
        final HashMap<String, ArrayList<Integer>> mapTitleStrikeItems = new HashMap<>();
        //create an Hash Map to save int positionInArray and String title
        final HashMap<Integer, String> mapTitlePositionInArray = new HashMap<>();
        //save items position in the array and title
        for (String title : mArraySelected) {
            //save int positionInArray and String title
            int positionInArray = mArrayTitle.indexOf(title);
            // Original positions are all recorded before anything is removed, because the removals
            // below shift the later indexes.
            mapTitlePositionInArray.put(positionInArray, title);
        }
        for (String title : mArraySelected) {
            // The index is looked up again on every pass, because earlier removals in this loop
            // have already moved later lists up.
            int positionInArray = mArrayTitle.indexOf(title);
            //export data from main to arrayList
            arrayTitleMain.add(title);
            arrayRowIdMain.add(mAdapterDataBase.rowIdByTitleMain(title));
            arrayQtyMain.add(mAdapterDataBase.qtyByTitleMain(title));
            arrayPriceMain.add(mAdapterDataBase.priceByTitleMain(title));
            //export data from items to array by title.
            mAdapterDataBase.setTitle(title);
            ArrayList<Integer> arrayRowIdItems = new ArrayList<>();
            ArrayList<String> arraySubtitleItems = new ArrayList<>();
            ArrayList<String> arrayQtyItems = new ArrayList<>();
            ArrayList<String> arrayValueItems = new ArrayList<>();
            ArrayList<String> arrayPriceItems = new ArrayList<>();
            ArrayList<String> arrayImagePathItems = new ArrayList<>();
            ArrayList<Integer> arrayStrikeItems = new ArrayList<>();
            Collections.addAll(arrayRowIdItems, mAdapterDataBase.fromCursorToArrayRowIdItems());
            Collections.addAll(arraySubtitleItems, mAdapterDataBase.fromCursorToArraySubtitleItems());
            Collections.addAll(arrayQtyItems, mAdapterDataBase.fromCursorToArrayQtyItems());
            Collections.addAll(arrayValueItems, mAdapterDataBase.fromCursorToArrayValueItems());
            Collections.addAll(arrayPriceItems, mAdapterDataBase.fromCursorToArrayPriceItems());
            Collections.addAll(arrayImagePathItems, mAdapterDataBase.fromCursorToArrayImagePathItems());
            Collections.addAll(arrayStrikeItems, mAdapterDataBase.fromCursorToArrayStrikeItems());
            //save every list to hash map
            mapTitleRowIdItems.put(title, arrayRowIdItems);
            mapTitleSubtitleItems.put(title, arraySubtitleItems);
            mapTitleQtyItems.put(title, arrayQtyItems);
            mapTitleValueItems.put(title, arrayValueItems);
            mapTitlePriceItems.put(title, arrayPriceItems);
            mapTitleImagePathItems.put(title, arrayImagePathItems);
            mapTitleStrikeItems.put(title, arrayStrikeItems);
            //delete from array list .
            mArrayTitle.remove(positionInArray);
            mArrayQty.remove(positionInArray);
            mArrayPrice.remove(positionInArray);
            //delete from adapter
            mAdapterRecyclerView.notifyItemRemoved(positionInArray);
        }
        //create snackBar
        String stringSnackBar = getString(R.string.deleted) + ": " + mArraySelected.size();
        // This clears mArraySelected. The snack bar text above must count the selection before
        // this call.
        deleteSelectedFromDataBase();
        //Update list empty and toolbar
        updateToolBarAfterDelete(500);
        //show snackBar with stringSnackBar
        if (mSnackBar != null && mSnackBar.isShown()) {
            // A snack bar from an earlier delete is still up, so it gets the new text and undo
            // action. Vacuum stays off, and the next snackBarDismiss only resets the flag instead
            // of dismissing.
            snackBarShow(stringSnackBar, false, Snackbar.LENGTH_INDEFINITE);
            //info to vacuum data base
            setVacuumDataBase(false);
        } else {
            snackBarShow(stringSnackBar, true, Snackbar.LENGTH_INDEFINITE);
            //info to vacuum data base
            setVacuumDataBase(true);
        }
        //Snack bar action
        mSnackBar.setAction(R.string.undo, new View.OnClickListener() {
            // Undo re-creates every deleted list from the snapshots taken before the delete. Each
            // list's items go in one transaction, then its main row is added back with the
            // original row id.
            @Override
            public void onClick(View v) {
                setVacuumDataBase(false);
                //Restore items
                for (String title : arrayTitleMain) {
                    ArrayList<Integer> arrayRowId = mapTitleRowIdItems.get(title);
                    ArrayList<String> arraySubtitle = mapTitleSubtitleItems.get(title);
                    ArrayList<String> arrayQty = mapTitleQtyItems.get(title);
                    ArrayList<String> arrayValue = mapTitleValueItems.get(title);
                    ArrayList<String> arrayPrice = mapTitlePriceItems.get(title);
                    ArrayList<String> arrayImagePath = mapTitleImagePathItems.get(title);
                    ArrayList<Integer> arrayStrike = mapTitleStrikeItems.get(title);
                    //Restore the list
                    SQLiteDatabase db = mAdapterDataBase.getDb();
                    final String INSERT_SQL = "INSERT INTO items (rowId, title, subtitle, qty, value, price, image_path, strike) values (?, ?, ?, ?, ?, ?, ?, ?);";
                    SQLiteStatement statement = db.compileStatement(INSERT_SQL);
                    db.beginTransaction();
                    for (String itemName : arraySubtitle) {
                        int rowId = arrayRowId.get(arraySubtitle.indexOf(itemName));
                        String qty = arrayQty.get(arraySubtitle.indexOf(itemName));
                        String value = arrayValue.get(arraySubtitle.indexOf(itemName));
                        String price = arrayPrice.get(arraySubtitle.indexOf(itemName));
                        String imagePath = arrayImagePath.get(arraySubtitle.indexOf(itemName));
                        int strike = arrayStrike.get(arraySubtitle.indexOf(itemName));
                        statement.bindLong(1, rowId);
                        statement.bindString(2, title);
                        statement.bindString(3, itemName);
                        statement.bindString(4, qty);
                        statement.bindString(5, value);
                        statement.bindString(6, price);
                        if (imagePath != null) {
                            statement.bindString(7, imagePath);
                        }
                        statement.bindLong(8, strike);
                        statement.execute();
                        statement.clearBindings();
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    statement.close();
                    mAdapterDataBase.close();

                    //restore main list
                    int rowId = arrayRowIdMain.get(arrayTitleMain.indexOf(title));
                    String qty = arrayQtyMain.get(arrayTitleMain.indexOf(title));
                    String price = arrayPriceMain.get(arrayTitleMain.indexOf(title));

                    mAdapterDataBase.insertMain(rowId, title, qty, price);
                }
                //execute vacuum to defragment the database
                mAdapterDataBase.vacuumItems();
                mAdapterDataBase.vacuumMain();
                //array positions
                ArrayList<Integer> arrayPositions = new ArrayList<>(mapTitlePositionInArray.keySet());
                //sort array position in ascending order
                Collections.sort(arrayPositions);
                //restore MainActivity
                for (int positionInArray : arrayPositions) {
                    // Positions are reinserted in ascending order, so each one lands where it was
                    // before the delete. Example: removing 1 and 3 from [A,B,C,D,E] leaves
                    // [A,C,E]. Inserting B at 1 and then D at 3 rebuilds [A,B,C,D,E]. Descending
                    // order would put D at the wrong place.
                    String title = mapTitlePositionInArray.get(positionInArray);
                    mArrayTitle.add(positionInArray, title);
                    mArrayQty.add(positionInArray, arrayQtyMain.get(arrayTitleMain.indexOf(title)));
                    mArrayPrice.add(positionInArray, arrayPriceMain.get(arrayTitleMain.indexOf(title)));
                    mAdapterRecyclerView.notifyItemInserted(positionInArray);
                }
                //Update list empty and toolbar
                updateToolBarAfterDelete(0);
            }
        });
    }

    private void updateToolBarAfterDelete(int delay) {
        if (mArraySelected.isEmpty()) {
            mFabDelete.hide();
            mMenuSelectAll.setEnabled(true);
            mainActivity.setHomeAsUpIndicator(false);
        } else {
            mFabDelete.show();
            mainActivity.setHomeAsUpIndicator(true);
        }
        //Show menu select all if Array select isn't empty and size < to mArrayTitle
        if ((!mArraySelected.isEmpty() ? true : false) & (mArraySelected.size() < mArrayTitle.size() ? true : false)) {
            // These checks run in order, and later ones win. When the selection equals the whole
            // list, including both being empty, select-all ends disabled.
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.size() == mArrayTitle.size()) {
            mMenuSelectAll.setEnabled(false);
        }
        if (mArrayTitle.isEmpty()) {
            mMenuSelectAll.setEnabled(false);
        }
        updateLayoutEmptyList(delay);
    }

    private void deleteSelectedFromDataBase() {
        //delete from table items and main
        for (String title : mArraySelected) {
            mAdapterDataBase.deleteByTitleItems(title);
            mAdapterDataBase.deleteByTitleMain(title);
        }
        mArraySelected.clear();
    }

    protected void deleteSelectedDialogInterface() {
        // "switchDelete" defaults to true. When it is off, the selected lists are deleted at once
        // without confirmation.
        Boolean isSwitchDelete = PreferenceManager.getDefaultSharedPreferences(mainActivity).getBoolean("switchDelete", true);
        if (isSwitchDelete) {
            mAlertDialogDelete = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(R.string.dialog_delete_selected_lists)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSelected();
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mAlertDialogDelete = null;
                }
            }).setNegativeButton(R.string.no, null).show();
        } else {
            deleteSelected();
        }
    }

    //toggle the selection of the clicked list
    public void onClickSelect(View view) {
        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        //add an Item to the list mArraySelected
        //Get view parent to cast to RecycleView.ViewHolder
        View cardView = (View) view.getParent().getParent().getParent().getParent();
        // The clicked view sits four levels below the item view passed to getChildViewHolder, so
        // the parent chain depends on the item layout's nesting.
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(cardView);
        final int position = holder.getAdapterPosition();
        final String title = mArrayTitle.get(position);
        if (mArraySelected.contains(title)) {
            mArraySelected.remove(title);
        } else {
            mArraySelected.add(title);
        }
        //set a background according to the position
        mAdapterRecyclerView.notifyItemChanged(position);

        //Delay before update
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateToolbarAfterClickImageView();
            }
        }, 200);
    }

    private void updateToolbarAfterClickImageView() {
        if (mArraySelected.isEmpty()) {
            mFabCreate.show();
            mFabDelete.hide();
            mainActivity.setHomeAsUpIndicator(false);
        } else {
            mFabCreate.hide();
            mFabDelete.show();
            mainActivity.setHomeAsUpIndicator(true);
        }
        //Show menu select all if Array select isn't empty and size < to mArrayTitle
        if ((!mArraySelected.isEmpty() ? true : false) & (mArraySelected.size() < mArrayTitle.size() ? true : false)) {
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.isEmpty() && !mArrayTitle.isEmpty()) {
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.size() == mArrayTitle.size()) {
            mMenuSelectAll.setEnabled(false);
        }
        if (mArrayTitle.isEmpty()) {
            mMenuSelectAll.setEnabled(false);
        }
    }

    //open the clicked list
    public void onClickCardView(View view) {
        //clear the mArraySelected, show fab create and hide fab delete
        if (!mArraySelected.isEmpty()) {
            mArraySelected.clear();
            mFabCreate.show();
            mFabDelete.hide();
        }
        //Get View Holder
        View cardView = (View) view.getParent();
        // Here the clicked view is one level below the item view.
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(cardView);
        //get position
        int position = holder.getAdapterPosition();
        //Title
        String title = mArrayTitle.get(position);
        //Delete layout input and change title
        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        //set title item
        mainActivity.setTitleItems(title);
        mainActivity.selectFragment("FragmentItems", false);
    }

    public void moveItem(int fromPosition, int toPosition) {
        //launch moveItem
        MoveItem moveItem = new MoveItem(mArrayTitle.get(fromPosition), mArrayTitle.get(toPosition));
        //swap id to arrayList
        Collections.swap(mArrayTitle, fromPosition, toPosition);
        // mArrayQty and mArrayPrice must be swapped at the same indexes as mArrayTitle, or the
        // three parallel lists stop matching.
        Collections.swap(mArrayQty, fromPosition, toPosition);
        Collections.swap(mArrayPrice, fromPosition, toPosition);
        // Each drag step starts its own background task.
        moveItem.execute(fromPosition, toPosition);
    }

    public void saveMain() {
        //get text
        String title = mAutoCompleteTextViewMain.getText().toString();
        // A non-null mTitleEdited means the input layout was opened from the popup's edit item.
        // hideLayoutInput resets it, so the next save creates a new list.
        if (mTitleEdited != null) {
            editMain(title);
        } else {
            createMain(title);
        }
    }

    protected void createMain(String title) {
        //check if text was entered, else show error
        if (!title.isEmpty()) {
            //check if the data is already present in the list
            for (String list : mArrayTitle) {
                // Titles are compared ignoring case, so "Milk" and "milk" count as the same list.
                // Selection and undo depend on titles being unique.
                if (list.equalsIgnoreCase(title)) {
                    int color;
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                        color = ContextCompat.getColor(mainActivity, R.color.textColorRed);
                    } else {
                        color = getResources().getColor(R.color.textColorRed);
                    }
                    String alreadyPresentString = title + getString(R.string.already_present) + getString(R.string.input_another);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(alreadyPresentString);
                    spannableStringBuilder.setSpan(foregroundColorSpan, 0, alreadyPresentString.length(), 0);
                    mAutoCompleteTextViewMain.setError(spannableStringBuilder);
                    return;
                }
            }
            //create list
            String qty = "0";
            // A new list starts with no items and a zero total. It is inserted at index 0 of all
            // three lists, so it shows at the top.
            String price = "0";
            mAdapterDataBase.createMain(title, qty, price);
            mAdapterDataBase.vacuumMain();
            //adding the element to the adapter
            mArrayTitle.add(0, title);
            mArrayQty.add(0, qty);
            mArrayPrice.add(0, price);
            //update bitmaps
            mAdapterRecyclerView.updateAllBitmapsMain();
            // The adapter is told at once, as its lists have changed; the scroll to the top
            // follows 200 ms later.
            mAdapterRecyclerView.notifyItemInserted(0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.scrollToPosition(0);
                }
            }, 200);
            //Hide layout input and turn fab create visible
            hideLayoutInput();
            //update actionBar
            updateActionBar();

        } else {
            int color;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                color = ContextCompat.getColor(mainActivity, R.color.textColorRed);
            } else {
                color = getResources().getColor(R.color.textColorRed);
            }
            String enterMainString = getString(R.string.enter_main);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(enterMainString);
            spannableStringBuilder.setSpan(foregroundColorSpan, 0, enterMainString.length(), 0);
            mAutoCompleteTextViewMain.setError(spannableStringBuilder);
        }
    }

    protected void editMain(String title) {
        //check if text was entered, else show error
        if (!title.isEmpty()) {
            //check if the data is already present in the list
            for (String list : mArrayTitle) {
                //index int
                int positionInArray = mArrayTitle.indexOf(list);
                // The list being edited (mIndex) is skipped, so renaming "milk" to "Milk" is
                // allowed. Any other list with the same title ignoring case is rejected.
                if (list.equalsIgnoreCase(title) & mIndex != positionInArray) {
                    int color;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        color = ContextCompat.getColor(mainActivity, R.color.textColorRed);
                    } else {
                        color = getResources().getColor(R.color.textColorRed);
                    }
                    String alreadyPresentString = title + getString(R.string.already_present) + getString(R.string.input_another);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(alreadyPresentString);
                    spannableStringBuilder.setSpan(foregroundColorSpan, 0, alreadyPresentString.length(), 0);
                    mAutoCompleteTextViewMain.setError(spannableStringBuilder);
                    return;
                }
            }
            //update title mTitleEdited
            mArrayTitle.set(mIndex, title);
            // The old title in mTitleEdited is the key in both tables, so the main row and its
            // items must be renamed together.
            mAdapterDataBase.updateTitleMain(mTitleEdited, title);
            mAdapterDataBase.updateTitleItems(mTitleEdited, title);
            //update bitmaps
            mAdapterRecyclerView.updateAllBitmapsMain();
            //update the edited title
            mAdapterRecyclerView.notifyDataSetChanged();
            //Hide layout input and turn fab create visible
            hideLayoutInput();
            //update actionBar
            updateActionBar();

        } else {
            int color;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                color = ContextCompat.getColor(mainActivity, R.color.textColorRed);
            } else {
                color = getResources().getColor(R.color.textColorRed);
            }
            String enterTitleString = getString(R.string.enter_main);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
            SpannableStringBuilder spannableStringBuilderMain = new SpannableStringBuilder(enterTitleString);
            spannableStringBuilderMain.setSpan(foregroundColorSpan, 0, enterTitleString.length(), 0);
            mAutoCompleteTextViewMain.setError(spannableStringBuilderMain);
        }
    }

    /**
     * Recomputes one list's item count and total price from its items, then writes both into the
     * main table. The stored qty is the number of items, not a sum of quantities. The loop assumes
     * the qty and price arrays are as long as the subtitle array.
     */
    private void calculatePrice(String title) {
        //number of items in the list
        double qtyMain;
        mAdapterDataBase.setTitle(title);
        String[] arraySubtitle;
        String[] arrayQty;
        String[] arrayPrice;
        double priceCalcTemp = 0;
        //count items
        arraySubtitle = mAdapterDataBase.fromCursorToArraySubtitleItems();
        qtyMain = arraySubtitle.length;
        // The item count is a double, so String.valueOf gives "3.0". The trim below turns it into
        // "3", and no items at all gives "0".
        String qtyMainString = String.valueOf(qtyMain);
        //calculate price and qty
        arrayQty = mAdapterDataBase.fromCursorToArrayQtyItems();
        arrayPrice = mAdapterDataBase.fromCursorToArrayPriceItems();
        for (int i = 0; i < qtyMain; i++) {
            double qty;
            double price;
            try {
                qty = Double.parseDouble(arrayQty[i]);
                price = Double.parseDouble(arrayPrice[i]);
            } catch (NumberFormatException e) {
                // A quantity or price that is not a number makes that item count as 1 × 0. The
                // total goes on, and the parse error does not stop it.
                qty = 1;
                price = 0;
            }
            // The running total is rounded to two decimals HALF_UP after every item, not only at
            // the end. Example: 2 × 1.25 then 1 × 0.5 gives 2.5, then 3.0.
            double priceCalc = (qty * price) + priceCalcTemp;
            BigDecimal bigDecimal = new BigDecimal(priceCalc);
            bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            priceCalcTemp = bigDecimal.doubleValue();
        }
        // This is a side effect: sendList reads mPriceCalcMain right after calling this method to
        // print the total.
        mPriceCalcMain = String.valueOf(priceCalcTemp);
        //remove unnecessary double if equal to 0
        mPriceCalcMain = mPriceCalcMain.contains(".") ? mPriceCalcMain.replaceAll("0*$", "").replaceAll("\\.$", "") : mPriceCalcMain;
        //remove unnecessary double if equal to 0
        qtyMainString = qtyMainString.contains(".") ? qtyMainString.replaceAll("0*$", "").replaceAll("\\.$", "") : qtyMainString;
        //update qty and total price in main table
        mAdapterDataBase.updateQtyAndPriceMain(title, qtyMainString, mPriceCalcMain);
    }

    //Pop up menu
    public void showPopup(View view) {
        // Here the menu button is three levels below the item view.
        ViewGroup vg = (ViewGroup) view.getParent().getParent();
        View cardView = (View) vg.getParent();
        //Get view holder of the clicked list
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(cardView);

        //get mIndex of the list in the array
        mIndex = holder.getAdapterPosition();
        // mIndex is set here and is read later by share, edit and delete.
        PopupMenu popup = new PopupMenu(mainActivity, view);
        MenuInflater inflater = mainActivity.getMenuInflater();
        inflater.inflate(R.menu.popup_main, popup.getMenu());
        String qty = mAdapterDataBase.qtyByTitleMain(mArrayTitle.get(mIndex));
        //hide layout input
        if (isLayoutInputVisible) {
            hideLayoutInput();
        }
        // The main-table qty holds the item count written by calculatePrice, so "0" means the list
        // has no items and there is nothing to share.
        if (qty.equals("0")) {
            popup.getMenu().findItem(R.id.menu_popup_share).setEnabled(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_popup_share:
                        FragmentMain.this.shareList();
                        return true;
                    case R.id.menu_popup_edit:
                        if (!mArraySelected.isEmpty()) {
                            unSelectAll();
                        }
                        // mTitleEdited must be set before showLayoutInput, because saveMain
                        // decides between edit and create on it.
                        String title = mArrayTitle.get(mIndex);
                        //save the title being edited
                        mTitleEdited = title;
                        //Set editText with the list title
                        mAutoCompleteTextViewMain.setText(title);
                        //get the index of the list title in mArrayTitle
                        mIndex = mArrayTitle.indexOf(title);
                        //show input layout
                        showLayoutInput();
                        return true;
                    case R.id.menu_popup_delete:
                        deleteDismissed(mIndex);
                        return true;

                }
                return false;
            }
        });
        popup.show();
    }

    //Update ActionBar
    public void updateActionBar() {
        if (mArraySelected.isEmpty()) {
            mFabCreate.show();
            mFabDelete.hide();
            mMenuSelectAll.setEnabled(true);
            mainActivity.setHomeAsUpIndicator(false);
        } else {
            mFabCreate.hide();
            mFabDelete.show();
            mainActivity.setHomeAsUpIndicator(true);
        }
        //show Menu voice input if layout input is visible
        if (isLayoutInputVisible) {
            // With the input layout open, this runs the show sequence again, restoring the menu
            // state and the drawer lock.
            showLayoutInput();
        } else if (mArraySelected.isEmpty()) {
            mainActivity.setHomeAsUpIndicator(false);
        }
        //Show menu select all if mArraySelected isn't empty and size < to mArrayTitle
        if ((mArraySelected.isEmpty() ? false : true) & (mArraySelected.size() < mArrayTitle.size() ? true : false)) {
            mMenuSelectAll.setEnabled(true);
        }
        if (mArraySelected.size() == mArrayTitle.size()) {
            mMenuSelectAll.setEnabled(false);
        }
        if (mArrayTitle.isEmpty()) {
            mMenuSelectAll.setEnabled(false);
        }
        //Update list empty
        updateLayoutEmptyList(500);

        //set option menu and back button to default
        mTitle = getString(R.string.app_name);
        mainActivity.setTitle(mTitle);
        mainActivity.mToolBarMain.setSubtitle(null);
    }

    protected void selectAll() {
        for (int idx = 0; idx < mArrayTitle.size(); idx++) {
            // Titles already selected are skipped, so selecting all twice adds no duplicates.
            if (!mArraySelected.contains(mArrayTitle.get(idx))) {
                mArraySelected.add(mArrayTitle.get(idx));
            }
        }
        mAdapterRecyclerView.notifyDataSetChanged();

        //Update ToolBar
        updateToolbarAfterClickImageView();
    }

    protected void unSelectAll() {
        mArraySelected.clear();
        // Adapter and toolbar updates run only while the fragment is attached.
        if(isAdded()){
            mAdapterRecyclerView.notifyDataSetChanged();
            //Update ToolBar
            updateToolbarAfterClickImageView();
        }
    }

    protected void showLayoutInput() {
        isLayoutInputVisible = true;
        //lock drawer navigation
        mainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        //show back button arrow
        mainActivity.setHomeAsUpIndicator(true);
        mMenuSelectAll.setVisible(false);
        mMenuVoiceInput.setVisible(true);
        // The circular reveal needs API 21. On older versions the layout is just made visible.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //hide the layout until the reveal animation starts
            mTextInputLayoutMain.setVisibility(View.INVISIBLE);
            // The 50 ms delay lets the layout get its bounds before the centre is computed.
            // INVISIBLE, unlike GONE, keeps its size.
            new Handler().postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {
                    // get the center for the clipping circle
                    int cx = (mTextInputLayoutMain.getLeft() + mTextInputLayoutMain.getRight()) / 2;
                    // The reveal starts from the centre. Its end radius is the larger side, so the
                    // whole layout is covered.
                    int cy = (mTextInputLayoutMain.getTop() + mTextInputLayoutMain.getBottom()) / 2;

                    // get the final radius for the clipping circle
                    int finalRadius = Math.max(mTextInputLayoutMain.getWidth(), mTextInputLayoutMain.getHeight());

                    // create the animator for this view (the start radius is zero)
                    Animator anim = ViewAnimationUtils.createCircularReveal(mTextInputLayoutMain, cx, cy, 0, finalRadius);

                    // make the view visible and start the animation
                    mTextInputLayoutMain.setVisibility(View.VISIBLE);
                    anim.start();
                }
            }, 50);
        } else {
            mTextInputLayoutMain.setVisibility(View.VISIBLE);
        }
        updateLayoutEmptyList(0);
        //set focus on
        mainActivity.showSoftInput(mAutoCompleteTextViewMain, true);
    }

    protected void hideLayoutInput() {
        isLayoutInputVisible = false;
        mAutoCompleteTextViewMain.setText("");
        mAutoCompleteTextViewMain.setError(null);
        //unlock drawer navigation
        mainActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        //set option menu and back button to default
        mTitle = null;
        // Clearing mTitleEdited sends the next save to createMain.
        mTitleEdited = null;
        // The menu items are switched back after 500 ms, after the close animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuVoiceInput.setVisible(false);
                mMenuSelectAll.setVisible(true);
            }
        }, 500);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (mTextInputLayoutMain.getLeft() + mTextInputLayoutMain.getRight()) / 2;
            int cy = (mTextInputLayoutMain.getTop() + mTextInputLayoutMain.getBottom()) / 2;

            // get the initial radius for the clipping circle
            int initialRadius = mTextInputLayoutMain.getWidth();

            // create the animation (the final radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(mTextInputLayoutMain, cx, cy, initialRadius, 0);

            // make the view invisible when the animation is done
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The layout is set to GONE only when the 400 ms shrink ends, so it stays
                    // visible while it animates.
                    mTextInputLayoutMain.setVisibility(View.GONE);
                }
            });
            anim.setDuration(400);
            // start the animation
            anim.start();
        } else {
            mTextInputLayoutMain.setVisibility(View.GONE);
        }
        mainActivity.hideSoftInput(true, 300);
        //update layout empty list delay.
        updateLayoutEmptyList(500);
    }

    // InterfaceItemTouchHelper
    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    // menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_voice_input) {
            voiceInput();
        }
        if (id == R.id.menu_select_all) {
            selectAll();
        }
        // Handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // mMenuVoiceInput and mMenuSelectAll are null until the menu is inflated. Methods that
        // touch them expect this to have run.
        inflater.inflate(R.menu.menu_main, menu);
        mMenuVoiceInput = menu.findItem(R.id.menu_voice_input);
        mMenuSelectAll = menu.findItem(R.id.menu_select_all);
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain data on rotation
        setRetainInstance(true);
        // Retaining the instance keeps fields such as the dialogs and the snack bar across
        // configuration changes. That is why onResume can show the same dialogs again.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        //restore the RecyclerView state saved in onPause
        Parcelable positionRecyclerView = mainActivity.getStateMain();
        // The scroll state saved by onPause is kept by the activity and restored here.
        if (positionRecyclerView != null) {
            mRecyclerView.getLayoutManager().onRestoreInstanceState(positionRecyclerView);
        }
        //get mArraySelected
        mArraySelected = mainActivity.getArraySelected();
        //show again the dialogs still open
        if (mAlertDialogDelete != null && !mAlertDialogDelete.isShowing()) {
            // A dialog the user has not closed is shown again only when it is off the screen, so
            // no second copy stacks on it.
            mAlertDialogDelete.show();
        }
        if (mAlertDialogShareList != null && !mAlertDialogShareList.isShowing()) {
            mAlertDialogShareList.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //save the RecyclerView state
        Parcelable positionRecycleView = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mainActivity.setStateMain(positionRecycleView);
        //save mArraySelected
        mainActivity.setArraySelected(mArraySelected);
        //dismiss SnackBar if isSnackBarDismiss is true
        if (mSnackBar != null && mSnackBar.isShown()) {
            // A snack bar marked as not dismissible stays up across the pause.
            if (isSnackBarDismiss) {
                mSnackBar.dismiss();
            }
        }
    }
}

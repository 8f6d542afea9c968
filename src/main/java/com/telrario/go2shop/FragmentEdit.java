/*
 * Edits one shopping product: its name, four info fields, price, description, category and a round
 * thumbnail. It writes the product back to the products table and to matching rows of the item and
 * favorite lists. onCreateView reads the product named by the activity's current subtitle (null
 * means a new entry), fills the form through setUp and loads the picture through setBitmap;
 * saveProduct later reads the form back and chooses delete, create or update calls by comparing
 * the original name and category with the entered ones. Pictures come from the camera, the gallery
 * or an image search grid; each path writes temp.png under MEDIA_STORAGE, sends it to a crop
 * activity and ends in onActivityResult, which sets mBitmap and mStateBitmap. mStateBitmap ties
 * these pieces together: setBitmap steps it through its loading fallbacks, the image dialog uses
 * it to offer or hide deletion, and saveProduct uses it to decide which image path to store.
 */
package com.telrario.go2shop;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The instance is retained across activity recreation (see onCreate), so the fields below,
 * including mBitmap and mStateBitmap, outlive a single view hierarchy.
 */
public class FragmentEdit extends Fragment {

    /**
     * Host activity, cast in onCreateView; used for preferences, soft-keyboard control, the
     * toolbar and the shared subtitle, title and back-stack values.
     */
    private MainActivity mainActivity;

    /**
     * Adapter over the shopping-list tables. It is read for a fallback price and image path, and
     * updated after a save so list rows get the new name, price and image.
     */
    private AdapterDataBase mAdapterDataBase;
    /**
     * Adapter over the products table that saveProduct rewrites; opened in onCreateView.
     */
    private AdapterDataBaseProducts mAdapterDataBaseProducts;

    private Spinner mSpinnerCategory;

    private EditText mEditTextSubtitle;
    private EditText mEditTextInfo1;
    private EditText mEditTextInfo2;
    private EditText mEditTextInfo3;
    private EditText mEditTextInfo4;
    private EditText mEditTextPrice;

    /**
     * Description field; toolbarBehaviorSwitch checks its visibility to decide whether the nested
     * scroll view is measured, and it is hidden when an image search starts.
     */
    protected EditText mEditTextDescription;

    /**
     * Image path stored for the product, looked up in setBitmap while the state is 0; saveProduct
     * writes it back unchanged if the state is still 0.
     */
    private String mImagePath;
    /**
     * Image state: 0 = load from the stored path, 1 = load that path from external storage, 2 = no
     * image, 3 = a newly cropped image in mBitmap. saveProduct writes mBitmap to "<subtitle>_.png"
     * for states 1 and 3, keeps mImagePath for 0 and stores an empty path for 2.
     */
    private int mStateBitmap;

    /**
     * Toolbar item that opens a web search for the entered name; enabled only while the name field
     * is non-empty.
     */
    private MenuItem mMenuInternet;

    private ImageView mImageView;
    /**
     * Edit icon over the picture slot; shown whenever no picture is displayed.
     */
    private ImageView mImageViewIconEdit;

    /**
     * Three-column grid of image search results; hidden before each new search and before leaving
     * after a save.
     */
    protected RecyclerView mRecyclerView;
    private AdapterRecycleView mRecyclerViewAdapter;

    /**
     * Shown when fetching the image search page threw any exception.
     */
    private TextView mTextViewNoInternet;

    private ProgressBar mProgressBar;

    private NestedScrollView mNestedScrollView;

    /**
     * Current picture: the loaded image, or a 120×120 image after a crop. Saved in the instance
     * state bundle and recycled in onDestroy.
     */
    private Bitmap mBitmap;

    /**
     * Product name at the time the screen opened, taken from the activity; null means a new
     * product. saveProduct compares it with the entered name to choose between renaming and
     * creating.
     */
    private String mSubtitle;
    /**
     * Category of mSubtitle in the products table, or null if no product has that name; drives
     * setUp and the spinner's initial position.
     */
    private String mCategory;

    /**
     * Id of the view that had focus, kept so the keyboard can be reopened on the same field after
     * recreation.
     */
    private int mViewFocusedId;

    private static final String PACKAGE_NAME = "com.telrario.go2shop";

    /**
     * Directory below the external storage root that holds temp.png and the saved
     * "<subtitle>_.png" pictures.
     */
    private static final String MEDIA_STORAGE = "/Android/data/com.telrario.go2shop/media/";

    private static final String STATE_VIEW_FOCUSED_ID = "com.telrario.go2shop.state_view_focused_id";
    private static final String STATE_BITMAP = "com.telrario.go2shop.state_bitmap";

    private static final String BITMAP = "com.telrario.go2shop.bitmap";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * SET_IMAGE_BITMAP is used for every crop request, whatever the picture's source.
     */
    private static final int PICK_IMAGE_FROM_CAMERA = 1;
    private static final int PICK_IMAGE_FROM_GALLERY = 2;
    private static final int SET_IMAGE_BITMAP = 3;

    /**
     * Saves the focused field, the bitmap and its state. If nothing has focus, the previously
     * stored id is kept, so an earlier saved focus is not lost.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        View focusedView = mainActivity.getCurrentFocus();
        if (focusedView != null) {
            mViewFocusedId = focusedView.getId();
        }

        saveInstanceState.putInt(STATE_VIEW_FOCUSED_ID, mViewFocusedId);

        saveInstanceState.putParcelable(BITMAP, mBitmap);

        saveInstanceState.putInt(STATE_BITMAP, mStateBitmap);
    }

    /**
     * Restores the values written by onSaveInstanceState; a missing key yields 0 for the ints and
     * null for the bitmap.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mViewFocusedId = savedInstanceState.getInt(STATE_VIEW_FOCUSED_ID);

            mBitmap = savedInstanceState.getParcelable(BITMAP);

            mStateBitmap = savedInstanceState.getInt(STATE_BITMAP);
        }
    }

    /**
     * Configures the search grid; mRecyclerView was assigned in onCreateView, which runs before
     * this method. The adapter receives this fragment as well as the activity.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerViewAdapter = new AdapterRecycleView(mainActivity, this);
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        final int columnsNumber = 3;

        GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, columnsNumber);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
    }

    /**
     * Builds the form. Order matters here: mainActivity and both database adapters must be set
     * before setUp and setBitmap query them, the spinner default needs mCategory, and the products
     * adapter is closed only after setBitmap's possible lookup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_edit, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_edit);

        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_edit_description);

        mainActivity = (MainActivity) getActivity();

        /** ADAPTER DATABASE */

        mAdapterDataBase = new AdapterDataBase(mainActivity);
        // Both adapters are opened before any lookup below.
        mAdapterDataBase.open();

        mAdapterDataBaseProducts = new AdapterDataBaseProducts(mainActivity);
        mAdapterDataBaseProducts.open();

        /** GET DATA FROM SHARED PREFERENCES */

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Currency label shown next to the price, and whether price entry is enabled at all
        // (default on). With it off, the price field and label are hidden and setUp does not touch
        // the price.
        String currency = sharedPreferences.getString("listPreferenceCurrency", "-1");
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);

        mImageView = (ImageView) rootView.findViewById(R.id.image_view_fragment_edit);
        mImageViewIconEdit = (ImageView) rootView.findViewById(R.id.image_view_ic_edit);

        mEditTextInfo1 = (EditText) rootView.findViewById(R.id.edit_text_info_1);
        mEditTextInfo2 = (EditText) rootView.findViewById(R.id.edit_text_info_2);
        mEditTextInfo3 = (EditText) rootView.findViewById(R.id.edit_text_info_3);
        mEditTextInfo4 = (EditText) rootView.findViewById(R.id.edit_text_info_4);

        mEditTextSubtitle = (EditText) rootView.findViewById(R.id.edit_text_subtitle);
        mEditTextPrice = (EditText) rootView.findViewById(R.id.edit_text_price);

        final TextView textViewCurrency = (TextView) rootView.findViewById(R.id.text_view_currency);

        mEditTextDescription = (EditText) rootView.findViewById(R.id.edit_text_edit_description);

        // Field that had focus before recreation. It is null when the saved id matches no view in
        // this layout, and then the name field gets the keyboard below.
        final EditText editTextFocused = (EditText) rootView.findViewById(mViewFocusedId);

        if (!isSwitchPrice) {
            mEditTextPrice.setVisibility(View.GONE);
            textViewCurrency.setVisibility(View.GONE);
        } else {
            // Only the keyboard type changes: setRawInputType leaves the field's key listener and
            // transformation as they were, and saveProduct copes with text that is not a number.
            mEditTextPrice.setRawInputType(InputType.TYPE_CLASS_PHONE);
        }

        mTextViewNoInternet = (TextView) rootView.findViewById(R.id.text_view_no_internet);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_fragment_edit);

        /** SPINNER CATEGORY */

        ArrayAdapter<CharSequence> arrayAdapterSpinner = ArrayAdapter.createFromResource(mainActivity,
                R.array.array_category, R.layout.simple_spinner_item);

        arrayAdapterSpinner.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        mSpinnerCategory = (Spinner) rootView.findViewById(R.id.spinner_category);

        // Tints the spinner's background, including its arrow, black.
        mSpinnerCategory.getBackground().setColorFilter(getResources().getColor(R.color.colorBlack),
                PorterDuff.Mode.SRC_ATOP);

        mSpinnerCategory.setAdapter(arrayAdapterSpinner);

        /** GET CATEGORY FROM DATA BASE */

        mSubtitle = mainActivity.getSubtitleItems();

        if (mSubtitle != null) {
            mCategory = mAdapterDataBaseProducts.categoryBySubtitle(mSubtitle);
        }

        // Picks the spinner position. A category found in the database wins. Otherwise, including
        // when the stored category matches none of the seven strings, the activity's list title
        // decides, and any other title falls back to position 6. Positions 0–6 must stay in the
        // same order as the mapping in saveProduct; for example, hygiene is 2 in both.
        if (mCategory != null && mCategory.equals(getString(R.string.category_food))) {
            mSpinnerCategory.setSelection(0);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_household))) {
            mSpinnerCategory.setSelection(1);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_hygiene))) {
            mSpinnerCategory.setSelection(2);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_kids))) {
            mSpinnerCategory.setSelection(3);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_pharmacy))) {
            mSpinnerCategory.setSelection(4);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_pets))) {
            mSpinnerCategory.setSelection(5);
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_other))) {
            mSpinnerCategory.setSelection(6);
        }

        /** GET CATEGORY FROM LIST TITLE */

        else if (mainActivity.getTitleItems().equals(getString(R.string.title_food))) {
            mSpinnerCategory.setSelection(0);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_household))) {
            mSpinnerCategory.setSelection(1);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_hygiene))) {
            mSpinnerCategory.setSelection(2);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_kids))) {
            mSpinnerCategory.setSelection(3);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_pharmacy))) {
            mSpinnerCategory.setSelection(4);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_pets))) {
            mSpinnerCategory.setSelection(5);
        } else if (mainActivity.getTitleItems().equals(getString(R.string.title_other))) {
            mSpinnerCategory.setSelection(6);
        } else {
            mSpinnerCategory.setSelection(6);
        }

        // Called before the TextWatcher below is attached, so filling the name field here does not
        // trigger it.
        setUp(); // SETUP UI

        if (isSwitchPrice) {
            textViewCurrency.setText(currency);
        }

        // Reopens the keyboard on the previously focused field, or on the name field by default.
        if (editTextFocused != null) {
            mainActivity.showSoftInput(editTextFocused, false);
        } else {
            mainActivity.showSoftInput(mEditTextSubtitle, false);
        }

        // Enter, on key release, moves focus from name to info1…info4 to price, and Enter on the
        // price saves. Each handler clears the next field if it holds just "0" so typing replaces
        // it; otherwise it puts the cursor at the end. Returning true consumes the key, so Enter
        // is not inserted as text.
        mEditTextSubtitle.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mEditTextInfo1.getText().toString().equals("0")) {
                        mEditTextInfo1.setText("");
                    } else {
                        int position = mEditTextInfo1.getText().length();
                        mEditTextInfo1.setSelection(position, position);
                    }
                    mEditTextInfo1.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mEditTextInfo1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mEditTextInfo2.getText().toString().equals("0")) {
                        mEditTextInfo2.setText("");
                    } else {
                        int pos = mEditTextInfo2.getText().length();
                        mEditTextInfo2.setSelection(pos, pos);
                    }
                    mEditTextInfo2.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mEditTextInfo2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mEditTextInfo3.getText().toString().equals("0")) {
                        mEditTextInfo3.setText("");
                    } else {
                        int pos = mEditTextInfo3.getText().length();
                        mEditTextInfo3.setSelection(pos, pos);
                    }
                    mEditTextInfo3.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mEditTextInfo3.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mEditTextInfo4.getText().toString().equals("0")) {
                        mEditTextInfo4.setText("");
                    } else {
                        int pos = mEditTextInfo4.getText().length();
                        mEditTextInfo4.setSelection(pos, pos);
                    }
                    mEditTextInfo4.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mEditTextInfo4.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (mEditTextPrice.getText().toString().equals("0")) {
                        mEditTextPrice.setText("");
                    } else {
                        int pos = mEditTextPrice.getText().length();
                        mEditTextPrice.setSelection(pos, pos);
                    }
                    mEditTextPrice.requestFocus();
                    return true;
                }
                return false;
            }
        });

        // End of the Enter chain: saves instead of moving focus.
        mEditTextPrice.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    saveProduct();
                    return true;
                }
                return false;
            }
        });

        // Keeps the web search item enabled only while a name is entered, and removes the error
        // set by saveProduct once text appears.
        mEditTextSubtitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditTextSubtitle.getText().toString().equals("")) {
                    mMenuInternet.setEnabled(false);
                } else {
                    mMenuInternet.setEnabled(true);
                    mEditTextSubtitle.setError(null);
                }
            }
        });

        // Runs after setUp and before the products adapter is closed, since setBitmap's default
        // branch queries that adapter.
        setBitmap();

        mAdapterDataBaseProducts.close();

        return rootView;
    }

    /**
     * SETUP UI
     */

    private void setUp() {

        // Fills the form from the products table. Column values are read only when mCategory is
        // known; a name without a products row keeps the empty defaults, so only the name and a
        // list-derived price are filled in. With mSubtitle null, nothing is written to the form.
        String info1 = "", info2 = "", info3 = "", info4 = "", description = "", price = "";

        if (mCategory != null) {
            info1 = mAdapterDataBaseProducts.info1BySubtitle(mSubtitle, mCategory);
            info2 = mAdapterDataBaseProducts.info2BySubtitle(mSubtitle, mCategory);
            info3 = mAdapterDataBaseProducts.info3BySubtitle(mSubtitle, mCategory);
            info4 = mAdapterDataBaseProducts.info4BySubtitle(mSubtitle, mCategory);
            description = mAdapterDataBaseProducts.descriptionBySubtitle(mSubtitle, mCategory);
            price = mAdapterDataBaseProducts.priceBySubtitle(mSubtitle, mCategory);
        }

        if (mSubtitle != null) {

            // Null columns become empty text.
            if (info1 == null) {
                info1 = "";
            }

            if (info2 == null) {
                info2 = "";
            }

            if (info3 == null) {
                info3 = "";
            }

            if (info4 == null) {
                info4 = "";
            }

            /** SET EDIT TEXT DESCRIPTION */

            mEditTextDescription.setText(description);

            /** SET EDIT TEXT PRICE */

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
            boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);

            if (isSwitchPrice) {
                // Price fallback: an empty or zero product price is replaced by the shopping-list
                // price for the same name, and a missing or zero list price shows as an empty
                // field. For example, product "0" with list "2.5" shows 2.5; both "0" shows
                // nothing.
                if (price == null || price.equals("0") || price.equals("")) {
                    price = mAdapterDataBase.priceBySubtitleItems(mSubtitle);
                    if (price == null || price.equals("0")) {
                        price = ("");
                    }
                }
                mEditTextPrice.setText(price);
            }

            mEditTextSubtitle.setText(mSubtitle);

            mEditTextInfo1.setText(info1);
            mEditTextInfo2.setText(info2);
            mEditTextInfo3.setText(info3);
            mEditTextInfo4.setText(info4);
        }
    }

    /**
     * SAVE PRODUCT
     */

    protected void saveProduct() {

        /** GET CATEGORY FROM SPINNER */

        String category = getString(R.string.category_food);

        // Saves the form. Spinner positions map back to category strings in the same order as
        // onCreateView's selection; a position outside 0–6 keeps the food default.
        if (mSpinnerCategory.getSelectedItemPosition() == 0) {
            category = getString(R.string.category_food);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 1) {
            category = getString(R.string.category_household);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 2) {
            category = getString(R.string.category_hygiene);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 3) {
            category = getString(R.string.category_kids);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 4) {
            category = getString(R.string.category_pharmacy);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 5) {
            category = getString(R.string.category_pets);
        } else if (mSpinnerCategory.getSelectedItemPosition() == 6) {
            category = getString(R.string.category_other);
        }

        /** SUBTITLE CONDITION */

        String subtitle = mEditTextSubtitle.getText().toString();

        // An empty name blocks the save: the field gets a red error message, focus and the
        // keyboard, and nothing is written. The API check uses ContextCompat.getColor on Lollipop
        // and later, and Resources.getColor below it.
        if (subtitle.isEmpty()) {
            int color;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                color = ContextCompat.getColor(mainActivity, R.color.textColorRed);
            } else {
                color = getResources().getColor(R.color.textColorRed);
            }
            String error = getString(R.string.enter_items);
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(color);
            SpannableStringBuilder ssbuilder = new SpannableStringBuilder(error);
            ssbuilder.setSpan(fgcspan, 0, error.length(), 0);
            mEditTextSubtitle.setError(ssbuilder);
            mEditTextSubtitle.requestFocus();
            mainActivity.showSoftInput(mEditTextSubtitle, false);
        } else {

            /** GET DATA FROM USER ENTER AND REPLACE EMPTY DATA */

            String info1 = mEditTextInfo1.getText().toString();
            String info2 = mEditTextInfo2.getText().toString();
            String info3 = mEditTextInfo3.getText().toString();
            String info4 = mEditTextInfo4.getText().toString();

            String description = mEditTextDescription.getText().toString();

            String price = mEditTextPrice.getText().toString();

            // Price normalisation. Empty text or "." becomes "0". The text is rounded half-up to
            // two decimals and printed as a double, then trailing zeros and a trailing point are
            // removed. Examples: "12.345" → 12.35 → "12.35"; "3" → "3.0" → "3"; "10.50" → "10.5".
            // Text BigDecimal cannot parse leaves the value at 0, giving "0".
            if (price.equals("") || price.equals(".")) {
                price = "0";
            }

            double value = 0;

            try {
                value = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
            } catch (NumberFormatException ignored) {
            }

            price = String.valueOf(value);

            if (price.contains(".")) {
                price = price.replaceAll("0*$", "").replaceAll("\\.$", "");
            }

            String imagePath = null;

            // Example: after a picture is cropped for "Milk" the state is 3, so the bitmap is
            // written to Milk_.png and that name goes into the row. The file takes the entered
            // name, not the original one. A state outside 0–3 leaves the path null.
            switch (mStateBitmap) {
                case 0:
                    imagePath = mImagePath;
                    break;
                case 1:
                    imagePath = (subtitle + "_.png");
                    saveFile(subtitle);
                    break;
                case 3:
                    imagePath = (subtitle + "_.png");
                    saveFile(subtitle);
                    break;
                case 2:
                    imagePath = "";
                    break;
            }

            // Category of any products row that already has the entered name. When it is non-null,
            // every branch below either updates that row or deletes it before writing, so the name
            // does not end up in two rows.
            String categoryBySubtitleFromFragmentEdit = mAdapterDataBaseProducts.categoryBySubtitle(subtitle);

            // New product: an existing row with the same name is replaced by a fresh one in the
            // selected category.
            if (mSubtitle == null) {
                if (categoryBySubtitleFromFragmentEdit != null) {
                    mAdapterDataBaseProducts.deleteBySubtitle(subtitle, categoryBySubtitleFromFragmentEdit);
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                } else {
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                }

            } else if (mSubtitle.equals(subtitle)) {

                // Name unchanged. Same category: update the existing row, or create one if none
                // exists. Category changed: delete the row under the category it is found in (else
                // under the original category), then create it under the new category.
                if (mCategory != null && mCategory.equals(category)) {
                    if (categoryBySubtitleFromFragmentEdit != null)
                        mAdapterDataBaseProducts.updateByOldSubtitle(mSubtitle, subtitle, info1, info2, info3, info4, price, imagePath, description, mCategory);
                    else {
                        mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                        mAdapterDataBaseProducts.vacuum();
                    }
                } else if (categoryBySubtitleFromFragmentEdit != null) {
                    mAdapterDataBaseProducts.deleteBySubtitle(subtitle, categoryBySubtitleFromFragmentEdit);
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                } else if (mCategory != null) {
                    mAdapterDataBaseProducts.deleteBySubtitle(subtitle, mCategory);
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                } else {
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                }
            } else if (!mSubtitle.equals(subtitle)) {

                // Renamed. Same category: any other row already using the new name is deleted,
                // then the original row is renamed and updated; for example, renaming Milk to Oat
                // milk while an Oat milk row exists removes that row first. Category changed: the
                // row holding the new name, the original row and any new-name row in the old
                // category are deleted, then a row is created under the new category. With no
                // original category, the new-name row is deleted (found category, else the
                // selected one) and a new row is created.
                if (mCategory != null && mCategory.equals(category)) {
                    if (categoryBySubtitleFromFragmentEdit != null) {
                        mAdapterDataBaseProducts.deleteBySubtitle(subtitle, categoryBySubtitleFromFragmentEdit);
                        mAdapterDataBaseProducts.vacuum();
                        mAdapterDataBaseProducts.updateByOldSubtitle(mSubtitle, subtitle, info1, info2, info3, info4, price, imagePath, description, mCategory);
                    } else {
                        mAdapterDataBaseProducts.updateByOldSubtitle(mSubtitle, subtitle, info1, info2, info3, info4, price, imagePath, description, mCategory);
                    }
                } else if (mCategory != null && !mCategory.equals(category)) {
                    if (categoryBySubtitleFromFragmentEdit != null) {
                        mAdapterDataBaseProducts.deleteBySubtitle(subtitle, categoryBySubtitleFromFragmentEdit);
                    }
                    mAdapterDataBaseProducts.deleteBySubtitle(mSubtitle, mCategory);
                    mAdapterDataBaseProducts.deleteBySubtitle(subtitle, mCategory);
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                } else if (mCategory == null) {
                    if (categoryBySubtitleFromFragmentEdit != null)
                        mAdapterDataBaseProducts.deleteBySubtitle(subtitle, categoryBySubtitleFromFragmentEdit);
                    else {
                        mAdapterDataBaseProducts.deleteBySubtitle(subtitle, category);
                    }
                    mAdapterDataBaseProducts.createBySubtitle(0, subtitle, info1, info2, info3, info4, price, imagePath, description, category);
                    mAdapterDataBaseProducts.vacuum();
                }
            }

            // Passes the name, price and image path on to the shopping-list tables. When opened
            // from the item or favorite list, the row with the original name is updated in that
            // table only, and a new product (mSubtitle null) changes nothing there. When opened
            // from anywhere else, both tables are updated by the entered name.
            String fromFragmentEdit = mainActivity.getFragmentBackStack();
            switch (fromFragmentEdit) {
                case "FragmentItems":
                    if (mSubtitle != null) {
                        mAdapterDataBase.updateByOldSubtitleFromFragmentEditItems(mSubtitle, subtitle, price, imagePath);
                    }
                    break;
                case "FragmentFavorite":
                    if (mSubtitle != null) {
                        mAdapterDataBase.updateByOldSubtitleFromFragmentEditFavorite(mSubtitle, subtitle, price, imagePath);
                    }
                    break;
                default:
                    mAdapterDataBase.updateBySubtitleFromFragmentEditItems(subtitle, price, imagePath);
                    mAdapterDataBase.updateBySubtitleFromFragmentEditFavorite(subtitle, price, imagePath);
            }

            // Leaves the screen: hides the keyboard, makes the entered name the activity's current
            // subtitle, hides the search grid and goes back.
            mainActivity.hideSoftInput(false, 300);
            mainActivity.setSubtitleItems(subtitle);

            if (mRecyclerView.getVisibility() == View.VISIBLE) {
                mRecyclerView.setVisibility(View.GONE);
            }

            mainActivity.onBackPressed();
        }
    }

    /**
     * Downloads the chosen search result in the background; a null URL does nothing. The download
     * ends in the same crop request as the camera and gallery paths.
     */
    public void onClickGridView(String urlClick) {
        if (urlClick != null) {
            new DownloadImage().execute(urlClick);
        }
    }

    /**
     * Syncs the toolbar with this screen: web search enabled only for a non-empty name, up arrow,
     * edit title and no subtitle. It reads mMenuInternet, which onCreateOptionsMenu assigns just
     * before calling this method.
     */
    public void updateActionBar() {
        if (mEditTextSubtitle.getText().toString().equals("")) {
            mMenuInternet.setEnabled(false);
        } else {
            mMenuInternet.setEnabled(true);
        }

        mainActivity.setHomeAsUpIndicator(true);
        mainActivity.setTitle(getString(R.string.title_edit));
        mainActivity.mToolBarMain.setSubtitle(null);

        toolbarBehaviorSwitch();
    }

    /**
     * Passes the activity true when the visible grid or description is taller than its viewport;
     * for example, a scroll range of 900 px in a 600 px view gives true. The 500 ms delay lets
     * layout finish, since both values are read from measured views. If both views are visible,
     * the description's answer is applied last.
     */
    protected void toolbarBehaviorSwitch() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView.getVisibility() == View.VISIBLE)
                    mainActivity.toolbarBehaviorSwitch((mRecyclerView.computeVerticalScrollRange() > mRecyclerView.getHeight()));

                if (mEditTextDescription.getVisibility() == View.VISIBLE)
                    mainActivity.toolbarBehaviorSwitch((mNestedScrollView.computeVerticalScrollRange() > mNestedScrollView.getHeight()));

            }
        }, 500);
    }

    /**
     * Loads the picture by falling through image states. State 0 looks up the stored path in the
     * table of the screen that opened the editor (items, favorites, else products) and tries it as
     * an asset under "media/". No bitmap moves to state 1, which tries the same path below
     * MEDIA_STORAGE, and a failure there moves to state 2, meaning no picture. State 3 skips all
     * three steps, so a cropped bitmap kept across recreation is shown as is.
     */
    protected void setBitmap() {
        /******* CONDITION TO LOAD BITMAP *****/

        if (mStateBitmap == 0) {
            if (mSubtitle != null) {
                String fromFragmentEdit = mainActivity.getFragmentBackStack();
                switch (fromFragmentEdit) {
                    case "FragmentItems":
                        mImagePath = mAdapterDataBase.imagePathBySubtitleItems(mSubtitle);
                        break;
                    case "FragmentFavorite":
                        mImagePath = mAdapterDataBase.imagePathBySubtitleFavorite(mSubtitle);
                        break;
                    default:
                        mImagePath = mAdapterDataBaseProducts.imagePathBySubtitle(mSubtitle, mCategory);
                }
                mBitmap = getBitmapFromAsset(mainActivity, "media/" + mImagePath);
            }

            if (mBitmap == null) {
                // Pictures written by saveFile live on external storage, not in the assets, so for
                // them the asset miss is the normal route to state 1.
                mStateBitmap = 1;
            }
        }

        if (mStateBitmap == 1) {
            String root = Environment.getExternalStorageDirectory().toString();
            File myimage = new File(root + MEDIA_STORAGE + mImagePath);
            mBitmap = BitmapFactory.decodeFile(myimage.getAbsolutePath());

            if (mBitmap == null) {
                mStateBitmap = 2;
            }
        }

        if (mStateBitmap == 2) {
            mBitmap = null;
        }

        // The edit icon marks an empty slot and is hidden whenever a picture is shown.
        if (mBitmap == null) {
            mImageViewIconEdit.setVisibility(View.VISIBLE);
        } else {
            mImageViewIconEdit.setVisibility(View.GONE);
        }

        /******* END CONDITION TO LOAD BITMAP *****/

        // LOAD BITMAP
        if (mBitmap != null) {
            mImageView.setImageBitmap(getCircleBitmap(mBitmap));
        }
    }

    /**
     * Marks the picture as removed. mBitmap is not cleared, but state 2 makes saveProduct store an
     * empty path and skip writing the file.
     */
    protected void deleteBitmap() {
        mStateBitmap = 2;
        mImageViewIconEdit.setVisibility(View.VISIBLE);
        mImageView.setImageBitmap(null);
    }

    /**
     * Masks the bitmap to the ellipse inscribed in its bounds. The oval is drawn opaque on a
     * transparent canvas, then SRC_IN keeps bitmap pixels only where the oval is. A 120×120 crop
     * becomes a circle of diameter 120; a 320×240 image would become an ellipse.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // CIRCLE BITMAP IMAGE IN IMAGE VIEW
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Offers image sources. Web search needs a non-empty name, and Delete appears only when a
     * picture is present (state not 2). For example, an empty name with no picture gives Camera
     * and Gallery, and a name with a picture gives all four. The chosen entry is passed on as text
     * to startActivity(String).
     */
    public void onClickImageViewDialog() {
        mainActivity.hideSoftInput(false, 300);

        String[] text;
        final Integer[] icons;

        if (mEditTextSubtitle.getText().toString().equals("") && mStateBitmap == 2) {
            text = new String[]{getResources().getString(R.string.camera), getResources().getString(R.string.gallery)};
            icons = new Integer[]{R.drawable.ic_camera_black_24dp, R.drawable.ic_image_black_24dp};
        } else if (mStateBitmap == 2) {
            text = new String[]{getResources().getString(R.string.camera), getResources().getString(R.string.gallery), getResources().getString(R.string.internet)};
            icons = new Integer[]{R.drawable.ic_camera_black_24dp, R.drawable.ic_image_black_24dp, R.drawable.ic_public_black_24dp};
        } else if (mEditTextSubtitle.getText().toString().equals("")) {
            text = new String[]{getResources().getString(R.string.camera), getResources().getString(R.string.gallery), getResources().getString(R.string.delete)};
            icons = new Integer[]{R.drawable.ic_camera_black_24dp, R.drawable.ic_image_black_24dp, R.drawable.ic_delete_black_24dp};
        } else {
            text = new String[]{getResources().getString(R.string.camera), getResources().getString(R.string.gallery), getResources().getString(R.string.internet), getResources().getString(R.string.delete)};
            icons = new Integer[]{R.drawable.ic_camera_black_24dp, R.drawable.ic_image_black_24dp, R.drawable.ic_public_black_24dp, R.drawable.ic_delete_black_24dp};
        }
        final ListAdapter adapter = new AdapterDialog(mainActivity, text, icons);

        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.set_image)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String dialogItem = String.valueOf(adapter.getItem(which));
                        startActivity(dialogItem);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Writes mBitmap as a full-quality PNG to "<subtitle>_.png" under MEDIA_STORAGE, replacing any
     * file of that name; mkdirs creates the directory on first use. I/O errors are only logged,
     * and the caller stores the path either way.
     */
    protected void saveFile(String subtitle) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + MEDIA_STORAGE);
        myDir.mkdirs();

        File file = new File(root + MEDIA_STORAGE + subtitle + "_.png");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches a dialog choice by comparing its text with the four resource labels, so these
     * must match the labels built in onClickImageViewDialog. Overloads
     * Fragment.startActivity(Intent), which loadWeb calls.
     */
    protected void startActivity(String dialogItem) {

        if (dialogItem.equals(getResources().getString(R.string.camera))) { // CAMERA
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root + MEDIA_STORAGE);
            myDir.mkdirs();

            File file = new File(root + MEDIA_STORAGE + "temp.png");

            // The camera writes its full-size photo to temp.png through EXTRA_OUTPUT, and
            // onActivityResult reads it back from there.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri outputFileUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
        }

        if (dialogItem.equals(getResources().getString(R.string.gallery))) { // GALLERY
            // setAction replaces the initial ACTION_PICK with ACTION_GET_CONTENT for any image
            // type; the result arrives as a URI in intent.getData().
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);
        }

        if (dialogItem.equals(getResources().getString(R.string.internet))) { // IMAGE SEARCH
            // Image search hides the description so the result grid takes its place.
            mEditTextDescription.setVisibility(View.GONE);
            new LoadImagesIntoGridView().execute();
        }

        if (dialogItem.equals(getResources().getString(R.string.delete))) { // DELETE
            deleteBitmap();
        }
    }

    /**
     * Continues the image flows. Camera and gallery results are shrunk to width 320 and rewritten
     * to temp.png by flushTempFile, then sent to cropImage; the crop result becomes mBitmap with
     * state 3.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results leave the image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap selectedBitmap = null;

            if (requestCode == PICK_IMAGE_FROM_CAMERA) { // CAMERA
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root);
                myDir.mkdirs();

                final File file = new File(root + MEDIA_STORAGE + "temp.png");

                selectedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                Uri uri = Uri.parse(flushTempFile(selectedBitmap));
                cropImage(uri);
            }

            if (requestCode == PICK_IMAGE_FROM_GALLERY) { // GALLERY
                // Without a data URI, selectedBitmap stays null, and flushTempFile then leaves
                // temp.png empty before the crop is requested.
                if (intent.getData() != null) {
                    try {
                        selectedBitmap = MediaStore.Images.Media.getBitmap(mainActivity.getContentResolver(), intent.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Uri uri = Uri.parse(flushTempFile(selectedBitmap));
                cropImage(uri);
            }

            if (requestCode == SET_IMAGE_BITMAP) { // CROP CAMERA - GALLERY
                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root);
                myDir.mkdirs();

                final File file = new File(root + MEDIA_STORAGE + "temp.png");

                Bitmap bitmap = null;
                // Some crop activities return the bitmap in the "data" extra. If there is no such
                // extra, the crop result is read from temp.png.
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    bitmap = extras.getParcelable("data");
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }

                // Every crop result is scaled to 120×120 without filtering, whatever size the crop
                // returned. temp.png is then deleted, so the picture lives only in mBitmap until
                // saveFile writes it on save.
                mBitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, false);

                file.delete();

                if (mBitmap != null) {
                    mImageView.setImageBitmap(getCircleBitmap(mBitmap));
                    mStateBitmap = 3;
                    mImageViewIconEdit.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Requests a square (1:1) crop of the given image with the data returned in the result.
     * Without a handler for this action, a toast appears and the picture is unchanged.
     */
    private void cropImage(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, SET_IMAGE_BITMAP);
        } catch (final ActivityNotFoundException e) {
            String errorMessage = "Your device doesn't support the crop action!";
            Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shrinks the bitmap to width 320, keeping the aspect ratio: height × 320 / width in integer
     * arithmetic, so 4000×3000 becomes 320×240. It writes the result as PNG to temp.png and
     * returns that file's URI as a string for Uri.parse. A null bitmap still truncates temp.png
     * and returns its URI.
     */
    private String flushTempFile(Bitmap selectedBitmap) {
        if (selectedBitmap != null) {
            int width = selectedBitmap.getWidth();
            int height = selectedBitmap.getHeight();

            int newWidth = 320;
            int newHeight = height * newWidth / width;

            selectedBitmap = Bitmap.createScaledBitmap(selectedBitmap, newWidth, newHeight, false);
        }
        String root = Environment.getExternalStorageDirectory().toString();

        File myDir = new File(root + MEDIA_STORAGE);
        myDir.mkdirs();

        File myImage = new File(root + MEDIA_STORAGE + "temp.png");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(myImage);

            if (selectedBitmap != null) {
                selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return String.valueOf(Uri.fromFile(myImage));
    }

    /**
     * Opens a web search for the entered name in an external viewer. URL encoding turns "green
     * tea" into "green+tea"; if encoding throws, the raw text is used.
     */
    public void loadWeb() {
        mainActivity.hideSoftInput(false, 300);

        String subtitle = mEditTextSubtitle.getText().toString();

        try {
            subtitle = URLEncoder.encode(subtitle, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlText = "http://www.google.com/search?q=";

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(urlText + subtitle));
        startActivity(intent);
    }

    /**
     * Fetches an image search results page for the entered name and fills the grid with image
     * URLs. The name is read when the task is constructed, on the calling thread, and onPreExecute
     * encodes it. The capacity of 30 is only an initial size, not a limit.
     */
    public class LoadImagesIntoGridView extends AsyncTask<String, Void, Integer> {

        boolean noInternet;
        String subtitle = mEditTextSubtitle.getText().toString();
        ArrayList<String> mArrayListUrls = new ArrayList<>(30);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mRecyclerView.getVisibility() == View.VISIBLE) {
                mRecyclerView.setVisibility(View.GONE);
            }

            try {
                subtitle = URLEncoder.encode(subtitle, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            mTextViewNoInternet.setVisibility(View.GONE);

            mProgressBar.setVisibility(View.VISIBLE);

            mainActivity.hideSoftInput(false, 300);
        }

        /**
         * Any exception while fetching, not only a network error, sets noInternet. The first img
         * element is dropped, and each remaining src is resolved against the page address by
         * absUrl. The constant result 1 is not used by onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... params) {
            Document doc = null;

            try {
                String urlImg = "http://www.google.com/search?tbm=isch&q=";
                doc = Jsoup.connect(urlImg + subtitle).get();
            } catch (Exception e) {
                noInternet = true;
                e.printStackTrace();
            }

            Elements images = null;

            if (doc != null) {
                images = doc.getElementsByTag("img");

                if (!images.isEmpty()) {
                    images.remove(0);
                }
            }

            if (images != null) {
                for (Element el : images) {
                    String src = el.absUrl("src");
                    mArrayListUrls.add(src);
                }
            }

            return 1;
        }

        /**
         * Runs on the main thread, so it can update the views: error text by the flag, grid only
         * when at least one URL was found, and the progress bar hidden. toolbarBehaviorSwitch then
         * re-measures now that the grid may have appeared.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (noInternet) {
                mTextViewNoInternet.setVisibility(View.VISIBLE);
            } else {
                mTextViewNoInternet.setVisibility(View.GONE);
            }
            if (!mArrayListUrls.isEmpty()) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecyclerViewAdapter.setGridData(mArrayListUrls);
            } else {
                mRecyclerView.setVisibility(View.GONE);
            }
            mProgressBar.setVisibility(View.GONE);

            toolbarBehaviorSwitch();
        }
    }

    /**
     * Downloads one search result off the main thread; any exception yields null, and then nothing
     * further happens. On success, the image is written to temp.png and sent to the same crop
     * request code as camera and gallery pictures, here also with the "scale" extra.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {

            String imageURL = urls[0];

            Bitmap bitmap = null;
            try {
                InputStream in = new URL(imageURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            String root = Environment.getExternalStorageDirectory().toString();

            File myDir = new File(root + MEDIA_STORAGE);
            myDir.mkdirs();

            File file = new File(root + MEDIA_STORAGE + "temp.png");

            if (result != null) {
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Uri uri = Uri.fromFile(file);

            if (result != null) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, SET_IMAGE_BITMAP);
            }
        }
    }

    /**
     * Reads an image from the app's assets. A missing asset is logged and yields null, which
     * setBitmap treats as the cue to try external storage.
     */
    private Bitmap getBitmapFromAsset(Context context, String strName) {

        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;

        try {
            InputStream istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Save is posted to the main thread with a 70 ms delay, and the web search item calls loadWeb;
     * both still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_save) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveProduct();
                }
            }, 70);
        }

        if (id == R.id.menu_internet) {
            loadWeb();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The search item must be looked up before updateActionBar reads it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_edit, menu);
        mMenuInternet = menu.findItem(R.id.menu_internet);
        updateActionBar();
    }

    /**
     * setRetainInstance keeps this instance, and with it mBitmap, mStateBitmap, mImagePath and the
     * other fields, across activity recreation. setHasOptionsMenu makes the framework call
     * onCreateOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Frees the bitmap's pixel memory when the fragment is finally destroyed; because the instance
     * is retained, this does not happen on rotation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}

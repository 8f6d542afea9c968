/*
 * Shows the details of one product whose name is passed in through setSubTitle before the view is
 * built. onCreateView looks up the product's category, image, info lines, description and price in
 * the two database adapters. It picks the image table by the name the main activity reports for
 * its back stack, then loads the photo from app assets or, failing that, from external storage,
 * and crops it to a circle. The options menu copies the product into a chosen list, deletes it
 * through the main activity's back handling, or opens a web search for its name. Scroll and touch
 * listeners drive the main activity's shared edit button and toolbar, and a delayed Snackbar
 * helper is paired with a flag that can hold off one dismissal.
 */
package com.telrario.go2shop;

import android.annotation.TargetApi;
import android.app.Fragment;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Must be hosted by MainActivity: onCreateView casts getActivity() to it and the class then reads
 * that activity's public fields.
 */
public class FragmentDetails extends Fragment {

    private MainActivity mainActivity;
    private FloatingActionButton mFabEdit;
    private AdapterDataBase mAdapterDataBase;
    private AdapterDataBaseProducts mAdapterDataBaseProducts;
    private CoordinatorLayout mCoordinatorLayout;
    protected Snackbar mSnackBar;

    private TextView mTextViewSubtitle;

    private NestedScrollView mNestedScrollView;

    /**
     * Read from the switchDelete preference in onCreateView; deleteDetails uses it to decide
     * whether to ask before deleting.
     */
    private Boolean isSwitchDelete;
    private static final String PACKAGE_NAME = "com.telrario.go2shop";
    /**
     * For example, with imagePath "a.jpg" the file read is <external
     * root>/Android/data/com.telrario.go2shop/media/a.jpg.
     */
    private static final String MEDIA_STORAGE = "/Android/data/" + PACKAGE_NAME + "/media/";

    //    main title and subtitle
    private String mSubtitle;

    private AlertDialog mAlertDialogDelete;

    //    products category
    private String mCategory;

    //    used in SnackBars
    private boolean isSnackBarDismiss = true;

    //    called from main activity
    public void setSubTitle(String subtitle) {
        mSubtitle = subtitle;
    }

    /**
     * Read by the delayed dismiss in snackBarDismiss and checked in onPause; false makes the next
     * dismissal be skipped once.
     */
    public boolean isSnackBarDismiss() {
        return isSnackBarDismiss;
    }

    public void setSnackBarDismiss(boolean snackBarDismiss) {
        isSnackBarDismiss = snackBarDismiss;
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, which has already assigned mNestedScrollView and mFabEdit; both
        // listeners below read those fields.
        super.onViewCreated(view, savedInstanceState);

//        toggle the fab button on touch release depending on the scroll range
        mNestedScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is handled, so the visibility check runs once per gesture
                // rather than on every move.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int totalScroll = mNestedScrollView.computeVerticalScrollRange();
                    // currentScroll is twice the full scroll range: with a range of 500 it is
                    // 1000, and the fab is toggled only if fabTop <= 1000 <= fabBottom plus its
                    // bottom padding.
                    int currentScroll = totalScroll * 2;
                    int fabTop = mFabEdit.getTop();
                    int fabBottom = mFabEdit.getBottom() + mFabEdit.getPaddingBottom();
                    // The non-short-circuit & evaluates both comparisons; with plain booleans the
                    // result equals that of &&.
                    boolean shouldShow = (!(currentScroll > fabBottom)) & (currentScroll >= fabTop);
                    // When the condition holds, the fab's visibility flips: a hidden button is
                    // shown and a shown one is hidden.
                    if (shouldShow) {
                        if (!mFabEdit.isShown()) {
                            mFabEdit.show();
                        } else {
                            mFabEdit.hide();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls on
                // every touch.
                return false;
            }
        });

        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Any downward offset hides the fab and returning to the very top shows it again;
                // a negative scrollY matches neither branch.
                if (scrollY > 0) {
                    mFabEdit.hide();
                } else if (scrollY == 0) {
                    mFabEdit.show();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_details, container, false);

        mNestedScrollView = (NestedScrollView) rootView.findViewById(R.id.nested_scroll_details);

        // The activity's coordinator layout becomes the parent of every Snackbar this fragment
        // makes.
        mainActivity = (MainActivity) getActivity();
        mCoordinatorLayout = mainActivity.mCoordinatorLayout;
        mAdapterDataBase = new AdapterDataBase(mainActivity);
        // The main adapter is opened before its queries below and in the menu and dialog
        // callbacks.
        mAdapterDataBase.open();
        mAdapterDataBaseProducts = new AdapterDataBaseProducts(mainActivity);

//        get disabled textviews and delete details confirmation
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // Falls back to "-1" when unset; the value is appended after the price text unchanged.
        String currency = sharedPreferences.getString("listPreferenceCurrency", "-1");
        // Defaults to true, so without a saved setting deleting asks for confirmation first.
        isSwitchDelete = sharedPreferences.getBoolean("switchDelete", true);
        // When false, the price view is hidden and no price is queried.
        boolean isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);

//        define views and widgets
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image_view_fragment_details);
        ImageView imageViewIconEdit = (ImageView) rootView.findViewById(R.id.image_view_ic_edit);
        TextView textViewInfo1 = (TextView) rootView.findViewById(R.id.text_view_info_1);
        TextView textViewInfo2 = (TextView) rootView.findViewById(R.id.text_view_info_2);
        TextView textViewInfo3 = (TextView) rootView.findViewById(R.id.text_view_info_3);
        TextView textViewInfo4 = (TextView) rootView.findViewById(R.id.text_view_info_4);
        mTextViewSubtitle = (TextView) rootView.findViewById(R.id.text_view_title_subtitle);
        TextView textViewPrice = (TextView) rootView.findViewById(R.id.text_view_price);
        TextView textViewCategory = (TextView) rootView.findViewById(R.id.text_view_category);
        TextView textViewDescription = (TextView) rootView.findViewById(R.id.text_view_description);

//        get product category name
        mCategory = mAdapterDataBaseProducts.categoryBySubtitle(mSubtitle);
        // A null category, or one that matches none of the seven known category strings, shows the
        // no-category title.
        if (mCategory != null && mCategory.equals(getString(R.string.category_food))) {
            textViewCategory.setText(getString(R.string.title_food));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_household))) {
            textViewCategory.setText(getString(R.string.title_household));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_hygiene))) {
            textViewCategory.setText(getString(R.string.title_hygiene));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_kids))) {
            textViewCategory.setText(getString(R.string.title_kids));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_pharmacy))) {
            textViewCategory.setText(getString(R.string.title_pharmacy));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_pets))) {
            textViewCategory.setText(getString(R.string.title_pets));
        } else if (mCategory != null && mCategory.equals(getString(R.string.category_other))) {
            textViewCategory.setText(getString(R.string.title_other));
        } else {
            textViewCategory.setText(getString(R.string.title_no_category));
        }

//        get edit button
        mFabEdit = mainActivity.mFabEdit;

//        get disabled text views
        if (!isSwitchPrice) {
            textViewPrice.setVisibility(View.GONE);
        }

        // Stays null when the back stack name is neither items nor favorites and the product has
        // no category.
        String imagePath = null;

//        call the right methods to get info from the right table and build the details view accordingly
        switch (mainActivity.getFragmentBackStack()) {
            case "FragmentItems":
                imagePath = mAdapterDataBase.imagePathBySubtitleItems(mSubtitle);
                break;
            case "FragmentFavorite":
                imagePath = mAdapterDataBase.imagePathBySubtitleFavorite(mSubtitle);
                break;
            default:
                if (mCategory != null) {
                    imagePath = mAdapterDataBaseProducts.imagePathBySubtitle(mSubtitle, mCategory);
                }
                break;
        }
//        try to get product photo from asset folder
        Bitmap bitmap = getBitmapFromAsset(mainActivity, "media/" + imagePath);

        // If image was not found in assets then get it from external folder
        if (bitmap == null) {
//        create a file to get image
            String externalStorage = Environment.getExternalStorageDirectory().toString();
            // Assets are tried first under media/, then the same name under MEDIA_STORAGE; a null
            // imagePath is joined as the text null in both paths.
            File file = new File(externalStorage + MEDIA_STORAGE + imagePath);
            // decodeFile returns null when the file is missing or is not a decodable image, which
            // leads to the edit icon branch below.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        // A found photo replaces the edit icon; getCircleBitmap recycles the decoded bitmap, so
        // only the circular copy stays usable.
        if (bitmap != null) {
            imageViewIconEdit.setVisibility(View.GONE);

//        get circular bitmap and set it
            imageView.setImageBitmap(getCircleBitmap(bitmap));
        } else {
//            get the edit icon in view
            imageViewIconEdit.setVisibility(View.VISIBLE);
        }

        // These empty defaults stand when the product has no category, because every catalog query
        // below needs one.
        String info1 = "";
        String info2 = "";
        String info3 = "";
        String info4 = "";
        String description = "";
        String price = "";

//        query products data base
        if (mCategory != null) {
            info1 = mAdapterDataBaseProducts.info1BySubtitle(mSubtitle, mCategory);
            info2 = mAdapterDataBaseProducts.info2BySubtitle(mSubtitle, mCategory);
            info3 = mAdapterDataBaseProducts.info3BySubtitle(mSubtitle, mCategory);
            info4 = mAdapterDataBaseProducts.info4BySubtitle(mSubtitle, mCategory);
            description = mAdapterDataBaseProducts.descriptionBySubtitle(mSubtitle, mCategory);
        }

//        if text view is null set empty string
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

        // A null or empty description shows the no-additional-information text instead.
        if (description == null || description.equals("")) {
            description = mainActivity.getString(R.string.no_additional_information);
        }
        textViewDescription.setText(description);

        if (isSwitchPrice) {
//        get current price
            if (mCategory != null) {
                price = mAdapterDataBaseProducts.priceBySubtitle(mSubtitle, mCategory);
            }
            // Fallback order is catalog price, then items table price, then "0"; a catalog price
            // of "0" with an items price of "2.50" and currency C shows "2.50 C".
            if (price == null || price.equals("0") || price.equals("")) {
                price = mAdapterDataBase.priceBySubtitleItems(mSubtitle);
                if (price == null || price.equals("")) {
                    price = "0";
                }
            }

            textViewPrice.setText(String.format("%s %s", price, currency));
        }

        mTextViewSubtitle.setText(mSubtitle);
        textViewInfo1.setText(info1);
        textViewInfo2.setText(info2);
        textViewInfo3.setText(info3);
        textViewInfo4.setText(info4);

//        get text size settings
        String size = sharedPreferences.getString("listPreferenceTextSize",
                mainActivity.getResources().getString(R.string.medium));

//        set text size
        switch (size) {
            // Sizes are in scaled pixels, the default unit of TextView.setTextSize. Each step adds
            // 2 to every view, with the subtitle 2 above the info text and the description 2 below
            // it. A value outside "1" to "4" keeps the layout's own sizes.
            case "1":
                mTextViewSubtitle.setTextSize(16);
                textViewInfo1.setTextSize(14);
                textViewInfo2.setTextSize(14);
                textViewInfo3.setTextSize(14);
                textViewInfo4.setTextSize(14);
                textViewPrice.setTextSize(14);
                textViewCategory.setTextSize(14);
                textViewDescription.setTextSize(12);
                break;
            case "2":
                mTextViewSubtitle.setTextSize(18);
                textViewInfo1.setTextSize(16);
                textViewInfo2.setTextSize(16);
                textViewInfo3.setTextSize(16);
                textViewInfo4.setTextSize(16);
                textViewPrice.setTextSize(16);
                textViewCategory.setTextSize(16);
                textViewDescription.setTextSize(14);
                break;
            case "3":
                mTextViewSubtitle.setTextSize(20);
                textViewInfo1.setTextSize(18);
                textViewInfo2.setTextSize(18);
                textViewInfo3.setTextSize(18);
                textViewInfo4.setTextSize(18);
                textViewPrice.setTextSize(18);
                textViewCategory.setTextSize(18);
                textViewDescription.setTextSize(16);
                break;
            case "4":
                mTextViewSubtitle.setTextSize(22);
                textViewInfo1.setTextSize(20);
                textViewInfo2.setTextSize(20);
                textViewInfo3.setTextSize(20);
                textViewInfo4.setTextSize(20);
                textViewPrice.setTextSize(20);
                textViewCategory.setTextSize(20);
                textViewDescription.setTextSize(18);
                break;
        }

        return rootView;
    }

    //    behavior and visibility of the toolbar
    private void toolbarBehaviorSwitch() {
        // new Handler() uses the calling thread's looper. After 500 ms the toolbar behaviour is
        // passed true when the content is taller than the visible area, for example a range of
        // 1800 in a view 1200 high.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mainActivity.toolbarBehaviorSwitch((mNestedScrollView.computeVerticalScrollRange() > mNestedScrollView.getHeight()));
            }
        }, 500);
    }

    //    start SnackBars with custom methods
    private void snackBarShow(String snackBarText, boolean dismiss, int lengthDuration) {

        // The flag is stored before showing, so a snackBarDismiss that runs during the delay knows
        // whether to skip one dismissal.
        setSnackBarDismiss(dismiss);

        // A Snackbar already on screen is reused with the new text and duration; otherwise a new
        // one is made on the activity's coordinator layout.
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.setText(snackBarText);
            mSnackBar.setDuration(lengthDuration);
        } else {
            mSnackBar = Snackbar.make(mCoordinatorLayout, snackBarText, lengthDuration);

        }

        // wait 400 ms to show SnackBar
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 400 ms later on whatever mSnackBar holds then, which a later call may have
                // replaced.
                mSnackBar.show();
            }
        }, 400);
    }

    protected void snackBarDismiss() {
        // Does nothing when no Snackbar is on show at call time.
        if (mSnackBar != null && mSnackBar.isShown()) {

            // wait 300 ms to dismiss SnackBar
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A false flag spares this Snackbar once and resets the flag to true, so the
                    // next request dismisses normally.
                    if (isSnackBarDismiss()) {
                        mSnackBar.dismiss();
                    } else {
                        setSnackBarDismiss(true);
                    }
                }
            }, 300);

        }
    }

    // create a bitmap from a vector drawable
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Bitmap getBitmap(VectorDrawable vectorDrawable) {
        // Draws the vector at its intrinsic size onto a new ARGB_8888 bitmap; @TargetApi marks
        // that VectorDrawable needs API 21.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);

        return bitmap;
    }

    // create a bitmap from a drawable resource
    private static Bitmap getBitmap(Context context, int vectorDrawableResId) {
        Bitmap bitmap;
        // Bitmap drawables return their own bitmap, vector drawables are rendered by the overload
        // above, and any other type throws IllegalArgumentException.
        Drawable drawable = ContextCompat.getDrawable(context, vectorDrawableResId);
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            bitmap = getBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    //    get a circular bitmap
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // The output has the input's size, so a 200 by 100 bitmap gives an oval 200 wide and 100
        // tall; only a square input gives a true circle.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so that pixels outside the oval stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps the photo only where the oval was drawn, which crops it to that shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled, so callers must not draw or reuse it after this call.
        bitmap.recycle();

        return output;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_details, menu);

        String[] arrayTitleMain = mAdapterDataBase.fromCursorToArrayTitleMain();
//        if no title exists the isn't anything to copy
        if (arrayTitleMain.length == 0) {
            menu.findItem(R.id.menu_copy_details).setEnabled(false);
        }

        // Building the menu also sets the toolbar title, up indicator and subtitle for this
        // screen.
        updateActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is tested separately, and the superclass result is returned for every item,
        // including the ones handled here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_copy_details) {
            copyItem();

        }

        if (id == R.id.menu_delete_details) {
            deleteDetails();
        }

        if (id == R.id.menu_internet) {
            loadWeb();
        }

        return super.onOptionsItemSelected(item);
    }

    public void loadWeb() {
        // Searches for the subtitle shown on screen; for example "milk 2%" is encoded as
        // milk+2%25. If encoding throws, the raw text is appended.
        String query = mTextViewSubtitle.getText().toString();
        String url = "http://www.google.com/search?q=";
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + query));
        // startActivity throws ActivityNotFoundException when no app on the device handles the
        // view intent.
        startActivity(intent);
    }

    /**
     * With confirmation switched off the product is deleted at once; otherwise the dialog shows
     * the subtitle followed by a question mark, and only yes deletes.
     */
    protected void deleteDetails() {

//            get switch status from the shared preferences
        if (isSwitchDelete) {

            // The dialog is kept so onResume can show it again if it is no longer on show. Any
            // dismiss, including after "yes", clears it, so a closed dialog is not reopened.
            mAlertDialogDelete = new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.dialog_delete_title)
                    .setMessage(mSubtitle + "?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteConfirmed();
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
            deleteConfirmed();
        }
    }

    /**
     * The flag must be set before onBackPressed, because the main activity reads it while handling
     * back.
     */
    public void deleteConfirmed() {
//            received by the main activity onBackPressed method
        mainActivity.setDeleteDetails(true);
//            call the main onBackPressed method and remove the layout
        mainActivity.onBackPressed();
    }

    /**
     * Lets the user pick a list title and adds the current product to it with quantity "1", the
     * first entry of array_values, the resolved price and the catalog image path.
     */
    protected void copyItem() {
        //    get title main array from data base
        final String[] titles = mAdapterDataBase.fromCursorToArrayTitlePopup();

        AlertDialog.Builder alertDialogCopyItems = new AlertDialog.Builder(mainActivity, R.style.AlertDialog);
        alertDialogCopyItems.setTitle(R.string.dialog_copy_selected_items)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the index of the tapped row in the same titles array that was
                        // passed to setItems.
                        final String title = titles[which];
                        final String qty = "1";
                        final String value = getResources().getStringArray(R.array.array_values)[0];
                        // Here only an empty products price falls back to the items table; a "0"
                        // is kept as is. With no category (not in the catalog) the price is empty.
                        String priceSubTitle = mCategory == null ? "" : mAdapterDataBaseProducts.priceBySubtitle(mSubtitle, mCategory);
                        if (priceSubTitle.equals("")) {
                            priceSubTitle = mAdapterDataBase.priceBySubtitleItems(mSubtitle);
                        }
                        if (priceSubTitle.equals("")) {
                            priceSubTitle = "0";
                        }
                        final String price = priceSubTitle;
                        final String imagePath = mCategory == null ? null : mAdapterDataBaseProducts.imagePathBySubtitle(mSubtitle, mCategory);

                        //                        add selected subtitle to the data base
                        mAdapterDataBase.setTitle(title);
                        // The title is set on the adapter before the subtitle items are read, so
                        // the duplicate check below runs after that selection.
                        ArrayList<String> arraySubtitleItems = new ArrayList<>();
                        String[] listItemsSubtitle = mAdapterDataBase.fromCursorToArraySubtitleItems();
                        Collections.addAll(arraySubtitleItems, listItemsSubtitle);

                        for (String itemSubtitle : arraySubtitleItems) {
                            // Matching ignores case, so "Milk" already in the list blocks adding
                            // "milk"; the Snackbar reports this and nothing is inserted.
                            if (itemSubtitle.equalsIgnoreCase(mSubtitle)) {
                                String snackBarText = mSubtitle + getString(R.string.already_present) + getString(R.string.in_list) + " " + title;
                                snackBarShow(snackBarText, true, Snackbar.LENGTH_LONG);
                                return;
                            }
                        }

                        // Reached only when the loop found no match; the first and last arguments
                        // are passed as 0.
                        mAdapterDataBase.insertItems(0, title, mSubtitle, qty, value, price, imagePath, 0);

                        mAdapterDataBase.vacuumItems();

                        String snackBarText = mSubtitle + getString(R.string.added) + getString(R.string.to_list) + title;
                        snackBarShow(snackBarText, true, Snackbar.LENGTH_LONG);

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }

    /**
     * Hides the products autocomplete field if the products fragment still shows its input, then
     * schedules the toolbar check and sets the up arrow and the details title with no subtitle.
     */
    public void updateActionBar() {

//        check if the products fragment is visible and hide the input layouts
        if (mainActivity.mFragmentProducts != null && mainActivity.mFragmentProducts.isLayoutInputVisible()) {
            mainActivity.mAutoCompleteTextViewProducts.setVisibility(View.GONE);
        }

        toolbarBehaviorSwitch();
        mainActivity.setHomeAsUpIndicator(true);
        mainActivity.setTitle(getString(R.string.title_details));
        mainActivity.mToolBarMain.setSubtitle(null);
    }

    //    get bit map from assets
    private Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            // A missing asset throws IOException, which is caught so the method returns null and
            // the caller tries external storage; an undecodable stream also gives null.
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mSubtitle, mCategory and the delete dialog across
        // configuration changes. setHasOptionsMenu is required for onCreateOptionsMenu to be
        // called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The edit fab is shown each time the screen resumes and hidden again in onPause.
        mainActivity.mFabEdit.show();
        // show the delete dialog again if it was open and is no longer on show
        if (mAlertDialogDelete != null && !mAlertDialogDelete.isShowing()) {
            mAlertDialogDelete.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mainActivity.mFabEdit.hide();
        // A Snackbar stays up on pause when the last show request asked not to dismiss it.
        if (mSnackBar != null && mSnackBar.isShown() && isSnackBarDismiss) {
            mSnackBar.dismiss();
        }
    }
}

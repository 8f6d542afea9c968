/*
 * Hosts the app's screens in one container and routes all shared input to whichever screen is on
 * show. selectFragment swaps fragments by a string key and stores that key in currentFragment. The
 * drawer, the FABs, Back and the layouts' android:onClick handlers all switch on currentFragment
 * to reach the matching fragment field. The fragments hand state to each other through the getters
 * and setters here: list title, catalog category, subtitle of the opened row, the screen that
 * opened the details, the selection and list scroll states. The string and selection state survive
 * recreation through onSaveInstanceState and onCreate.
 */
package com.telrario.go2shop;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The one activity: it holds the toolbar, the inputs, the FABs and the drawer, shows each screen
 * as a fragment and keeps the state that the screens hand over to each other.
 */
public class MainActivity extends BaseActivity {

    /**
     * Bundle keys for the hand-over state. The Parcelable list states and isDeleteDetails are not
     * saved, so they last only as long as this activity instance.
     */
    private static final String STATE_FRAGMENT = "currentFragment";
    private static final String STATE_EDIT_RETURN = "editReturn";
    private static final String STATE_TITLE_ITEMS = "titleItems";
    private static final String STATE_CATEGORY = "category";
    private static final String STATE_SUBTITLE_ITEMS = "subtitleItems";
    private static final String STATE_BACK_STACK = "fragmentBackStack";
    private static final String STATE_SELECTED = "arraySelected";
    private static final String STATE_INPUT_PRODUCTS = "layoutInputVisibleFragmentProducts";

    /**
     * The views are package-private, so code in this package, such as the tests, reads them
     * directly.
     */
    Toolbar mToolBarMain;
    CoordinatorLayout mCoordinatorLayout;
    AppBarLayout mAppBarLayout;
    DrawerLayout mDrawerLayout;
    FloatingActionButton mFabCreate, mFabDelete, mFabCopy, mFabCopyItems, mFabAddCart, mFabRemoveCart,
            mFabPlus, mFabMinus, mFabEdit;
    TextInputLayout mTextInputLayoutMain, mTextInputLayoutItems;
    AutoCompleteTextView mAutoCompleteTextViewMain, mAutoCompleteTextViewItems, mAutoCompleteTextViewProducts;

    /**
     * The screens the dispatchers call. selectFragment sets them. After recreation only the field
     * of the restored screen is set again, so the others stay null until that screen is selected.
     */
    FragmentMain mFragmentMain;
    FragmentItems mFragmentItems;
    FragmentFavorite mFragmentFavorite;
    FragmentCatalog mFragmentCatalog;
    FragmentAllProducts mFragmentProducts;
    FragmentEdit mFragmentEdit;

    private ActionBarDrawerToggle mDrawerToggle;
    // The screen on show, and the one that opened the edit screen (details or products).
    private String currentFragment = "FragmentMain";
    private String editReturn = "FragmentDetails";
    /**
     * Default is empty, not null, so the string is never null on a fresh start.
     */
    private String titleItems = "";
    private String category = "food";
    private String subtitleItems;
    /**
     * Key of the screen that opened the details screen. returnFromDetails goes back to
     * FragmentItems or FragmentFavorite, and sends any other value, including the empty default,
     * to the products screen.
     */
    private String fragmentBackStack = "";
    /**
     * Set through setDeleteDetails and cleared by the first returnFromDetails that reads it.
     */
    private boolean isDeleteDetails;
    private boolean isLayoutInputVisibleFragmentProducts;
    /**
     * Keys of the selected rows of the screen on show. While it is not empty, Back unselects
     * instead of leaving. setArraySelected replaces the list by reference, and leaveScreen clears
     * it in place.
     */
    private ArrayList<String> mArraySelected = new ArrayList<>();
    private Parcelable stateMain, stateItems, stateFavorite;
    /**
     * One list state per category key, so each products category gets back its own scroll
     * position. A later save for the same category replaces the earlier one.
     */
    private final HashMap<String, Parcelable> stateProducts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_main);

        mToolBarMain = (Toolbar) findViewById(R.id.toolbar_main);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mFabCreate = (FloatingActionButton) findViewById(R.id.fab_create);
        mFabDelete = (FloatingActionButton) findViewById(R.id.fab_delete);
        mFabCopy = (FloatingActionButton) findViewById(R.id.fab_copy);
        mFabCopyItems = (FloatingActionButton) findViewById(R.id.fab_copy_items);
        mFabAddCart = (FloatingActionButton) findViewById(R.id.fab_add_cart);
        mFabRemoveCart = (FloatingActionButton) findViewById(R.id.fab_remove_cart);
        mFabPlus = (FloatingActionButton) findViewById(R.id.fab_plus);
        mFabMinus = (FloatingActionButton) findViewById(R.id.fab_minus);
        mFabEdit = (FloatingActionButton) findViewById(R.id.fab_edit);
        mTextInputLayoutMain = (TextInputLayout) findViewById(R.id.text_input_layout_main);
        mTextInputLayoutItems = (TextInputLayout) findViewById(R.id.text_input_layout_items);
        mAutoCompleteTextViewMain = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_view_main);
        mAutoCompleteTextViewItems = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_view_items);
        mAutoCompleteTextViewProducts = (AutoCompleteTextView) findViewById(R.id.auto_complete_text_view_products);

        // The toolbar must become the action bar before getSupportActionBar is called, or that
        // call returns null.
        setSupportActionBar(mToolBarMain);
        // The toolbar gets its up arrow before the toggle is made; the toggle keeps that arrow for
        // when its drawer indicator is off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolBarMain,
                R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();
        // With the up arrow shown, the toolbar's button acts as Back.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((NavigationView) findViewById(R.id.navigation_view)).setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                        // nav_lists and any other item keep the lists screen as the key.
                        String key = "FragmentMain";
                        if (item.getItemId() == R.id.nav_catalog) key = "FragmentCatalog";
                        if (item.getItemId() == R.id.nav_favorite) key = "FragmentFavorite";
                        if (item.getItemId() == R.id.nav_settings) key = "FragmentPreference";
                        // Choosing the screen already on show only closes the drawer.
                        if (!key.equals(currentFragment)) {
                            // leaveScreen reads currentFragment, so it must run before
                            // selectFragment overwrites that key.
                            leaveScreen();
                            selectFragment(key, false);
                        }
                        return true;
                    }
                });

        setFabListeners();

        if (savedInstanceState == null) {
            // The first open of the products database at start upgrades an older one, behind its
            // progress dialog, before any screen reads it.
            AdapterDataBaseProducts adapterDataBaseProducts = new AdapterDataBaseProducts(this);
            adapterDataBaseProducts.open();
            adapterDataBaseProducts.close();
            // The flag must be true because currentFragment already starts as "FragmentMain".
            // Without it, the early return in selectFragment would show no screen at all.
            selectFragment("FragmentMain", true);
        } else {
            // The saved keys are restored first, because the tag lookup below needs
            // currentFragment.
            currentFragment = savedInstanceState.getString(STATE_FRAGMENT);
            editReturn = savedInstanceState.getString(STATE_EDIT_RETURN);
            titleItems = savedInstanceState.getString(STATE_TITLE_ITEMS);
            category = savedInstanceState.getString(STATE_CATEGORY);
            subtitleItems = savedInstanceState.getString(STATE_SUBTITLE_ITEMS);
            fragmentBackStack = savedInstanceState.getString(STATE_BACK_STACK);
            mArraySelected = savedInstanceState.getStringArrayList(STATE_SELECTED);
            isLayoutInputVisibleFragmentProducts = savedInstanceState.getBoolean(STATE_INPUT_PRODUCTS);
            // The fragment manager re-adds the last fragment under the tag that selectFragment
            // gave it. Only the field matching its type is set again. Details and preference
            // screens have no field.
            Fragment fragment = getFragmentManager().findFragmentByTag(currentFragment);
            if (fragment instanceof FragmentMain) mFragmentMain = (FragmentMain) fragment;
            if (fragment instanceof FragmentItems) mFragmentItems = (FragmentItems) fragment;
            if (fragment instanceof FragmentFavorite) mFragmentFavorite = (FragmentFavorite) fragment;
            if (fragment instanceof FragmentCatalog) mFragmentCatalog = (FragmentCatalog) fragment;
            if (fragment instanceof FragmentAllProducts) mFragmentProducts = (FragmentAllProducts) fragment;
            if (fragment instanceof FragmentEdit) mFragmentEdit = (FragmentEdit) fragment;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass saves the fragment manager's state, which onCreate's tag lookup relies
        // on.
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FRAGMENT, currentFragment);
        outState.putString(STATE_EDIT_RETURN, editReturn);
        outState.putString(STATE_TITLE_ITEMS, titleItems);
        outState.putString(STATE_CATEGORY, category);
        outState.putString(STATE_SUBTITLE_ITEMS, subtitleItems);
        outState.putString(STATE_BACK_STACK, fragmentBackStack);
        outState.putStringArrayList(STATE_SELECTED, mArraySelected);
        outState.putBoolean(STATE_INPUT_PRODUCTS, isLayoutInputVisibleFragmentProducts);
    }

    // The FABs act on the screen on show.
    private void setFabListeners() {
        // The create FAB does nothing on any screen other than lists, items or products.
        mFabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.equals("FragmentMain")) mFragmentMain.showLayoutInput();
                else if (currentFragment.equals("FragmentItems")) mFragmentItems.showLayoutInput();
                else if (currentFragment.equals("FragmentProducts")) mFragmentProducts.showSearchLayout();
            }
        });
        mFabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.equals("FragmentMain")) mFragmentMain.deleteSelectedDialogInterface();
                else if (currentFragment.equals("FragmentItems")) mFragmentItems.deleteSelectedDialogInterface();
                else if (currentFragment.equals("FragmentFavorite")) mFragmentFavorite.deleteSelectedDialogInterface();
                else if (currentFragment.equals("FragmentProducts")) mFragmentProducts.deleteSelectedDialogInterface();
            }
        });
        mFabCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.equals("FragmentFavorite")) mFragmentFavorite.copySelectedDialogInterface();
                else if (currentFragment.equals("FragmentProducts")) mFragmentProducts.copySelectedDialogInterface();
            }
        });
        // These item-only FABs call mFragmentItems without checking the screen. selectFragment
        // hides all FABs on every screen change.
        mFabCopyItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentItems.copySelectedDialogInterface();
            }
        });
        mFabAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentItems.strikeSelected();
            }
        });
        mFabRemoveCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentItems.unStrikeSelected();
            }
        });
        mFabPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentItems.onClickFabPlus();
            }
        });
        mFabMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentItems.onClickFabMinus();
            }
        });
        mFabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectFragment records the screen on show in editReturn before switching.
                selectFragment("FragmentEdit", false);
            }
        });
    }

    /**
     * Shows the screen named by the key. Screens that load their rows only once get a new instance
     * each time; flag rebuilds the screen even when it is already on show.
     */
    void selectFragment(String fragmentKey, boolean flag) {
        // Returns early when the key is already on show and flag is false, so no transaction runs.
        // For example, key "FragmentItems" while on items returns at once.
        if (!flag && fragmentKey.equals(currentFragment)) {
            return;
        }
        Fragment fragment;
        switch (fragmentKey) {
            // A new instance each time, so the items screen loads its rows again.
            case "FragmentItems":
                fragment = mFragmentItems = new FragmentItems();
                break;
            case "FragmentFavorite":
                fragment = mFragmentFavorite = new FragmentFavorite();
                break;
            case "FragmentCatalog":
                // The catalog and lists screens are kept and reused.
                if (mFragmentCatalog == null) mFragmentCatalog = new FragmentCatalog();
                fragment = mFragmentCatalog;
                break;
            case "FragmentProducts":
                fragment = mFragmentProducts = new FragmentAllProducts();
                break;
            case "FragmentDetails":
                // The subtitle is handed over before the commit, so the details screen has it when
                // it builds its view.
                FragmentDetails fragmentDetails = new FragmentDetails();
                fragmentDetails.setSubTitle(getSubtitleItems());
                fragment = fragmentDetails;
                break;
            case "FragmentEdit":
                // This must run before currentFragment is overwritten below, or editReturn would
                // become "FragmentEdit".
                editReturn = currentFragment;
                fragment = mFragmentEdit = new FragmentEdit();
                break;
            case "FragmentPreference":
                fragment = new FragmentPreference();
                break;
            default:
                // Unknown keys become "FragmentMain". This keeps the tag, currentFragment and the
                // restore lookup in step.
                fragmentKey = "FragmentMain";
                if (mFragmentMain == null) mFragmentMain = new FragmentMain();
                fragment = mFragmentMain;
        }
        // Each screen shows its own FABs again.
        mFabCreate.hide();
        mFabDelete.hide();
        mFabCopy.hide();
        mFabCopyItems.hide();
        mFabAddCart.hide();
        mFabRemoveCart.hide();
        mFabPlus.hide();
        mFabMinus.hide();
        mFabEdit.hide();
        // Set before the commit. The commit runs later, so dispatchers already route to the new
        // screen while the old view may still be shown.
        currentFragment = fragmentKey;
        // The key is used as the tag, which onCreate uses to find the fragment after recreation.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragmentKey).commit();
    }

    // Closes the input of the screen on show and clears its selection before a drawer move.
    private void leaveScreen() {
        // Both the name input and the quantity/price input count as open.
        if (currentFragment.equals("FragmentItems")
                && (mFragmentItems.isLayoutInputVisible || mFragmentItems.isLayoutInputQtyPriceVisible)) {
            mFragmentItems.hideLayoutInput();
        }
        if (currentFragment.equals("FragmentProducts") && mFragmentProducts.isLayoutInputVisible()) {
            mFragmentProducts.hideSearchLayout();
        }
        // The selection belongs to the screen being left, so it is emptied rather than carried
        // over.
        mArraySelected.clear();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back before any screen does.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // On each list screen, Back goes in order: close the open input, then clear the selection,
        // then leave the screen.
        switch (currentFragment) {
            case "FragmentMain":
                if (mFragmentMain.isLayoutInputVisible) {
                    mFragmentMain.hideLayoutInput();
                    // Hiding the input changes the toolbar, so the action bar is refreshed.
                    mFragmentMain.updateActionBar();
                } else if (!mArraySelected.isEmpty()) {
                    mFragmentMain.unSelectAll();
                } else {
                    // Only the lists screen hands Back to the superclass.
                    super.onBackPressed();
                }
                break;
            case "FragmentItems":
                if (mFragmentItems.isLayoutInputVisible || mFragmentItems.isLayoutInputQtyPriceVisible) {
                    mFragmentItems.hideLayoutInput();
                } else if (!mArraySelected.isEmpty()) {
                    mFragmentItems.unSelectAll();
                } else {
                    selectFragment("FragmentMain", false);
                }
                break;
            case "FragmentProducts":
                if (mFragmentProducts.isLayoutInputVisible()) {
                    mFragmentProducts.hideSearchLayout();
                    // hideSearchLayout does not bring back the search fab that showSearchLayout hid.
                    mFabCreate.show();
                } else if (!mArraySelected.isEmpty()) {
                    mFragmentProducts.unSelectAll();
                } else {
                    // Products are opened from the catalog, so Back returns there.
                    selectFragment("FragmentCatalog", false);
                }
                break;
            case "FragmentFavorite":
                if (!mArraySelected.isEmpty()) {
                    mFragmentFavorite.unSelectAll();
                } else {
                    selectFragment("FragmentMain", false);
                }
                break;
            case "FragmentDetails":
                returnFromDetails();
                break;
            case "FragmentEdit":
                // Delay 0 still posts the hide, so it runs after this call returns. Focus is kept.
                hideSoftInput(false, 0);
                // Returns to the screen recorded when the edit screen opened, either details or
                // products.
                selectFragment(editReturn, false);
                break;
            default:
                // The catalog and the preference screen both return to lists.
                selectFragment("FragmentMain", false);
        }
    }

    /**
     * Goes back to the screen that opened the details. After a delete there, that screen removes
     * the row once its view and menu are made.
     */
    private void returnFromDetails() {
        // Read before selectFragment, which does not change this field.
        final String origin = getFragmentBackStack();
        switch (origin) {
            case "FragmentItems":
            case "FragmentFavorite":
                selectFragment(origin, false);
                break;
            default:
                selectFragment("FragmentProducts", false);
        }
        // Cleared first, so a later return from details does not delete again.
        if (isDeleteDetails) {
            isDeleteDetails = false;
            // Captured now so the delayed task deletes the row that was shown in details.
            final String subtitle = getSubtitleItems();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, so the delete goes to whichever screen is on
                    // show at that moment. If none of these three is on show, nothing is deleted.
                    if (currentFragment.equals("FragmentItems")) mFragmentItems.deleteDetails(subtitle);
                    else if (currentFragment.equals("FragmentFavorite")) mFragmentFavorite.deleteDetails(subtitle);
                    else if (currentFragment.equals("FragmentProducts")) mFragmentProducts.deleteDetails(subtitle);
                }
            }, 300);
        }
    }

    // Row clicks from the layouts' android:onClick, passed to the screen on show. A click may
    // change the screen, so each goes to one screen only.
    public void onClickCardView(View view) {
        // Only the catalog takes card taps without taking select or popup taps. Any other screen
        // ignores the tap.
        switch (currentFragment) {
            case "FragmentMain":
                mFragmentMain.onClickCardView(view);
                break;
            case "FragmentItems":
                mFragmentItems.onClickCardView(view);
                break;
            case "FragmentFavorite":
                mFragmentFavorite.onClickCardView(view);
                break;
            case "FragmentCatalog":
                mFragmentCatalog.onClickCardView(view);
                break;
            case "FragmentProducts":
                mFragmentProducts.onClickCardView(view);
        }
    }

    public void onClickSelect(View view) {
        switch (currentFragment) {
            case "FragmentMain":
                mFragmentMain.onClickSelect(view);
                break;
            case "FragmentItems":
                mFragmentItems.onClickSelect(view);
                break;
            case "FragmentFavorite":
                mFragmentFavorite.onClickSelect(view);
                break;
            case "FragmentProducts":
                mFragmentProducts.onClickSelect(view);
        }
    }

    /**
     * The products screen uses its own popup entry point.
     */
    public void showPopup(View view) {
        switch (currentFragment) {
            case "FragmentMain":
                mFragmentMain.showPopup(view);
                break;
            case "FragmentItems":
                mFragmentItems.showPopup(view);
                break;
            case "FragmentFavorite":
                mFragmentFavorite.showPopup(view);
                break;
            case "FragmentProducts":
                mFragmentProducts.showPopupDialogInterface(view);
        }
    }

    /**
     * The view is ignored. This handler is set only in the edit screen's layout, where
     * mFragmentEdit was set when that screen opened.
     */
    public void onClickImageViewDialog(View view) {
        mFragmentEdit.onClickImageViewDialog();
    }

    /**
     * true shows the up arrow, false the drawer indicator.
     */
    void setHomeAsUpIndicator(boolean homeAsUp) {
        // With the drawer indicator off, the toggle shows the up arrow enabled in onCreate, and
        // its click listener sends Back.
        mDrawerToggle.setDrawerIndicatorEnabled(!homeAsUp);
    }

    /**
     * true lets the toolbar scroll away with the content; false keeps it in place and shown.
     */
    void toolbarBehaviorSwitch(boolean scroll) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolBarMain.getLayoutParams();
        // SCROLL with ENTER_ALWAYS hides the toolbar on scroll down and shows it on any scroll up.
        // Flags of 0 pin it.
        params.setScrollFlags(scroll ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
        mToolBarMain.setLayoutParams(params);
        if (!scroll) {
            // Pinning alone would leave a toolbar that has scrolled away still hidden, so it is
            // expanded again.
            mAppBarLayout.setExpanded(true);
        }
    }

    /**
     * Focuses the view and shows the keyboard once the view is revealed; forced for the list and
     * item name inputs.
     */
    void showSoftInput(final EditText view, final boolean flag) {
        // The 100 ms delay lets the view be laid out and shown before it can take focus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT may be ignored by the input method. SHOW_FORCED keeps the keyboard
                // up even after the user's own actions.
                imm.showSoftInput(view, flag ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Hides the keyboard after delay ms; flag also clears the focus of a view that is closing.
     */
    void hideSoftInput(final boolean flag, int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The focus is read when the task runs. If nothing is focused, nothing is hidden.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (flag) {
                        view.clearFocus();
                    }
                }
            }
        }, delay);
    }

    void lockScreenOrientation() {
        // Locks to the orientation in effect now, so the screen does not rotate.
        // unlockScreenOrientation undoes this.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    void unlockScreenOrientation() {
        // Hands orientation back to the system's default choice.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    void setDeleteDetails(boolean deleteDetails) {
        isDeleteDetails = deleteDetails;
    }

    void setFragmentBackStack(String fragmentBackStack) {
        this.fragmentBackStack = fragmentBackStack;
    }

    String getFragmentBackStack() {
        return fragmentBackStack;
    }

    void setTitleItems(String titleItems) {
        this.titleItems = titleItems;
    }

    String getTitleItems() {
        return titleItems;
    }

    String getTitleMain() {
        return getString(R.string.title_favorite);
    }

    /**
     * Takes the localized catalog title and keeps the category key of its table.
     */
    void setCategory(String title) {
        // Any title that matches none of the checks keeps the food key. For example, the
        // title_pets string becomes category_pets, which names the products table to read.
        category = getString(R.string.category_food);
        if (title.equals(getString(R.string.title_household))) category = getString(R.string.category_household);
        if (title.equals(getString(R.string.title_hygiene))) category = getString(R.string.category_hygiene);
        if (title.equals(getString(R.string.title_kids))) category = getString(R.string.category_kids);
        if (title.equals(getString(R.string.title_pharmacy))) category = getString(R.string.category_pharmacy);
        if (title.equals(getString(R.string.title_pets))) category = getString(R.string.category_pets);
        if (title.equals(getString(R.string.title_other))) category = getString(R.string.category_other);
    }

    String getCategory() {
        return category;
    }

    void setSubtitleItems(String subtitleItems) {
        this.subtitleItems = subtitleItems;
    }

    String getSubtitleItems() {
        return subtitleItems;
    }

    void setStateMain(Parcelable state) {
        stateMain = state;
    }

    Parcelable getStateMain() {
        return stateMain;
    }

    void setStateItems(Parcelable state) {
        stateItems = state;
    }

    Parcelable getStateItems() {
        return stateItems;
    }

    void setStateFavorite(Parcelable state) {
        stateFavorite = state;
    }

    Parcelable getStateFavorite() {
        return stateFavorite;
    }

    void setStateProducts(Parcelable state, String category) {
        // Keyed by category key, so each category of the products screen keeps its own state.
        stateProducts.put(category, state);
    }

    Parcelable getStateProducts(String category) {
        return stateProducts.get(category);
    }

    void setArraySelected(ArrayList<String> arraySelected) {
        // Stores the caller's list itself, so later changes on either side are seen by both and
        // saved in onSaveInstanceState.
        mArraySelected = arraySelected;
    }

    ArrayList<String> getArraySelected() {
        return mArraySelected;
    }

    void setLayoutInputVisibleFragmentProducts(boolean visible) {
        isLayoutInputVisibleFragmentProducts = visible;
    }

    boolean isLayoutInputVisibleFragmentProducts() {
        return isLayoutInputVisibleFragmentProducts;
    }
}

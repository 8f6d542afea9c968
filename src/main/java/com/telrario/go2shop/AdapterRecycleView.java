/*
 * Feeds a RecyclerView for six screens: main categories, main items, important items, catalog, all
 * products and the product-edit image grid. Each behavior is chosen by which fragment reference
 * the constructor set. Rows are bound straight from the owning fragment's public lists of titles,
 * subtitles, quantities, prices and selections. Images come through the two database adapters,
 * asset files and external storage, and are shown cropped to a circle or as a first-letter
 * placeholder. Drag and swipe callbacks are forwarded to the same fragment for reordering and
 * deletion. Currency, the quantity and price switches and text size are read only in the
 * constructors, and the favorite markers and main composite images are precomputed into maps
 * refreshed only by their update methods.
 */
package com.telrario.go2shop;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/*Current adapter for current Recycle View*/
class AdapterRecycleView extends RecyclerView.Adapter<AdapterRecycleView.ItemViewHolder> implements ItemTouchHelperAdapter {
	/**
	 * Normally only one of the six fragment fields is non-null, and every method dispatches on
	 * which ones are set, so the constructor that ran decides layout, item count and bind logic.
	 */
	private Context mContext;
	private FragmentMain mFragmentMain;
	private FragmentItems mFragmentItems;
	private FragmentFavorite mFragmentFavorite;
	private FragmentCatalog mFragmentCatalog;
	private FragmentAllProducts mFragmentProducts;
	private FragmentEdit mFragmentEdit;
	private ArrayList<String> mArrayUrls;
	/**
	 * Holds the row most recently inflated by onCreateViewHolder; it only hands that view to the
	 * new holder.
	 */
	private View mView = null;     //default view
	/**
	 * Text size code from 1 to 4; it stays 2 when the stored preference is none of "1" to "4".
	 */
	private int mTextSize = 2;     //default text size
	private int mTextSizeTitle;
	private int mTextSizeQtyAndPrice;
	private int mTextSizePriceCalc;
	/**
	 * Keyed by category title and filled by updateAllBitmapsMain; values are circle-cropped
	 * composites, or null when the title has no item images.
	 */
	private HashMap<String, Bitmap> mMapTitleBitmapMain = new HashMap<>();//bitmaps in Main fragment
	/**
	 * Used as a set, since binding checks only key presence; updateAllFavoriteIcons and
	 * updateOneFavoriteIcon add entries and only the latter removes them.
	 */
	private HashMap<String, Boolean> mMapSubtitleIsFavorite = new HashMap<>();//favorite icons in Main Items and All Products fragments
	private AdapterDataBase mAdapterDataBase;
	private AdapterDataBaseProducts mAdapterDataBaseProducts;
	/**
	 * Static, so every adapter instance shares it and it holds the activity of whichever adapter
	 * set it last; catalog binding reads strings and drawables through it.
	 */
	private static MainActivity mainActivity;
	/**
	 * Boxed flags filled by setTextSize and unboxed during binding, so any constructor whose rows
	 * read them must call setTextSize first.
	 */
	private Boolean isSwitchQty;
	private Boolean isSwitchPrice;
	/**
	 * Currency label appended after prices; it is "-1" when the preference was never stored.
	 */
	private String mCurrency;
	/**
	 * Category passed to the products table lookups for price and image path.
	 */
	private String mCategory;   //category in All Products fragment
	private static final String PACKAGE_NAME = "com.telrario.go2shop";
	/**
	 * Relative folder under the external storage root, searched for item images that are not
	 * bundled in the assets.
	 */
	private static final String MEDIA_STORAGE = "/Android/data/" + PACKAGE_NAME + "/media/";

	/*Adapter constructor for All Products*/
	AdapterRecycleView (Context context, FragmentAllProducts fragAllProducts, String category) {
		// The favorite scan reads the fragment's subtitle list, so that list must already be
		// filled when this constructor runs.
		mFragmentProducts = fragAllProducts;
		mContext = context;
		mCategory = category;
		mAdapterDataBase = new AdapterDataBase(mContext);
		mAdapterDataBaseProducts = new AdapterDataBaseProducts(mContext);
		mainActivity = (MainActivity) fragAllProducts.getActivity();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCurrency = preferences.getString("listPreferenceCurrency", "-1");
		updateAllFavoriteIcons();
		setTextSize();
	}

	/*Adapter constructor for Edit Product*/
	AdapterRecycleView (Context context, FragmentEdit fragmentEdit) {
		// Reads no preferences or text sizes because the grid branch of binding uses neither;
		// cells stay empty until setGridData supplies urls.
		mFragmentEdit = fragmentEdit;
		mContext = context;
		mAdapterDataBaseProducts = new AdapterDataBaseProducts(mContext);
	}

	/*Adapter constructor for Catalog*/
	AdapterRecycleView (Context context, FragmentCatalog fragmentCatalog) {
		mFragmentCatalog = fragmentCatalog;
		mContext = context;
		mAdapterDataBaseProducts = new AdapterDataBaseProducts(mContext);
		mainActivity = (MainActivity) fragmentCatalog.getActivity();
		// No currency is read here because catalog rows show no price.
		setTextSize();
	}

	/*Adapter constructor for Main Items, Important Items*/
	AdapterRecycleView (Context context, FragmentItems fragmentItems, FragmentFavorite fragmentFavorite) {
		mFragmentItems = fragmentItems;
		mFragmentFavorite = fragmentFavorite;
		mContext = context;
		mAdapterDataBase = new AdapterDataBase(mContext);
		mAdapterDataBaseProducts = new AdapterDataBaseProducts(mContext);
		// If both fragments are given, the favorite fragment's activity is kept, and later
		// dispatch treats the adapter as serving both screens.
		if (fragmentItems!=null) mainActivity = (MainActivity) fragmentItems.getActivity();
		if (fragmentFavorite!=null) mainActivity = (MainActivity) fragmentFavorite.getActivity();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCurrency = preferences.getString("listPreferenceCurrency", "-1");
		updateAllFavoriteIcons();
		setTextSize();
	}

	/*Adapter constructor for Main Categories*/
	AdapterRecycleView (Context context, FragmentMain fragmentMain) {
		mFragmentMain = fragmentMain;
		mContext = context;
		mainActivity = (MainActivity) fragmentMain.getActivity();
		mAdapterDataBase = new AdapterDataBase(mContext);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCurrency = preferences.getString("listPreferenceCurrency", "-1");
		// Composite bitmaps are built once here from the fragment's current titles; later title
		// changes need another updateAllBitmapsMain call.
		updateAllBitmapsMain();
		setTextSize();
	}

	/*Get layout*/
	@Override
	public ItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		// The checks run in order without else, so the last matching layout wins; with both the
		// items and favorite fragments set, the favorite row layout is used.
		if (mFragmentMain != null) mView = LayoutInflater.from(parent.getContext())
														 .inflate(R.layout.row_layout_main, parent, false);
		if (mFragmentItems != null) mView = LayoutInflater.from(parent.getContext())
														  .inflate(R.layout.row_layout_items, parent,
																   false);
		if (mFragmentFavorite != null) mView = LayoutInflater.from(parent.getContext())
															 .inflate(R.layout.row_layout_favorite,
																	  parent, false);
		if (mFragmentCatalog != null) mView = LayoutInflater.from(parent.getContext())
															.inflate(R.layout.row_layout_catalog, parent,
																	 false);
		if (mFragmentProducts != null) mView = LayoutInflater.from(parent.getContext())
															 .inflate(R.layout.row_layout_products,
																	  parent, false);
		if (mFragmentEdit != null) mView = LayoutInflater.from(parent.getContext())
														 .inflate(R.layout.row_layout_grid_view, parent,
																  false);
		return new ItemViewHolder(mView);
	}

	/*Set content in ViewHolder*/
	@Override
	public void onBindViewHolder (ItemViewHolder holder, int pos) {
		// Uses the holder's current adapter position rather than the bind argument, and keeps it
		// final so the grid click listener below can capture it.
		final int position = holder.getAdapterPosition();
		Bitmap bMap = null;
		if (mFragmentMain != null) {
			holder.textViewTitleSubtitle.setTextSize(mTextSizeTitle);
			holder.textViewQty.setTextSize(mTextSizeQtyAndPrice);
			holder.textViewPrice.setTextSize(mTextSizeQtyAndPrice);
			String title = mFragmentMain.mArrayTitle.get(position);
			String qty = mFragmentMain.mArrayQty.get(position);
			String price = mFragmentMain.mArrayPrice.get(position);
			// Bitmaps come from the map built at construction, so binding main rows does no
			// database or file work.
			bMap = mMapTitleBitmapMain.get(title);
			holder.textViewTitleSubtitle.setText(title);
			if (bMap != null) {
				holder.textViewImageView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setImageBitmap(bMap);
			} else {
				holder.imageView.setVisibility(View.GONE);
				holder.textViewImageView.setVisibility(View.VISIBLE);
				// Without a bitmap, the first character of the title stands in for the image.
				holder.textViewImageView.setText(title.substring(0, 1));
			}
			holder.textViewQty.setText(String.format("%s%s", mContext.getString(R.string.qty), qty));
			// Hiding the price view sets no text; a missing price is shown as 0 followed by the
			// currency.
			if (!isSwitchPrice) {
				holder.textViewPrice.setVisibility(View.INVISIBLE);
			} else {
				if (price == null) price = "0";
				holder.textViewPrice.setText(String.format("%s %s", price, mCurrency));
			}
			// Selected rows dim the image to 20% opacity and show the green check; unselected rows
			// are reset explicitly because holders are recycled from other positions.
			if (mFragmentMain.mArraySelected.contains(title)) {
				holder.imageView.setAlpha(0.2f);
				holder.textViewImageView.setAlpha(0.2f);
				holder.imageButtonCheck.setImageResource(R.drawable.ic_done_green_24dp);
			} else {
				holder.imageButtonCheck.setImageResource(R.drawable.ic_image_button_transparent);
				holder.imageView.setAlpha(1.0f);
				holder.textViewImageView.setAlpha(1.0f);
			}
		}

		/*Set texts, number of items and price and its calculation in Main Items and Important Items fragments*/
		if (mFragmentItems != null || mFragmentFavorite != null) {
			String subtitle = null;
			String qty = null;
			String value = null;
			String price = null;
			// Only the Main Items list supplies strike values, so important items always keep
			// strike 0.
			int strike = 0;
			String imagePathStore = null;
			holder.textViewTitleSubtitle.setTextSize(mTextSizeTitle);
			holder.textViewQty.setTextSize(mTextSizeQtyAndPrice);
			holder.textViewPrice.setTextSize(mTextSizeQtyAndPrice);
			holder.textViewPriceCalc.setTextSize(mTextSizePriceCalc);

			/*Set texts in Main Items fragment*/
			if (mFragmentItems != null) {
				subtitle = mFragmentItems.mArraySubtitle.get(position);
				qty = mFragmentItems.mArrayQty.get(position);
				value = mFragmentItems.mArrayValue.get(position);
				price = mFragmentItems.mArrayPrice.get(position);
				strike = mFragmentItems.mArrayStrike.get(position);
				imagePathStore = mAdapterDataBase.imagePathBySubtitleItems(subtitle);
			}

			/*Set texts in Important Items fragment*/
			if (mFragmentFavorite != null) {
				subtitle = mFragmentFavorite.mArraySubtitle.get(position);
				qty = mFragmentFavorite.mArrayQty.get(position);
				value = mFragmentFavorite.mArrayValue.get(position);
				price = mFragmentFavorite.mArrayPrice.get(position);
				imagePathStore = mAdapterDataBase.imagePathBySubtitleFavorite(subtitle);
			}

			/*Obtain image if exist and crop it round, otherwise paint image with first letter in title*/
			if ("".equals(imagePathStore)) imagePathStore = null;// if in database it's like "" it makes null
			// Lookup tries three sources in turn: the bundled asset media/<path>, the same path
			// under the external media folder, then the product table's image path for this
			// subtitle. A hit in the third source is written back to the items or favorites table,
			// so the next bind finds that asset at the first step. The chain runs only when the
			// row has a stored path at all.
			if (imagePathStore != null) {
				bMap = getBitmapFromAsset(mContext, "media/" + imagePathStore);
				if (bMap == null) {
					String filepath = Environment.getExternalStorageDirectory().toString();
					File imgFile = new File(filepath + MEDIA_STORAGE + imagePathStore);
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					if (myBitmap != null) bMap = myBitmap;
				}
				if (bMap == null) {          //obtain image from product if it doesn't exist in items
					String productCategory = mAdapterDataBaseProducts.categoryBySubtitle(subtitle);
					imagePathStore = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, productCategory);
					Bitmap loadedBitmap = getBitmapFromAsset(mContext, "media/" + imagePathStore);
					if (loadedBitmap != null) {
						bMap = loadedBitmap;
						if (mFragmentItems != null) {
							mAdapterDataBase.updateImagePathBySubtitleItems(subtitle, imagePathStore);
						}
						if (mFragmentFavorite != null) {
							mAdapterDataBase.updateImagePathBySubtitleFavorite(subtitle, imagePathStore);
						}
					}
				}
			}
			// Any found image is cropped to a circle; otherwise the first letter of the subtitle
			// replaces it.
			if (bMap != null) {
				bMap = getCircleBitmap(bMap);
				holder.textViewImageView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setImageBitmap(bMap);
			} else {
				holder.imageView.setVisibility(View.GONE);
				holder.textViewImageView.setVisibility(View.VISIBLE);
				if (subtitle != null) holder.textViewImageView.setText(subtitle.substring(0, 1));
			}
			holder.textViewTitleSubtitle.setText(subtitle);
			// With quantity display off, the quantity and unit price are hidden together, even
			// when the price switch is on.
			if (!isSwitchQty) {
				holder.textViewQty.setVisibility(View.INVISIBLE);
				holder.textViewPrice.setVisibility(View.INVISIBLE);
			} else {
				holder.textViewQty.setText(String.format("%s %s", qty, value));
			}
			if (!isSwitchPrice) {
				holder.textViewPrice.setVisibility(View.INVISIBLE);
				holder.textViewPriceCalc.setVisibility(View.INVISIBLE);
			} else {
				holder.textViewPrice.setText(String.format("%s %s", price, mCurrency));
				// The line total is price times quantity, rounded half up to two decimals and then
				// stripped of trailing zeros and a bare point. For price "2" and qty "3" this
				// gives 6.0, formatted "6.0", then "6." and finally "6"; price "1.25" with qty "3"
				// gives 3.75 and stays "3.75". Both strings must parse as numbers.
				double dPriceCalc = Double.valueOf(price) * Double.valueOf(qty);
				String stringPriceCalc = String.valueOf(
						   new BigDecimal(dPriceCalc).setScale(2, RoundingMode.HALF_UP)
													 .doubleValue());
				// The zero pattern stops at the decimal point, so "100.0" becomes "100." and then
				// "100", keeping the zeros of the whole part.
				if (stringPriceCalc.contains(".")) {
					stringPriceCalc = stringPriceCalc.replaceAll("0*$", "").replaceAll("\\.$", "");
				}
				holder.textViewPriceCalc.setText(String.format("%s %s", stringPriceCalc, mCurrency));
			}

			/*Strike out all text, paint zero alpha and red check image in striked out items*/
			if (strike == 1) {
				holder.textViewTitleSubtitle.setPaintFlags(holder.textViewTitleSubtitle.getPaintFlags()
														   | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.textViewTitleSubtitle.setTextColor(getColor(mContext, R.color.textColorRed));
				holder.textViewQty.setTextColor(getColor(mContext, R.color.textColorRed));
				holder.textViewPrice.setTextColor(getColor(mContext, R.color.textColorRed));
				holder.textViewPriceCalc.setTextColor(getColor(mContext, R.color.textColorRed));
				holder.imageView.setAlpha(0.2f);
				holder.textViewImageView.setAlpha(0.2f);
				holder.imageButtonCheck.setImageResource(R.drawable.ic_done_red_24dp);
			} else {
				holder.textViewTitleSubtitle.setPaintFlags(holder.textViewTitleSubtitle.getPaintFlags()
														   & (~Paint.STRIKE_THRU_TEXT_FLAG));
				holder.textViewTitleSubtitle.setTextColor(Color.BLACK);
				holder.textViewQty.setTextColor(Color.GRAY);
				holder.textViewPrice.setTextColor(Color.GRAY);
				holder.textViewPriceCalc.setTextColor(Color.BLACK);
				holder.imageView.setAlpha(1.0f);
				holder.textViewImageView.setAlpha(1.0f);
				holder.imageButtonCheck.setImageResource(R.drawable.ic_image_button_transparent);
			}

			/*In Main Items fragment show favorite icon and, if selected, paint zero alpha and check image*/
			if (mFragmentItems != null) {
				// The star reflects the favorite map as of its last update, not a fresh database
				// read.
				if (mMapSubtitleIsFavorite.containsKey(subtitle)) {
					holder.imageViewFavorite.setVisibility(View.VISIBLE);
				} else {
					holder.imageViewFavorite.setVisibility(View.INVISIBLE);
				}
				// Selection overrides strike with a green check, while an unselected struck row
				// keeps the red check and dimming set above because of the strike test here.
				if (mFragmentItems.mArraySelected.contains(subtitle)) {
					holder.imageView.setAlpha(0.2f);
					holder.textViewImageView.setAlpha(0.2f);
					holder.imageButtonCheck.setImageResource(R.drawable.ic_done_green_24dp);
				} else if (strike!=1){
					holder.imageView.setAlpha(1.0f);
					holder.textViewImageView.setAlpha(1.0f);
					holder.imageButtonCheck.setImageResource(R.drawable.ic_image_button_transparent);
				}
			}

			/*If selected items in Important Items fragment, paint zero alpha and check image*/
			if (mFragmentFavorite != null) {
				if (mFragmentFavorite.mArraySelected.contains(subtitle)) {
					holder.imageView.setAlpha(0.2f);
					holder.textViewImageView.setAlpha(0.2f);
					holder.imageButtonCheck.setImageResource(R.drawable.ic_done_green_24dp);
				} else {
					holder.imageView.setAlpha(1.0f);
					holder.textViewImageView.setAlpha(1.0f);
					holder.imageButtonCheck.setImageResource(R.drawable.ic_image_button_transparent);
				}
			}
		}

		/*Set titles, products list and icons in Catalog fragment*/
		if (mFragmentCatalog != null) {
			holder.textViewTitleSubtitle.setTextSize(mTextSizeTitle);
			holder.textViewQty.setTextSize(mTextSizeQtyAndPrice);
			// Sizes 1 and 2 allow two lines for the product summary, and sizes 3 and 4 allow one;
			// any other value leaves the layout's line count.
			if (mTextSize==1) holder.textViewQty.setLines(2);
			else if (mTextSize==2) holder.textViewQty.setLines(2);
			else if (mTextSize==3) holder.textViewQty.setLines(1);
			else if (mTextSize==4) holder.textViewQty.setLines(1);
			String title = mFragmentCatalog.mArrayTitle.get(position);
			holder.textViewTitleSubtitle.setText(title);
			ArrayList<String> arraySubtitleCatalog = new ArrayList<>();
			// Maps the localized section title to its category key; a title matching none of them
			// falls back to the food category.
			String category = mainActivity.getString(R.string.category_food); //food category by default
			if (title.equals(mContext.getString(R.string.title_food)))
				category = mainActivity.getString(R.string.category_food);
			if (title.equals(mContext.getString(R.string.title_household)))
				category = mainActivity.getString(R.string.category_household);
			if (title.equals(mContext.getString(R.string.title_hygiene)))
				category = mainActivity.getString(R.string.category_hygiene);
			if (title.equals(mContext.getString(R.string.title_kids)))
				category = mainActivity.getString(R.string.category_kids);
			if (title.equals(mContext.getString(R.string.title_pharmacy)))
				category = mainActivity.getString(R.string.category_pharmacy);
			if (title.equals(mContext.getString(R.string.title_pets)))
				category = mainActivity.getString(R.string.category_pets);
			if (title.equals(mContext.getString(R.string.title_other)))
				category = mainActivity.getString(R.string.category_other);
			// The category's product subtitles are joined with commas, or replaced by the
			// empty-list message when the category has none.
			Collections.addAll(arraySubtitleCatalog, mAdapterDataBaseProducts.fromCursorToArraySubtitleCatalog(category));
			StringBuilder sbCat = new StringBuilder();
			if (arraySubtitleCatalog.isEmpty()) {
				sbCat.append(mContext.getString(R.string.empty_list))
					 .append(mContext.getString(R.string.empty_list_product));
			} else {
				for (String subtitleCatalog : arraySubtitleCatalog) {
					// The first element is recognized by reference identity with get(0), so it is
					// written without a leading separator.
					if (subtitleCatalog == arraySubtitleCatalog.get(0)) sbCat.append(subtitleCatalog);
					else sbCat.append(", ").append(subtitleCatalog);
				}
			}
			holder.textViewQty.setText(sbCat);
			// The section icon depends only on the title; see setBitmapCatalog.
			bMap = setBitmapCatalog(title);
			holder.imageView.setImageBitmap(bMap);
		}

		/*Set texts, price and images on All Products fragment*/
		if (mFragmentProducts != null) {
			holder.textViewTitleSubtitle.setTextSize(mTextSizeTitle);
			holder.textViewQty.setTextSize(mTextSizeQtyAndPrice);
			holder.textViewPrice.setTextSize(mTextSizeQtyAndPrice);
			String subtitle = mFragmentProducts.mArraySubtitle.get(position);
			holder.textViewTitleSubtitle.setText(subtitle);
			ArrayList<String> arrayTitles = new ArrayList<>();
			// Lists the main-category titles that contain this product; for distinct titles, each
			// pair is separated by a comma and none follows the last.
			Collections.addAll(arrayTitles, mAdapterDataBase.fromCursorToArrayTitlesBySubtitle(subtitle));
			StringBuilder sbTitle = new StringBuilder();
			for (String title : arrayTitles) {
				sbTitle.append(title);
				int i = arrayTitles.indexOf(title) + 1;
				if (i != arrayTitles.size()) {
					sbTitle.append(", ");
				}
			}
			holder.textViewQty.setText(sbTitle);
			// A missing or empty price from the products table is shown as 0.
			String price = mAdapterDataBaseProducts.priceBySubtitle(subtitle, mCategory);
			if (price == null || price.equals("")) price = "0";//if no price give 0 price

			/*If selected items in All Products fragment, paint zero alpha and check image*/
			if (mFragmentProducts.mArraySelected.contains(subtitle)) {
				holder.imageView.setAlpha(0.2f);
				holder.textViewImageView.setAlpha(0.2f);
				holder.imageButtonCheck.setImageResource(R.drawable.ic_done_green_24dp);
			} else {
				holder.imageView.setAlpha(1.0f);
				holder.textViewImageView.setAlpha(1.0f);
				holder.imageButtonCheck.setImageResource(R.drawable.ic_image_button_transparent);
			}
			// Unlike item rows, only the assets and the external media folder are searched here,
			// and nothing is written back.
			String imagePathStore = mAdapterDataBaseProducts.imagePathBySubtitle(subtitle, mCategory);
			if ("".equals(imagePathStore)) imagePathStore = null;// if in database it's like "" it makes null
			if (imagePathStore != null) {
				bMap = getBitmapFromAsset(mContext, "media/" + imagePathStore);
				if (bMap == null) {
					String filepath = Environment.getExternalStorageDirectory().toString();
					File imgFile = new File(filepath + MEDIA_STORAGE + imagePathStore);
					Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					if (myBitmap != null) bMap = myBitmap;
				}
			}
			if (bMap != null) {
				bMap = getCircleBitmap(bMap);
				holder.textViewImageView.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.imageView.setImageBitmap(bMap);
			} else {
				holder.imageView.setVisibility(View.GONE);
				holder.textViewImageView.setVisibility(View.VISIBLE);
				if (subtitle != null) holder.textViewImageView.setText(subtitle.substring(0, 1));
			}
			if (!isSwitchPrice) {
				holder.textViewPrice.setVisibility(View.INVISIBLE);
			} else {
				holder.textViewPrice.setText(String.format("%s %s", price, mCurrency));
			}
			// Reads the same favorite map that the item rows use.
			if (mMapSubtitleIsFavorite.containsKey(subtitle)) {
				holder.imageViewFavorite.setVisibility(View.VISIBLE);
			} else {
				holder.imageViewFavorite.setVisibility(View.INVISIBLE);
			}
		}

		/*Grid view images for Edit product fragment*/
		if (mFragmentEdit != null) {
			// The grid has a fixed cell count, so positions past the url list get no image load.
			String url = null;
			if (mArrayUrls != null && mArrayUrls.size() > position)
				url = mArrayUrls.get(position);
			// Picasso loads the image asynchronously into the cell; a null or empty url is
			// skipped.
			if (url != null && !url.equals(""))
				Picasso.with(mContext)
					   .load(url)
					   .into(holder.imageView);
			// Cells get a click handler only once the url list has entries.
			if (mArrayUrls != null && !mArrayUrls.isEmpty()) {
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						// A cell past the end of the url list has no image; onClickGridView skips null.
						mFragmentEdit.onClickGridView(position < mArrayUrls.size() ? mArrayUrls.get(position) : null);
					}
				});
			}
		}
	}

	/*Get size count for each fragment*/
	@Override
	public int getItemCount () {
		// The edit grid always reports 18 cells regardless of how many urls exist; other screens
		// count the fragment's primary list, which must hold an entry for every bound position.
		int count = 0;
		if (mFragmentEdit != null) {
			count = 18;  //fixed number of grid cells in Edit product fragment
		} else if (mFragmentMain != null) count = mFragmentMain.mArrayTitle.size();
		else if (mFragmentItems != null) count = mFragmentItems.mArraySubtitle.size();
		else if (mFragmentFavorite != null) count = mFragmentFavorite.mArraySubtitle.size();
		else if (mFragmentCatalog != null) count = mFragmentCatalog.mArrayTitle.size();
		else if (mFragmentProducts != null) count = mFragmentProducts.mArraySubtitle.size();
		return count;
	}

	/*Get color for textView text*/
	private static int getColor(Context context, int textColorRed) {
		// API 21 and later resolve the color through ContextCompat; older devices use
		// Resources.getColor without a theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ContextCompat.getColor(context, textColorRed);
		} else {
			return context.getResources().getColor(textColorRed);
		}
	}

	/*Moving items in all fragments*/
	@Override
	public boolean onItemMove (final int fromPosition, final int toPosition) {
		// Each fragment reorders its own lists first and the adapter then announces the move, so
		// the next bind reads data already in the new order. Every move is accepted with true, but
		// the catalog and edit grid have no branch, so nothing moves there.
		if (mFragmentMain != null) {
			mFragmentMain.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
		if (mFragmentItems != null) {   // hide input on main swap
			mFragmentItems.moveItem(fromPosition, toPosition);
			// An open input panel on the item list is closed as soon as rows are moved.
			if (mFragmentItems.isLayoutInputVisible) {
				mFragmentItems.hideLayoutInput();
			}
			notifyItemMoved(fromPosition, toPosition);
		}
		if (mFragmentFavorite != null) {
			mFragmentFavorite.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
		if (mFragmentProducts != null) {
			mFragmentProducts.moveItem(fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
		}
		return true;
	}

	/*Delete items on swipe in all fragments*/
	@Override
	public void onItemDismiss (int position) {
		// Deletion is delegated to the fragment's deleteDismissed with the swiped position; this
		// method makes no notify call itself.
		if (mFragmentMain != null) {
			mFragmentMain.deleteDismissed(position);
		}
		if (mFragmentItems != null) {
			mFragmentItems.deleteDismissed(position);
		}
		if (mFragmentFavorite != null) {
			mFragmentFavorite.deleteDismissed(position);
		}
		if (mFragmentProducts != null) {
			mFragmentProducts.deleteDismissed(position);
		}
	}

	/*Set image urls for the grid in Edit Product fragment*/
	void setGridData (ArrayList<String> arrayListUrls) {
		// Keeps the caller's list reference and rebinds all 18 cells.
		mArrayUrls = arrayListUrls;
		notifyDataSetChanged();
	}

	/*Update favorite icon state for one product*/
	void updateOneFavoriteIcon (String subtitle, boolean isFavorite) {
		// Only changes the map; the row must be rebound for its star to change.
		if (isFavorite) mMapSubtitleIsFavorite.put(subtitle, true);
		else mMapSubtitleIsFavorite.remove(subtitle);
	}

	/*Scan all favorite products on Main Items and All Products fragments and update all
	* favorite icons to set them on*/
	void updateAllFavoriteIcons () {
		// Adds an entry for every subtitle in the fragment's list that also appears among the
		// favorites, comparing each pair. Entries are never removed here, so unmarking needs
		// updateOneFavoriteIcon. For example, items [milk, bread] with favorites [bread] add only
		// bread.
		if (mFragmentItems != null) {
			List<String> arraySubtitleItems = new ArrayList<>();
			List<String> arraySubtitleFavorite = new ArrayList<>();
			Collections.addAll(arraySubtitleFavorite, mAdapterDataBase.fromCursorToArraySubtitleFavorite());
			arraySubtitleItems.addAll(mFragmentItems.mArraySubtitle);
			for (String subtitleItems : arraySubtitleItems) {
				for (String subtitleFavorite : arraySubtitleFavorite) {
					if (subtitleItems.equals(subtitleFavorite)) {
						mMapSubtitleIsFavorite.put(subtitleItems, true);
					}
				}
			}
		}
		if (mFragmentProducts != null) {
			List<String> arraySubtitleItems = new ArrayList<>();
			List<String> arraySubtitleFavorite = new ArrayList<>();
			Collections.addAll(arraySubtitleFavorite, mAdapterDataBase.fromCursorToArraySubtitleFavorite());
			arraySubtitleItems.addAll(mFragmentProducts.mArraySubtitle);
			for (String subtitleItems : arraySubtitleItems) {
				for (String subtitleFavorite : arraySubtitleFavorite) {
					if (subtitleItems.equals(subtitleFavorite)) {
						mMapSubtitleIsFavorite.put(subtitleItems, true);
					}
				}
			}
		}
	}

	/*View holder implementation*/
	static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		ImageView imageView;
		ImageButton imageButtonCheck;
		TextView textViewTitleSubtitle;
		TextView textViewQty;
		TextView textViewPrice;
		TextView textViewPriceCalc;
		ImageView imageViewFavorite;
		TextView textViewImageView;

		ItemViewHolder (View itemView) {   //set all view objects of row_layout
			super(itemView);
			imageView = itemView.findViewById(R.id.image_view_row_layout);
			imageButtonCheck = itemView.findViewById(R.id.image_button_click);
			textViewTitleSubtitle = itemView.findViewById(R.id.text_view_title_subtitle);
			textViewQty = itemView.findViewById(R.id.text_view_qty);
			textViewPrice = itemView.findViewById(R.id.text_view_price);
			textViewPriceCalc = itemView.findViewById(R.id.text_view_price_calc);
			imageViewFavorite = itemView.findViewById(R.id.imageViewFavorite);
			textViewImageView = itemView.findViewById(R.id.text_view_image_view);
		}

		/*It calls when drag and drop on item performed*/
		@Override
		public void onItemSelected () {

		}

		/*It calls when on item drop performed*/
		@Override
		public void onItemClear () {

		}
	}

	/*Update bitmap lists in Main fragment*/
	void updateAllBitmapsMain () {
		// Builds one composite image per title from the item bitmaps the database returns. One
		// image is used as is, two sit side by side at y 60, three fill the top row with the third
		// centered below, and four are placed in 120-pixel cells on a 240 by 240 canvas. Null
		// bitmaps are skipped without advancing count but still count toward the list size. The
		// result is circle-cropped and stored, or null is stored when nothing was drawn.
		if (!mFragmentMain.mArrayTitle.isEmpty()) {
			for (String title : mFragmentMain.mArrayTitle) {
				ArrayList<Bitmap> arrayBitmapsItem = mAdapterDataBase.arrayBitmapsByTitle(title);
				int sizeArrayBitmaps = arrayBitmapsItem.size();
				int count = 0;
				Paint paint = new Paint();
				Bitmap bitmap = null;
				Canvas canvas = null;
				for (Bitmap bitmapItem : arrayBitmapsItem) {
					if (bitmapItem != null) {
						// For two images, count 0 is drawn at (0, 60) and count 1 at (120, 60).
						if (sizeArrayBitmaps == 2) {
							if (bitmap == null) {
								bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
								canvas = new Canvas(bitmap);
							}
							canvas.drawBitmap(bitmapItem, (count % 2) * 120, 60, paint);
						}
						if (sizeArrayBitmaps == 3) {
							if (bitmap == null) {
								bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
								canvas = new Canvas(bitmap);
							}
							// The third image goes to x 60 and y (2 / 2) × 120 = 120, centered
							// under the first two.
							if (count == 2) {
								canvas.drawBitmap(bitmapItem, 60, (count / 2) * 120, paint);
							} else {
								canvas.drawBitmap(bitmapItem, (count % 2) * 120, (count / 2) * 120, paint);
							}
						}
						if (sizeArrayBitmaps >= 4) {
							if (bitmap == null) {
								bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
								canvas = new Canvas(bitmap);
							}
							// For count 3, x is (3 % 2) × 120 = 120 and y is (3 / 2) × 120 = 120,
							// the lower right cell.
							canvas.drawBitmap(bitmapItem, (count % 2) * 120, (count / 2) * 120, paint);
						}
						if (sizeArrayBitmaps > 4) {
							if (bitmap == null) {
								bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
								canvas = new Canvas(bitmap);
							}
							canvas.drawBitmap(bitmapItem, (count % 2) * 120, (count / 2) * 120, paint);
						}
						count++;
						// With exactly one image it is used directly, and no canvas is created.
						if (sizeArrayBitmaps == 1) bitmap = bitmapItem;
						if (sizeArrayBitmaps == 0) bitmap = null;
					}
				}
				if (bitmap != null) bitmap = getCircleBitmap(bitmap);
				mMapTitleBitmapMain.put(title, bitmap);
			}
		}
	}

	/*Set bitmaps in Catalog for all subtitles group*/
	private Bitmap setBitmapCatalog (String title) {
		// Picks a drawable per section title; a title matching none leaves resIcon at 0.
		int resIcon = 0;
		if (title.equals(mContext.getString(R.string.title_food)))
			resIcon = R.drawable.ic_restaurant_black_24dp;
		if (title.equals(mContext.getString(R.string.title_household)))
			resIcon = R.drawable.ic_local_laundry_service_black_24dp;
		if (title.equals(mContext.getString(R.string.title_hygiene)))
			resIcon = R.drawable.ic_spa_black_24dp;
		if (title.equals(mContext.getString(R.string.title_pharmacy)))
			resIcon = R.drawable.ic_local_pharmacy_black_24dp;
		if (title.equals(mContext.getString(R.string.title_kids)))
			resIcon = R.drawable.ic_child_care_black_24dp;
		if (title.equals(mContext.getString(R.string.title_pets)))
			resIcon = R.drawable.ic_pets_black_24dp;
		if (title.equals(mContext.getString(R.string.title_other)))
			resIcon = R.drawable.ic_all_inclusive_black_24dp;
		Bitmap bitmap;
		// On API 21 and later the icon may be a vector, which BitmapFactory cannot decode, so it
		// is rasterized through getBitmap; older devices decode the resource directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bitmap = getBitmap(mainActivity, resIcon);
		} else {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), resIcon);
		}
		return bitmap;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Bitmap getBitmap (VectorDrawable vectorDrawable) {
		// Renders the vector at its intrinsic pixel size onto a new transparent bitmap.
		Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorDrawable.draw(canvas);
		return bitmap;
	}

	private static Bitmap getBitmap (Context context, int drawableId) {
		// A bitmap drawable returns its own backing bitmap and a vector drawable is rasterized;
		// any other drawable type throws IllegalArgumentException.
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else if (drawable instanceof VectorDrawable) {
			bitmap = getBitmap((VectorDrawable) drawable);
		} else {
			throw new IllegalArgumentException("unsupported drawable type");
		}
		return bitmap;
	}

	/*Make image in rounded shape*/
	private static Bitmap getCircleBitmap (Bitmap bMap) {
		// Paints an antialiased filled oval on a transparent canvas of the same size, then draws
		// the source with SRC_IN so only pixels inside the oval keep the image. A 200 by 100
		// bitmap therefore becomes an ellipse rather than a circle.
		Bitmap output = Bitmap.createBitmap(bMap.getWidth(), bMap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bMap.getWidth(), bMap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bMap, rect, rect, paint);
		return output;
	}

	/*Get bitmap taken from assets*/
	private static Bitmap getBitmapFromAsset (Context context, String filePath) {
		// Returns null when the asset cannot be opened or decoded; callers treat null as the
		// signal to try the next image source.
		AssetManager assetManager = context.getAssets();
		Bitmap bitmap = null;
		try {
			InputStream istr = assetManager.open(filePath);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {

		}
		return bitmap;
	}

	/*Set text size getting it from preferences*/
	private void setTextSize () {
		// Also loads the quantity and price switches, both of which default to shown.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		isSwitchQty = sharedPreferences.getBoolean("switchQty", true);
		isSwitchPrice = sharedPreferences.getBoolean("switchPrice", true);
		String textSize = sharedPreferences.getString("listPreferenceTextSize", mContext.getResources()
																						.getString(R.string.medium));
		// The fallback is the medium string resource, which takes effect only if it equals one of
		// "1" to "4"; otherwise mTextSize keeps its current value.
		if (textSize.equals("1")) mTextSize = 1;
		if (textSize.equals("2")) mTextSize = 2;
		if (textSize.equals("3")) mTextSize = 3;
		if (textSize.equals("4")) mTextSize = 4;
		// Each step adds 2 sp: the title is 12 + 2 × size, quantity and price are 4 less, and the
		// line total is 3 less, so size 3 gives 18, 14 and 15.
		if (mTextSize == 1) {
			mTextSizeTitle = 14;
			mTextSizeQtyAndPrice = 10;
			mTextSizePriceCalc = 11;
		} else if (mTextSize == 2) {
			mTextSizeTitle = 16;
			mTextSizeQtyAndPrice = 12;
			mTextSizePriceCalc = 13;
		} else if (mTextSize == 3) {
			mTextSizeTitle = 18;
			mTextSizeQtyAndPrice = 14;
			mTextSizePriceCalc = 15;
		} else if (mTextSize == 4) {
			mTextSizeTitle = 20;
			mTextSizeQtyAndPrice = 16;
			mTextSizePriceCalc = 17;
		}
	}
}

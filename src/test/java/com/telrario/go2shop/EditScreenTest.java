/*
 * Drives the product edit screen of the running app through Robolectric, with DetailsDriver steps
 * doing the taps, menu picks and lookups. Each test starts the app, reaches the editor from a
 * list, a category or the details screen, and changes fields or the image. It then saves and
 * checks the details screen and the rows that show the product afterwards. Image tests play the
 * outside apps: they read the intent the app started, produce the picture a camera, gallery, crop
 * app or web page would, and hand it back as that activity's result. The internet test routes the
 * JVM's HTTP proxy to a local stub server and restores the old proxy settings at the end.
 */
package com.telrario.go2shop;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.sun.net.httpserver.HttpServer;
import com.telrario.go2shop.stubs.ImageSearchServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import static com.telrario.go2shop.DetailsDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Robolectric's legacy graphics decode any path, even a missing file, to a bitmap: real decoding is needed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest {

    /**
     * Action of the crop intent that the app starts after every image source; the tests match
     * started intents against it.
     */
    private static final String CROP = "com.android.camera.action.CROP";

    /**
     * Where a saved product image is expected: the app's media folder on external storage, e.g.
     * media("Milk_.png") for the product Milk.
     */
    private static File media(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telrario.go2shop/media/" + name);
    }

    private static EditText field(MainActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Renaming, repricing and recategorising a product must reach the details view, the list row
     * and both category screens.
     */
    @Test
    public void savesTheChangesAndTheListRowFollows() {
        MainActivity activity = TestHelper.start();
        createList(activity, "Week");
        addItem(activity, "Week", "Milk");
        popup(activity, R.id.recycler_view_items, "Milk", R.id.menu_popup_details);
        // From the details screen the edit FAB opens the editor on the same product.
        activity.mFabEdit.performClick();
        TestHelper.idle();

        field(activity, R.id.edit_text_subtitle).setText("Farm milk");
        field(activity, R.id.edit_text_price).setText("1.456");
        field(activity, R.id.edit_text_info_1).setText("Calories 60 kCal");
        ((Spinner) activity.findViewById(R.id.spinner_category)).setSelection(1);
        // Saving returns to the details screen, hence the title checked next.
        menu(activity, R.id.menu_save);

        assertEquals("Details", activity.mToolBarMain.getTitle().toString());
        assertEquals("Farm milk", text(activity, R.id.text_view_title_subtitle));
        assertEquals("Household", text(activity, R.id.text_view_category));
        // The typed 1.456 is shown with two decimals and the currency sign: 1.46 $.
        assertEquals("1.46 $", text(activity, R.id.text_view_price));
        assertEquals("Calories 60 kCal", text(activity, R.id.text_view_info_1));
        activity.onBackPressed();
        TestHelper.idle();
        // The list row now carries the new name, so the list entry follows the edited product.
        assertNotNull(row(activity, R.id.recycler_view_items, "Farm milk"));
        openCategory(activity, "Household");
        assertNotNull(row(activity, R.id.recycler_view_products, "Farm milk"));
        drawer(activity, R.id.nav_lists);
        openCategory(activity, "Food");
        // Milk is gone from Food, so the edit moved the product to Household rather than copying
        // it there.
        assertNull(row(activity, R.id.recycler_view_products, "Milk"));
    }

    /**
     * A blank name blocks saving; a named product is filed under the category picked, not the one
     * the editor was opened from.
     */
    @Test
    public void newProductNeedsANameAndLandsInTheChosenCategory() {
        MainActivity activity = TestHelper.start();
        openCategory(activity, "Food");
        menu(activity, R.id.menu_create);
        assertEquals("", text(activity, R.id.edit_text_subtitle));

        // Saving with the name still empty stays in the editor and puts an error on the name
        // field.
        menu(activity, R.id.menu_save);
        assertEquals("Enter a product name", String.valueOf(field(activity, R.id.edit_text_subtitle).getError()));

        field(activity, R.id.edit_text_subtitle).setText("Cat treats");
        ((Spinner) activity.findViewById(R.id.spinner_category)).setSelection(5);
        // Enter in the price field ends the edit and returns to the Food screen, which does not
        // list the product because it went to Pets.
        typeAndEnter(field(activity, R.id.edit_text_price), "3");
        assertEquals("Food", activity.mToolBarMain.getTitle().toString());
        assertNull(row(activity, R.id.recycler_view_products, "Cat treats"));
        drawer(activity, R.id.nav_lists);
        openCategory(activity, "Pets");
        assertNotNull(row(activity, R.id.recycler_view_products, "Cat treats"));
    }

    @Test
    public void webSearchIsOnOnlyWithAName() {
        MainActivity activity = TestHelper.start();
        openCategory(activity, "Food");
        menu(activity, R.id.menu_create);
        // With no name there is nothing to search for, so the internet item starts disabled.
        assertFalse(menuEnabled(activity, R.id.menu_internet));

        field(activity, R.id.edit_text_subtitle).setText("Green tea");
        menu(activity, R.id.menu_internet);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The name goes into the query string with its space encoded as a plus.
        assertEquals("http://www.google.com/search?q=Green+tea", intent.getDataString());
    }

    /**
     * The host's media provider, which Robolectric lacks: starting the camera (targetSdk below 30)
     * has it scan the EXTRA_OUTPUT file and hands the camera its content Uri, backed by that file.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Path recorded by call; openFile opens this file whatever Uri it is given, so a call must
         * come before any openFile.
         */
        private File file;
        /**
         * Answers the media scan: records the scanned path and returns one fixed content Uri, the
         * same for every call.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            file = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        /**
         * Opens the recorded file in the mode parsed from the mode string, so writes through the
         * returned content Uri land in that file.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Returning true lets the provider finish creating; the remaining operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraPhotoIsCroppedSavedAndShownInTheRows() throws Exception {
        // Registers the provider under the media store's authority before the app starts, so
        // starting the camera finds it.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        MainActivity activity = TestHelper.start();
        openEditFromProducts(activity, "Milk");
        activity.findViewById(R.id.image_view_fragment_edit).performClick();
        TestHelper.idle();
        // The image dialog offers its four sources in this order.
        assertEquals(Arrays.asList("Camera", "Gallery", "Internet", "Delete"), dialogItems());
        dialogItem("Camera");

        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is expected to write its photo to this Uri; the test writes a 640 x 480 red
        // PNG there, which the provider stores in the scanned file.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) {
            solid(640, 480, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As from a real camera, the result carries no data; the photo exists only in the output
        // file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestHelper.idle();

        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CROP, crop.intent.getAction());
        // The crop input is a file scaled to 320 wide: 640 x 480 becomes 320 x 240.
        Bitmap scaled = BitmapFactory.decodeFile(crop.intent.getData().getPath());
        assertEquals(320, scaled.getWidth());
        // Plays the crop app: the centred 240 square of a 320 x 240 image starts at x = (320 -
        // 240) / 2 = 40.
        Bitmap cropped = Bitmap.createBitmap(scaled, 40, 0, 240, 240);
        // This crop result returns the bitmap itself in the data extra.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        TestHelper.idle();
        // Once an image is set, the placeholder icon over it is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());
        assertEquals(Color.RED, centrePixel(activity.findViewById(R.id.image_view_fragment_edit)));

        menu(activity, R.id.menu_save);
        // Saving writes the image as the product name followed by _.png.
        assertTrue(media("Milk_.png").exists());
        assertEquals(Color.RED, centrePixel(activity.findViewById(R.id.image_view_fragment_details)));
        activity.onBackPressed();
        TestHelper.idle();
        View row = row(activity, R.id.recycler_view_products, "Milk");
        assertEquals(Color.RED, centrePixel(row.findViewById(R.id.image_view_row_layout)));
    }

    /**
     * A gallery pick also goes through the crop; this time the crop result brings back only its
     * file.
     */
    @Test
    public void galleryImageIsCroppedAndSaved() throws Exception {
        MainActivity activity = TestHelper.start();
        openEditFromProducts(activity, "White loaf");
        // White loaf starts with no image, so its placeholder icon shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());
        IntentForResult crop = pickFromGallery(activity, Color.BLUE);

        // The crop app writes its square into the file it was handed and returns no extras.
        assertEquals(CROP, crop.intent.getAction());
        // The 300-wide gallery square arrives 320 wide, so the app scales up as well as down.
        assertEquals(320, BitmapFactory.decodeFile(crop.intent.getData().getPath()).getWidth());
        writePng(new File(crop.intent.getData().getPath()), 200, 200, Color.BLUE);
        // An empty result intent makes the app read the cropped image back from the file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        TestHelper.idle();
        assertEquals(Color.BLUE, centrePixel(activity.findViewById(R.id.image_view_fragment_edit)));

        menu(activity, R.id.menu_save);
        assertTrue(media("White loaf_.png").exists());
        assertEquals(Color.BLUE, centrePixel(activity.findViewById(R.id.image_view_fragment_details)));
    }

    @Test
    public void internetSearchShowsTheFoundImagesAndATappedOneGoesToTheCrop() throws Exception {
        MainActivity activity = TestHelper.start();
        openEditFromProducts(activity, "Milk");
        // Port 0 lets the system choose a free port; the stub serves pictures from stubs/images.
        ImageSearchServer server = ImageSearchServer.start(0, new File("stubs/images"));
        // Old proxy settings are kept so the finally block can put them back, unset ones included.
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        // Plain-HTTP requests of the JVM now go through the stub, so the app's image search
        // reaches it on the loopback address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            setImage(activity, "Internet");
            final View progress = activity.findViewById(R.id.progress_bar_fragment_edit);
            // The search finishes off the main thread; the progress bar going away marks its end.
            waitFor(() -> progress.getVisibility() == View.GONE);
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view_edit);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.text_view_no_internet).getVisibility());

            // The stub's result page yields 18 cells.
            assertEquals(18, grid.getChildCount());
            // Cell 1's picture downloads while cell 5 stays empty, and tapping a cell without a
            // picture starts nothing.
            waitFor(() -> ((ImageView) grid.getChildAt(1)).getDrawable() != null);
            assertNull(((ImageView) grid.getChildAt(5)).getDrawable());
            grid.getChildAt(5).performClick();
            TestHelper.idle();
            assertNull(shadowOf(activity).peekNextStartedActivityForResult());

            grid.getChildAt(1).performClick();
            // The tapped picture is fetched before the crop starts, so the test waits for that
            // start.
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(CROP, crop.intent.getAction());
            Bitmap found = BitmapFactory.decodeFile(crop.intent.getData().getPath());
            // The crop receives exactly the picture the stub served for that cell.
            assertTrue(found.sameAs(BitmapFactory.decodeFile("stubs/images/milk_2.png")));

            // A page of results with no images at all.
            HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A page with no images hides the grid without showing the no-internet text, which is
            // reserved for failed requests.
            blank.createContext("/", x -> {
                byte[] page = "<html><body>No images</body></html>".getBytes();
                x.getResponseHeaders().set("Content-Type", "text/html");
                x.sendResponseHeaders(200, page.length);
                x.getResponseBody().write(page);
                x.close();
            });
            blank.start();
            // Only the port changes; the host stays the loopback address.
            System.setProperty("http.proxyPort", String.valueOf(blank.getAddress().getPort()));
            setImage(activity, "Internet");
            waitFor(() -> progress.getVisibility() == View.GONE);
            // Stopped once its page is read, so from here nothing listens on the proxy port.
            blank.stop(0);
            assertEquals(View.GONE, activity.findViewById(R.id.text_view_no_internet).getVisibility());
            assertEquals(View.GONE, grid.getVisibility());

            // With both servers stopped the request fails, and the no-internet text replaces the
            // grid.
            server.stop();
            setImage(activity, "Internet");
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.text_view_no_internet).getVisibility());
            assertEquals(View.GONE, grid.getVisibility());
        } finally {
            // Runs on failure too, so the proxy settings never carry over into other tests.
            server.stop();
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
        }
    }

    /**
     * Extras without a data bitmap are not taken as an image: the app falls back to the crop file.
     */
    @Test
    public void cropWithExtrasButNoImageIsReadFromItsFile() throws Exception {
        MainActivity activity = TestHelper.start();
        openEditFromProducts(activity, "White loaf");
        IntentForResult crop = pickFromGallery(activity, Color.GREEN);
        writePng(new File(crop.intent.getData().getPath()), 200, 200, Color.GREEN);
        // The rect extra makes the result carry extras while leaving out the data bitmap.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("rect", "0,0,200,200"));
        TestHelper.idle();
        assertEquals(Color.GREEN, centrePixel(activity.findViewById(R.id.image_view_fragment_edit)));
    }

    /** Picks a solid 300 x 300 square of the colour in the gallery; returns the crop that it starts. */
    private static IntentForResult pickFromGallery(MainActivity activity, int color) {
        // Expects a content pick of any image type.
        setImage(activity, "Gallery");
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // Fixed content Uri for the picked picture; its PNG bytes are registered with the shadow
        // resolver so the app can open it.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(300, 300, color).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Returns the picked Uri as the gallery result; after idling, the next started activity is
        // the crop.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TestHelper.idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * System.setProperty rejects a null value, so a property that was unset before is cleared
     * instead.
     */
    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /**
     * After Delete the editor shows the placeholder before and after saving, and the product's row
     * shows its no-image view.
     */
    @Test
    public void deletedImageIsSavedAsNone() {
        MainActivity activity = TestHelper.start();
        openEditFromProducts(activity, "Milk");
        setImage(activity, "Delete");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());

        menu(activity, R.id.menu_save);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view_ic_edit).getVisibility());
        activity.onBackPressed();
        TestHelper.idle();
        View row = row(activity, R.id.recycler_view_products, "Milk");
        // The row's no-image text view is shown in place of a picture.
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_view_image_view).getVisibility());
    }
}

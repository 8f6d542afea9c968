package com.telrario.go2shop;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would: starts it, taps and types, and lets its delayed work run. */
class TestHelper {

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The controller that moves the activity through its life, as the host does. */
    static ActivityController<?> host(MainActivity activity) {
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /** Leaves the app (home) and comes back to it; the screen is not rebuilt. */
    static void leaveAndReturn(MainActivity activity) {
        host(activity).pause().stop().restart().resume();
        idle();
    }

    /** Runs everything that the app has posted for the next two seconds. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** Taps a drawer entry (R.id.nav_lists, nav_catalog, nav_favorite, nav_settings). */
    static void drawer(MainActivity activity, int itemId) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Presses Enter (down and up) on the view, as the keyboard does. */
    static void pressEnter(View view) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Types the text into the field and presses Enter on it. */
    static void typeAndEnter(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        pressEnter(field);
    }

    /** The text of the snackbar on show, or null. */
    static String snackbarText(MainActivity activity) {
        TextView text = (TextView) activity.mCoordinatorLayout.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The touch callback that the screen attached to its list through an ItemTouchHelper. */
    static ItemTouchHelper.Callback attachedTouchCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        throw new AssertionError("no ItemTouchHelper on the list");
    }
}

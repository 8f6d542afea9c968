/*
 * Starts the app through TestHelper and prints the toolbar title and the title of each laid-out
 * row of the lists screen, or the empty-list text when no rows are laid out; it asserts nothing.
 */
package com.telrario.go2shop;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (App, then MainActivity) and prints the lists screen.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = TestHelper.start();
        System.out.println("Screen: " + activity.mToolBarMain.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text_view_title_subtitle);
            System.out.println("  " + title.getText());
        }
        // getChildCount counts laid-out row views only, so zero here is taken to mean that the
        // empty-list text is on show.
        if (list.getChildCount() == 0) {
            System.out.println("  " + ((TextView) activity.findViewById(R.id.text_view_empty_list)).getText());
        }
    }
}

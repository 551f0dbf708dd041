/*
 * Checks that each of the main screen's four radio tabs puts its own fragment into realtabcontent,
 * and that the navigation drawer is a DrawerFragment that opens.
 */
package com.Calnelia;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class MainScreenTest extends ServerTest {
    @Test
    public void startsWithFourTabsAndDrawer() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4};
        Class<?>[] pages = {ListFragment.class, SearchFragment.class, MyFragment.class, SetFragment.class};
        // Going from the last tab back to the first means every setChecked moves the selection,
        // the first tab included.
        for (int i = tabs.length - 1; i >= 0; i--) {
            ((RadioButton) a.findViewById(tabs[i])).setChecked(true);
            // Idling the main looper lets the fragment transaction commit before the lookup.
            ShadowLooper.idleMainLooper();
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertEquals(pages[i], shown.getClass());
        }
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof DrawerFragment);
        drawer.openDrawer(Gravity.LEFT, false);
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
    }
}

/*
 * Exercises the list tab of MainFragmentActivity: switching tabs, opening an item from a cover,
 * loading more pages from the footer, pull-to-refresh, the category drawer and swiping between
 * tabs. start sets up the main screen and waits for tab 0's grid to get an adapter. Grids are
 * found by the gridview_ tag plus the page index, and cell titles are read with ListTabTest.name.
 * Gestures are sent as raw MotionEvents, so the views' own touch handling decides the outcome.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The list tab and the drawer, on the replacement server. */
public class ListJobsTest extends ServerTest {
    /**
     * The main screen set up by start, which the helpers read from.
     */
    MainFragmentActivity a;

    /**
     * Each tab's page holds a grid tagged gridview_ plus its zero-based index, inside list_layout.
     */
    GridView grid(int page) {
        return (GridView) a.findViewById(R.id.list_layout).findViewWithTag("gridview_" + page);
    }

    void start() {
        a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> grid(0).getAdapter() != null);
    }

    @Test
    public void tabsLoadTheirListsAndACoverOpensTheItem() {
        start();
        LinearLayout tabs = (LinearLayout) a.findViewById(R.id.list_tabs);
        assertEquals(4, tabs.getChildCount());
        // Tapping the second tab starts its list loading, so the test waits for grid 1's adapter.
        tabs.getChildAt(1).performClick();
        until(() -> grid(1).getAdapter() != null);
        assertTrue(tabs.getChildAt(1).isSelected());
        // the hot list: best score first, the newer of two equal scores first
        assertEquals("劍影江湖", ListTabTest.name(grid(1), 0));
        assertEquals("熱血球場", ListTabTest.name(grid(1), 1));

        View cell = grid(1).getAdapter().getView(1, null, grid(1));
        // Position 1 is the second-ranked item; its id, name and update date reach the item screen
        // as extras.
        grid(1).performItemClick(cell, 1, 1);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("105", opened.getStringExtra("itemid"));
        assertEquals("熱血球場", opened.getStringExtra("itemname"));
        assertEquals("26-10-20", opened.getStringExtra("itemupdate"));
    }

    @Test
    public void footerLoadsMorePagesUntilTheServerHasNoMore() {
        start();
        // Seven entries: the first page of items plus the footer.
        assertEquals(7, grid(0).getAdapter().getCount());
        // Clicking the footer at position 6 asks for page 2; nine items plus the footer make the
        // count 10.
        grid(0).getAdapter().getView(6, null, grid(0)).performClick();
        until(() -> grid(0).getAdapter().getCount() == 10);
        assertEquals("1001夜", ListTabTest.name(grid(0), 8));
        // page 3 is past the end: the list stays as it is
        grid(0).getAdapter().getView(9, null, grid(0)).performClick();
        // After idling a second, any late reply would have landed before the count is checked.
        idle(1000);
        assertEquals(10, grid(0).getAdapter().getCount());
        // The first item is unchanged, so the list was not replaced either.
        assertEquals("劍影江湖", ListTabTest.name(grid(0), 0));
    }

    @Test
    public void morePagesAskedForGoToTheirOwnTabWhenTheTabChanges() {
        start();
        // Page 2 is asked for on tab 0, and the tab changes before that reply arrives.
        grid(0).getAdapter().getView(6, null, grid(0)).performClick();
        ((LinearLayout) a.findViewById(R.id.list_tabs)).getChildAt(1).performClick();
        until(() -> grid(0).getAdapter().getCount() == 10 && grid(1).getAdapter() != null);
        // Tab 1 holds only its own first page, so the page-2 reply went to tab 0 alone.
        assertEquals(7, grid(1).getAdapter().getCount());
        assertEquals("熱血球場", ListTabTest.name(grid(1), 1));
    }

    @Test
    public void pullingTheHeaderDownReloadsTheList() {
        start();
        // The test waits for this cache file to be written again, which shows the reload reached
        // the server.
        File cache = new File(a.getCacheDir(), "list/new.html");
        assertTrue(cache.delete());
        View g = grid(0);
        long t = SystemClock.uptimeMillis();
        // A press near the top, then moves in 50-pixel steps down to y 560, pull the header far
        // down before release; every event shares one time.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 560; y += 50) g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 560, 0));
        until(cache::exists);
    }

    @Test
    public void drawerCategoryAndLetterShowOnTheLastPage() {
        start();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Opened without animation so its list can be used at once.
        drawer.openDrawer(Gravity.LEFT, false);
        // The drawer fragment's root view is the expandable list of categories.
        ExpandableListView cats = (ExpandableListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        pick(cats, 0, 1); // 刀劍類, category 4
        until(() -> grid(3).getAdapter() != null);
        // The picked category becomes the title of the fourth tab, at index 3.
        assertEquals("刀劍類", ((TextView) ((LinearLayout) a.findViewById(R.id.list_tabs)).getChildAt(3)).getText().toString());
        assertEquals("劍影江湖", ListTabTest.name(grid(3), 0));
        // the drawer slides shut as frames are drawn
        drawUntil(a, () -> !drawer.isDrawerOpen(Gravity.LEFT));

        // Children 0 to 25 of group 8 are A to Z, so child 26 is the digits entry and child 12 is
        // M.
        pick(cats, 8, 26); // 0-9
        until(() -> "1001夜".equals(ListTabTest.name(grid(3), 0)));
        pick(cats, 8, 12); // M
        until(() -> "名偵探日記".equals(ListTabTest.name(grid(3), 0)));
        assertEquals("魔法少女小櫻桃", ListTabTest.name(grid(3), 1));
    }

    /**
     * Taps a drawer child: the group is expanded first so the child has a flat position, and
     * performItemClick is given that position.
     */
    static void pick(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        list.performItemClick(v, flat, 0);
        until(() -> true);
    }

    @Test
    public void swipingLeftMovesToTheNextTab() {
        start();
        View pages = a.findViewById(R.id.list_scroll);
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // Ten moves of 25 pixels each over 500 ms take the finger from x 300 to 50, a leftward
        // fling.
        for (int i = 1; i <= 10; i++)
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 300 - i * 25, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 50, 100, 0));
        LinearLayout tabs = (LinearLayout) a.findViewById(R.id.list_tabs);
        // Frames are drawn so the scroll can settle on the next page.
        drawUntil(a, () -> tabs.getChildAt(1).isSelected() && grid(1).getAdapter() != null);
        assertFalse(tabs.getChildAt(0).isSelected());
    }
}

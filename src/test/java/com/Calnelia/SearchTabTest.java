/*
 * Drives the search tab of the main activity against the replacement server. It covers the keyword
 * grid of high-scored comics, search while typing, a query cleared while its reply is still held
 * back, search on submit and the toast for no hits. Replies are handled on the app's threads, so
 * each check after an action first waits through until.
 */
package com.Calnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The search tab, on the replacement server. */
public class SearchTabTest extends ServerTest {
    @Test
    public void keywordsTypingSubmittingAndNotFound() throws Exception {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ((RadioButton) a.findViewById(R.id.tab2)).setChecked(true);
        // The tab's views exist only after the tab has been selected and inflated, so the grids
        // are looked up after this wait.
        until(() -> a.findViewById(R.id.keyword_result) != null);
        GridView keywords = (GridView) a.findViewById(R.id.keyword_result);
        GridView results = (GridView) a.findViewById(R.id.search_result);
        SearchView search = (SearchView) a.findViewById(R.id.search_view);

        // the keyword grid: comics scored 4 or 5, each tap opening its item
        until(() -> keywords.getAdapter() != null);
        // The server's keyword reply lists every comic scored 4 or more, in data-file order, and
        // the data files hold five such comics.
        assertEquals(5, keywords.getAdapter().getCount());
        View k = keywords.getAdapter().getView(3, null, keywords);
        assertEquals("熱血球場", ((TextView) k.findViewById(R.id.keywordname)).getText().toString());
        keywords.performItemClick(k, 3, 3);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("105", opened.getStringExtra("itemid"));

        // typing searches names by their start
        search.setQuery("爆笑", false);
        until(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("爆笑一家人", ListTabTest.name(results, 0));
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, keywords.getVisibility());

        // typed and cleared: the keywords, read from the cache, stay when the search's reply comes after them
        android.widget.ListAdapter shown = keywords.getAdapter();
        // ComicServer.answer is synchronized on the server, so holding its monitor keeps the typed
        // query unanswered until the query is cleared. The keyword adapter must then be rebuilt
        // with no server reply, or until times out.
        synchronized (server) { // the server answers nothing while this is held
            search.setQuery("劍", false);
            Thread.sleep(100);
            search.setQuery("", false);
            until(() -> keywords.getAdapter() != shown);
        }
        // Once the lock is released, the stale search reply comes in. Idling lets it be handled,
        // and the asserts check that it did not bring the result grid back.
        idle(500);
        assertEquals(View.VISIBLE, keywords.getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        // submitting searches by key anywhere in the name, and a result opens its item
        search.setQuery("家", true);
        // Both checks are needed because the grid may still hold the type-ahead adapter until the
        // submitted reply lands.
        until(() -> "爆笑一家人".equals(ListTabTest.name(results, 0)) && results.getAdapter().getCount() == 1);
        View cell = results.getAdapter().getView(0, null, results);
        results.performItemClick(cell, 0, 0);
        opened = shadowOf(a).getNextStartedActivity();
        assertEquals("103", opened.getStringExtra("itemid"));
        assertEquals("爆笑一家人", opened.getStringExtra("itemname"));

        // Clearing the recorded toasts keeps an earlier toast from satisfying the wait below.
        ShadowToast.reset();
        search.setQuery("不存在", true);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.search_notfound), ShadowToast.getTextOfLatestToast());
    }
}

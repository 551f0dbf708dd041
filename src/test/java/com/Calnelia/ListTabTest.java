/*
 * Checks that the list tab's first page comes from the server, and that image requests made while
 * the loaders are locked are still delivered once the loaders are reset. name is a shared helper
 * that other tests use to read a grid cell's title.
 */
package com.Calnelia;

import static org.junit.Assert.*;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ListTabTest extends ServerTest {
    @Test
    public void firstPageOfTheListComesFromTheServer() {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.list_layout).findViewWithTag("gridview_0");
        until(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // six comics, newest first, then the footer cell
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("劍影江湖", name(grid, 0));
        assertEquals("1-75話", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.ch)).getText().toString());
        assertEquals("校園晴空", name(grid, 5));
        // The last entry is a FooterView, not a comic cell.
        assertTrue(grid.getAdapter().getView(6, null, grid) instanceof FooterView);
    }

    @Test
    public void coversAskedForWhileTheGridMovedComeOnceTheLoadersAreReset() throws Exception {
        String cover = wx.baseUrl + "/pics/0/101.jpg";
        String dir = RuntimeEnvironment.getApplication().getCacheDir().toString();
        ImgLoader covers = new ImgLoader();
        BitmapLoader faces = new BitmapLoader();
        // Both loaders are locked before the requests, so the requests have to wait.
        covers.lock();
        faces.lock();
        // One flag per loader, set by its callback only when a non-null image arrived.
        boolean[] loaded = new boolean[2];
        covers.loadDrawable(cover, dir + "/cover.jpe", -1, (d, url, path) -> loaded[0] = d != null);
        faces.loadBitmap(cover, dir + "/face.jpe", -1, (b, url, path) -> loaded[1] = b != null);
        // The pause lets both requests reach the locked loaders before reset releases them.
        Thread.sleep(200);
        covers.reset();
        faces.reset();
        until(() -> loaded[0] && loaded[1]);
    }

    /**
     * Builds the cell at position and returns the text of its R.id.name view.
     */
    static String name(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.name)).getText().toString();
    }
}

/*
 * Starts MainFragmentActivity on a 360x640 dp mdpi screen and waits for the first grid to fill. It
 * then lets two more seconds pass, prints every visible text in the window, and writes a PNG of
 * the window to target/start.png. It asserts nothing; its output is the printout and the picture.
 */
package com.Calnelia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command: the app's main screen in Robolectric, on the replacement server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart extends ServerTest {
    @Test
    public void start() throws Exception {
        MainFragmentActivity a = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        until(() -> {
            // The first tab's grid is found by its tag. More than one child means more than a
            // single cell has been laid out.
            GridView grid = (GridView) a.findViewById(R.id.list_layout).findViewWithTag("gridview_0");
            return grid.getAdapter() != null && grid.getChildCount() > 1;
        });
        long covers = System.currentTimeMillis() + 2000;
        // This is a fixed two-second wait, written as an until condition on the clock.
        until(() -> System.currentTimeMillis() > covers);
        View root = a.getWindow().getDecorView();
        System.out.println("Main screen shows:");
        print(root, "  ");
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/start.png");
    }

    static void print(View v, String indent) {
        // A hidden view prunes its whole subtree, and isShown also rules out views with a hidden
        // ancestor.
        if (v.getVisibility() != View.VISIBLE || !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            // The walk is depth-first in child order, with every line at the same indent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
        }
    }
}

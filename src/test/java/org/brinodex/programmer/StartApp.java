/*
 * Boots the launcher through Host and fills the tab bar with one indicator view per tab spec. It
 * then opens the current tab and walks the window's view tree, printing each visible non-empty
 * text and the latest toast. Finally it renders the whole decor view into an ARGB bitmap and
 * writes it as a PNG. The indicators are added before the tab is opened, so the printed texts and
 * the screenshot both include the tab labels.
 */
package org.brinodex.programmer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.brinodex.programmer.activities.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): boots the launcher with the real AS3XManager, opens the current tab, prints the texts on
 * screen and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = Host.startMain().get();
        // The tab bar shows the indicators of the tabs MainActivity added, as TabHost draws them.
        TabWidget bar = main.findViewById(android.R.id.tabs);
        // Each of the three specs is read through its shadow, which still holds the label and icon
        // given when the tab was added.
        for (String tag : new String[] {"Dashboard", "Settings", "Models"}) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag));
            TextView indicator = new TextView(main);
            indicator.setText(spec.getIndicatorLabel());
            indicator.setGravity(Gravity.CENTER);
            // The icon goes in the top slot, so each indicator shows its icon above its centred
            // label.
            indicator.setCompoundDrawablesWithIntrinsicBounds(null, spec.getIndicatorIcon(), null, null);
            bar.addView(indicator);
        }
        Host.openTab(main);
        View root = main.getWindow().getDecorView();
        print(root);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The size comes from the laid-out decor view; Bitmap.createBitmap throws if either side
        // is zero, so the window must already be measured here.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so a missing target folder makes
        // FileOutputStream throw; try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    /**
     * Walks the tree depth first, parent before children; a view that is INVISIBLE or GONE ends
     * the walk for its whole subtree. Button and EditText are TextView subclasses, so their texts
     * are printed too.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

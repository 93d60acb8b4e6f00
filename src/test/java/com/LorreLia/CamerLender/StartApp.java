/*
 * Launches the app as a device would with three demo tasks on the server, accepts the terms dialog
 * and records what the user sees. The dialog title, the map's title, the visible texts and the
 * marker titles are printed to standard output. Both screens are drawn into PNG files under
 * target/start, and native graphics mode is what gives those drawings real pixels.
 */
package com.LorreLia.CamerLender;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start command: the app from its launcher, as on a device, with the server holding a few tasks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestEnv {
    @Test
    public void start() throws Exception {
        // Three tasks near LAT/LNG with vTok, pUSD and BTC rewards.
        serverTask("demoOwner", LAT + 0.002, LNG + 0.001, "20", "vTok");
        serverTask("demoOwner", LAT - 0.001, LNG - 0.002, "5", "pUSD");
        serverTask("demoOwner", LAT + 0.001, LNG - 0.001, "0.001", "BTC");
        launch(false);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(terms).getTitle());
        screenshot(terms.getWindow().getDecorView(), "terms.png");
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The map is printed only once start-up has reached state 250, after the task list.
        waitFor("the task list", () -> map.appState.transitionState.stateCurrent >= 250);
        System.out.println("Screen title: " + map.getTitle());
        printTexts(map.getWindow().getDecorView());
        System.out.println("Markers: " + markerTitles());
        screenshot(map.getWindow().getDecorView(), "map.png");
    }

    static void printTexts(View v) {
        // Only texts the user can see are printed. Empty views are skipped, and isShown also
        // requires every parent to be visible.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) v).getText());
        }
        // Walks the view tree depth-first, so texts come out in layout order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    static void screenshot(View root, String name) throws Exception {
        // The bitmap takes the view's laid-out size. An unmeasured view would have zero width or
        // height, which createBitmap rejects.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start", name);
        out.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}

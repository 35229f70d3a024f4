/*
 * Launches the app as a device would and records its first settled screen. The Application comes
 * from @Config and the launcher intent from the package manager; each in-app activity start is
 * then followed until a screen that is not a prompt. start gathers the visible texts of that
 * screen and of any open dialog, prints them, draws both into a PNG and checks that 开始直播 is among
 * them.
 */
package com.lanvitor.android.liveproducer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/**
 * The Start command (README): starts the stand-in servers, then the app under Robolectric as a
 * device would — the Application from the manifest, then the launcher activity — prints the texts
 * on screen and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveProducerStart {
    /**
     * One StandIns for the class, stopped after the last test.
     */
    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = new StandIns();
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        standIns.stop();
    }

    /** Launches the app from its launcher entry and returns the activity on screen once it settles. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Two seconds of looper time let a splash screen post its next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next;
        // Follows only activities started inside this package. An intent for another package, or
        // one with no component, ends the walk.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app.getPackageName())) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // A class whose name contains "prompt" is passed through so the next start can be
            // followed. Any other class is the screen returned.
            if (!type.getName().contains("prompt")) {
                break;
            }
        }
        return screen;
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so hidden
        // texts are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        View root = screen.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        // A showing dialog lives in its own window, so its decor view is walked separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // The picture takes the size the decor view was laid out to.
        int width = root.getWidth(), height = root.getHeight();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View panel = dialog.getWindow().getDecorView();
            // Centers the dialog panel. With a 1080x1920 root and an 800x400 panel, the canvas
            // shifts by 140 and 760 before drawing it.
            canvas.translate((width - panel.getWidth()) / 2f, (height - panel.getHeight()) / 2f);
            panel.draw(canvas);
        }
        // The path is relative to the working directory, and target must already exist there for
        // the stream to open.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        assertTrue(texts.contains("开始直播"));
        assertTrue(file.length() > 0);
    }
}

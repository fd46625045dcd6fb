/*
 * Boots the app as a launcher tap would, lets its posted startup work run, then draws the
 * resulting window into a bitmap and writes it out as a PNG, so the first screen can be looked at
 * without a device.
 */
package net.garvovel.QuickSearchPro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.garvovel.QuickSearchPro.app.QSApplication;
import net.garvovel.QuickSearchPro.ui.QuickSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: QSApplication from the manifest, then the
 * launcher activity as the home screen opens it. The first screen is saved as target/first-screen.png.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric's device has a menu key, which hides the action bar; most phones have none.
        QSApplication.hasPermanentMenuKey = false;
        QuickSearchActivity activity = Robolectric.buildActivity(QuickSearchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Setup leaves some posted work pending, and idling runs it so the drawn screen is
        // complete.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, and ARGB_8888 keeps transparency and
        // full colour.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/first-screen.png");
        // Creates the target folder if the build has not, since FileOutputStream does not create
        // parent folders.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("First screen saved to " + out.getAbsolutePath());
    }
}

/*
 * Unlike the AppTestBase tests, this starts no server and asserts nothing; it only reports what is
 * on screen. AsyncTasks run inline, so network work started during setup finishes before the
 * screen is read.
 */
package com.miteren.owly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

//Starts the app in its host, Robolectric: the manifest's launcher activity, against the server that owly.server names.
//Prints what the screen holds (the list's rows, the buttons shown) and saves it to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is looked up in the manifest at run time rather than named here, so the run
        // follows whichever activity the manifest marks.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling runs onPostExecute and other posted work, so the screen that is printed and drawn
        // is the one after the startup requests finish.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // NATIVE graphics mode is what makes draw produce real pixels. The target directory must
        // already exist, or FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen saved to target/screen.png");
    }

    private static void print(View view) {
        // The ListView check comes first. Rows are built afresh from the adapter with getView(i,
        // null, list), so every item is printed, even those scrolled out of sight, and the list's
        // own children are not walked.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("row: " + texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view.isClickable() && view.isShown() && view.getId() != View.NO_ID) {
            System.out.println("button: " + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        // Concatenates the text of every TextView under the view, depth first, with no separator.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}

package com.drabetro;

import android.app.Activity;
import android.content.Intent;

import com.drabetro.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: launches MainActivity as Android would, follows where it
 * routes a signed-out user and writes what shows to target/screens/. Run on its own
 * (README), not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity first = start(MainActivity.class, main);
        screenshot(first, "main");
        Intent next = nextStarted();
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(type, next).setup().get();
            idle();
            System.out.println("Started " + type.getSimpleName() + ": " + screenshot(shown, "launch"));
        }
    }
}

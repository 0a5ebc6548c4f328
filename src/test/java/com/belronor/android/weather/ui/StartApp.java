package com.belronor.android.weather.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host would: runs MasterActivity, prints the texts its window shows and
 * writes target/screen.png. Run with: mvn -q test -Dtest=StartApp [-Dscreen=DESTINATION]
 * [-DfirstRunPassed=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterActivity.class);
        if (System.getProperty("screen") != null) {
            intent.putExtra(MasterActivity.EXTRA_SCREEN, System.getProperty("screen"));
        }
        if (Boolean.getBoolean("firstRunPassed")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("WSIAppUiSettings", 0).edit()
                    .putBoolean("first_user_experience_passed", true).commit();
        }
        MasterActivity activity = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

package com.syvovik.client;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;

/**
 * The start: does the host's part as a phone would. Starts stubs/server, lets Robolectric
 * create PhoneApplication and the launcher activity, then prints each screen it reaches
 * (activity, page, visible texts) and saves a PNG of it under target/screens/.
 * Left out of the normal test run (its name does not end in Test); run it with
 * {@code mvn test -Dtest=StartApp}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestCase {

    private int shot;

    @Test
    public void start() throws Exception {
        System.out.println("stubs/server at " + server.baseUrl());
        IntroAnimationActivity splash = launch();
        show(splash);
        idleFor(10000);
        IntroActivity intro = follow(splash, IntroActivity.class);
        show(intro);
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        String name = activity.getClass().getSimpleName()
                + (page == null ? "" : "-" + page.getClass().getSimpleName());
        System.out.println("SCREEN " + name + ": " + texts(root));
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}

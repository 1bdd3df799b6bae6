/*
 * Launches the app for a look rather than a check: it prints the toolbar title, each laid-out
 * row's texts and the control bar's texts, then draws the whole window into a bitmap and writes it
 * as a PNG. launch() pairs activity setup with ServiceRunner.run(), and texts() is shared with
 * TrackInfoTest, which reads dialog content with it.
 */
package com.fenvera.songs.bryou;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, under Robolectric, prints what the screen shows and saves a
 * screenshot to target/screen.png. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Starts the activity with its services, as the launcher does, and lets their work settle.
     */
    static Audio587999 launch(ServiceRunner services) {
        Audio587999 activity = Robolectric.buildActivity(Audio587999.class).setup().get();
        // Runs the starts the launch recorded, so the rows show the loaded playlist.
        services.run();
        return activity;
    }

    @Test
    public void start() throws IOException {
        Audio587999 activity = launch(new ServiceRunner(RuntimeEnvironment.getApplication()));

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only laid-out children are printed, which can be fewer than the playlist's tracks.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode draws real pixels; the bitmap takes the decor view's laid-out width
        // and height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * The visible texts of a view and its children, joined with " | ".
     */
    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        // A hidden TextView adds nothing, and since a TextView is no ViewGroup its text never
        // appears.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                // Empty subtrees are skipped so separators never double: children giving "A", ""
                // and "B" join to "A | B".
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}

/*
 * Robolectric tests for the start screen and for AspectRatioImageView's measuring. The first test
 * launches the activity through StartApp with a ServiceRunner and reads the title, the track rows
 * and the idle player fields. The other tests share one helper that builds the view from XML-style
 * attributes, gives it a drawable twice as wide as it is tall, and measures it inside an exact
 * 300x300 box, with or without an ancestor that caps its width.
 */
package com.fenvera.songs.bryou;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheTitleTheShippedTracksAndIdleControls() {
        Audio587999 activity = StartApp.launch(new ServiceRunner(RuntimeEnvironment.getApplication()));

        assertEquals("Songs", activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter holds the three shipped tracks, and the first row's texts come back joined
        // by " | ".
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Morning Tone | A bright tone to start the day", StartApp.texts(recycler.getChildAt(0)));
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    /**
     * Measures a view showing a 200x100 drawable in a 300x300 box; parentWidth, when above 0, is
     * the fixed width of an ancestor named by parentId.
     */
    private static View measure(String adjust, String widthRatio, int parentWidth) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null) {
            // The "adjust" flag string, such as "height|width", is passed as it would appear in a
            // layout file.
            builder.addAttribute(R.attr.adjust, adjust);
        }
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio);
            // parentId is added only together with widthRatio, so tests without a ratio never look
            // for an ancestor.
            builder.addAttribute(R.attr.parentId, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // With a width given, the view goes two levels below the ancestor carrying R.id.recycler,
        // so the ancestor lookup must climb past the direct parent.
        if (parentWidth > 0) {
            FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
            ancestor.setId(R.id.recycler);
            ancestor.setLayoutParams(new FrameLayout.LayoutParams(parentWidth, 300));
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            ancestor.addView(parent);
            parent.addView(view);
        }
        // Both sides are EXACTLY 300, so any size other than 300 comes from the view's own aspect
        // logic.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void aspectRatioBothFlagsFitTheDrawableInsideTheBox() {
        View view = measure("height|width", null, 0);
        // With both flags the 2:1 drawable fits a 300 wide box: width 300 and height 300 * 100 /
        // 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioOneFlagFollowsTheOtherSide() {
        View height = measure("height", null, 0);
        // "height" alone keeps the width at 300 and derives the height as 150.
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());
        View width = measure("width", null, 0);
        // "width" alone keeps the height at 300 and derives the width as 300 * 200 / 100 = 600,
        // which is larger than the box.
        assertEquals(600, width.getMeasuredWidth());
        assertEquals(300, width.getMeasuredHeight());
    }

    @Test
    public void aspectRatioAncestorLimitOnlyShrinks() {
        View limited = measure("height|width", "0.5", 200);
        // Ratio 0.5 of the 200 wide ancestor caps the width at 100, and the height follows the 2:1
        // ratio down to 50.
        assertEquals(100, limited.getMeasuredWidth());
        assertEquals(50, limited.getMeasuredHeight());
        View unlimited = measure("height|width", "2", 200);
        // Ratio 2 gives a cap of 400, above the 300 already measured, so the cap never enlarges
        // the view.
        assertEquals(300, unlimited.getMeasuredWidth());
        // No ancestor has the id: the climb ends at the window's root and sets no limit.
        View orphan = measure("height|width", "0.5", 0);
        Audio587999 activity = StartApp.launch(new ServiceRunner(RuntimeEnvironment.getApplication()));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(orphan);
        // forceLayout clears the cached measurement, so the view is measured again now that it
        // sits in the activity's hierarchy.
        orphan.forceLayout();
        orphan.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(300, orphan.getMeasuredWidth());
    }
}

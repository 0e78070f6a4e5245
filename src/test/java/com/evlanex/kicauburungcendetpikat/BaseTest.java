/*
 * Two unrelated checks. The first builds the Glide singleton for the application and reads its
 * decode format through reflection to show that a configured module changed it. The second
 * measures an AspectRatioImageView holding a 200x100 drawable under several adjust settings and
 * measure specs, and under a ratio cap taken from an ancestor found by id.
 */
package com.evlanex.kicauburungcendetpikat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class BaseTest {
    @Test
    public void glideStartsWithGlideConfiguration() throws Exception {
        // Builds the process-wide Glide singleton on first use, which is when the configured
        // module is applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        try {
            // getDecodeFormat is not public, so it is reached by reflection.
            Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
            decodeFormat.setAccessible(true);
            // Glide's own default is PREFER_RGB_565; the module from the manifest sets ARGB_8888.
            assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
        } finally {
            // The static tearDown clears the singleton even when the assertion fails, so later
            // tests build a fresh Glide.
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        }
    }

    /** Measures a 200x100 drawable in a view with the given attributes; gives "width x height". */
    private static String measure(AttributeSetBuilder attrs, int widthSpec, int heightSpec) {
        // The drawable is 200x100, a 2:1 ratio, so every expected size below keeps width equal to
        // twice height unless measuring falls back to plain ImageView rules.
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The capping ancestor: 400 x 400, fixed by its layout params.
        FrameLayout parent = new FrameLayout(context);
        // Given the id that the parentId attribute names in the last case; the parent is never
        // measured, so its 400 comes only from the layout params.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsRules() {
        // Worked numbers: with both sides at most 300, the scales are 300/200 = 1.5 and 300/100 =
        // 3, and the smaller, 1.5, gives 300x150. With the height exactly 50, the width is 50 * 2
        // = 100.
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        int exactly50 = MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY);
        // Both sides: the smaller scale keeps the drawable within 300 x 300.
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height"), atMost300, atMost300));
        // Width adjusted: the height follows the width limit.
        assertEquals("300x150", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width"),
            MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost300));
        // Height adjusted: the width follows the height limit.
        assertEquals("100x50", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"), atMost300, exactly50));
        // Neither: plain ImageView measuring.
        assertEquals("200x50", measure(Robolectric.buildAttributeSet(), atMost300, exactly50));
        // Capped at half the ancestor's 400 width: 200 x 100.
        assertEquals("200x100", measure(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
            .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"), atMost300, atMost300));
    }
}

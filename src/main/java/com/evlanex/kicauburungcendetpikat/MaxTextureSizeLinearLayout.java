package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Common LinearLayout with capability to get the maximum texture sizes if the device supports it.
 *
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    /**
     * Constructor.
     * 
     * @param context   Parent context.
     * @param attrs     Attributes for the view.
     */
    public MaxTextureSizeLinearLayout(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
        // Without this, LinearLayout usually skips onDraw, and the texture limits would never be
        // read.
        setWillNotDraw(false);
    }

    /**
     * Constructor.
     * 
     * @param context   Parent context.
     * @param attrs     Attributes for the view.
     * @param defStyle  Default attribute set.
     */
    public MaxTextureSizeLinearLayout(
            Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The limit getters need API 14. Only a hardware canvas reports the GPU limits, so a
        // software canvas leaves the stored values unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turned off after the first draw, even if no limits were read, so later frames skip
        // onDraw.
        setWillNotDraw(true);
    }
}

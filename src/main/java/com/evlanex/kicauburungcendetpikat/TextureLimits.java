/*
 * Holds both limits as mutable statics shared by the whole process, so one view's write is seen by
 * every later reader.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * The largest bitmap sizes the device's GPU can draw, as MaxTextureSizeLinearLayout reads them
 * from the first hardware-accelerated canvas it draws on.
 */
public class TextureLimits {
    /**
     * 2048 until a hardware canvas reports the device's own limits.
     */
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}

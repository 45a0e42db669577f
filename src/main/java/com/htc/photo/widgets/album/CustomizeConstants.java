/*
 * Sets touch tuning values once at class load. A switch selects a device index, which then indexes
 * two parallel tables to fill the public tap and scroll-page thresholds.
 */
package com.htc.photo.widgets.album;

public class CustomizeConstants {
    private static final short DEVICE_HERO = 0;
    private static final short DEVICE_CLICK = 1;
    private static final short DEVICE_HEROC = 2;
    private static final short DEVICE_DESIREC = 3;
    private static final short DEVICE_DRAGON = 4;
    private static final short DEVICE_INCREDIBLEC = 5;
    private static final short DEVICE_PARADISE = 6;
    private static final short DEVICE_BRAVO = 7;
    private static final short DEVICE_SUPERSONIC = 8;
    private static final short DEVICE_BEE = 9;

    /**
     * Both tables are indexed by the DEVICE_ constants, so each needs ten entries in the order 0
     * to 9.
     */
    private static final short TAP_THRES_ARRY[] = {4, 4, 2, 2, 4, 2, 0, 2, 2, 4};
    private static final float ROSIE_SCROLL_PAGE_THRES_ARRY[] = {1.732f, 1.498f, 1.732f, 2.525f, 1.732f, 1.732f, 1.732f, 1.732f, 1.732f, 1.498f};
    public static final float ROSIE_SCROLL_PAGE_THRES;
    public static final short TAP_THRES;
    private static int DEVICE = DEVICE_HERO;

    static
    {
        // The switch is on the constant 9, so case 9 always runs. DEVICE becomes DEVICE_BRAVO (7),
        // which gives TAP_THRES 2 and ROSIE_SCROLL_PAGE_THRES 1.732f.
        switch (9)
        {
            case 8:
                DEVICE = DEVICE_CLICK;
                break;
            case 24:
                DEVICE = DEVICE_DESIREC;
                break;
            case 25:
                DEVICE = DEVICE_DRAGON;
                break;
            case 58:
                DEVICE = DEVICE_HEROC;
                break;
            case 64:
                DEVICE = DEVICE_INCREDIBLEC;
                break;
            case 9:
                DEVICE = DEVICE_BRAVO;
                break;
            case 120:
                DEVICE = DEVICE_PARADISE;
                break;
            case 11:
                DEVICE = DEVICE_BEE;
                break;
            case -111:
                DEVICE = DEVICE_SUPERSONIC;
                break;
            default:
                DEVICE = DEVICE_HERO;
        }
        ROSIE_SCROLL_PAGE_THRES = ROSIE_SCROLL_PAGE_THRES_ARRY[DEVICE];
        TAP_THRES = TAP_THRES_ARRY[DEVICE];

    }
}

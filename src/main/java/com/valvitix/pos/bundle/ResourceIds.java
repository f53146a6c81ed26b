/*
 * Nested Styleable holds five named static arrays of resource IDs, two, one, five, four and
 * fourteen entries long.
 */
package com.valvitix.pos.bundle;

public final class ResourceIds {

    public static final class Styleable
    {

        /**
         * The array references are final but their elements stay writable, so a change made
         * through one reader is seen by every other.
         */
        public static final int pullToRefreshAttrs[] = {
            0x7f010018, 0x7f010019
        };
        public static final int viewPagerAttrs[] = {
            0x7f010017
        };
        public static final int slidingMenuAttrs[] = {
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016
        };
        public static final int titleBarAttrs[] = {
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011
        };
        public static final int radioGroupAttrs[] = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d
        };

    }

}

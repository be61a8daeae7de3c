/*
 * Slides a ViewFlipper to its next or previous page. The incoming page moves in from one side
 * while the outgoing page leaves by the other. Both animations are set before the flip so that the
 * flip uses them.
 */
package com.ralveto.appshared;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * Slides between the pages of a ViewFlipper.
 */
public final class Animations {

    private Animations() {
    }

    /** The next page comes in from the right while the current one leaves to the left. */
    public static void slideShowNext(ViewFlipper flipper) {
        flipper.setInAnimation(slide(1, 0));
        flipper.setOutAnimation(slide(0, -1));
        flipper.showNext();
    }

    /** The previous page comes in from the left while the current one leaves to the right. */
    public static void slideShowPrev(ViewFlipper flipper) {
        flipper.setInAnimation(slide(-1, 0));
        flipper.setOutAnimation(slide(0, 1));
        flipper.showPrevious();
    }

    /**
     * Offsets are fractions of the parent's width, so fromX 1 starts one full width to the right
     * and toX -1 ends one width to the left. Y stays at 0.
     */
    private static Animation slide(float fromX, float toX) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        a.setDuration(300);
        return a;
    }
}

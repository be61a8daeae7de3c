/*
 * Declares one check that callers run with a Context before showing something.
 */
package com.ralveto.util;

import android.content.Context;

/** Something shown only when its condition holds. */
public interface Showable {
    boolean isShowable(Context context);
}

/*
 * Lists trip purposes, each tied to an icon resource id; NON_PERSONAL holds every purpose except
 * Personal, in declaration order.
 */
package com.ralveto.vel.domain;

import com.ralveto.vel.R;

public enum Purpose {
    Business(R.drawable.ic_business), Charity(R.drawable.ic_charity), Medical(R.drawable.ic_medical), Moving(
            R.drawable.ic_moving), Personal(R.drawable.ic_personal);

    public static final Purpose[] NON_PERSONAL = {Business, Charity, Medical,
            Moving};
    public int resourceId;

    private Purpose(int resourceId) {
        this.resourceId = resourceId;

    }
}

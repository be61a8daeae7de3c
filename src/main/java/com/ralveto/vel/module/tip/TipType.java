/*
 * Maps each popup category to the icon drawable that showTip puts in the dialog header; PROMOTION
 * and NEW share one icon.
 */
package com.ralveto.vel.module.tip;

import com.ralveto.vel.R;

/**
 * Type of "Did you know?" popups.
 */
public enum TipType {

	TIP(R.drawable.ic_light_bulb), 
	FUN_FACT(android.R.drawable.btn_star_big_on), 
	REMINDER(R.drawable.ic_bell),
	PROMOTION(R.drawable.ic_promotion),
	NEW(R.drawable.ic_promotion),
	;
	
	public final int iconResourceId;
	
	TipType(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}
}

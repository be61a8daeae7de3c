/*
 * Fragment that inflates the fifth tutorial layout and rescales its view tree from a design size
 * of 720 by 1184 pixels to the real screen. onCreateView finds the root layout, ASSL stores the
 * design size and screen metrics in fields, scale turns them into two ratios, and DoMagic walks
 * the views recursively, multiplying text size, fixed sizes, margins and padding. The screen size
 * and both ratios are static, so every instance shares them, and Xscale and Yscale return whatever
 * the most recent pass computed.
 */
package com.ralveto.vel.tutorial;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralveto.vel.R;

public class FiveTutorial extends Fragment {

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.tutorial_five, container, false);

		rv = (ViewGroup)rootView.findViewById(R.id.RelativeLayout1);
		// Design size is 1184 px tall and 720 px wide, and true keeps the full screen height; on a
		// 1080 by 1920 screen this gives scaleX 1.5 and scaleY about 1.62.
		ASSL(this, rv, 1184, 720, true);

        return rootView;
    }

	/**
	 * Root view and design size, written by ASSL and read by scale, so ASSL must run first.
	 */
	ViewGroup rv;
	int heightp,widthp;
	
	private void ASSL(FiveTutorial frag, ViewGroup Rv, int heightpx, int widthpx, Boolean statusbar){
		rv = Rv;
		heightp = heightpx;
		widthp = widthpx;
		// Needs the fragment attached to an activity, as it is during onCreateView.
		Resources resources = getActivity().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		height = metrics.heightPixels;
		width = metrics.widthPixels;
		float density = metrics.density;

		scaleX = (float) width / (float) widthp;
		
		int notif_padding = 0;
		int notif_height = 24;
		float scal = density;
		// 24 dp turned into pixels; at density 2.0 this is 48 px.
		notif_padding = (int) (notif_height * scal);
		
		// without a status bar flag, reserve the status bar height
		if (!statusbar){
			// For example a 1920 px height drops to 1872 at density 2.0, which lowers scaleY.
			height = height - notif_padding;	
		}

		scale(); 
		
	}
	
	/**
	 * Screen size in pixels, shared by all instances because it is static.
	 */
	private static float height,width;
	
	private void scale() {
		scaleX = (float)width / (float)widthp;  
		// Each axis gets its own ratio, so on screens with a different aspect ratio width and
		// height stretch by different amounts unless a tag picks one ratio.
		scaleY = (float)height / (float) (heightp);
	
		DoMagic(rv);
	}
	public static float Xscale(){
		return scaleX;
	}

	public static float Yscale(){
		return scaleY;
	}
	private static float scaleX, scaleY;
	
	/**
	 * Scales a view and, recursively, its subtree in place. Every visited view must already have
	 * layout params, and each call multiplies the current values, so running it twice on the same
	 * tree scales twice.
	 */
	public static void DoMagic(View v) {
		
		 // Text size is read in pixels and set back with unit 0, the pixel unit, using only the
		 // horizontal ratio; 30 px at scaleX 1.5 becomes 45 px.
		 if (v instanceof TextView) {
			 ((TextView) v).setTextSize(0, ((TextView) v).getTextSize() * scaleX);
      	 }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The tag picks the ratios for width and height: "mwar" uses scaleX for both, "mhar"
        // scaleY for both, "mlar" the smaller of the two, and any other tag or no tag uses scaleX
        // for width and scaleY for height.
        if (v.getTag() != null)
        {
	        if (v.getTag().toString().equals("mwar")) 
	        {  
	        	// WRAP_CONTENT and MATCH_PARENT are negative sentinels and are left alone; only
	        	// explicit pixel sizes are multiplied, and the cast truncates toward zero.
	        	if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.width = (int)((float)lp.width*(float)scaleX);
				if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.height = (int)((float)lp.height*(float) scaleX);
			
	        } else if (v.getTag().toString().equals("mhar")) 
	        {  
	        	if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.width = (int)((float)lp.width*(float)scaleY);
				if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.height = (int)((float)lp.height*(float) scaleY);
	        }
	        else if (v.getTag().toString().equals("mlar")) 
	        {  
	        	// Using the smaller ratio keeps the aspect ratio and stays within both axes; with
	        	// scaleX 1.5 and scaleY 1.62 a 100 by 100 view becomes 150 by 150.
	        	if (scaleY < scaleX) 
	        	{
	        		if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
					  	    lp.width = (int)((float)lp.width*(float)scaleY);
					if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
					  	    lp.height = (int)((float)lp.height*(float) scaleY);
	        	} else 
	        	{
	        		if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
					  	    lp.width = (int)((float)lp.width*(float)scaleX);
					if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
					  	    lp.height = (int)((float)lp.height*(float) scaleX);
	        	}
	        } else
	        {
	        	if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.width = (int)((float)lp.width*(float)scaleX);
				if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
				  	    lp.height = (int)((float)lp.height*(float) scaleY);
	        }
        }else 
        {
        	if (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT)
			  	    lp.width = (int)((float)lp.width*(float)scaleX);
			if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT)
			  	    lp.height = (int)((float)lp.height*(float) scaleY);
        }
        
        // Margins exist only on MarginLayoutParams; horizontal margins use scaleX and vertical
        // ones scaleY.
        if (lp instanceof ViewGroup.MarginLayoutParams) 
		    {
			  ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (((ViewGroup.MarginLayoutParams) lp).leftMargin * (float) scaleX);
			  ((ViewGroup.MarginLayoutParams) lp).topMargin = (int) (((ViewGroup.MarginLayoutParams) lp).topMargin * (float) scaleY);
			  ((ViewGroup.MarginLayoutParams) lp).rightMargin = (int) (((ViewGroup.MarginLayoutParams) lp).rightMargin * (float) scaleX);
			  ((ViewGroup.MarginLayoutParams) lp).bottomMargin = (int) (((ViewGroup.MarginLayoutParams) lp).bottomMargin * (float) scaleY);
		    }
        
	      // Setting the params again makes the view pick up the changed sizes and margins.
	      v.setLayoutParams(lp);
	      // Padding follows the same per-axis rule, truncated to whole pixels.
	      v.setPadding((int)((float)v.getPaddingLeft()*(float)scaleX), (int)((float)v.getPaddingTop()*(float)scaleY), (int)((float)v.getPaddingRight()*(float)scaleX), (int)((float)v.getPaddingBottom()*(float)scaleY));

        if (v instanceof ViewGroup) {
           // Children tagged "DontTouchMe" in any letter case are skipped together with their
           // whole subtree; the size tags above are matched case-sensitively.
           for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {  
        	 if (((ViewGroup) v).getChildAt(i).getTag() != null)
           	     {
        		 if (!((ViewGroup) v).getChildAt(i).getTag().toString().equalsIgnoreCase("DontTouchMe") ) 
        		    DoMagic(((ViewGroup) v).getChildAt(i));
        		 
           	     }
        	 else
        	{
              DoMagic(((ViewGroup) v).getChildAt(i));
        	}
          }
        }
	}
}

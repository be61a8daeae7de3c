/*
 * Shared base for the three widget sizes. The framework update fans out to each subclass's per-id
 * onUpdate and then starts the background services. Static helpers ask AppWidgetManager which ids
 * exist for each provider class, either to tell whether any widget is placed or to redraw every
 * one.
 */
package com.ralveto.vel.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.ralveto.util.ArrayUtils;
import com.ralveto.vel.VelApplication;

public abstract class WidgetProvider extends AppWidgetProvider {

	protected abstract void onUpdate(Context context, int appWidgetId);
	
	private static int[] getAppWidgetIds(Context context, Class<?> cls) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
		try{
			// Any failure from the manager is treated as no widgets, so callers get an empty
			// array.
			return appWidgetManager.getAppWidgetIds(new ComponentName(context, cls));
		} catch (Exception e){
			return new int[0];
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			onUpdate(context, appWidgetIds[i]);
        }
		// Runs once per batch, after every id has been drawn, and also runs when the id array is
		// empty.
		VelApplication.startBackgroundServices(context);
	}
	
	//---------------------------------------------------------------
	/*
	 * public
	 */
	
	public static boolean isWidgetCreated(Context context){
		return ArrayUtils.isNotEmpty(getAppWidgetIds(context, WidgetProvider4x1.class))
				|| ArrayUtils.isNotEmpty(getAppWidgetIds(context, WidgetProvider2x2.class))
				|| ArrayUtils.isNotEmpty(getAppWidgetIds(context, WidgetProvider1x1.class));
	}
	
	public static void updateAllWidgets(Context context) {
		for (int widgetId : getAppWidgetIds(context, WidgetProvider4x1.class))
			WidgetProvider4x1.update(context, widgetId);
		for (int widgetId : getAppWidgetIds(context, WidgetProvider2x2.class))
			WidgetProvider2x2.update(context, widgetId);
		for (int widgetId : getAppWidgetIds(context, WidgetProvider1x1.class))
			WidgetProvider1x1.update(context, widgetId);
	}
}

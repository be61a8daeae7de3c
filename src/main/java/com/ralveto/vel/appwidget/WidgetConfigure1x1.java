/*
 * Configuration screen for the 1x1 widget; it draws the widget with WidgetProvider1x1.
 */
package com.ralveto.vel.appwidget;

public class WidgetConfigure1x1 extends WidgetConfigure{
	
	@Override
	protected WidgetProvider getWidgetProvider() {
		return new WidgetProvider1x1();
	}
}

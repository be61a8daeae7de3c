/*
 * Configuration screen for the 2x2 widget; it draws the widget with WidgetProvider2x2.
 */
package com.ralveto.vel.appwidget;

public class WidgetConfigure2x2 extends WidgetConfigure{
	
	@Override
	protected WidgetProvider getWidgetProvider() {
		return new WidgetProvider2x2();
	}
}

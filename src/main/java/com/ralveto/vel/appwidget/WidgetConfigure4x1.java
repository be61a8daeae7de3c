/*
 * Configuration screen for the 4x1 widget; it draws the widget with WidgetProvider4x1.
 */
package com.ralveto.vel.appwidget;

public class WidgetConfigure4x1 extends WidgetConfigure {
	@Override
	protected WidgetProvider getWidgetProvider() {
		return new WidgetProvider4x1();
	}
}

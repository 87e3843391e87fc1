/*
 * Redraws the widgets through WidgetProvider on every update request, ignoring the ids it is
 * given; WidgetReceiver2 and WidgetReceiver3 inherit this unchanged.
 */
package com.cylelia.androradio.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * The big home-screen widget (layout widget_big), drawn by WidgetProvider.
 */
public class WidgetReceiver1 extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetProvider.updateWidgets(context, false);
	}
}

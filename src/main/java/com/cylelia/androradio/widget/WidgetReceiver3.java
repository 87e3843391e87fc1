package com.cylelia.androradio.widget;

/**
 * The minimal home-screen widget (layout widgetmin), drawn like the big one by WidgetProvider.
 */
public class WidgetReceiver3 extends WidgetReceiver1 {
}

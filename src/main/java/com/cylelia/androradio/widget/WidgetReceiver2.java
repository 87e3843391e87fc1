package com.cylelia.androradio.widget;

/**
 * The small home-screen widget (layout widget), drawn like the big one by WidgetProvider.
 */
public class WidgetReceiver2 extends WidgetReceiver1 {
}

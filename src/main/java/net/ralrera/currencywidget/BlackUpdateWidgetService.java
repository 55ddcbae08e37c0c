/*
 * Update service variant whose only job is to route each single-widget redraw, requested by the
 * inherited service logic, to BlackCurrencyWidgetProvider.updateSingleWidget with every argument
 * passed through unchanged.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class BlackUpdateWidgetService extends AbstractUpdateWidgetService {
	@Override	
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refresh) {
		BlackCurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, appWidgetId, id, isSwap, homeCurrency, refresh);
	}
}

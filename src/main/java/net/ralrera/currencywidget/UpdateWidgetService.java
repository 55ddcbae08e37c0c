/*
 * Fits the shared update service to the main widget type by forwarding each redraw to
 * CurrencyWidgetProvider.updateSingleWidget.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class UpdateWidgetService extends AbstractUpdateWidgetService {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String rate, boolean isSwap, String homeCurrency, String widgetLoading) {
		CurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, widgetId, rate, isSwap, homeCurrency, widgetLoading);
	}
}

/*
 * Lets the shared update service redraw each transparent small widget by forwarding it to
 * TransparentSmallCurrencyWidgetProvider.updateSingleWidget.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class TransparentSmallUpdateWidgetService extends AbstractUpdateWidgetService {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String rate, boolean isSwap, String homeCurrency, String widgetLoading) {
		TransparentSmallCurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, widgetId, rate, isSwap, homeCurrency, widgetLoading);
	}
}

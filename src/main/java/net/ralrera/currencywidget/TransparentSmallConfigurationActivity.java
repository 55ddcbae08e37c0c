/*
 * Connects the shared configuration screen to the transparent small widget. A single widget is
 * redrawn directly with TransparentSmallCurrencyWidgetProvider, and a list of widget ids is passed
 * by intent to TransparentSmallUpdateWidgetService to redraw.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class TransparentSmallConfigurationActivity extends AbstractConfigurationActivity {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String rate, boolean isSwap, String homeCurrency, String widgetLoading) {
		TransparentSmallCurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, widgetId, rate, isSwap, homeCurrency, widgetLoading);
	}
	@Override
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, TransparentSmallUpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
}

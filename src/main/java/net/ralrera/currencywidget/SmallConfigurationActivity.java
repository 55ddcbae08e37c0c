/*
 * Connects the shared configuration screen to the small widget. A single widget is redrawn at once
 * through SmallCurrencyWidgetProvider. A set of widget ids is sent by intent to
 * SmallUpdateWidgetService, which redraws each one.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class SmallConfigurationActivity extends AbstractConfigurationActivity {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String rate, boolean isSwap, String homeCurrency, String widgetLoading) {
		SmallCurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, widgetId, rate, isSwap, homeCurrency, widgetLoading);
	}
	@Override
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, SmallUpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}
}

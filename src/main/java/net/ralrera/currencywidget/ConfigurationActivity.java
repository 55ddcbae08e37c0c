/*
 * Configuration screen for the standard widget: the inherited activity logic calls these hooks,
 * which either draw one widget directly through CurrencyWidgetProvider or hand a batch of widget
 * ids to UpdateWidgetService for a background refresh.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class ConfigurationActivity extends AbstractConfigurationActivity {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refresh) {
		CurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, appWidgetId, id, isSwap, homeCurrency, refresh);
	}
	
	@Override
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);		
	}
}

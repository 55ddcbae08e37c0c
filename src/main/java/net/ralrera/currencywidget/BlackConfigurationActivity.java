/*
 * Connects the shared configuration screen to the black widget: single-widget drawing goes to
 * BlackCurrencyWidgetProvider, and batches of ids go to BlackUpdateWidgetService without a
 * FORCE_UPDATE extra, so the service treats them as unforced.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class BlackConfigurationActivity extends AbstractConfigurationActivity
{
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refresh)
    {
	BlackCurrencyWidgetProvider.updateSingleWidget(context, appWidgetManager, appWidgetId, id, isSwap, homeCurrency, refresh);
    }
    
    protected void updateWidgets(Context c, AppWidgetManager awm, int[] awi)
    {
	Intent i=new Intent(c,BlackUpdateWidgetService.class);
	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, awi);
	c.startService(i);
    }
}

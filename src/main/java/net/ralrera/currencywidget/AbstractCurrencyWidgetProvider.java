/*
 * Base for the widget providers: system update broadcasts and a custom refresh action both hand
 * widget ids to the subclass's updateWidgets, with only the refresh action forcing a data fetch,
 * and deleting widgets removes their per-widget preference keys.
 */
package net.ralrera.currencywidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class AbstractCurrencyWidgetProvider extends AppWidgetProvider
{
    public static final String ACTION_WIDGET_REFRESH = "net.ralrera.currencywidget.AbstractCurrencyWidgetProvider.ACTION_WIDGET_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent)
    {
	// Sent when the value on a widget is tapped; it carries one widget id and is ignored without
	// one.
	if (intent.getAction().equals(ACTION_WIDGET_REFRESH))
	{
	    int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
	    {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		updateWidgets(context, appWidgetManager, new int[] { appWidgetId }, true);
	    }
	}
	// Still called so standard widget broadcasts reach onUpdate and onDeleted.
	super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	for (int i = 0; i < appWidgetIds.length; i++)
	{
	    // Removes the three keys written when the widget was configured.
	    prefs.edit().remove(AbstractConfigurationActivity.PREF_PREFIX + appWidgetIds[i]).commit();
	    prefs.edit().remove(AbstractConfigurationActivity.PREF_PREFIX + appWidgetIds[i]+ "preference_swap").commit();
	    prefs.edit().remove(AbstractConfigurationActivity.PREF_PREFIX + appWidgetIds[i]+ "preference_home_currency").commit();
	}
	super.onDeleted(context, appWidgetIds);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
	// Scheduled updates are not forced, so the service's interval preference decides whether to
	// fetch.
	updateWidgets(context, appWidgetManager, appWidgetIds, false);
	super.onUpdate(context, appWidgetManager, appWidgetIds);    
    }
    
    protected abstract void updateWidgets(Context c, AppWidgetManager awm, int[] awi, boolean forceupdate);
}

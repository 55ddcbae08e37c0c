/*
 * Draws the black 4x1 widget and sends batch updates to BlackUpdateWidgetService.
 * updateSingleWidget looks up the widget's currency among predefined items built from stored data,
 * shows loading text, a value or nothing, then attaches two taps: the whole layout reopens
 * BlackConfigurationActivity for this widget, and the value sends ACTION_WIDGET_REFRESH back to
 * this provider, which the base class turns into a forced update.
 */
package net.ralrera.currencywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;

public class BlackCurrencyWidgetProvider extends AbstractCurrencyWidgetProvider
{
    public static void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refresh)
    {
	CurrencyDataProvider cdp= new CurrencyDataProvider(context);
	HashMap<String,CurrencyItem> items = CurrencyItem.getPredefinedItems(context, cdp.getAll(), isSwap, homeCurrency);     
	RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_black);
	remoteViews.setTextViewText(R.id.T, items.get(id).description);
	// Loading text wins over data, and the layout's default colors are kept in that case.
	if(refresh!=null)
	{
	    remoteViews.setTextViewText(R.id.V, refresh);
	}
	else if(items.get(id).exists())
	{
	    String symbol=items.get(id).getSymbol();
	    int color=items.get(id).getColor(CurrencyItem.THEME_DARK);
	    remoteViews.setTextViewText(R.id.V, items.get(id).getValueString()+symbol);
	    remoteViews.setTextColor(R.id.T, color);
	    remoteViews.setTextColor(R.id.V, color);
	}
	else
	{
	    remoteViews.setTextViewText(R.id.V, null);
	}
	remoteViews.setImageViewResource(R.id.LeftFlag, items.get(id).leftFlag);
	remoteViews.setImageViewResource(R.id.RightFlag, items.get(id).rightFlag);  
	Intent intent = new Intent(context,BlackConfigurationActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);  
	// Making the intent's own URI its data makes each widget's intent distinct, so PendingIntents
	// with request code 0 aren't shared between widgets, since extras alone don't tell them apart.
	intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	remoteViews.setOnClickPendingIntent(R.id.Layout, pendingIntent);
	Intent refreshIntent = new Intent(context, BlackCurrencyWidgetProvider.class);
	refreshIntent.setAction(AbstractCurrencyWidgetProvider.ACTION_WIDGET_REFRESH);
	refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	// Same per-widget data trick, so each widget's refresh tap carries its own id.
	refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
	pendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
	remoteViews.setOnClickPendingIntent(R.id.V, pendingIntent);
	appWidgetManager.updateAppWidget(appWidgetId, remoteViews);  
    }
    
    protected void updateWidgets(Context c, AppWidgetManager awm, int[] awi, boolean fu)
    {
	Intent i=new Intent(c,BlackUpdateWidgetService.class);
	i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, awi);
	// true when it comes from the refresh action, false from scheduled onUpdate.
	i.putExtra(AbstractUpdateWidgetService.FORCE_UPDATE, fu);
	c.startService(i);
    }
}

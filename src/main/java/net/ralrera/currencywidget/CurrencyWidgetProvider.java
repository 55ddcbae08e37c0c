/*
 * Standard widget provider. Batch updates go to UpdateWidgetService as an intent carrying the
 * widget ids and a force flag, while updateSingleWidget draws one widget. That method reads rates
 * through a new CurrencyDataProvider, looks up the configured item and fills the widget_4x1 views.
 * It also wires two taps: the whole layout opens ConfigurationActivity, and the value text
 * broadcasts a refresh back to this provider.
 */
package net.ralrera.currencywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;

public class CurrencyWidgetProvider extends AbstractCurrencyWidgetProvider {
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean forceUpdate) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra(AbstractUpdateWidgetService.FORCE_UPDATE, forceUpdate);
	    context.startService(intent);			
	}
	
	public static void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refresh) {
		CurrencyDataProvider cdp = new CurrencyDataProvider(context);
		// A fresh provider reads the cache file on each call; no network request is made here.
		HashMap<String, CurrencyItem> items = CurrencyItem.getPredefinedItems(context, cdp.getAll(), isSwap, homeCurrency);
		
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
		remoteViews.setTextViewText(R.id.T, items.get(id).description);
		// A non-null refresh text replaces the value and leaves the text colors untouched; without
		// it, a missing rate clears the value text.
		if (refresh != null) {
			remoteViews.setTextViewText(R.id.V, refresh);
		} else if (items.get(id).exists()) {
			String symbol = items.get(id).getSymbol();
			int color = items.get(id).getColor(CurrencyItem.THEME_LIGHT);
			remoteViews.setTextViewText(R.id.V, items.get(id).getValueString() + symbol);
			remoteViews.setTextColor(R.id.T, color);
			remoteViews.setTextColor(R.id.V, color);
		} else {
			remoteViews.setTextViewText(R.id.V, null);
		}
		remoteViews.setImageViewResource(R.id.LeftFlag,  items.get(id).leftFlag);
		remoteViews.setImageViewResource(R.id.RightFlag,  items.get(id).rightFlag);
		
	    Intent intent;
	    PendingIntent pendingIntent;
		
		intent = new Intent(context, ConfigurationActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // Putting the intent's own URI into its data makes it differ per widget id, because extras
	    // are ignored when PendingIntents are matched; without this, all widgets would share one
	    // PendingIntent.
	    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.Layout, pendingIntent);	
		 
		intent = new Intent(context, CurrencyWidgetProvider.class);
	    intent.setAction(AbstractCurrencyWidgetProvider.ACTION_WIDGET_REFRESH);
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.V, pendingIntent);		
	        
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}	
}

/*
 * Renders the small widget variant with the transparent layout and publishes it through the widget
 * manager. updateSingleWidget reads every stored rate, chooses the item for the requested rate,
 * shows its value and flags, and attaches two taps. A tap on the body launches
 * TransparentSmallConfigurationActivity, and a tap on the value sends ACTION_WIDGET_REFRESH back
 * to this provider. Group updates go to TransparentSmallUpdateWidgetService, which calls back into
 * updateSingleWidget for each id.
 */
package net.ralrera.currencywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.HashMap;

public class TransparentSmallCurrencyWidgetProvider extends AbstractCurrencyWidgetProvider {
	public static void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String rate, boolean isSwap, String homeCurrency, String widgetLoading) {
		CurrencyDataProvider cdp = new CurrencyDataProvider(context);
		// rate is used as the key into this map for every step below, so it has to match a
		// predefined item.
		HashMap<String, CurrencyItem> currencyItems = CurrencyItem.getPredefinedItems(context, cdp.getAll(), isSwap, homeCurrency);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1_transparent);

		// Loading text wins over the value, but flag images and click targets are still applied
		// afterwards.
		if (widgetLoading != null) {
			updateViews.setTextViewText(R.id.V, widgetLoading);
		} else {
			if (currencyItems.get(rate).exists()) {
				String symbol = currencyItems.get(rate).getSymbol();
				int color = currencyItems.get(rate).getColor(CurrencyItem.THEME_DARK);

				updateViews.setTextViewText(R.id.V, currencyItems.get(rate).getValueString() + symbol);
				updateViews.setTextColor(R.id.V, color);

			} else {
				updateViews.setTextViewText(R.id.V, null);
			}
		}

		// A non-direct item swaps the flag images, so the left view shows rightFlag and the right
		// view shows leftFlag.
		if (currencyItems.get(rate).isDirect) {
			updateViews.setImageViewResource(R.id.LeftFlag, currencyItems.get(rate).leftFlag);
			updateViews.setImageViewResource(R.id.RightFlag, currencyItems.get(rate).rightFlag);
		} else {
			updateViews.setImageViewResource(R.id.LeftFlag, currencyItems.get(rate).rightFlag);
			updateViews.setImageViewResource(R.id.RightFlag, currencyItems.get(rate).leftFlag);
		}

		// WIDGET SELECTOR
		Intent configIntent = new Intent(context, TransparentSmallConfigurationActivity.class);
		configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data URI embeds the widget id, so each widget gets its own PendingIntent despite the
		// shared request code 0.
		configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.Layout, pendingIntent);

		// WIDGET RATE TEXT
		Intent refreshIntent = new Intent(context, TransparentSmallCurrencyWidgetProvider.class);
		refreshIntent.setAction(AbstractCurrencyWidgetProvider.ACTION_WIDGET_REFRESH);
		refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// With flags 0 an existing matching broadcast PendingIntent is kept unchanged, and each
		// widget's is still distinct through its data.
		pendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.V, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	}

	@Override
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean forceUpdate) {
		Intent intent = new Intent(context, TransparentSmallUpdateWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		intent.putExtra(AbstractUpdateWidgetService.FORCE_UPDATE, forceUpdate);
		context.startService(intent);
	}
}

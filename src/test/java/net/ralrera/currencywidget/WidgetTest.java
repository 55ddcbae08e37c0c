/*
 * Tests the four widget kinds against the widget host that ShadowAppWidgetManager provides. Each
 * row of KINDS names a provider, its configuration activity and its update service, and LAYOUTS
 * holds each kind's layout at the same index. configure adds a widget and picks a currency row in
 * its configuration activity. update sends the host's APPWIDGET_UPDATE, and runStartedService then
 * runs the service this causes until it stops itself. text and flag read the views the manager now
 * holds for that widget, and prefs holds what each widget stored.
 */
package net.ralrera.currencywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The widgets' jobs for each of the four kinds, as the launcher (ShadowAppWidgetManager) hosts them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * Columns: 0 provider, 1 configuration activity, 2 update service; the kind index is also the
	 * index into LAYOUTS.
	 */
	private static final Class<?>[][] KINDS = {
			{ CurrencyWidgetProvider.class, ConfigurationActivity.class, UpdateWidgetService.class },
			{ BlackCurrencyWidgetProvider.class, BlackConfigurationActivity.class, BlackUpdateWidgetService.class },
			{ SmallCurrencyWidgetProvider.class, SmallConfigurationActivity.class, SmallUpdateWidgetService.class },
			{ TransparentSmallCurrencyWidgetProvider.class, TransparentSmallConfigurationActivity.class, TransparentSmallUpdateWidgetService.class } };
	private static final int[] LAYOUTS = { R.layout.widget_4x1, R.layout.widget_4x1_black, R.layout.widget_1x1, R.layout.widget_1x1_transparent };

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	/** Adds a widget of this kind and taps the list's row at this position in its configuration activity. */
	@SuppressWarnings("unchecked")
	private int configure(int kind, int position) throws Exception {
		// ShadowAppWidgetManager creates the widget with this kind's layout and returns its id.
		int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) KINDS[kind][0], LAYOUTS[kind]);
		// The empty loop drains every service intent started so far, so later reads see only
		// intents from this test's own actions.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		Intent intent = new Intent(app, KINDS[kind][1]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Starting with EXTRA_APPWIDGET_ID makes the activity configure that widget; AppTest.start
		// waits for its first refresh.
		AbstractConfigurationActivity activity = AppTest.start((Class<? extends AbstractConfigurationActivity>) KINDS[kind][1], intent);
		assertEquals("Choose a currency", activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		// Row 2 is EUR/USD and row 8 is USD/JPY, as in AppTest's list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// A RESULT_OK result carrying the widget id, followed by finishing, is what tells the host
		// to keep the new widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		return id;
	}

	/** Runs the service that the last broadcast started, as the system would, until it stops itself; then destroys it. */
	private void runStartedService(int kind) throws Exception {
		// Robolectric hands an explicit broadcast to every provider that matches it: only this kind's counts
		Intent intent = shadowOf(app).getNextStartedService();
		// Skips intents for other kinds' services until this kind's appears.
		while (!intent.getComponent().getClassName().equals(KINDS[kind][2].getName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		// Drains what is left, so the next call starts from an empty queue.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		ServiceController<? extends Service> controller = Robolectric.buildService(KINDS[kind][2].asSubclass(Service.class), intent).create().startCommand(0, 1);
		Service service = controller.get();
		// Waits at most 300 × 50 ms, about 15 s, for the service to call stopSelf.
		for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		// the system destroys a service that stopped itself: its update thread ends with it
		Thread thread = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
		controller.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** The widget host's APPWIDGET_UPDATE, to this kind's provider. */
	private void update(int kind, int id) throws Exception {
		((AppWidgetProvider) KINDS[kind][0].newInstance()).onReceive(app,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
	}

	private TextView text(int id, int view) {
		// getViewFor returns the view the manager built from the widget's latest RemoteViews.
		return (TextView) shadowOf(manager).getViewFor(id).findViewById(view);
	}

	private int flag(int id, int view) {
		return shadowOf(((ImageView) shadowOf(manager).getViewFor(id).findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void configuringAWidgetStoresItsCurrencyAndDrawsIt() throws Exception {
		for (int kind = 0; kind < 4; kind++) {
			int id = configure(kind, 2);
			// The widget's currency is stored under PREF_PREFIX + id; its swap and home-currency
			// settings use the same prefix plus the preference key.
			assertEquals("EUR/USD", prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + id, null));
			assertFalse(prefs.getBoolean(AbstractConfigurationActivity.PREF_PREFIX + id + "preference_swap", true));
			assertEquals("USD", prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + id + "preference_home_currency", null));
			assertEquals("1.0850▲", text(id, R.id.V).getText().toString());
			assertEquals(Color.GREEN, text(id, R.id.V).getCurrentTextColor());
			assertEquals(R.drawable.flag_eur, flag(id, R.id.LeftFlag));
			assertEquals(R.drawable.flag_usd, flag(id, R.id.RightFlag));
			// Only kinds 0 and 1, the 4x1 layouts, are checked for the pair's description.
			if (kind < 2) {
				assertEquals("EUR/USD", text(id, R.id.T).getText().toString());
			}
		}
	}

	@Test
	public void updateShowsLoadingWhileTheDownloadIsLockedThenTheQuote() throws Exception {
		for (int kind = 0; kind < 4; kind++) {
			int id = configure(kind, 8);
			// While this flag is true the download counts as locked, so the service must wait and
			// show the loading text.
			prefs.edit().putBoolean("CurrencyDataProviderLocked", true).commit();
			update(kind, id);
			Intent intent = shadowOf(app).getNextStartedService();
			// The host's own update does not force a download; FORCE_UPDATE is false.
			assertFalse(intent.getBooleanExtra(AbstractUpdateWidgetService.FORCE_UPDATE, true));
			Service service = Robolectric.buildService(KINDS[kind][2].asSubclass(Service.class), intent).create().startCommand(0, 1).get();
			// After 1.5 s the widget still shows the loading text and the service has not stopped.
			Thread.sleep(1500);
			assertEquals("Loading…", text(id, R.id.V).getText().toString());
			assertFalse(shadowOf(service).isStoppedBySelf());
			prefs.edit().putBoolean("CurrencyDataProviderLocked", false).commit();
			// Clearing the lock lets the service finish; it gets up to 100 × 50 ms.
			for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(50);
			}
			// USD/JPY shows 150.25 without an arrow, as in the list.
			assertEquals("150.25", text(id, R.id.V).getText().toString());
			assertFalse(prefs.getBoolean("CurrencyDataProviderLocked", true));
		}
	}

	@Test
	public void refreshTapForcesADownloadAndRedrawsTheWidget() throws Exception {
		// With a manual interval, only the tap can cause a download, so the new value proves the
		// tap forced one.
		prefs.edit().putString("preference_widget_update_interval", "manual").commit();
		for (int kind = 0; kind < 4; kind++) {
			int id = configure(kind, 2);
			// Each kind writes its own rate, e.g. kind 2 writes 1.2000 against 1.5000, which must
			// then show as 1.2000▼.
			standIn.write("rates", "EUR/USD 1." + kind + "000 1.5000\n");
			// Waits out the minimum spacing since the previous download.
			Thread.sleep(3000);
			text(id, R.id.V).performClick();
			// The click only sends a broadcast; idle delivers it, and that starts the service.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedService(kind);
			assertEquals("1." + kind + "000▼", text(id, R.id.V).getText().toString());
		}
	}

	@Test
	public void openTapOpensTheConfigurationForThatWidget() throws Exception {
		for (int kind = 0; kind < 4; kind++) {
			int id = configure(kind, 2);
			// Tapping the widget's Layout view opens that kind's configuration activity with the
			// widget's id.
			shadowOf(manager).getViewFor(id).findViewById(R.id.Layout).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(KINDS[kind][1].getName(), opened.getComponent().getClassName());
			assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	@Test
	public void updateDownloadsAsTheIntervalSettingAllows() throws Exception {
		int id = configure(0, 2);
		long hour = 3600000L;
		// Each case is {interval, age of the last widget update, whether a download must happen}.
		// manual never downloads and automatic always does. automatic_1h waits a full hour, so
		// half an hour is too soon. The 2h, 6h and 12h settings do not download a minute short of
		// their period, and 12h does at exactly 12 h.
		Object[][] cases = { { "manual", 0L, false }, { "automatic", 0L, true }, { "automatic_1h", hour / 2, false }, { "automatic_1h", hour, true },
				{ "automatic_2h", 2 * hour - 60000, false }, { "automatic_6h", 6 * hour - 60000, false }, { "automatic_12h", 12 * hour - 60000, false },
				{ "automatic_12h", 12 * hour, true } };
		// Starts as the stubs' EUR/USD value, and changes only after a case that downloads.
		String shown = "1.0850▲";
		for (int i = 0; i < cases.length; i++) {
			// Case i writes 1.i000 against 1.9000, so a download shows e.g. 1.1000▼ for case 1; a
			// case that does not download keeps the earlier text.
			standIn.write("rates", "EUR/USD 1." + i + "000 1.9000\n");
			long now = System.currentTimeMillis();
			// the last download was a minute ago, the last widget update as long ago as the case says
			prefs.edit().putString("preference_widget_update_interval", (String) cases[i][0]).putLong("mirrorLastCurrencyUpdate", now - 60000)
					.putLong("preference_widget_last_update", now - (Long) cases[i][1]).commit();
			update(0, id);
			runStartedService(0);
			shown = (Boolean) cases[i][2] ? "1." + i + "000▼" : shown;
			// The message names the interval and the age, so a failure shows which case broke.
			assertEquals(cases[i][0] + " " + cases[i][1], shown, text(id, R.id.V).getText().toString());
		}
	}

	@Test
	public void deletingAWidgetRemovesItsSettings() throws Exception {
		for (int kind = 0; kind < 4; kind++) {
			int id = configure(kind, 2);
			// A second widget of the same kind shows that deleting one widget removes only its own
			// keys.
			int other = configure(kind, 3);
			((AppWidgetProvider) KINDS[kind][0].newInstance()).onReceive(app,
					new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			// The empty key is PREF_PREFIX + id itself, where the widget's currency is stored.
			for (String key : new String[] { "", "preference_swap", "preference_home_currency" }) {
				assertFalse(prefs.contains(AbstractConfigurationActivity.PREF_PREFIX + id + key));
				assertTrue(prefs.contains(AbstractConfigurationActivity.PREF_PREFIX + other + key));
			}
		}
	}
}

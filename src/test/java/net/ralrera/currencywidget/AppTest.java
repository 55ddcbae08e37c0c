package net.ralrera.currencywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's jobs, from the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public StandIn standIn = new StandIn();

	static <T extends AbstractConfigurationActivity> T start(Class<T> activity, Intent intent) throws Exception {
		return settle(Robolectric.buildActivity(activity, intent).setup().get());
	}

	static <T extends AbstractConfigurationActivity> T settle(T activity) throws Exception {
		for (int i = 0; i < 300 && activity.getTitle().toString().equals(activity.getString(R.string.title_loading)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static ConfigurationActivity launch() throws Exception {
		return start(ConfigurationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class));
	}

	/** Each row the list shows: "description|value" with the value (symbol included) left out where it is hidden. */
	static List<String> rows(AbstractConfigurationActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView value = (TextView) row.findViewById(R.id.V);
			rows.add(((TextView) row.findViewById(R.id.T)).getText() + (value.getVisibility() == View.VISIBLE ? "|" + value.getText() : ""));
		}
		return rows;
	}

	static TextView cell(AbstractConfigurationActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void showsRatesFromTheServerAndTheirCacheWhenItIsDown() throws Exception {
		ConfigurationActivity activity = launch();
		assertEquals("Currency Widget", activity.getTitle().toString());
		List<String> rows = rows(activity);
		assertEquals(19, rows.size());
		assertEquals("[USD Index|104.20▼, USD/CAD|1.3550▲, EUR/USD|1.0850▲, GBP/USD|1.2650▼, USD/CHF|0.8850▼]", rows.subList(0, 5).toString());
		assertEquals("[USD/JPY|150.25, USD/RUB|91.2500▲]", rows.subList(8, 10).toString());
		assertEquals("[Gold/USD|2035.50▲, Oil/USD, Silver/USD]", rows.subList(16, 19).toString());
		assertEquals(Color.GREEN, cell(activity, 2, R.id.V).getCurrentTextColor());
		assertEquals(Color.RED, cell(activity, 3, R.id.T).getCurrentTextColor());
		assertEquals(Color.WHITE, cell(activity, 8, R.id.V).getCurrentTextColor());
		TextView oil = cell(activity, 17, R.id.T);
		assertEquals(Color.GRAY, oil.getCurrentTextColor());
		assertEquals(24f, oil.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		standIn.stop();
		assertEquals(rows, rows(launch()));
	}

	@Test
	public void withAutoRefreshOffOnlyAnEmptyStoreIsFetched() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preference_always_refresh", false).commit();
		assertEquals("EUR/USD|1.0850▲", rows(launch()).get(2));
		standIn.write("rates", "EUR/USD 1.2000 1.3000\n");
		assertEquals("EUR/USD|1.0850▲", rows(launch()).get(2));
	}

	/** Taps the preference with this key in the preferences' list. */
	static EditPreferences tap(EditPreferences preferences, String key) {
		ListView list = preferences.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return preferences;
	}

	@Test
	public void resetClearsHomeCurrencySwapIndicatorAndFilter() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("preference_preserve_home_currency", true).putString("preference_home_currency", "GBP/USD").putBoolean("preference_swap", true)
				.putString("preference_indicator", "green_down_red_up").putBoolean("preference_show_currency_EUR/USD", false).commit();
		assertEquals(18, rows(launch()).size());
		tap(Robolectric.buildActivity(EditPreferences.class).setup().get(), "preference_reset");
		for (String key : new String[] { "preference_home_currency", "preference_swap", "preference_indicator", "preference_show_currency_EUR/USD" }) {
			assertFalse(key, prefs.contains(key));
		}
		ConfigurationActivity activity = launch();
		assertEquals("EUR/USD|1.0850▲", rows(activity).get(2));
		assertEquals(Color.GREEN, cell(activity, 2, R.id.V).getCurrentTextColor());
	}

	@Test
	public void menuRefreshDownloadsAgain() throws Exception {
		ConfigurationActivity activity = launch();
		standIn.write("rates", "EUR/USD 1.2000 1.3000\n");
		Thread.sleep(3000); // downloads are at least 3 s apart
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals("[EUR/USD|1.2000▼, GBP/USD]", rows(settle(activity)).subList(2, 4).toString());
	}
}

/*
 * End-to-end tests of the app's activities under Robolectric. Before each test the StandIn rule
 * starts a server from a copy of stubs/, and a test can rewrite its files with write() or shut it
 * with stop(). start and settle build an activity and pump the main looper until its title leaves
 * the loading text. rows, cell and flag then read the list back as "description|value" strings,
 * single cells and flag resource ids, and draw feeds strokes to the gesture overlay. Expected
 * numbers come from the stubs' rates file unless a test writes its own.
 */
package net.ralrera.currencywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.gesture.GestureOverlayView;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public StandIn standIn = new StandIn();

	/**
	 * setup() brings the activity to its resumed state; settle then waits for the refresh that
	 * starts with it.
	 */
	static <T extends AbstractConfigurationActivity> T start(Class<T> activity, Intent intent) throws Exception {
		return settle(Robolectric.buildActivity(activity, intent).setup().get());
	}

	static <T extends AbstractConfigurationActivity> T settle(T activity) throws Exception {
		// Waits at most 300 × 50 ms, about 15 s. The sleep gives the background download real
		// time, and idle() runs what it posted to the main thread. If the title never changes, the
		// helper still returns and the assertions fail instead of hanging.
		for (int i = 0; i < 300 && activity.getTitle().toString().equals(activity.getString(R.string.title_loading)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle after the title changes runs the main-thread work still queued, so callers
		// read the list in its settled state.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The intent carries no EXTRA_APPWIDGET_ID, so the activity runs as the launcher's screen and
	 * not as a widget's configuration.
	 */
	static ConfigurationActivity launch() throws Exception {
		return start(ConfigurationActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConfigurationActivity.class));
	}

	/** Each row the list shows: "description|value" with the value (symbol included) left out where it is hidden. */
	static List<String> rows(AbstractConfigurationActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is built with a null convertView, so each read reflects only that
			// position's data.
			View row = list.getAdapter().getView(i, null, list);
			TextView value = (TextView) row.findViewById(R.id.V);
			// T holds the description and V the value with its arrow, e.g. "EUR/USD|1.0850▲". A
			// row whose value is hidden reads just "Oil/USD".
			rows.add(((TextView) row.findViewById(R.id.T)).getText() + (value.getVisibility() == View.VISIBLE ? "|" + value.getText() : ""));
		}
		return rows;
	}

	/**
	 * Returns one cell of a freshly built row, for checks on color or size rather than text.
	 */
	static TextView cell(AbstractConfigurationActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	@Test
	public void showsRatesFromTheServerAndTheirCacheWhenItIsDown() throws Exception {
		ConfigurationActivity activity = launch();
		assertEquals("Currency Widget", activity.getTitle().toString());
		List<String> rows = rows(activity);
		// The stubs give 19 rows. The rows from 16 on include Oil/USD and Silver/USD, which have
		// no shown value.
		assertEquals(19, rows.size());
		assertEquals("[USD Index|104.20▼, USD/CAD|1.3550▲, EUR/USD|1.0850▲, GBP/USD|1.2650▼, USD/CHF|0.8850▼]", rows.subList(0, 5).toString());
		assertEquals("[USD/JPY|150.25, USD/RUB|91.2500▲]", rows.subList(8, 10).toString());
		assertEquals("[Gold/USD|2035.50▲, Oil/USD, Silver/USD]", rows.subList(16, 19).toString());
		// EUR/USD moved up, so its value is green. GBP/USD moved down, so its description is red.
		// USD/JPY has no arrow and stays white.
		assertEquals(Color.GREEN, cell(activity, 2, R.id.V).getCurrentTextColor());
		assertEquals(Color.RED, cell(activity, 3, R.id.T).getCurrentTextColor());
		assertEquals(Color.WHITE, cell(activity, 8, R.id.V).getCurrentTextColor());
		TextView oil = cell(activity, 17, R.id.T);
		assertEquals(Color.GRAY, oil.getCurrentTextColor());
		// Oil/USD, with no value, is drawn gray. Dividing its pixel size by scaledDensity converts
		// back to sp, which must be 24.
		assertEquals(24f, oil.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		// With the server stopped, a second launch must show exactly the same rows, read from the
		// cache the first launch wrote.
		standIn.stop();
		assertEquals(rows, rows(launch()));
	}

	@Test
	public void withAutoRefreshOffOnlyAnEmptyStoreIsFetched() throws Exception {
		// With auto refresh off, the first launch still downloads because nothing is stored yet.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preference_always_refresh", false).commit();
		assertEquals("EUR/USD|1.0850▲", rows(launch()).get(2));
		// In a rates line the first number is the one shown, and the arrow compares it with the
		// second: 1.2000 against 1.3000 reads 1.2000▼ in later tests. This launch must still show
		// the old 1.0850 because the store is no longer empty.
		standIn.write("rates", "EUR/USD 1.2000 1.3000\n");
		assertEquals("EUR/USD|1.0850▲", rows(launch()).get(2));
	}

	/** Taps the preference with this key in the preferences' list. */
	static EditPreferences tap(EditPreferences preferences, String key) {
		// Clicks every row whose item is a Preference with this key; the idle afterwards runs what
		// the click posted.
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
		// These settings swap the list, recolor the arrows, make GBP/USD the kept home currency
		// and hide EUR/USD.
		prefs.edit().putBoolean("preference_preserve_home_currency", true).putString("preference_home_currency", "GBP/USD").putBoolean("preference_swap", true)
				.putString("preference_indicator", "green_down_red_up").putBoolean("preference_show_currency_EUR/USD", false).commit();
		// 18 rows: the 19 from the stubs minus the hidden EUR/USD.
		assertEquals(18, rows(launch()).size());
		tap(Robolectric.buildActivity(EditPreferences.class).setup().get(), "preference_reset");
		for (String key : new String[] { "preference_home_currency", "preference_swap", "preference_indicator", "preference_show_currency_EUR/USD" }) {
			// Reset removes the keys rather than writing defaults, so the next read falls back to
			// each default.
			assertFalse(key, prefs.contains(key));
		}
		ConfigurationActivity activity = launch();
		// After the reset, EUR/USD is back at row 2, unswapped and in USD, with up drawn green
		// again.
		assertEquals("EUR/USD|1.0850▲", rows(activity).get(2));
		assertEquals(Color.GREEN, cell(activity, 2, R.id.V).getCurrentTextColor());
	}

	static int flag(AbstractConfigurationActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		// getCreatedFromResId gives the drawable resource id the ImageView was loaded from, so
		// flags are compared by resource.
		return shadowOf(((ImageView) list.getAdapter().getView(position, null, list).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Draws one stroke through the points (x, y pairs) on the list's gesture overlay. */
	static void draw(AbstractConfigurationActivity activity, double... points) {
		GestureOverlayView overlay = (GestureOverlayView) activity.findViewById(R.id.gestureOverlayView);
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			// The first point is ACTION_DOWN, the last ACTION_UP and the rest ACTION_MOVE. Since i
			// steps by 2, points are 20 ms apart: four points span 0, 20, 40 and 60 ms.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, (float) points[i], (float) points[i + 1], 0));
		}
		// Advances the main looper's clock by two seconds and runs what falls due, so handlers
		// delayed past the end of the stroke get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void theRefreshGestureRefreshesAndAnotherStrokeDoesNot() throws Exception {
		ConfigurationActivity activity = launch();
		standIn.write("rates", "EUR/USD 1.2000 1.3000\n");
		// Waits out the minimum spacing between downloads, so only the gesture decides whether a
		// download happens.
		Thread.sleep(3000);
		// A straight left-to-right line is not the refresh gesture, so the row keeps the old
		// 1.0850.
		draw(activity, 100, 300, 200, 300, 300, 300, 400, 300);
		assertEquals("EUR/USD|1.0850▲", rows(settle(activity)).get(2));
		// 23 points at 15° steps from 0° to 330° on a circle of radius 100 around (200, 200). The
		// stroke starts at the top, (200, 100), and reaches (300, 200) at i = 6, turning clockwise
		// on screen without closing.
		double[] circle = new double[46];
		for (int i = 0; i < 23; i++) {
			circle[2 * i] = 200 + 100 * Math.sin(Math.toRadians(15 * i));
			circle[2 * i + 1] = 200 - 100 * Math.cos(Math.toRadians(15 * i));
		}
		draw(activity, circle);
		assertEquals("EUR/USD|1.2000▼", rows(settle(activity)).get(2));
	}

	@Test
	public void swapReadsPairsTheOtherWay() throws Exception {
		ConfigurationActivity activity = launch();
		// Before the swap, the USD/JPY row has USD on its left flag.
		assertEquals(R.drawable.flag_usd, flag(activity, 8, R.id.LeftFlag));
		shadowOf(activity).clickMenuItem(R.id.menu_swap);
		// The swapped row shows 1 / 150.25 ≈ 0.006656, printed as 0.0067. The index row in the
		// next check does not change.
		assertEquals("JPY/USD|0.0067", rows(activity).get(8));
		assertEquals(R.drawable.flag_jpy, flag(activity, 8, R.id.LeftFlag));
		assertEquals(R.drawable.flag_usd, flag(activity, 8, R.id.RightFlag));
		assertEquals("USD Index|104.20▼", rows(activity).get(0));
	}

	/**
	 * Clicks the given button in every filter row whose CurrencyItem id matches: toggleButtonHome
	 * picks the home currency, toggleButtonShow hides or shows the row.
	 */
	static void toggle(Dialog filter, String id, int button) {
		ListView list = (ListView) filter.findViewById(R.id.CurrencyFilterList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CurrencyItem) list.getAdapter().getItem(i)).id.equals(id)) {
				list.getAdapter().getView(i, null, list).findViewById(button).performClick();
			}
		}
	}

	@Test
	public void filterHidesRowsAndConvertsToTheHomeCurrencyUntilTheNextStart() throws Exception {
		// Only these four pairs get values; every other row, including USD Index, now has none.
		standIn.write("rates", "EUR/USD 1.10 1.05\nGBP/USD 1.25 1.30\nUSD/JPY 150 150\nUSD/CHF 0.88 0.87\n");
		ConfigurationActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_filter);
		Dialog filter = ShadowDialog.getLatestDialog();
		// GBP/USD becomes the home currency and USD/CHF is hidden; the dialog applies both when it
		// is dismissed.
		toggle(filter, "GBP/USD", R.id.toggleButtonHome);
		toggle(filter, "USD/CHF", R.id.toggleButtonShow);
		filter.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// EUR/GBP = 1.10 / 1.25 = 0.88, up because 1.10 beats 1.05. The home row reads USD/GBP = 1
		// / 1.25 = 0.80, ▲ because GBP/USD fell from 1.30. GBP/CAD and AUD/GBP have no value,
		// since no such rate was written.
		assertEquals("[USD Index, GBP/CAD, EUR/GBP|0.8800▲, USD/GBP|0.8000▲, AUD/GBP]", rows(activity).subList(0, 5).toString());
		assertEquals(R.drawable.flag_gbp, flag(activity, 2, R.id.RightFlag));
		// USD/JPY becomes GBP/JPY = 150 × 1.25 = 187.5.
		assertEquals("GBP/JPY|187.5000", rows(activity).get(7));
		assertEquals(18, rows(activity).size());
		// On a new launch the home currency is back to USD, since preserving it is off, but
		// USD/CHF stays hidden, so there are still 18 rows.
		List<String> next = rows(launch());
		assertEquals("[EUR/USD|1.1000▲, GBP/USD|1.2500▼]", next.subList(2, 4).toString());
		assertEquals(18, next.size());
	}

	@Test
	public void preferencesRebuildTheListWithTheirChoices() throws Exception {
		ConfigurationActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_swap);
		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		// Menu preferences opens EditPreferences for a result; building it from the same intent
		// lets its preferences be changed directly.
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EditPreferences.class.getName(), opened.getComponent().getClassName());
		EditPreferences preferences = Robolectric.buildActivity(EditPreferences.class, opened).setup().get();
		((ListPreference) preferences.findPreference("preference_indicator")).setValue("green_down_red_up");
		((CheckBoxPreference) preferences.findPreference("preference_preserve_home_currency")).setChecked(true);
		// Even a RESULT_CANCELED result makes the list rebuild from the preferences just written.
		shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
		// Swapped EUR/USD reads USD/EUR = 1 / 1.085 ≈ 0.92166, or 0.9217. Its ▼ is green because
		// green_down_red_up is now the indicator.
		assertEquals("USD/EUR|0.9217▼", rows(activity).get(2));
		assertEquals(Color.GREEN, cell(activity, 2, R.id.V).getCurrentTextColor());
		// A fresh launch shows the same row, since the home currency is now preserved between
		// starts.
		assertEquals("USD/EUR|0.9217▼", rows(launch()).get(2));
	}

	static Object waitForAnswer(EditPreferences tapped) throws Exception {
		// the progress dialog shows first, while the version is read
		for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null
				&& (ShadowAlertDialog.getLatestAlertDialog() == null || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Returns the toast text as a String or the alert dialog, so callers cast to what they
		// expect. The loop above ends once a toast appears or the latest alert dialog is no longer
		// a ProgressDialog, or after about 15 s.
		return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkForUpdateOffersANewerVersionOnly() throws Exception {
		EditPreferences preferences = Robolectric.buildActivity(EditPreferences.class).setup().get();
		// The server now reports version 2, which the app takes as newer; version 1 later is not.
		standIn.write("version", "2\n");
		AlertDialog offer = (AlertDialog) waitForAnswer(tap(preferences, "preference_check_update"));
		assertEquals("Download", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("A new version is available.", shadowOf(offer).getMessage().toString());
		// Clearing the dialogs makes the next wait see only the dialog of the next tap.
		ShadowAlertDialog.reset();
		// Once the market URL can be resolved, the offer adds Market as the positive button and
		// moves Download to the negative one.
		shadowOf(preferences.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(EditPreferences.market_url)), new ResolveInfo());
		offer = (AlertDialog) waitForAnswer(tap(preferences, "preference_check_update"));
		assertEquals("Market", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Download", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ShadowAlertDialog.reset();
		standIn.write("version", "1\n");
		assertEquals("No update available.", waitForAnswer(tap(preferences, "preference_check_update")));
		// Clearing the toast keeps the next wait from returning this answer at once.
		ShadowToast.reset();
		standIn.stop();
		// With the server down, the check ends in the same "No update available." toast rather
		// than an error.
		assertEquals("No update available.", waitForAnswer(tap(preferences, "preference_check_update")));
	}

	@Test
	public void aboutShowsNameVersionAndCredits() throws Exception {
		ConfigurationActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Currency Widget", shadowOf(about).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(about).getIconId());
		assertEquals("version 1.0r1", ((TextView) shadowOf(about).getView().findViewById(R.id.about_version)).getText().toString());
		assertEquals(activity.getString(R.string.about_credits), ((TextView) shadowOf(about).getView().findViewById(R.id.about_credits)).getText().toString());
	}

	@Test
	public void menuRefreshDownloadsAgain() throws Exception {
		ConfigurationActivity activity = launch();
		standIn.write("rates", "EUR/USD 1.2000 1.3000\n");
		Thread.sleep(3000); // downloads are at least 3 s apart
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// GBP/USD now has no value, because the written rates hold EUR/USD only.
		assertEquals("[EUR/USD|1.2000▼, GBP/USD]", rows(settle(activity)).subList(2, 4).toString());
	}
}

package net.ralrera.currencywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void listShowsRows() throws Exception {
		ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		for (int i = 0; i < 200 && activity.getTitle().toString().equals(activity.getString(R.string.title_loading)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
		assertEquals(19, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("USD Index", ((TextView) row.findViewById(R.id.T)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.V).getVisibility());
	}
}

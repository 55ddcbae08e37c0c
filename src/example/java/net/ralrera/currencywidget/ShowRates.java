/*
 * Runs ConfigurationActivity once, the way the launcher would, and prints what its list shows.
 * main hands Host to JUnitCore so that RobolectricTestRunner builds the Android environment before
 * start() runs. start() restores the cache and shared_prefs folders from target/start-data,
 * creates the activity, and pumps the main looper until the loading title goes away. It then
 * prints the title and every row, and saves both folders back for the next run.
 */
package net.ralrera.currencywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (the script "start" runs it; it is no test): the launcher, ConfigurationActivity, under
 * Robolectric. It does the host's part: keeps the app's cache and preferences between starts in
 * target/start-data, creates the activity, lets its refresh finish, and prints the title and each
 * row that the list shows.
 */
public class ShowRates {
	public static void main(String[] args) {
		// Running Host through JUnitCore rather than calling start() directly lets
		// RobolectricTestRunner set up the application that RuntimeEnvironment returns.
		Result result = new JUnitCore().run(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The process exits with 1 when any failure was reported, so the script can tell a failed
		// start from a good one.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void start() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			File kept = new File("target/start-data");
			// Each folder is kept under target/start-data by its own name, so the cache and the
			// preferences stay in separate subfolders.
			File[] folders = { app.getCacheDir(), new File(app.getDataDir(), "shared_prefs") };
			for (File folder : folders) {
				// Restoring happens before the activity is built, so its first refresh already
				// sees the last run's cache and preferences. On the first run the kept folder does
				// not exist, and copy only creates it.
				copy(new File(kept, folder.getName()), folder);
			}
			ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
			// Polls every 50 ms with no upper limit. idle() runs what the background refresh
			// posted to the main thread, and that is how the title changes.
			while (activity.getTitle().toString().equals(activity.getString(R.string.title_loading))) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println(activity.getTitle());
			ListView list = (ListView) activity.findViewById(R.id.CurrencyList);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh with a null convertView, so no row's state carries into
				// the next.
				View row = list.getAdapter().getView(i, null, list);
				TextView value = (TextView) row.findViewById(R.id.V);
				// The value cell is printed only when it is VISIBLE, two spaces after the
				// description.
				System.out.println(((TextView) row.findViewById(R.id.T)).getText() + (value.getVisibility() == View.VISIBLE ? "  " + value.getText() : ""));
			}
			// Saving the folders back after printing is what lets the next start reuse the cache
			// and settings.
			for (File folder : folders) {
				copy(folder, new File(kept, folder.getName()));
			}
		}

		/**
		 * Copies only the files directly inside from, replacing same-named ones. When from is
		 * missing, listFiles returns null, the loop does nothing, and only the target folder is
		 * created.
		 */
		private static void copy(File from, File to) throws Exception {
			File[] files = from.listFiles();
			to.mkdirs();
			for (int i = 0; files != null && i < files.length; i++) {
				Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}

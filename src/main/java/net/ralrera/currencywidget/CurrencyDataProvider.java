/*
 * Holds currency rates keyed by id. They are loaded from a serialized cache file at construction
 * and refreshed from a remote JSON endpoint by update. update throttles requests with a timestamp
 * in default SharedPreferences and fetches through a process-wide RequestBuilder that uses the
 * CurrencyHandler parser. On a non-empty result it writes the cache and the timestamp. Counters
 * kept in the same preferences decide when MirrorProvider picks the target URL and when the shared
 * builder is rebuilt.
 */
package net.ralrera.currencywidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import net.ralrera.framework.communication.Encryptor;
import net.ralrera.framework.communication.MirrorProvider;
import net.ralrera.framework.communication.Parsable;
import net.ralrera.framework.communication.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyDataProvider {
	private static final String TAG = "net.ralrera.currencywidget.CurrencyDataProvider";
	
	private Context context;
	
	SharedPreferences prefs;
	
	private HashMap<String, Currency> currencies;	

	/**
	 * Calls within 3 s of the last successful update are always skipped, even forced ones; from 3
	 * s to 30 s only forced calls fetch. Example: 10 s after an update, update(false) does nothing
	 * and update(true) fetches.
	 */
	private static final long absoluteCurrencyUpdateInterval = 3000L;
	private static final long conditionalCurrencyUpdateInterval = 1000L * 30;

	/**
	 * Failures at stored counts 0 and 1 only increment the count; the third failure in a row
	 * resets it to 0, flags a rotation and drops the shared builder.
	 */
	private static final long failureThreshold = 2L;
	private static final long delayRotateThreshold = 1L;	

	private static final String AES_V1_KEY = "YOURLONGSTRINGABCDEFGABCDEFG1234";
	
	private static final String BASE_URL = "http://s0.currency.example/api/3/currency_widget/v3/";
	
	private static RequestBuilder<HashMap<String, Currency>, CurrencyHandler> builder;
	
	/**
	 * Maps a JSON array of objects, each with a Currency object holding string fields id, value
	 * and status, to Currency entries keyed by id; a malformed element stops parsing and keeps the
	 * entries read so far.
	 */
	private class CurrencyHandler implements Parsable<HashMap<String, Currency>> {
		@Override
	    public HashMap<String, Currency> parse(String data) {
			HashMap<String, Currency> list = new HashMap<String, Currency>();
			// Parse the server response
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						list.put(jsonObject.getJSONObject("Currency").getString("id"), new Currency(jsonObject.getJSONObject("Currency").getString("id"), Float.parseFloat(jsonObject.getJSONObject("Currency").getString("value")), jsonObject.getJSONObject("Currency").getString("status")));
				}
			} catch (JSONException e) {
				Log.v(TAG, e.toString());
			}
			return list;
	    }
	}
	
	public CurrencyDataProvider(Context context) {	
		this.context = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing or unreadable cache leaves currencies null, which isEmpty reports as true; an
		// empty map from a fetch does not count as empty.
		try {
			loadCache(context);
		} catch (Exception e) {
			Log.v(TAG, e.toString());
		}
	}
	
	public boolean isEmpty() {
		return currencies == null;
	}
	
	public boolean contains(String id) {
		return currencies != null && currencies.containsKey(id);
	}	
	
	public HashMap<String, Currency> getAll() {
		return currencies;
	}
	
	public Currency get(String id) {
		return contains(id) ? currencies.get(id) : null;
	}
	
	public void update(boolean forceUpdate) {
		long lastCurrencyUpdate = prefs.getLong("mirrorLastCurrencyUpdate", 0);
		if (System.currentTimeMillis() - lastCurrencyUpdate < absoluteCurrencyUpdateInterval)
			return;
		if (System.currentTimeMillis() - lastCurrencyUpdate >= conditionalCurrencyUpdateInterval || forceUpdate) {
			if (builder == null) {
				Encryptor enc = new Encryptor(AES_V1_KEY, true, true);

				String targetUrl = BASE_URL;
				
				// While the stored counter is below 1, the builder targets BASE_URL and bumps the
				// counter; after that, each builder rebuilt after a failure streak asks
				// MirrorProvider for its URL.
				int delayRotateCount = prefs.getInt("mirrorDelayRotateCount", 0);
				if (delayRotateCount < delayRotateThreshold) {
					prefs.edit().putInt("mirrorDelayRotateCount", ++delayRotateCount).commit();				
				} else {
					MirrorProvider mp = new MirrorProvider(context, BASE_URL, enc);
					targetUrl = mp.mirror();
				}
				
				builder = new RequestBuilder<HashMap<String, Currency>, CurrencyHandler>(context, targetUrl, true, true, enc);
				builder.setHandler(new CurrencyHandler());
			}
			// Get updated data
			try {
				// If execute throws, the previous map stays; an empty result replaces the map but
				// writes neither the cache nor the timestamp, so the throttle still counts from
				// the last non-empty fetch.
				currencies = builder.execute();
				if (!currencies.isEmpty()) {
					saveCache(context);
					prefs.edit().putLong("mirrorLastCurrencyUpdate", System.currentTimeMillis()).commit();
				}
			} catch (Exception e) {
				Log.v(TAG, e.toString());
				int failureCount = prefs.getInt("mirrorFailureCount", 0);
				if (failureCount < failureThreshold) {
					prefs.edit().putInt("mirrorFailureCount", ++failureCount).commit();				
				} else {
					prefs.edit().putInt("mirrorFailureCount", 0).commit();
					prefs.edit().putBoolean("mirrorForceRotate", true).commit();
					// A new builder on the next request lets MirrorProvider rotate in this process too
					builder = null;
		    	}
			}
		}
	}	
	/**
	 * Reads back the map that saveCache serialized to currencies_v3 in the app cache directory.
	 */
	@SuppressWarnings("unchecked")
	private void loadCache(Context context) throws Exception {
		File cacheFile = new File(context.getCacheDir(), "currencies_v3");
		FileInputStream fis = new FileInputStream(cacheFile);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			currencies = (HashMap<String, Currency>)ois.readObject();
			ois.close();
		} finally {
			fis.close();
		}
	}	
	
	private void saveCache(Context context) throws Exception {
		File cacheFile = new File(context.getCacheDir(), "currencies_v3");
		cacheFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(cacheFile);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(currencies);
			oos.close();
		} finally {
			fos.close();
		}
	}	
}

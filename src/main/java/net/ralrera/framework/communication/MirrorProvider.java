/*
 * Chooses a mirror base address for a source URL and rewrites URLs onto it. The constructor reads
 * the stored choice from default shared preferences. When rotation is forced, the rotation
 * interval has passed, or nothing is stored, it refreshes and reloads the cached site list and
 * picks a site, either weighted by priority or at random away from the last index. updateSiteList
 * fetches the list over an encrypted, compressed request at most once per interval and serializes
 * it to the cache directory, where loadSiteList reads it back. mirror then grafts the source path
 * onto the chosen base.
 */
package net.ralrera.framework.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MirrorProvider {
	private static final String TAG = "net.ralrera.framework.communication.MirrorProvider";
	private static final String sitesPath = "api/3/site/v1/";
	/**
	 * 30 days in milliseconds, 2,592,000,000; the long suffix keeps the product from overflowing
	 * int, whose maximum is 2,147,483,647.
	 */
	private static final long updateInterval = 30 * 24 * 60 * 60 * 1000l;

	/**
	 * Instances are serialized into the cache file, so changing the fields can make an existing
	 * cache unreadable until it is rewritten.
	 */
	private static class Site implements Serializable {
		private static final long serialVersionUID = 6675604463787771851L;
		public String base;
		public double priority;

		public Site(String base, double priority) {
			this.base = base;
			this.priority = priority;
		}
	}

	private class SiteHandler implements Parsable<ArrayList<Site>> {
		@Override
		public ArrayList<Site> parse(String data) {
			ArrayList<Site> list = new ArrayList<Site>();
			try {
				JSONArray j = new JSONArray(data);
				for (int i = 0; i < j.length(); i++) {
					JSONObject jo = j.getJSONObject(i);
					list.add(new Site(jo.getJSONObject("Site")
							.getString("base"), jo.getJSONObject("Site")
							.getDouble("priority")));
				}
				return list;
			} catch (JSONException e) {
				Log.v(TAG, e.toString());
			}
			return list;
		}
	}

	private SharedPreferences prefs;

	private Context context;

	private String srcUrl;
	private String baseUrl = null;

	private Encryptor encryptor;

	public MirrorProvider(Context context, String url, Encryptor encryptor) {
		this.context = context;
		this.srcUrl = url;
		this.encryptor = encryptor;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		baseUrl = prefs.getString("mirrorBaseUrl", null);
		boolean forceRotate = prefs.getBoolean("mirrorForceRotate", false);
		long lastRotate = prefs.getLong("mirrorLastRotate", 0);
		// After a full interval without rotation the kept index is cleared so the weighted pick
		// runs again.
		if ((System.currentTimeMillis() - lastRotate) > updateInterval) {
			forceRotate = true;
			prefs.edit().putInt("mirrorLastRotateIndex", -1).commit();
		}
		if (forceRotate || baseUrl == null) {
			// This can make a blocking HTTP request when the list is due for refresh.
			updateSiteList();
			ArrayList<Site> sites;
			try {
				sites = loadSiteList();
			} catch (Exception e) {
				Log.v(TAG, e.toString());
				// With no readable cache file the stored base, possibly null, stays in use.
				return;
			}
			if (sites != null && !sites.isEmpty()) {
				Random rand = new Random(System.currentTimeMillis());
				int index = -1;
				int lastRotateIndex = prefs.getInt("mirrorLastRotateIndex", -1);
				if (lastRotateIndex == -1 || lastRotateIndex >= sites.size()) {
					// Weighted random pick by site priority, also when the list has shrunk below the kept index
					double total = 0;
					// Cumulative priorities are compared with one uniform value in [0, 1):
					// priorities 0.2, 0.5, 0.3 with 0.6 give totals 0.2 then 0.7, so index 1. If
					// all priorities sum to at most the value, index falls back to 0.
					double randValue = rand.nextDouble();
					for (int i = 0; i < sites.size(); i++) {
						Site s = sites.get(i);
						total += s.priority;
						if (total > randValue) {
							index = i;
							break;
						}
					}
					if (index == -1) {
						index = 0;
					}
				} else {
					if (forceRotate && sites.size() > 1) {
						int k = 0;
						index = lastRotateIndex;
						// Draws at most 102 random indices looking for one different from the
						// last, so it can still end on the same index.
						while (index == lastRotateIndex && k <= 101) {
							index = rand.nextInt(sites.size());
							k++;
						}
					} else {
						index = lastRotateIndex;
					}
				}
				if (sites.get(index) != null && sites.get(index).base != null) {
					baseUrl = sites.get(index).base;
					if (index != lastRotateIndex) {
						prefs.edit().putInt("mirrorLastRotateIndex", index)
								.commit();
					}
					prefs.edit()
							.putLong("mirrorLastRotate",
									System.currentTimeMillis()).commit();

					if (forceRotate) {
						prefs.edit().putBoolean("mirrorForceRotate", false)
								.commit();
					}

					if (!baseUrl.equals(prefs.getString("mirrorBaseUrl", null))) {
						prefs.edit().putString("mirrorBaseUrl", baseUrl)
								.commit();
					}
				}
			}
		}
	}

	private ArrayList<Site> loadSiteList() throws Exception {
		File cacheFile = new File(context.getCacheDir(),
				"site_list");
		FileInputStream fis = new FileInputStream(cacheFile);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			@SuppressWarnings("unchecked")
			ArrayList<Site> list = (ArrayList<Site>) ois.readObject();
			ois.close();
			return list;
		} finally {
			fis.close();
		}
	}

	private void updateSiteList() {
		long lastUpdateSiteList = prefs.getLong("mirrorLastUpdateSiteList", 0);
		if ((System.currentTimeMillis() - lastUpdateSiteList) >= updateInterval) {
			String sitesUrl;
			// The list is fetched from the current mirror when one is known, otherwise from the
			// source URL's scheme, host and port.
			if (baseUrl != null && !baseUrl.equals("")) {
				sitesUrl = baseUrl + "/" + sitesPath;
			} else {
				try {
					URL u = new URL(srcUrl);
					sitesUrl = new URL(u.getProtocol(), u.getHost(),
							u.getPort(), "/" + sitesPath).toString();
				} catch (Exception e) {
					Log.v(TAG, e.toString());
					return;
				}
			}
			RequestBuilder<ArrayList<Site>, SiteHandler> builder = new RequestBuilder<ArrayList<Site>, SiteHandler>(
					context, sitesUrl, true, true, encryptor);
			builder.setHandler(new SiteHandler());
			ArrayList<Site> sites;
			try {
				sites = builder.execute();
			} catch (Exception e) {
				Log.v(TAG, e.toString());
				return;
			}
			try {
				// An empty result leaves both the cache and the timestamp untouched, so the fetch
				// is tried again on the next construction.
				if (sites == null || sites.isEmpty()) {
					throw new Exception("No site list available.");
				}
				File cacheFile = new File(context.getCacheDir(),
						"site_list");
				cacheFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(cacheFile);
				try {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(sites);
					oos.close();
				} finally {
					fos.close();
				}

				prefs.edit()
						.putLong("mirrorLastUpdateSiteList",
								System.currentTimeMillis()).commit();
			} catch (Exception e) {
				Log.v(TAG, e.toString());
			}
		}
	}

	/**
	 * Keeps only the path of the source URL and drops its query: a source path /a/b becomes base +
	 * "/a/b". A missing base or a malformed source returns the source URL unchanged.
	 */
	public String mirror() {
		try {
			if (baseUrl != null && !baseUrl.equals("")) {
				URL u = new URL(srcUrl);
				return baseUrl + u.getPath();
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			return srcUrl;
		}
	}
}

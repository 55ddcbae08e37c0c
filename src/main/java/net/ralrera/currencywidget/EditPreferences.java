/*
 * Preference screen built from the preferences XML, with two click hooks. One resets the home
 * currency, swap, indicator and filter settings through CurrencyItem; the other starts a
 * background update check. The check downloads a version file and compares its number with the
 * installed versionCode. It then offers the store listing and a direct APK download, or only the
 * download when no app can open the store link. Both hooks return false, so the preference's own
 * click handling still runs.
 */
package net.ralrera.currencywidget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import net.ralrera.framework.communication.RequestBuilder;

public class EditPreferences extends PreferenceActivity {
	public static final String TAG = "net.ralrera.currencywidget.EditPreferences";
	
	public static final String apk_path = "currency_widget-latest.apk";
	public static final String version_path = "currency_widget.version";
	public static final String base_url = "https://currency.example/";
	public static final String market_url = "market://search?q=pname:net.ralrera.currencywidget";
	
	public Preference.OnPreferenceClickListener override_reset = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
			CurrencyItem.resetHomeCurrency(getApplicationContext());
			CurrencyItem.resetSwap(getApplicationContext());
			CurrencyItem.resetIndicator(getApplicationContext());
			CurrencyItem.resetFilter(getApplicationContext());
			return false;
		}
	};
	
	public Preference.OnPreferenceClickListener override_check_update = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference pref) {
			new AsyncUpdateChecker().execute();
			return false;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("preference_check_update").setOnPreferenceClickListener(override_check_update);
		findPreference("preference_reset").setOnPreferenceClickListener(override_reset);
	}
	
	/**
	 * Shows a non-cancelable progress dialog while it runs; the result is true only when the
	 * remote version is strictly greater than the installed one.
	 */
	private class AsyncUpdateChecker extends AsyncTask<Void, Integer, Boolean> {
		private ProgressDialog progressDialog;
		
        @Override
        protected Boolean doInBackground(Void... params) {
        	Boolean b;
			try {
		        URL url = new URL(base_url + version_path);
		        URLConnection uc = url.openConnection();
		        uc.connect();
		        // Every non-digit is stripped, so a body such as version 42 followed by a newline
		        // yields 42; a body with no digits leaves an empty string, which makes parseInt
		        // throw and counts as no update.
		        String s = RequestBuilder.download(uc.getInputStream()).replaceAll("[^0-9]", "");
				int curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				int newVersion = Integer.parseInt(s);
				b = newVersion > curVersion;
			} catch (Exception e) {
				Log.v(TAG, e.toString());
				b = false;
			}
        	return b;
        }
		
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(EditPreferences.this);
			progressDialog.setMessage(getString(R.string.dialog_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
        
        @Override
        protected void onPostExecute(final Boolean result) {
			progressDialog.dismiss();
    		Intent intentMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
    		final Intent intentDirect = new Intent(Intent.ACTION_VIEW, Uri.parse(base_url + apk_path));
    		// The store button is offered only when some activity resolves the market URI, because
    		// startActivity would otherwise throw ActivityNotFoundException.
    		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intentMarket, PackageManager.MATCH_DEFAULT_ONLY);
    		final Intent finalIntentMarket = (list.size() > 0) ? intentMarket : null;
    		if (result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(EditPreferences.this).setIcon(R.drawable.icon).setMessage(R.string.preference_update_available);
                // With the store available, the positive button opens it and the negative one
                // downloads directly; otherwise the single button downloads directly.
                if (finalIntentMarket != null) {
                    dialog.setPositiveButton(R.string.preference_update_market, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) { startActivity(finalIntentMarket); }
        			});
                    dialog.setNegativeButton(getString(R.string.preference_update_direct), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) { startActivity(intentDirect); }
        			});                    
                } else {
                    dialog.setPositiveButton(R.string.preference_update_direct, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton) { startActivity(intentDirect); }
        			});                    
                }
                dialog.show();            
    		} else {
    			Toast.makeText(EditPreferences.this, R.string.preference_no_update, Toast.LENGTH_LONG).show();
    		}
        }
        
    }
}

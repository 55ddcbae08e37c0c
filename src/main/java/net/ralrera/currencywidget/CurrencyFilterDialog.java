/*
 * Dialog listing the ordered home-currency items with two toggles per row: one for whether a
 * currency is shown, one for marking it as the home currency. Both toggles read and write default
 * SharedPreferences directly, using preference_show_currency_ plus the id per currency and a
 * single preference_home_currency that falls back to USD. The inner adapter renders rows from the
 * currencies list filled in onCreate, so that list must be set before any row is requested.
 */
package net.ralrera.currencywidget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class CurrencyFilterDialog extends Dialog {
	protected SharedPreferences prefs;
	protected Context context;
	private CurrencyListAdapter currencyListAdapter;
	private ListView currencyList;
	private ArrayList<CurrencyItem> currencies;
	
	public CurrencyFilterDialog(Context context) {
		super(context);
		this.context = context;		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);
		setTitle(R.string.menu_filter);
		
 		currencies = CurrencyItem.getOrderedHomeCurrencyItems(context);
		currencyList = (ListView) findViewById(R.id.CurrencyFilterList);
		currencyListAdapter = new CurrencyListAdapter(context);
		currencyList.setAdapter(currencyListAdapter);
		currencyList.setItemsCanFocus(false);
		currencyListAdapter.notifyDataSetChanged();
	}	
	

    /**
     * Adapter over the dialog's currencies list; it reads prefs on every bind, so rows reflect the
     * stored choices rather than stale item fields.
     */
    private class CurrencyListAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;

        public CurrencyListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return currencies.size();
        }

        /**
         * Also copies the stored show flag into the item, using the item's own isShown as the
         * default when nothing is stored yet.
         */
        public Object getItem(int position) {
    		CurrencyItem ci = currencies.get(position);
    		ci.isShown = prefs.getBoolean("preference_show_currency_" + ci.id, ci.isShown);
            return ci;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, final ViewGroup parent) {
        	if (convertView == null)
        		convertView = mInflater.inflate(R.layout.spinner_row, null);

			TextView description = (TextView) convertView.findViewById(R.id.T);
			description.setText(currencies.get(position).descriptionFull);
	    	description.setTextColor(Color.WHITE);
	    	description.setCompoundDrawablesWithIntrinsicBounds(currencies.get(position).leftFlag, 0, 0, 0);
    		
    		// Captured so the listeners below write to the preference of the row they were bound
    		// for.
    		final int pos = position;
    		
			ToggleButton toggleButtonShow = (ToggleButton) convertView.findViewById(R.id.toggleButtonShow);
			// Clearing the listener before setChecked keeps a recycled row's old listener, bound
			// to another position, from writing this row's state into that currency's preference.
			toggleButtonShow.setOnCheckedChangeListener(null);
			toggleButtonShow.setChecked(prefs.getBoolean("preference_show_currency_" + currencies.get(position).id, currencies.get(position).isShown));
    		toggleButtonShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            		prefs.edit().putBoolean("preference_show_currency_" + currencies.get(pos).id, isChecked).commit();         		
    			}
    		});    		

			ToggleButton toggleButtonHome = (ToggleButton) convertView.findViewById(R.id.toggleButtonHome);
			toggleButtonHome.setOnCheckedChangeListener(null);
			String homeCurrency = prefs.getString("preference_home_currency", "USD");
			if (homeCurrency.equals(currencies.get(position).id)) {
				toggleButtonHome.setChecked(true);
			} else {
				toggleButtonHome.setChecked(false);				
			}
    		toggleButtonHome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				// Checking a row stores it as home, and unchecking falls back to USD; the
    				// redraw below then unchecks the previous home row. Unchecking the USD row
    				// itself stores USD again, so after the redraw it is checked once more.
    				if (isChecked) {
    					prefs.edit().putString("preference_home_currency", currencies.get(pos).id).commit();
    				} else {
    					prefs.edit().putString("preference_home_currency", "USD").commit();    					
    				}
    				currencyListAdapter.notifyDataSetChanged();
    			}
    		});
            
            return convertView;
        }
    }	
}

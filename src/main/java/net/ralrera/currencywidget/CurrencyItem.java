/*
 * Describes each row the currency widget can show (a currency pair, the bare USD index or a
 * commodity) and builds lists of such rows. createCoreCurrencyMap builds fresh items from a
 * hardcoded table, keyed by id, on every call. getPredefinedItems then gives each item its
 * context, rewrites its flags, label and formats for the chosen home currency and swap setting in
 * transform, and copies and converts its quote in setCurrency. filter drops items whose show
 * preference is off, and order sorts by section rank, then id. The only state shared between calls
 * is the default SharedPreferences, whose keys the reset methods remove so that defaults apply
 * again.
 */
package net.ralrera.currencywidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instances are mutable and built anew by every list method, so the public fields hold the row as
 * displayed once transform and setCurrency have run on it.
 */
public class CurrencyItem {
	/**
	 * Values stored under preference_indicator. getColor assumes green-up when the key is absent
	 * and uses the theme color for any other stored value.
	 */
	private static final String INDICATOR_GREEN_UP = "green_up_red_down";
	private static final String INDICATOR_RED_UP = "green_down_red_up";	
	
	/**
	 * Values for the colorTheme argument of getColor; any value other than THEME_DARK gets the
	 * light color.
	 */
	public static final int THEME_LIGHT = 1;
	public static final int THEME_DARK = 2;
	
	/**
	 * Neutral text colors, used when there is no quote or the quote has no direction.
	 */
	public static final int COLOR_THEME_LIGHT = Color.GRAY;
	public static final int COLOR_THEME_DARK = Color.WHITE;
	
	public static final String DEFAULT_HOME_CURRENCY = "USD";

	/**
	 * Localized section name. It must equal one of the strings ranked in CurrencyItemComparator,
	 * because order looks it up there and unboxes the result.
	 */
	public String section;
	/**
	 * Drawable ids of the flags for the two sides of the pair. transform replaces one of them with
	 * the home currency's flag and exchanges them on swap.
	 */
	public int leftFlag;
	public int rightFlag;
	/**
	 * Short label of the form A/B or A:B. transform splits it on the separator and leaves it
	 * unchanged when it has no separator.
	 */
	public String description;
	public String descriptionFull;
	/**
	 * Key of the item in the core map and in the quote map, and the suffix of its
	 * preference_show_currency_ key.
	 */
	public String id;
	/**
	 * Default for the show preference, used by filter when the user has stored nothing.
	 */
	public boolean isShown;
	/**
	 * True in the table for ids with USD on the right or with no pair at all (EUR/USD, USD, GOLD),
	 * and false for USD/X ids. setCurrency chooses between multiplying and dividing from it, and
	 * getValueString chooses the format from it.
	 */
	public boolean isDirect;
	public boolean isHomeCurrency;
	/**
	 * Only swappable items are inverted by the swap setting; USD and the three commodities are
	 * not.
	 */
	public boolean isSwappable;
	/**
	 * Set only on the bare USD item, which transform and setCurrency leave untouched.
	 */
	public boolean isIndex;
	/**
	 * String.format patterns. transform may raise their precision to the home item's and exchanges
	 * them on swap.
	 */
	public String directFormat;
	public String indirectFormat;
	/**
	 * Converted copy of this item's quote, or null when there is no usable quote. exists,
	 * getSymbol, getColor and getValueString all read it.
	 */
	public Currency currency;
	
	/**
	 * Fresh core map built by setContext for this item alone, so transform and setCurrency read
	 * the home currency's original entry even after the home item in the returned map has been
	 * rewritten.
	 */
	private HashMap<String,CurrencyItem> currencyMap;
	/**
	 * Quotes keyed by item id, as passed to setCurrency.
	 */
	private HashMap<String,Currency> currencyValueMap;
	/**
	 * Set by setContext. getColor and getSymbol dereference these only when a quote exists, and
	 * that happens only after setContext has run in getPredefinedItems.
	 */
	private SharedPreferences prefs = null;
	private Context context;	
	
	/**
	 * Orders items by the rank of their section, then by id.
	 */
	private static class CurrencyItemComparator implements Comparator<CurrencyItem> {

		/**
		 * Maps each localized section name to its rank.
		 */
		private HashMap<String,Integer> sectionIndex;	
		
		public CurrencyItemComparator(Context context) {
			this.sectionIndex = new HashMap<String,Integer>();
			
			// Ranks start at 1 and follow the order of these puts, so the main sections come first
			// and features last. To move a section, reorder these lines.
			int i = 0;
			this.sectionIndex.put(context.getString(R.string.section_main_north_america), ++i);
			this.sectionIndex.put(context.getString(R.string.section_main_west_europa), ++i);
			this.sectionIndex.put(context.getString(R.string.section_main_oceania), ++i);
			this.sectionIndex.put(context.getString(R.string.section_main_east_asia), ++i);
			this.sectionIndex.put(context.getString(R.string.section_north_europa), ++i);
			this.sectionIndex.put(context.getString(R.string.section_east_europa), ++i);
			this.sectionIndex.put(context.getString(R.string.section_mid_east), ++i);
			this.sectionIndex.put(context.getString(R.string.section_east_asia), ++i);
			this.sectionIndex.put(context.getString(R.string.section_south_asia), ++i);
			this.sectionIndex.put(context.getString(R.string.section_southeast_asia), ++i);
			this.sectionIndex.put(context.getString(R.string.section_north_america), ++i);
			this.sectionIndex.put(context.getString(R.string.section_south_america), ++i);
			this.sectionIndex.put(context.getString(R.string.section_africa), ++i);		
			this.sectionIndex.put(context.getString(R.string.section_features), ++i);			
		}
		
		@Override
		public int compare(CurrencyItem item1, CurrencyItem item2) {
			// The ranks are small, so subtracting them cannot overflow. For example, EUR/USD (west
			// Europe, rank 2) sorts before USD/JPY (main east Asia, rank 4). A section missing
			// from the map yields null here, and unboxing it throws.
			int compare = sectionIndex.get(item1.section) - sectionIndex.get(item2.section);
			if (compare == 0) {
				// Ties within a section fall back to String order of ids, so CNY comes before
				// USD/JPY in the main east Asia section.
				compare = item1.id.compareTo(item2.id);
			}
			
			return compare;
		}
		
	}	
	
	/**
	 * Stores the table values exactly as given. isShown is a boxed Boolean, so a null argument
	 * fails when it is unboxed here. Context, prefs and both maps stay null until setContext and
	 * setCurrency are called.
	 */
	public CurrencyItem(int leftFlag, int rightFlag, String id, String description, String descriptionFull, boolean isDirect, boolean isHomeCurrency, boolean isSwappable, boolean isIndex, String directFormat, String indirectFormat, String section, Boolean isShown) {
		this.leftFlag = leftFlag;
		this.rightFlag = rightFlag;
		this.description = description;
		this.descriptionFull = descriptionFull;
		this.id = id;
		this.isDirect = isDirect;
		this.isHomeCurrency = isHomeCurrency;
		this.isSwappable = isSwappable;
		this.isIndex = isIndex;
		this.directFormat = directFormat;
		this.indirectFormat = indirectFormat;
		this.section = section;
		this.isShown = isShown;	
	}
	
	/**
	 * Must run before transform or setCurrency, which read currencyMap. Each call builds a whole
	 * new core map for this one item.
	 */
	public final void setContext(Context context) {
		this.context = context; 
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.currencyMap = CurrencyItem.createCoreCurrencyMap(context);
		
	}
	
	private final void setCurrencyValueMap(HashMap<String,Currency> currencyValueMap) {
		this.currencyValueMap = currencyValueMap;
	}
	
	/**
	 * Builds a new comparator, and so re-reads the section strings, on every call; the list is
	 * sorted in place.
	 */
	private static void order(Context context, ArrayList<CurrencyItem> items) {	
		Collections.sort(items, new CurrencyItemComparator(context));	
	}
	
	/**
	 * Removes hidden items in place through the iterator, which avoids the
	 * ConcurrentModificationException that removing during a for-each would cause.
	 */
	private static void filter(Context context, ArrayList<CurrencyItem> items) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Iterator<CurrencyItem> itemsList = items.iterator();
		while(itemsList.hasNext()) {
			CurrencyItem ci = itemsList.next();
			// For example, a stored true under preference_show_currency_USD/AED keeps that item
			// even though its table default is false, and EUR/USD with no stored key is kept
			// because its default is true.
			boolean isShown = prefs.getBoolean("preference_show_currency_" + ci.id, ci.isShown);
			if (!isShown) {
				itemsList.remove();
			}
		}
	}

	/**
	 * Returns every home-currency candidate, hidden or not, sorted by section and id.
	 */
	public static ArrayList<CurrencyItem> getOrderedHomeCurrencyItems(Context context) {
		HashMap<String,CurrencyItem> items = getHomeCurrencyItems(context);
		ArrayList<CurrencyItem> results = new ArrayList<CurrencyItem>(items.values());
		CurrencyItem.order(context, results);
		return results;
	}
	
	/**
	 * Same as above, but drops items whose show preference is off before sorting.
	 */
	public static ArrayList<CurrencyItem> getFilteredOrderedHomeCurrencyItems(Context context) {
		HashMap<String,CurrencyItem> items = getHomeCurrencyItems(context);
		
		ArrayList<CurrencyItem> results = new ArrayList<CurrencyItem>(items.values());
		CurrencyItem.filter(context, results);
		CurrencyItem.order(context, results);
		return results;
	}	
	
	/**
	 * Removing the key instead of writing a value lets each reader fall back to its own default.
	 * commit writes synchronously.
	 */
	public static void resetHomeCurrency(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("preference_home_currency").commit();
	}
	
	public static void resetSwap(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("preference_swap").commit();		
	}
	
	public static void resetIndicator(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove("preference_indicator").commit();		
	}	
	
	/**
	 * Walks the candidates from getHomeCurrencyItems and removes each show key with its own
	 * commit.
	 */
	public static void resetFilter(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		ArrayList<CurrencyItem> items = new ArrayList<CurrencyItem>(getHomeCurrencyItems(context).values());
		Iterator<CurrencyItem> itemsList = items.iterator();
		while(itemsList.hasNext()) {
			CurrencyItem ci = itemsList.next();
			prefs.edit().remove("preference_show_currency_" + ci.id).commit();
		}
	}
	
	/**
	 * Keeps only items flagged as home-currency candidates, keyed by id; the commodities are
	 * excluded.
	 */
	public static HashMap<String,CurrencyItem> getHomeCurrencyItems(Context context) {
		HashMap<String,CurrencyItem> results = new HashMap<String,CurrencyItem>();
		
		HashMap<String,CurrencyItem> items = createCoreCurrencyMap(context);
		Collection<CurrencyItem> allItems = items.values();
		Iterator<CurrencyItem> itemsList = allItems.iterator();
		
		while(itemsList.hasNext()) {
			CurrencyItem item = itemsList.next();
			if (item.isHomeCurrency) {
				if (!item.isDirect) {
					// For USD/X pairs the left flag is USD, so copying the right flag over it
					// makes both flags show the candidate's own currency, such as JPY for USD/JPY.
					// This changes only this fresh copy.
					item.leftFlag = item.rightFlag;
				}
				
				results.put(item.id, item);
			}
		}		
		return results;
	}
	
	/**
	 * Converted items, filtered by the show preferences and sorted.
	 */
	public static ArrayList<CurrencyItem> getFilteredOrderedItems(Context context, HashMap<String,Currency> currencyValueMap, boolean isSwap, String homeCurrency) {
		HashMap<String,CurrencyItem> items = getPredefinedItems(context, currencyValueMap, isSwap, homeCurrency);
		ArrayList<CurrencyItem> results = new ArrayList<CurrencyItem>(items.values());
		CurrencyItem.filter(context, results);
		CurrencyItem.order(context, results);
		
		return results;		
	}	
	
	/**
	 * Each item is rewritten and priced relative to homeCurrency. A null or "USD" home leaves the
	 * quotes as given, and isSwap inverts the swappable pairs.
	 */
	public static HashMap<String,CurrencyItem> getPredefinedItems(Context context, HashMap<String,Currency> currencyValueMap, boolean isSwap, String homeCurrency) {
		HashMap<String,CurrencyItem> results = CurrencyItem.createCoreCurrencyMap(context);
		
		Collection<CurrencyItem> allItems = results.values();
		Iterator<CurrencyItem> itemsList = allItems.iterator();
		
		while(itemsList.hasNext()) {
			CurrencyItem item = itemsList.next();
			// The order matters: setContext supplies the map that transform and setCurrency read.
			// transform changes only labels, flags and formats, and leaves isDirect unchanged for
			// setCurrency.
			item.setContext(context);
			item.transform(isSwap, homeCurrency);
			item.setCurrency(currencyValueMap, isSwap, homeCurrency);
		}
			
		return results;		
	}
	
	/**
	 * Every call creates new objects, so callers may change the items freely. The arguments are:
	 * flags, id, short and full label, isDirect, isHomeCurrency, isSwappable, isIndex, direct and
	 * indirect format, section and isShown. Each key equals the item's id, which the lookups by
	 * homeCurrency rely on.
	 */
	private static HashMap<String,CurrencyItem> createCoreCurrencyMap(Context context) {
		HashMap<String,CurrencyItem> results = new HashMap<String,CurrencyItem>();

		results.put("EUR/USD", new CurrencyItem(R.drawable.flag_eur, R.drawable.flag_usd, "EUR/USD", context.getString(R.string.EUR_USD), context.getString(R.string.EUR_USD_FULL), 
				true, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_west_europa), true));
		results.put("GBP/USD", new CurrencyItem(R.drawable.flag_gbp, R.drawable.flag_usd, "GBP/USD", context.getString(R.string.GBP_USD), context.getString(R.string.GBP_USD_FULL), 
				true, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_west_europa), true));	
		results.put("USD/JPY", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_jpy, "USD/JPY", context.getString(R.string.USD_JPY), context.getString(R.string.USD_JPY_FULL), 
				false, true, true, false, "%.4f", "%.2f", context.getString(R.string.section_main_east_asia), true));	
		results.put("AUD/USD", new CurrencyItem(R.drawable.flag_aud, R.drawable.flag_usd, "AUD/USD", context.getString(R.string.AUD_USD), context.getString(R.string.AUD_USD_FULL), 
				true, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_oceania), true));
		results.put("USD/CHF", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_chf, "USD/CHF", context.getString(R.string.USD_CHF), context.getString(R.string.USD_CHF_FULL), 
				false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_west_europa), true));
		results.put("USD/CAD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_cad, "USD/CAD", context.getString(R.string.USD_CAD), context.getString(R.string.USD_CAD_FULL), 
				false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_north_america), true));
		results.put("NZD/USD", new CurrencyItem(R.drawable.flag_nzd, R.drawable.flag_usd, "NZD/USD", context.getString(R.string.NZD_USD), context.getString(R.string.NZD_USD_FULL), 
				true, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_oceania), true));
		results.put("CNY", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_cny, "CNY", context.getString(R.string.USD_CNY), context.getString(R.string.USD_CNY_FULL), 
				false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_main_east_asia), true));
		
		// The only index item: direct, not swappable, with two decimals in both formats.
		results.put("USD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_usd, "USD", context.getString(R.string.USD), context.getString(R.string.USD_FULL), 
				true, true, false, true, "%.2f", "%.2f", context.getString(R.string.section_main_north_america), true));		
		// Commodities cannot be home currencies, are never swapped, and rank last in the features
		// section.
		results.put("GOLD", new CurrencyItem(R.drawable.flag_gold, R.drawable.flag_usd, "GOLD", context.getString(R.string.GOLD_USD), context.getString(R.string.GOLD_USD_FULL), 
				true, false, false, false, "%.2f", "%.4f", context.getString(R.string.section_features), true));
		results.put("SILVER", new CurrencyItem(R.drawable.flag_silver, R.drawable.flag_usd, "SILVER", context.getString(R.string.SILVER_USD), context.getString(R.string.SILVER_USD_FULL), 
				true, false, false, false, "%.2f", "%.4f", context.getString(R.string.section_features), true));
		results.put("OIL", new CurrencyItem(R.drawable.flag_oil, R.drawable.flag_usd, "OIL", context.getString(R.string.CRUDE_USD), context.getString(R.string.CRUDE_USD_FULL), 
				true, false, false, false, "%.2f", "%.4f", context.getString(R.string.section_features), true));																												

        results.put("USD/KRW", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_krw, "USD/KRW", context.getString(R.string.USD_KRW), context.getString(R.string.USD_KRW_FULL),
                false, true, true, false, "%.4f", "%.2f", context.getString(R.string.section_east_asia), true));
        results.put("USD/TWD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_twd, "USD/TWD", context.getString(R.string.USD_TWD), context.getString(R.string.USD_TWD_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_asia), true));
        results.put("USD/HKD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_hkd, "USD/HKD", context.getString(R.string.USD_HKD), context.getString(R.string.USD_HKD_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_asia), true));
        results.put("USD/RUB", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_rub, "USD/RUB", context.getString(R.string.USD_RUB), context.getString(R.string.USD_RUB_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), true));
        results.put("USD/INR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_inr, "USD/INR", context.getString(R.string.USD_INR), context.getString(R.string.USD_INR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_asia), true));
        results.put("USD/BRL", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_brl, "USD/BRL", context.getString(R.string.USD_BRL), context.getString(R.string.USD_BRL_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_america), true));
        results.put("USD/ZAR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_zar, "USD/ZAR", context.getString(R.string.USD_ZAR), context.getString(R.string.USD_ZAR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_africa), true));

        // From here on the pairs are hidden until the user enables them.
        results.put("USD/AED", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_aed, "USD/AED", context.getString(R.string.USD_AED), context.getString(R.string.USD_AED_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/ARS", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_ars, "USD/ARS", context.getString(R.string.USD_ARS), context.getString(R.string.USD_ARS_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_america), false));
        results.put("USD/BGN", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_bgn, "USD/BGN", context.getString(R.string.USD_BGN), context.getString(R.string.USD_BGN_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/CLP", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_clp, "USD/CLP", context.getString(R.string.USD_CLP), context.getString(R.string.USD_CLP_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_america), false));
        results.put("USD/CZK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_czk, "USD/CZK", context.getString(R.string.USD_CZK), context.getString(R.string.USD_CZK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/DKK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_dkk, "USD/DKK", context.getString(R.string.USD_DKK), context.getString(R.string.USD_DKK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_north_europa), false));
        results.put("USD/DZD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_dzd, "USD/DZD", context.getString(R.string.USD_DZD), context.getString(R.string.USD_DZD_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_africa), false));
        results.put("USD/EEK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_eek, "USD/EEK", context.getString(R.string.USD_EEK), context.getString(R.string.USD_EEK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/EGP", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_egp, "USD/EGP", context.getString(R.string.USD_EGP), context.getString(R.string.USD_EGP_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/HRK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_hrk, "USD/HRK", context.getString(R.string.USD_HRK), context.getString(R.string.USD_HRK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/HUF", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_huf, "USD/HUF", context.getString(R.string.USD_HUF), context.getString(R.string.USD_HUF_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/IDR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_idr, "USD/IDR", context.getString(R.string.USD_IDR), context.getString(R.string.USD_IDR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_southeast_asia), false));
        results.put("USD/ILS", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_ils, "USD/ILS", context.getString(R.string.USD_ILS), context.getString(R.string.USD_ILS_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/IRR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_irr, "USD/IRR", context.getString(R.string.USD_IRR), context.getString(R.string.USD_IRR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/ISK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_isk, "USD/ISK", context.getString(R.string.USD_ISK), context.getString(R.string.USD_ISK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_north_europa), false));
        results.put("USD/LKR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_lkr, "USD/LKR", context.getString(R.string.USD_LKR), context.getString(R.string.USD_LKR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_asia), false));
        results.put("USD/LVL", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_lvl, "USD/LVL", context.getString(R.string.USD_LVL), context.getString(R.string.USD_LVL_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/MXN", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_mxn, "USD/MXN", context.getString(R.string.USD_MXN), context.getString(R.string.USD_MXN_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_north_america), false));
        results.put("USD/MYR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_myr, "USD/MYR", context.getString(R.string.USD_MYR), context.getString(R.string.USD_MYR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_southeast_asia), false));
        results.put("USD/NGN", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_ngn, "USD/NGN", context.getString(R.string.USD_NGN), context.getString(R.string.USD_NGN_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_africa), false));
        results.put("USD/NOK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_nok, "USD/NOK", context.getString(R.string.USD_NOK), context.getString(R.string.USD_NOK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_north_europa), false));
        results.put("USD/PHP", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_php, "USD/PHP", context.getString(R.string.USD_PHP), context.getString(R.string.USD_PHP_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_southeast_asia), false));
        results.put("USD/PKR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_pkr, "USD/PKR", context.getString(R.string.USD_PKR), context.getString(R.string.USD_PKR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_south_asia), false));
        results.put("USD/PLN", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_pln, "USD/PLN", context.getString(R.string.USD_PLN), context.getString(R.string.USD_PLN_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/QAR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_qar, "USD/QAR", context.getString(R.string.USD_QAR), context.getString(R.string.USD_QAR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/RON", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_ron, "USD/RON", context.getString(R.string.USD_RON), context.getString(R.string.USD_RON_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/RSD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_rsd, "USD/RSD", context.getString(R.string.USD_RSD), context.getString(R.string.USD_RSD_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));
        results.put("USD/SAR", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_sar, "USD/SAR", context.getString(R.string.USD_SAR), context.getString(R.string.USD_SAR_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/SEK", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_sek, "USD/SEK", context.getString(R.string.USD_SEK), context.getString(R.string.USD_SEK_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_north_europa), false));
        results.put("USD/SGD", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_sgd, "USD/SGD", context.getString(R.string.USD_SGD), context.getString(R.string.USD_SGD_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_southeast_asia), false));
        results.put("USD/THB", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_thb, "USD/THB", context.getString(R.string.USD_THB), context.getString(R.string.USD_THB_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_southeast_asia), false));
        results.put("USD/TRY", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_try, "USD/TRY", context.getString(R.string.USD_TRY), context.getString(R.string.USD_TRY_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_mid_east), false));
        results.put("USD/UAH", new CurrencyItem(R.drawable.flag_usd, R.drawable.flag_uah, "USD/UAH", context.getString(R.string.USD_UAH), context.getString(R.string.USD_UAH_FULL),
                false, true, true, false, "%.4f", "%.4f", context.getString(R.string.section_east_europa), false));

		return results;
	}
	
	/**
	 * Returns an empty string when there is no quote or the quote has no direction.
	 */
	public String getSymbol() {
		String result = "";
		if (currency != null) {
			// state 1 = up, 2 = down
			switch (currency.getState()) {
				case 1: result = context.getString(R.string.SYMBOL_UP); break;
				case 2: result = context.getString(R.string.SYMBOL_DOWN); break;
			}
		}
		return result;
	}
	
	/**
	 * Without a quote, the result is the theme color.
	 */
	public int getColor(int colorTheme) {
		int result = 0;
		if (currency == null) {
			result = (colorTheme == CurrencyItem.THEME_DARK ? CurrencyItem.COLOR_THEME_DARK : CurrencyItem.COLOR_THEME_LIGHT);
		} else {
			// Read on every call, so a change to the indicator preference shows on the next
			// redraw.
			String indicator = prefs.getString("preference_indicator", CurrencyItem.INDICATOR_GREEN_UP);	
	
			switch (currency.getState()) {
				case 0: result = (colorTheme == CurrencyItem.THEME_DARK ? CurrencyItem.COLOR_THEME_DARK : CurrencyItem.COLOR_THEME_LIGHT); break;
				// For example, state 1 with the default green_up_red_down gives GREEN, while
				// green_down_red_up gives RED.
				case 1: result = (indicator.equals(CurrencyItem.INDICATOR_GREEN_UP) ? Color.GREEN : (indicator.equals(CurrencyItem.INDICATOR_RED_UP) ? Color.RED : (colorTheme == CurrencyItem.THEME_DARK ? CurrencyItem.COLOR_THEME_DARK : CurrencyItem.COLOR_THEME_LIGHT))); break;
				case 2: result = (indicator.equals(CurrencyItem.INDICATOR_GREEN_UP) ? Color.RED : (indicator.equals(CurrencyItem.INDICATOR_RED_UP) ? Color.GREEN : (colorTheme == CurrencyItem.THEME_DARK ? CurrencyItem.COLOR_THEME_DARK : CurrencyItem.COLOR_THEME_LIGHT)));  break;
				default: result = (colorTheme == CurrencyItem.THEME_DARK ? CurrencyItem.COLOR_THEME_DARK : CurrencyItem.COLOR_THEME_LIGHT); break;
			}	
		}
		return result;	
	}
	
	/**
	 * False when the quote map lacked this id or, for a converted item, lacked the home currency's
	 * quote.
	 */
	public boolean exists() {
		return this.currency != null;
	}	
	
	/**
	 * The format is chosen by isDirect, but transform exchanges the two format fields on swap. For
	 * example, a swapped USD/JPY with home USD keeps isDirect false and uses indirectFormat, now
	 * "%.4f", so 1/110 prints as 0.0091 rather than 0.01. String.format uses the default locale's
	 * decimal separator.
	 */
	public String getValueString() {
		return (!this.exists() ? null : String.format(this.isDirect ? this.directFormat : this.indirectFormat, this.currency.getValue()));
	}
	
	// Copies the quote for this item and converts it relative to the home currency, then applies the swap
	private final void setCurrency(HashMap<String,Currency> currencies, boolean isSwap, String homeCurrency)  {
		// If the map or this id's quote is missing, currency stays null and the item reports
		// !exists().
		setCurrencyValueMap(currencies);		
		if (this.currencyValueMap != null && this.currencyValueMap.get(this.id) != null) {	
			Currency oc = this.currencyValueMap.get(this.id);
			// Later setValue and setStatus calls act on this new object, not on the map's entry,
			// which other items read.
			this.currency = new Currency(oc.getId(), oc.getValue(), oc.getStatus());
			// The USD index keeps its raw quote and is never swapped.
			if (!this.isIndex) {
				if (this.id.equals(homeCurrency)) {
					// The home item itself is not converted. Instead it is shown inverted relative
					// to the swap setting, mirroring transform, so that home USD/JPY without swap
					// reads JPY/USD at 1/110.
					isSwap = !isSwap;
				} else if (homeCurrency != null && !homeCurrency.equals("USD")) {
					// Without a quote for the home currency there is no converted rate either.
					if (this.currencyValueMap.get(homeCurrency) == null) {
						// Without the home quote there is nothing to convert against.
						this.currency = null;
						return;
					}
					// The raw home quote, before any conversion.
					float homeCurrencyValue = this.currencyValueMap.get(homeCurrency).getValue();
					// homeCurrency must be a key of the core map, or c is null and the next line
					// throws.
					CurrencyItem c = this.currencyMap.get(homeCurrency);
					if (c.isDirect && this.isDirect) {
						// For example, home EUR/USD at 1.10 and this GBP/USD at 1.32 give 1.32 /
						// 1.10 = 1.20, labelled GBP/EUR by transform.
						this.currency.setValue(this.currency.getValue() / homeCurrencyValue);
						this.currency.setStatus(this.calculateStatus(this.currency.getState(), this.currencyValueMap.get(homeCurrency).getState(), true));
					} else if (c.isDirect && !this.isDirect) {
						// For example, home EUR/USD at 1.10 and this USD/JPY at 110 give 110 ×
						// 1.10 = 121, labelled EUR/JPY.
						this.currency.setValue(this.currency.getValue() * homeCurrencyValue);
						this.currency.setStatus(this.calculateStatus(this.currency.getState(), this.currencyValueMap.get(homeCurrency).getState(), false));
					} else if (!c.isDirect && this.isDirect) {
						// For example, home USD/JPY at 110 and this EUR/USD at 1.10 give 1.10 ×
						// 110 = 121, labelled EUR/JPY.
						this.currency.setValue(this.currency.getValue() * homeCurrencyValue);
						this.currency.setStatus(this.calculateStatus(this.currency.getState(), this.currencyValueMap.get(homeCurrency).getState(), false));
					} else if (!c.isDirect && !this.isDirect) {
						// For example, home USD/JPY at 110 and this USD/CHF at 0.88 give 0.88 /
						// 110 = 0.008, labelled JPY/CHF.
						this.currency.setValue(this.currency.getValue() / homeCurrencyValue);
						this.currency.setStatus(this.calculateStatus(this.currency.getState(), this.currencyValueMap.get(homeCurrency).getState(), true));
					}
				}
				// Inverting reverses the direction, so a quote of 1.20 becomes 0.8333 and up
				// becomes down. A quote with no direction keeps its status.
				if (isSwap && this.isSwappable) {
					this.currency.setValue(1 / this.currency.getValue());
					if (this.currency.getState() == 2) {
						this.currency.setStatus("UP");
					} else if (this.currency.getState() == 1) {
						this.currency.setStatus("DOWN");
					}
				}
			}
		}		
	}	
	
	/**
	 * Reads states as 1 = up and 2 = down. A quotient rises only when the numerator rises and the
	 * denominator falls, and falls in the opposite case. A product moves only when both factors
	 * move the same way. Every other combination gives EVEN.
	 */
	private String calculateStatus(int stateA, int stateB, boolean isDivide) {
		return (isDivide ? (stateA == 2 && stateB == 1 ? "DOWN" : (stateA == 1 && stateB == 2 ? "UP" : "EVEN")) 
				: (stateA == 2 && stateB == 2 ? "DOWN" : (stateA == 1 && stateB == 1 ? "UP" : "EVEN")));
	}
	
	// Rewrites flags, description and formats relative to the home currency, then applies the swap
	private void transform(boolean isSwap, String homeCurrency) {
		// Must mirror the branching in setCurrency, so that labels and values describe the same
		// pair.
		if (!this.isIndex) {
			if (this.id.equals(homeCurrency)) {
				// Inverts the home item's own row, as setCurrency does.
				isSwap = !isSwap;
			} else if (homeCurrency != null && !homeCurrency.equals("USD")) {
				// Same precondition as in setCurrency: homeCurrency must be a key of the core map.
				CurrencyItem c = this.currencyMap.get(homeCurrency);
				String newCode = null;
				int newFlag = 0;
				
				// The code for the home currency is the side of its label away from USD. It stays
				// null if the label has no separator, and then flags change but descriptions do
				// not.
				String desc[] = c.description.split(":|/");
				// For a direct home such as EUR/USD, this takes the left flag and the first code;
				// for an indirect home such as USD/JPY, the right flag and the second code.
				if (c.isDirect) {
					newFlag = c.leftFlag;
					if (desc.length > 1) newCode = desc[0];
				} else { 
					newFlag = c.rightFlag;
					if (desc.length > 1) newCode = desc[1];
				}
				desc = this.description.split(":|/");
				
				// The original separator is kept so that the later swap regex still matches.
				String separator = (this.description.contains(":") ? ":" : "/");		
				// The USD side is replaced by the home currency. For example, GBP/USD becomes
				// GBP/EUR under home EUR/USD, and USD/JPY becomes EUR/JPY.
				if (this.isDirect) {
					this.rightFlag = newFlag;					
					if ( desc.length > 1 && newCode != null ) this.description = desc[0] + separator + newCode;	
				} else {
					this.leftFlag = newFlag;
					if ( desc.length > 1 && newCode != null ) this.description = newCode + separator + desc[1];	
				}			
				// The lexicographic comparison puts "%.4f" above "%.2f", so with the single-digit
				// precisions used in the table the more precise format wins. For example, USD/CHF
				// under home USD/JPY keeps "%.4f".
				this.directFormat = (c.directFormat.compareTo(this.directFormat) > 0 ? c.directFormat : this.directFormat);
				this.indirectFormat = (c.indirectFormat.compareTo(this.indirectFormat) > 0 ? c.indirectFormat : this.indirectFormat);
			}
			// Exchanges flags, label sides and formats together, so the row stays consistent with
			// the inverted value that setCurrency computes.
			if (isSwap && this.isSwappable) {
				int temp = this.leftFlag;
				this.leftFlag = this.rightFlag;
				this.rightFlag = temp;
				// Swaps the text on each side of the separator, so "GBP/EUR" becomes "EUR/GBP".
				this.description = this.description.replaceAll( "([^:/]+)(:|/)([^:/]+)", "$3$2$1" );
				String tempf = this.directFormat;
				this.directFormat = this.indirectFormat;
				this.indirectFormat = tempf;
			}
		}
	}	
		
	
}

package net.ralrera.currencywidget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the list and the widgets rest on: conversion to the home currency, combined statuses, swap. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyItemTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Description, a space, the value string and the symbol. A null value string prints as "null".
	 */
	private static String show(CurrencyItem item) {
		return item.description + " " + item.getValueString() + item.getSymbol();
	}

	@Test
	public void homeCurrencyConvertsEachKindOfPairAndCombinesStatuses() {
		HashMap<String, Currency> quotes = new HashMap<String, Currency>();
		String[][] given = { { "EUR/USD", "1.10", "UP" }, { "GBP/USD", "1.25", "DOWN" }, { "USD/JPY", "150", "UP" }, { "USD/CHF", "0.90", "DOWN" }, { "GOLD", "2000", "EVEN" }, { "USD", "104", "EVEN" } };
		for (String[] q : given) {
			quotes.put(q[0], new Currency(q[0], Float.parseFloat(q[1]), q[2]));
		}
		// home X/USD: Y/USD divides, USD/Y multiplies; the home row itself reads the other way
		HashMap<String, CurrencyItem> items = CurrencyItem.getPredefinedItems(context, quotes, false, "GBP/USD");
		// 1.10 / 1.25 = 0.88. EUR up and GBP down combine to ▲.
		assertEquals("EUR/GBP 0.8800▲", show(items.get("EUR/USD")));
		// 150 × 1.25 = 187.5. USD/JPY up and GBP/USD down give no symbol.
		assertEquals("GBP/JPY 187.5000", show(items.get("USD/JPY")));
		assertEquals("GBP/CHF 1.1250▼", show(items.get("USD/CHF")));
		assertEquals("USD/GBP 0.8000▲", show(items.get("GBP/USD")));
		// 2000 / 1.25 = 1600.
		assertEquals("Gold/GBP 1600.0000", show(items.get("GOLD")));
		assertEquals(R.drawable.flag_gbp, items.get("EUR/USD").rightFlag);
		// home USD/X: Y/USD multiplies, USD/Y divides
		items = CurrencyItem.getPredefinedItems(context, quotes, false, "USD/JPY");
		// 1.10 × 150 = 165.
		assertEquals("EUR/JPY 165.0000▲", show(items.get("EUR/USD")));
		// 0.90 / 150 = 0.006.
		assertEquals("JPY/CHF 0.0060▼", show(items.get("USD/CHF")));
		assertEquals(R.drawable.flag_jpy, items.get("USD/CHF").leftFlag);
		// a home currency without a quote leaves its converted rows without a value, not the list broken
		items = CurrencyItem.getPredefinedItems(context, quotes, false, "USD/CAD");
		assertEquals("EUR/CAD null", show(items.get("EUR/USD")));
		// The index is never converted and keeps its two decimals.
		assertEquals("USD Index 104.00", show(items.get("USD")));
		// swap inverts swappable pairs and their moves, but not the index or commodities
		items = CurrencyItem.getPredefinedItems(context, quotes, true, "USD");
		// 1 / 1.10 = 0.90909, shown as 0.9091. The UP move turns into ▼.
		assertEquals("USD/EUR 0.9091▼", show(items.get("EUR/USD")));
		assertEquals(R.drawable.flag_usd, items.get("EUR/USD").leftFlag);
		assertEquals("Gold/USD 2000.00", show(items.get("GOLD")));
	}
}

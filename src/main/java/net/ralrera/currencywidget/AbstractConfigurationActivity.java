/*
 * Shows the currency list either as the app's own screen or as a widget configuration screen,
 * chosen by whether the launching intent carries an app widget id. onCreate fills the shared items
 * list from CurrencyDataProvider rows filtered and ordered by CurrencyItem. refresh fetches new
 * data on a background AsyncTask, while swap, filter and a return from preferences only rebuild
 * from stored data. In widget mode a row tap saves the chosen currency and current settings under
 * per-widget keys, has the subclass draw the widget, and returns RESULT_OK.
 */
package net.ralrera.currencywidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class AbstractConfigurationActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Matched in onActivityResult so the list is rebuilt when the preferences screen closes.
     */
    private final static int PREFERENCE_SUB_ACTIVITY_REQUEST_CODE=101;
    
    /**
     * Per-widget keys: PREF_PREFIX plus the widget id holds the currency id, and the same key with
     * "preference_swap" or "preference_home_currency" appended holds that widget's settings;
     * widget 7 uses "app_widget_id_7" and "app_widget_id_7preference_swap". The provider's
     * onDeleted and the update service use these same keys.
     */
    public static final String PREF_PREFIX = "app_widget_id_";
    private static final String TAG = "net.ralrera.currencywidget.AbstractConfigurationActivity";
    private ListView currencyList;
    private CurrencyListAdapter currencyListAdapter;
    /**
     * The adapter reads this list directly, so it is always cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<CurrencyItem> items;
    private GestureLibrary mLibrary;
    private CurrencyDataProvider cdp;
    protected SharedPreferences prefs;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no widget id extra, which selects the plain
     * app mode below.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Restored by AsyncListUpdater after it swaps in the loading title.
     */
    private String windowTitle = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.config);
	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	Intent intent = getIntent();
	Bundle extras = intent.getExtras();
	if (extras != null)
	{
	    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	boolean isWidget = false;
	if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
	{
	    windowTitle = this.getString(R.string.app_name);
	} else
	{
	    windowTitle = this.getString(R.string.config_title);
	    setTitle(R.string.config_title);
	    isWidget = true;
	}
	
	// Unless the user asked to preserve them, CurrencyItem resets the home currency and swap
	// setting each time this screen is created.
	if(!prefs.getBoolean("preference_preserve_home_currency", false))
	{
	    CurrencyItem.resetHomeCurrency(getApplicationContext());
	    CurrencyItem.resetSwap(getApplicationContext());
	}
	
	items = new ArrayList<CurrencyItem>();

	currencyList = (ListView) findViewById(R.id.CurrencyList);
	currencyListAdapter = new CurrencyListAdapter(getApplicationContext());
	currencyList.setAdapter(currencyListAdapter);
	// Row taps only act in widget mode; in app mode the list is display only.
	if (!isWidget)
	{
	    currencyList.setOnItemClickListener(null);
	} else
	{
	    currencyList.setOnItemClickListener(this);
	}
	cdp = new CurrencyDataProvider(this);

	boolean isSwap=prefs.getBoolean("preference_swap", false);
	String homeCurrency=prefs.getString("preference_home_currency", "USD");
	// First fill uses stored data so the list shows something before any network refresh finishes.
	items.addAll(CurrencyItem.getFilteredOrderedItems(getApplicationContext(), cdp.getAll(), isSwap, homeCurrency));
	currencyListAdapter.notifyDataSetChanged();
	
	mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
	// The screen closes when the bundled gesture library can't be loaded.
	if (!mLibrary.load())
	{
	    finish();
	}
	GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestureOverlayView);
	gestures.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener()
	{
	    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture)
	    {
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		if (predictions.size() > 0)
		{
		    Prediction prediction = predictions.get(0);
		    // Only the top prediction is checked, and whatever gesture it names, a score above 2.0
		    // starts a refresh.
		    if (prediction.score > 2.0)
		    {
			refresh();
		    }
		}
	    }

	});
	
	// The image buttons are wired only on API level 10 and below; any exception while wiring them,
	// such as a button missing from the layout, is ignored.
	if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1)
	{
	    try
	    {
		ImageButton refreshButton = (ImageButton) findViewById(R.id.imageButtonRefresh);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			refresh();
		    }
		});
		ImageButton addButton = (ImageButton) findViewById(R.id.imageButtonAdd);
		addButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			filter();
		    }
		});
		ImageButton swapButton = (ImageButton) findViewById(R.id.imageButtonSwap);
		swapButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
			swap();
		    }
		});
	    }
	    catch (Exception e) { }
	}
	boolean autorefresh=prefs.getBoolean("preference_always_refresh", true);
	// A network refresh runs on start when always-refresh is on (the default) or the provider
	// holds no data yet.
	if(autorefresh || cdp.isEmpty())
	{
	    refresh();
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
    {
	boolean isSwap=prefs.getBoolean("preference_swap", false);
	String homeCurrency=prefs.getString("preference_home_currency", "USD");
	String id = items.get(position).id;
	
	// The widget keeps a snapshot of the swap and home-currency settings taken now, so later
	// changes to the global preferences don't alter an existing widget.
	prefs.edit().putString(PREF_PREFIX + mAppWidgetId, id).commit();
	prefs.edit().putBoolean(PREF_PREFIX + mAppWidgetId+ "preference_swap", isSwap).commit();
	prefs.edit().putString(PREF_PREFIX + mAppWidgetId + "preference_home_currency", homeCurrency).commit();
	
	// It is the responsibility of the configuration activity to update the app widget
	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	// A null refreshing text makes the subclass draw the value instead of a loading message.
	updateWidget(getApplicationContext(), appWidgetManager, mAppWidgetId, id, isSwap, homeCurrency, null);

	// Make sure we pass back the original appWidgetId
	Intent resultValue = new Intent();
	// The widget host must get the same id back with RESULT_OK to keep the new widget.
	resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	setResult(RESULT_OK, resultValue);
	finish();
    }

    /**
     * Backed by the outer items list; the row id is just the position.
     */
    private class CurrencyListAdapter extends BaseAdapter
    {
	private Context mContext = null;
	private LayoutInflater mInflater;

	public CurrencyListAdapter(Context context)
	{
	    mContext = context;
	    mInflater = LayoutInflater.from(mContext);
	}

	public Object getItem(int position)
	{
	    return items.get(position);
	}

	public long getItemId(int position)
	{
	    return position;
	}

	public int getCount()
	{
	    return items.size();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
	    if (convertView == null)
	    {
		// A recycled row may keep an earlier row's size, color or visibility, so every branch
		// below sets all of them.
		convertView = mInflater.inflate(R.layout.config_item_with_value, null);
	    }
	    ImageView leftFlag = (ImageView) convertView.findViewById(R.id.LeftFlag);
	    leftFlag.setImageResource(items.get(position).leftFlag);
	    ImageView rightFlag = (ImageView) convertView.findViewById(R.id.RightFlag);
	    rightFlag.setImageResource(items.get(position).rightFlag);
	    TextView description = (TextView) convertView.findViewById(R.id.T);
	    description.setText(items.get(position).description);
	    TextView value = (TextView) convertView.findViewById(R.id.V);
	    // Items with data show value plus symbol in the item's dark-theme color at 16sp; items
	    // without data get a larger grey description and no value.
	    if (items.get(position).exists())
	    {
		String symbol = items.get(position).getSymbol();
		int color = items.get(position).getColor(CurrencyItem.THEME_DARK);
		description.setTextSize(16.0f);
		description.setTextColor(color);
		value.setText(items.get(position).getValueString()+symbol);
		value.setTextColor(color);
		value.setVisibility(View.VISIBLE);
	    } else
	    {
		description.setTextSize(24.0f);
		description.setTextColor(Color.GRAY);
		value.setVisibility(View.GONE);
	    }
	    return convertView;
	}
    }
    
    /**
     * Subclasses draw one widget in their layout; a non-null refreshing text is shown in place of
     * the value.
     */
    protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refreshing);
    protected abstract void updateWidgets(Context c, AppWidgetManager awm, int[] awi);
    
    /**
     * The list is rebuilt later in onPostExecute, on the UI thread, once the fetch has finished.
     */
    protected void refresh()
    {
	new AsyncListUpdater().execute();
    }
    
    /**
     * Rebuilds from stored data with no network access, reading the current swap and home-currency
     * preferences.
     */
    protected void refresh_no_update()
    {
	items.clear();
	boolean isSwap=prefs.getBoolean("preference_swap", false);
	String homeCurrency=prefs.getString("preference_home_currency", "USD");
	items.addAll(CurrencyItem.getFilteredOrderedItems(getApplicationContext(), cdp.getAll(), isSwap, homeCurrency));
	currencyListAdapter.notifyDataSetChanged();
    }
    
    protected void swap()
    {
	// Committed before the rebuild so refresh_no_update reads the flipped value.
	prefs.edit().putBoolean("preference_swap", !prefs.getBoolean("preference_swap", false)).commit();
	refresh_no_update();
    }
    
    /**
     * doInBackground forces a provider update off the UI thread; onPreExecute and onPostExecute
     * run on the UI thread to switch the title and rebuild the list.
     */
    protected class AsyncListUpdater extends AsyncTask<Void, Void, Void>
    {
	protected Void doInBackground(Void[] params)
	{
	    cdp.update(true);
	    return null;
	}

	protected void onPreExecute()
	{
	    AbstractConfigurationActivity.this.setTitle(R.string.title_loading);
	}

	protected void onPostExecute(Void re)
	{    
	    AbstractConfigurationActivity.this.setTitle(windowTitle);
	    if (currencyListAdapter != null)
	    {
		items.clear(); 
		boolean isSwap=prefs.getBoolean("preference_swap", false);
		String homeCurrency=prefs.getString("preference_home_currency", "USD");
		items.addAll(CurrencyItem.getFilteredOrderedItems(getApplicationContext(), cdp.getAll(), isSwap, homeCurrency));
		currencyListAdapter.notifyDataSetChanged();  
	    }
	}
    }
    
    protected void filter()
    {
	CurrencyFilterDialog cfd = new CurrencyFilterDialog(this);
	// Rebuilding on dismiss shows whatever the filter dialog changed.
	cfd.setOnDismissListener(new DialogInterface.OnDismissListener()
	{
	    @Override
	    public void onDismiss(DialogInterface arg0)
	    {
		refresh_no_update();
	    }
	});
	cfd.show();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.common, menu);
	return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
	// Unknown menu items return false so default menu handling still runs.
	boolean r = true;
	switch (item.getItemId())
	{
	    case R.id.menu_refresh:
		refresh();
		break;
	    case R.id.menu_filter:
		filter();
		break;
	    case R.id.menu_swap:
		swap();
		break;
	    case R.id.menu_preferences:
		startActivityForResult(new Intent(this, EditPreferences.class), PREFERENCE_SUB_ACTIVITY_REQUEST_CODE);
		break;
	    case R.id.menu_about:
		showAbout();
		break;
	    default:
		r = false;
	}
	return r;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {    
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
            // returning from preferences
            case PREFERENCE_SUB_ACTIVITY_REQUEST_CODE:
            {
        	// The list is rebuilt whatever resultCode the preferences screen returns.
        	refresh_no_update();
        	break;
            }
        }
    }
    
    protected void showAbout()
    {
	LayoutInflater factory = getLayoutInflater();
	View view = factory.inflate(R.layout.about, null, false);
	TextView link = (TextView) view.findViewById(R.id.about_credits);
	int linkColor = link.getTextColors().getDefaultColor(); 
	link.setTextColor(linkColor);
	try
	{
	    PackageManager pm = this.getPackageManager();
	    link = (TextView) view.findViewById(R.id.about_version);
	    // Shows versionName, "r" and versionCode; name "1.2" with code 15 gives "1.2r15" after the
	    // label. A failed lookup is only logged and leaves the layout's text.
	    link.setText(this.getString(R.string.about_version) + " " + pm.getPackageInfo(this.getPackageName(), 0).versionName+"r"+pm.getPackageInfo(this.getPackageName(), 0).versionCode);
	}
	catch (PackageManager.NameNotFoundException e)
	{
	    Log.v(TAG, e.toString());
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setIcon(R.drawable.icon);
	builder.setTitle(R.string.app_name);
	builder.setView(view);
	builder.create();
	builder.show();   
    }
    
}

/*
 * Runs widget updates on one background HandlerThread: onStartCommand packs widget ids and a force
 * flag into a Message, and ServiceHandler handles messages one at a time. Per message it draws
 * each configured widget with loading text, decides from the interval preference whether to fetch,
 * fetches under a preference-flag lock, redraws every widget with values, then calls stopSelf with
 * the start id. Subclasses supply updateWidget for their layout.
 */
package net.ralrera.currencywidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;

public abstract class AbstractUpdateWidgetService extends Service
{
    private static final String TAG = "net.ralrera.currencywidget.AbstractUpdateWidgetService";
    /**
     * Intent extra; true makes the handler fetch regardless of the interval and passes true to
     * cdp.update.
     */
    public static final String FORCE_UPDATE = "net.ralrera.currencywidget.forceUpdate";
    
    private static final class ServiceHandler extends Handler
    {
	private AbstractUpdateWidgetService service;
	private Context context;
	private SharedPreferences prefs;
	private AppWidgetManager appWidgetManager;
	
	public ServiceHandler(AbstractUpdateWidgetService service, Looper looper)
	{
	    super(looper);
	    this.service=service;
	    this.context=service.getApplicationContext();
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    appWidgetManager = AppWidgetManager.getInstance(context);  
	}

	@Override
	public void handleMessage(Message msg)
	{
	    int[] appWidgetIds=msg.getData().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	    boolean forceUpdate=msg.getData().getBoolean("forceUpdate");
		
	    for(int appWidgetId:appWidgetIds)
	    {
		// Widgets with no saved currency id were never configured and are skipped in both passes.
		String id = prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId, null);
		if(id!=null)
		{
		    boolean isSwap=prefs.getBoolean(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId+ "preference_swap", false);
		    String homeCurrency=prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId + "preference_home_currency", "USD");
		    this.service.updateWidget(this.context,appWidgetManager,appWidgetId,id,isSwap,homeCurrency, this.context.getString(R.string.widget_loading)); 
		}
	    }
	    
	    boolean update=true;
	    // "manual" never fetches on its own, "automatic" fetches every time, "automatic_Nh" waits
	    // N hours since the last recorded fetch, and any other value leaves interval 0 like
	    // "automatic".
	    String control=prefs.getString("preference_widget_update_interval", "automatic");
	    if(control.equals("manual"))
	    {
		update=false;
	    }
	    else
	    {
		long last_update=prefs.getLong("preference_widget_last_update", 0l);
		long interval=0;
		    if (control.equals("automatic")) 
		    {
			interval=0;
		    }
		    else if (control.equals("automatic_1h")) 
		    {
			interval=1l*60l*60l*1000l;
		    } 
		    else if (control.equals("automatic_2h")) 
		    {
			interval=2l*60l*60l*1000l;
		    } 
		    else if (control.equals("automatic_6h")) 
		    {
			interval=6l*60l*60l*1000l;
		    }
		    else if (control.equals("automatic_12h"))
		    {
			interval=12l*60l*60l*1000l;
		    }
		    // The 5 s slack lets a request a few seconds short of the interval still fetch: for
		    // automatic_1h the threshold is 3,595,000 ms, so 3,594,000 ms since the last fetch
		    // skips and 3,596,000 fetches.
		    if(System.currentTimeMillis()-last_update<interval-5000l)
		    {
			update=false;
		    }
		    else
		    {
			// Stamped when the fetch is decided, before it runs; a forced fetch that the interval
			// would have skipped leaves the stamp unchanged.
			prefs.edit().putLong("preference_widget_last_update", System.currentTimeMillis()).commit();
		    }
	    }
	    
	    // Class-level lock keeps ServiceHandler instances in this process from checking and
	    // setting the flag at the same time.
	    synchronized(ServiceHandler.class)
	    {
		int c=0;
		// The lock is a preference flag shared between requests. The loop waits about 32 s at
		// most, then proceeds even if the flag is still held. The four kinds' services run on their
		// own threads, so they check and take the flag one at a time.
		while(prefs.getBoolean("CurrencyDataProviderLocked", false))
		{
		    try
		    {
			Thread.sleep(1000);
			if(c>30)
			{
			    break;
			}
			c++;
		    }
		    catch (InterruptedException e) { }
		}
	    
		try
		{
		    // Exceptions from the fetch are dropped, and finally always clears the flag so later
		    // requests don't wait on it.
		    prefs.edit().putBoolean("CurrencyDataProviderLocked", true).commit();
		    CurrencyDataProvider cdp = new CurrencyDataProvider(this.context);
		    if(update || forceUpdate)
		    {
			cdp.update(forceUpdate);
		    }
		}
		catch (Exception e) { }
		finally
		{
		    prefs.edit().putBoolean("CurrencyDataProviderLocked", false).commit();
		}
	    }
	
	    // Second pass draws values from whatever data is stored, whether or not a fetch ran.
	    for(int appWidgetId:appWidgetIds)
	    {
		String id = prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId, null);
		if(id!=null)
		{
		    boolean isSwap=prefs.getBoolean(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId+ "preference_swap", false);
		    String homeCurrency=prefs.getString(AbstractConfigurationActivity.PREF_PREFIX + appWidgetId + "preference_home_currency", "USD");
	    	    this.service.updateWidget(this.context,appWidgetManager,appWidgetId,id,isSwap,homeCurrency,null);
		}
	    }
	    // stopSelf(startId) stops the service only if no newer start request arrived, so queued
	    // messages still run.
	    this.service.stopSelf(msg.arg1);
	}
    }

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    @Override
    public void onCreate()
    {
	// One worker thread per service instance, so messages never run in parallel.
	HandlerThread thread = new HandlerThread("ServiceStartArguments",Process.THREAD_PRIORITY_BACKGROUND);
	thread.start();
	mServiceLooper = thread.getLooper();
	mServiceHandler = new ServiceHandler(this,mServiceLooper);
    }
    
    @Override
    public void onDestroy()
    {
	// Ends the worker thread; messages still queued are not handled.
	mServiceLooper.quit();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if(intent!=null)
	{
	    int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
	    boolean forceUpdate=intent.getBooleanExtra(FORCE_UPDATE, false);
	    
	    Bundle extras = new Bundle();
	    extras.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
	    extras.putBoolean("forceUpdate", forceUpdate);
	    
	    Message msg = mServiceHandler.obtainMessage();
	    msg.arg1=startId;
	    msg.setData(extras);
	    mServiceHandler.sendMessage(msg);
	}
	// The service is not restarted after being killed; requests left unhandled are lost.
	return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
	// Only started, never bound.
	return null;
    }
    
    protected abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String id, boolean isSwap, String homeCurrency, String refreshing);

}

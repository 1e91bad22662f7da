/*
 * Drives the landing screen for a single bundle of topics. onCreate reads the bundle description
 * from the bundle.json asset, matches it to a stored bundle row and builds the tabs. It then
 * either shows stored topics at once or first downloads them on a background loader thread, whose
 * progress messages come back through updateProgressHandler. Once topics are ready,
 * initialTopicsLoaded builds the flash cards, the home tab list and the promo area, and a server
 * call then appends the flash card row and a hot topics list. Purchases of flash cards, topics and
 * ad removal go through the shared BillingHelper, whose result codes arrive in onReceiveResult;
 * several static fields keep topics, cards, selections and the store search term beyond one
 * activity instance.
 */
package com.meldenor.a.v5.single.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.activities.LanderRibbonActivity;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar2;
import com.meldenor.a.v5.layoutUtils.MeldenorTextView;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.CacheFileTask;
import com.meldenor.a.v5.pojo.CategoryRowTag;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.single.api.GetMarketId;
import com.meldenor.a.v5.single.api.TP0011;
import com.meldenor.a.v5.single.billing.Security;
import com.meldenor.a.v5.single.pojo.BillingHelper;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.utils.PromoUtils;
import com.meldenor.a.v5.single.utils.SingleConstants;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kankan.wheel.R;

import org.codehaus.jackson.JsonNode;

public class SingleLanderActivity extends LanderRibbonActivity
{
	/**
	 * True while a topic summary is pushed on top of the home tab list in its flipper; back
	 * handling and showTabMeldenor use it to decide whether to step back to the list.
	 */
	protected boolean showingHomeTopicSummary = false;
	
	/**
	 * Filled by singleload in position order and not cleared in this class; unlockBundleTopic
	 * searches it for the topic whose store product id matches a verified purchase.
	 */
	public static ArrayList<BundleTopic> bundleTopicsArray = new ArrayList<BundleTopic>();
	/**
	 * Null when the app's metadata gives no single flash card price or gives "no"; otherwise holds
	 * one card per entry of SingleConstants.flashCardIds, in that order.
	 */
	public static ArrayList<FlashCard> flashCards;
	/**
	 * Set when a flash card icon is tapped, just before the topic activity is opened in flash card
	 * mode.
	 */
	public static FlashCard currentFlashCard;
	protected RelativeLayout myHomeTabParent;
	protected ScrollView myHomeTabScrollView;
	protected TableLayout myTableLayout;
	private ProgressDialog myProgressDialog;
	AdapterView.OnItemClickListener relatedTopicListener;
	
	/**
	 * Store SKU that unlocks every flash card at once; built from the package name in onCreate.
	 */
	private String combinedSKU;
	/**
	 * Store SKU for removing ads; onResume sets it to null when the metadata price is "NO", which
	 * stops both the ad prompt and the owned-item check from using it.
	 */
	public static String adsOffSKU;
	/**
	 * Index of the Review tab: 1 when the Search tab comes first and 0 otherwise.
	 */
	int reviewTabId;
	LinearLayout myTableLayoutParent;
	/**
	 * Chosen by setUpTabs from a bundle flag; it selects the five-tab or three-tab layout and so
	 * shifts every tab index.
	 */
	boolean allTabs = true;
	/**
	 * Bundle topic whose row was last opened on the home tab; purchase results with no verified
	 * purchase unlock it, and meldenorAppPrompt counts answered questions against it.
	 */
	public static BundleTopic currentBundleTopic;
	/**
	 * True from the start of performFirstLoadInit until the loader reports done or failed, so
	 * askAboutAds does not raise the ad dialog over the loading progress.
	 */
	boolean initialLoadRunning = false; 
	private ProgressDialog dlg = null;
    /**
     * Created on the main thread along with the activity, so messages posted by the loader thread
     * are handled on the UI thread, where dialogs and views may be touched.
     */
    Handler updateProgressHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	// Progress messages carry an int "progress" and an optional "title" in their data
        	// bundle, and both are copied onto the progress dialog.
        	if(msg.what == Constants.progress)
        	{
        		int progress = msg.getData().getInt("progress"); 
        		if(dlg != null && dlg.isShowing())
        		{
        			dlg.setProgress(progress);
        		}
        		if(msg.getData().containsKey("title"))
        		{
        			dlg.setTitle(msg.getData().getString("title"));
        		}
        	}
        	else if(msg.what == Constants.done)
        	{
        		if(dlg != null && dlg.isShowing())
        		{
        			dlg.setProgress(100);
        		}
        		// Marking the bundle ready and saving it lets the next onCreate take the fast path
        		// and skip the download.
        		Config.bundle.setReady(true);
        		try
				{
					Config.bundle.save();
				}
				catch (SQLException ex)
				{
					MeldenorLog.Log(ex);
				}
        		// The topics are now in the database, so the flash cards, home list and promo area
        		// can be built from them.
        		initialTopicsLoaded();
        		initialLoadRunning = false;
        		// Unlike onResume, ads default to enabled here when the ad dialog has not been
        		// answered yet.
        		adDialogShown = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(Constants.adPrefs, Constants.adDialogShown);
        		adsEnabled = true;
        		if(adDialogShown)
        		{
        			adsEnabled = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled);
        		}
        		// initialLoadRunning was cleared just above, so the ad-removal offer can now
        		// appear if its other conditions hold.
        		askAboutAds();
	        	if(dlg != null && dlg.isShowing())
	    		{
	    			dlg.dismiss();
	    		}        		
        	}
        	else if(msg.what == Constants.failed)
        	{
        		if(dlg != null && dlg.isShowing())
        		{
        			dlg.dismiss();
        		}
        		initialLoadRunning = false;
        		// A failed first load leaves no usable content, so dismissing the error closes the
        		// activity.
        		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clears the shared flag that records an OK dialog on screen before
						// closing.
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
						SingleLanderActivity.this.finish();					
					}
        		};
        		showOKDialog(getString(R.string.genericErrorMessage),listener);
        	}
        }
    };	
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The billing service is started and the helper's restoreDatabase called here only on the
		// app's first run; on other runs the service is started by purchaseSKU.
		if(myapp().firstRun())
		{
			getBillingHelper().startBillingService(getApplicationContext(), this, resultReceiver);
			getBillingHelper().restoreDatabase();
		}
		// Both SKUs come from the package name. For a package p they are "pcombinedflash", with no
		// separator, and "p.adsoff".
		combinedSKU = getPackageName() + "combinedflash";
		adsOffSKU = getPackageName() + ".adsoff";
		// Passed to every topic summary layout so that taps on related topic icons lead to the app
		// prompt.
		relatedTopicListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3)
			{
				onRelatedTopicIconClick(v);
			}
		};
		String bundleString = AssetsUtils.getStringFromAssets("bundle.json", this);
		JsonNode bundleObject = JsonUtils.fromString(bundleString);
		// The asset's "id" is the bundle row's primary key. When no row exists, one is created in
		// memory with its DAO set, so later save calls can persist it.
		String bundle_id = JsonUtils.toString(bundleObject.get("id"));
		com.meldenor.a.v5.pojo.Bundle dbBundle = null;
        DatabaseHelper helper = myapp().getHelper();
        try
        {
        	Dao<com.meldenor.a.v5.pojo.Bundle, String> dao = helper.getBundleDao();
        	dbBundle = dao.queryForId(bundle_id);
        	if(dbBundle == null)
        	{
	    		String id = JsonUtils.toString(bundleObject.get("id"));
	    		dbBundle = new com.meldenor.a.v5.pojo.Bundle(id);
	    		dbBundle.setDao(myapp().getHelper().getBundleDao());
        	}
		}
		catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
			// Without a bundle the screen cannot be built, so a database error ends the activity.
			finish();
			return;
		}		
		// A bundle that finished its first load earlier is shown straight from the database;
		// otherwise the asset JSON is applied and a download is needed.
		if(dbBundle.getReady())
		{
			Config.bundle = dbBundle;
			setUpTabs();
			initialTopicsLoaded();
		}
		else
		{
			dbBundle.updateWithJson(bundleObject, myapp().getHelper());
			Config.bundle = dbBundle;
			setUpTabs();
			// The first download needs a network; without one the user is told, and the activity
			// finishes on OK.
			if(myapp().internetConnection())
			{
				performFirstLoadInit(dbBundle,bundleObject);
			}
			else
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		    	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						MeldenorV5Activity.okDialogIsShowing = false;
			    		dialog.dismiss();
			    		SingleLanderActivity.this.finish();	
					}
				};		    	
				showOKDialog(getString(R.string.noNetworkOnStart),listener);				
			}
		}
	}
	
	public void onPause()
	{
		super.onPause();
		// Pause and resume are forwarded only when the app already holds a helper; calling
		// getBillingHelper would create one.
		if(myapp().getBillingHelper() != null)
		{
			getBillingHelper().onActivityPause();
		}
		// The ad dialog is static, so it is cancelled on pause to keep it from outliving this
		// window.
		cancelAdsOffDialog();
	}
	
	boolean adDialogShown;
	boolean adsEnabled;
	String adsOffPrice;
	public void onResume()
	{
		super.onResume();
		if(myapp().getBillingHelper() != null)
		{
			getBillingHelper().onActivityResume();
		}
		// Here ads count as enabled only when the user has already answered the ad dialog and a
		// choice is stored; before that they stay off.
		adDialogShown = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(Constants.adPrefs, Constants.adDialogShown);
		adsEnabled = false;
		if(adDialogShown)
		{
			adsEnabled = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled);
		}
		adsOffPrice = null;
		try
		{
			// The ad-removal price comes from the manifest metadata. "NO", in any case, disables
			// the offer by clearing both the price and the SKU.
			adsOffPrice = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(Constants.adsOffPrice);
			if("NO".equalsIgnoreCase(adsOffPrice))
			{
				adsOffPrice = null;
				adsOffSKU = null;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			MeldenorLog.Log("e","SingleLanderActivity","onResume",this,e);
		}
		// The order matters. Ownership of the ad-removal SKU is checked first because it sets
		// adDialogShown, which suppresses the prompt askAboutAds would raise. The promo area is
		// then shown or hidden from the result.
		setAdsEnabled();
		askAboutAds();
		setupAdView();
	}

	/**
	 * Static so that a dialog raised by one instance can still be cancelled by a later one before
	 * it shows a new one.
	 */
	private static AlertDialog adsOffAlert;
	private void askAboutAds()
	{
		// The offer appears only when online, when the user has not chosen yet, when no first load
		// is running, and when both a price and a SKU are known.
		if(myapp().internetConnection() && !adDialogShown && ! initialLoadRunning && adsOffPrice != null && adsOffSKU != null)
		{
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Buying does not store the choice here; handlePurchaseSentOK or the
					// owned-items check in setAdsEnabled records it.
					purchaseSKU(adsOffSKU);
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Declining stores both flags, so the question is not asked again and ads stay
					// on.
					MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled, true);
					MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adDialogShown, true);
					adDialogShown = true;
					adsEnabled = true;
					setupAdView();
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.turnOffAds) + "\n (" + adsOffPrice + ")")
			.setCancelable(false)				        			
			.setPositiveButton(R.string.ok, positiveListener)
			.setNegativeButton(R.string.noThanks, negativeListener);
			// Any earlier dialog is cancelled first so that only one offer is on screen.
			cancelAdsOffDialog();
			adsOffAlert = builder.create();
			adsOffAlert.show();
		}
	}
	private void cancelAdsOffDialog()
	{
		if(adsOffAlert != null)
		{
			// An exception from cancel is logged and swallowed; the field is cleared only when
			// cancel returns normally.
			try
			{
				adsOffAlert.cancel();
				adsOffAlert = null;
			}
			catch(Exception e)
			{
				MeldenorLog.Log(e);
			}
		}
	}
	private void setAdsEnabled()
	{
		// Runs only once the helper reports owned items ready; result code 19 in onReceiveResult
		// calls this method again.
		if(getBillingHelper().isOwnedItemsReady())
		{
			Set<String> ownedItems = getBillingHelper().getmOwnedItems();
			if(ownedItems != null)
			{
				if(adsOffSKU != null)
				{
					// Finding the ad-removal SKU among owned items marks ads off and the dialog
					// answered, persists both flags and closes any open offer.
					for(String item: ownedItems)
					{
						if(adsOffSKU.equals(item))
						{
							adDialogShown = true;
							adsEnabled = false;
							MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled, adsEnabled);
							MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adDialogShown, adDialogShown);
							cancelAdsOffDialog();
							break;
						}
					}
				}
			}
		}
	}
	public void onDestroy()
	{
		super.onDestroy();
		if(myapp().getBillingHelper() != null)
		{
			// The service is stopped only when a helper exists, so destroying the screen never
			// creates one.
			getBillingHelper().stopBillingService();
		}
	}
	
	private void purchaseSKU(String SKU)
	{
		// The service is started before each request, since it may not have been started on this
		// run.
		getBillingHelper().startBillingService(getApplicationContext(), this, resultReceiver);
		getBillingHelper().requestPurchase(SKU, null);		
	}
	
	public void onStart()
	{
		super.onStart();
		// The store search term is static, so it is fetched only while it is still unset, and only
		// when online.
		if((meldenorMarketSearchTerm == null) && internetConnection())
		{
			GetMarketId getMarketIdApi = new GetMarketId(myapp(),Config.apiUrl + "misc/@android",this);
			new GetMarketSearchTermTask().execute(new GetMarketId[]{getMarketIdApi});
		}
	}
	private class GetMarketSearchTermTask extends AsyncTask<GetMarketId, Integer, String>
	{		
	 	/**
	 	 * Returns the "market_id" text of the API response. It returns null when the call is
	 	 * unsuccessful or throws, so callers must handle null.
	 	 */
	 	protected String doInBackground(GetMarketId... parms)
	    {
	 		String result = null;
			GetMarketId getMarketIdApi = parms[0];
			if(getMarketIdApi != null)
			{
				try
				{
					APIResult apiResult = getMarketIdApi.runForSpecificURL();
					if(apiResult.isSuccess())
					{
						result = apiResult.getJson().get("market_id").getTextValue();
					}
				} catch (Exception e)
				{
					MeldenorLog.Log("e","SingleLanderActivity","GetMarketSearchTermTask",null,e);
				}
			}
			else
			{
				MeldenorLog.Log("e","SingleLanderActivity","GetMarketSearchTermTask",null,"getMarketIdApi is null");
			}
	        return result;
	    }
	 	
	 	protected void onProgressUpdate(Integer... progress)
	 	{
	 	     
	 	}
	 	
	 	/**
	 	 * Only a non-null result replaces the cached term, so after a failed fetch the next start
	 	 * tries again.
	 	 */
	 	protected void onPostExecute(String result)
	 	{
	 		if(result != null)
	 		{
	 			meldenorMarketSearchTerm = result;
	 		}
	 	}
	}
	private void setUpTabs()
	{
		// The bundle flag for showing the link on the search screen picks the full tab layout;
		// without a bundle the three-tab layout is used.
		if(Config.bundle != null && Config.bundle.getDisplayMeldenorLinkOnSearchScreen())
		{
			allTabs = true;
			setContentView(R.layout.lander_screen);
		}
		else
		{
			allTabs = false;
			setContentView(R.layout.lander_screen_3_tab);
		}
		// setSingleTabs must run after setContentView, because it looks up the TabHost in the
		// chosen layout.
		setSingleTabs();		
	}
	private void initialTopicsLoaded()
	{
		// createFlashCards runs first because handlePostRibbonLoadResult, reached later through
		// singleload, reads flashCards to decide whether to add the card row.
		createFlashCards();	
		getMySingleViewDetail();
		setupAdView();
		singleload();
	}
	
	/**
	 * Builds one card per configured id. When any card has no stored questions, the shuffled ids
	 * of all questions are dealt out across the cards, and each card gets its ids as a
	 * colon-separated list.
	 */
	private void createFlashCards()
	{
		SharedPreferenceManager flashSP = new SharedPreferenceManager(this);
		ApplicationInfo ai;
		try
		{
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			MeldenorLog.Log("e","SingleLanderActivity","createFlashCards",this,e);
			flashCards = null;
			return;
		} 
		String baseSKU = getPackageName();
		// The single-card price is read from manifest metadata; a missing value or "no", in any
		// case, means no flash cards and leaves flashCards null.
		String individualPrice = ai.metaData.getString("flashCardSinglePrice");
		if(individualPrice != null && (!("no".equalsIgnoreCase(individualPrice))))
		{
			int flashCardsNeeded = SingleConstants.flashCardIds.length;
			flashCards = new ArrayList<FlashCard>(SingleConstants.flashCardIds.length);
			for(String flashCardId: SingleConstants.flashCardIds)
			{
				flashCards.add(new FlashCard(flashCardId,flashSP,baseSKU,individualPrice));
			}
			int p = 0;
			boolean populated = true;
			for(FlashCard fc : flashCards)
			{
				if(! fc.isPopulated())
				{
					populated = false;
				}
				// Descriptions are taken by position, so SingleConstants.flashCardDescs needs at
				// least as many entries as flashCardIds.
				fc.setDesc(SingleConstants.flashCardDescs[p++]);
			}
			// When every card already has its questions, nothing is dealt again, so cards keep
			// their sets across runs.
			if(! populated)
			{
				List<Question> list = null;
				try
				{
					Dao<Question, String> questionDao = myapp().getHelper().getQuestionDao();
					list = questionDao.query(questionDao.queryBuilder().prepare());
				}
				catch (SQLException e)
				{
					MeldenorLog.Log(e);
					// On a query error the cards stay built, but this run gives them no questions.
					return;
				}
				List<Question> questions = list;
				ArrayList<String> questionIds = null;
				int questionsPerCard = 0;
				if(questions != null)
				{
					questionIds = new ArrayList<String>(questions.size());
					for(Question q : questions)
					{
						questionIds.add(q.getId());
					}
					Collections.shuffle(questionIds);
					// Integer division drops the remainder. For example, 10 questions over 3 cards
					// gives 3 per card: the cards get questions 1-3, 4-6 and 7-9 of the shuffled
					// order, and the tenth goes to none.
					questionsPerCard = (int) (((double)questions.size())/SingleConstants.flashCardIds.length);
				}
				ArrayList<StringBuffer> buffers = new ArrayList<StringBuffer>();
				for(int pos = 0; pos < SingleConstants.flashCardIds.length; pos++)
				{
					buffers.add(new StringBuffer());
				}
				int currentQuestion = 0;
				for(StringBuffer buffer : buffers)
				{
					int questionsThisCard = 0;
					// With a null question list questionsPerCard stays 0, so the first test fails
					// before size() is reached and each card gets an empty string.
					while((questionsThisCard < questionsPerCard) && (currentQuestion < questions.size()))
					{
						// A colon goes before every id except the first, giving for example
						// "a:b:c".
						if( ! buffer.toString().equals(""))
						{
							buffer.append(":");
						}
						buffer.append(questionIds.get(currentQuestion));
						questionsThisCard++;
						currentQuestion++;
					}
				}
				int cardNumber = 0;
				for(FlashCard fc : flashCards)
				{
					// Buffers and cards are paired by index, and both follow the order of
					// flashCardIds.
					fc.setMyQuestions(buffers.get(cardNumber++).toString());
				}
				
			}
		}
		else
		{
			flashCards = null;
		}		
	}
	protected void setMyContentView()
	{
		
	}
	
	protected void setTabs()
	{
		
	}	
	private void setSingleTabs()
	{
		// Tab tags double as ids. With all tabs the order is Search 0, Review 1, home 2, Config 3,
		// About 4; with three tabs it is Review 0, home 1, Config 2.
		this.tabHost = ((TabHost)findViewById(R.id.tabHost));
		if (tabHost!=null)
		{	
            tabHost.setup();   
            if(allTabs)
            {
            	TabHost.TabSpec tabCatsSpec = tabHost.newTabSpec("Search");
                tabCatsSpec.setContent(R.id.tabCategories);
                tabCatsSpec.setIndicator("Search",getResources().getDrawable(R.drawable.magnify));
                tabHost.addTab(tabCatsSpec);              
                reviewTabId = 1;
            }
            else
            {
            	reviewTabId = 0;
            }
            TabHost.TabSpec tabReviewSpec = tabHost.newTabSpec("Review");
            tabReviewSpec.setIndicator("Review",getResources().getDrawable(R.drawable.review));
            tabReviewSpec.setContent(R.id.tabReview);
            tabHost.addTab(tabReviewSpec);            
    		TabHost.TabSpec tabMeldenorSpec = tabHost.newTabSpec("Meldenor");
           	tabMeldenorSpec.setIndicator(getString(R.string.home),getResources().getDrawable(R.drawable.home_icon));
            tabMeldenorSpec.setContent(R.id.tabMeldenor);	
            tabHost.addTab(tabMeldenorSpec);
            
            
            TabHost.TabSpec tabConfigSpec = tabHost.newTabSpec("Config");
           	tabConfigSpec.setIndicator("Config",getResources().getDrawable(R.drawable.gear));
            tabConfigSpec.setContent(R.id.tabConfig);	
            tabHost.addTab(tabConfigSpec);

            if(allTabs)
            {
            	TabHost.TabSpec tabAboutSpec = tabHost.newTabSpec("About");
               	tabAboutSpec.setIndicator("About",getResources().getDrawable(R.drawable.meldenor_logo_fade));
                tabAboutSpec.setContent(R.id.tabAbout);	
                tabHost.addTab(tabAboutSpec);
            }
            
            
            int initialTab;
            if(allTabs)
            {
            	initialTab = 2;
            }
            else
            {
            	initialTab = 1;
            }
            // Either way the start tab is the home tab: index 2 with all tabs and 1 without
            // Search.
            tabHost.setCurrentTab(initialTab);
            
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
			{
				@Override
				public void onTabChanged(String tabId)
				{
					tabChanged(tabId);
				}
            });
        }            	
	}
	
	protected void tabChanged(String tabId)
	{
		// The tag is stored so that backButtonHandled can tell whether the home tab is showing.
		currentTab = tabId;
        // The About tab only reveals its web button, and the home tab refreshes its summary when a
        // completed topic id is set. Every other tab falls through to the parent's handling.
        if(("About").equals(tabId))
        {
        	showTabAbout();
        }
        else if(("Meldenor").equals(tabId) && completedTopicId != null)
		{
			updateTopicSummary();
		}
		else
		{
			super.tabChanged(tabId);
		}        	
	}
	
	private void showTabAbout()
	{
		Button aboutButton = (Button)findViewById(R.id.tabAboutWebButton);
		if(aboutButton != null)
		{
			aboutButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected void setMyViewListener()
	{
		
	}
	
	protected void load()
	{
		
	}
	
	

	protected void singleload()
	{
        // clearRibbons and the other empty overrides here replace the parent's behaviour with
        // nothing, so this screen builds its own list.
        clearRibbons();
		
		try
		{
			Dao<BundleTopic, String> dao = myapp().getHelper().getBundleTopicDao();
    		QueryBuilder<BundleTopic, String> query;
        	query = dao.queryBuilder();
        	query.orderBy("position", true);
        	// Bundle topics are read in ascending position, which sets the order of rows on the
        	// home tab.
        	Iterator<BundleTopic> bundleTopics = dao.query(query.prepare()).iterator();
        	while(bundleTopics.hasNext())
        	{
        		BundleTopic bundleTopic = bundleTopics.next();
        		bundleTopicsArray.add(bundleTopic);
        		Topic topic = bundleTopic.getTopic();
        		if(topic == null)
        		{
        			MeldenorLog.Log("e",getLocalClassName(),"singleload",this,"BundleTopic returned null Topic, id:");
        		}
        		// Only topics whose priority content is ready get a row; a bundle topic without a
        		// topic is logged and gets no row.
        		if(topic != null && topic.isPriorityReady())
        		{        		
					TableRow rowLayout = null;
					try
					{
						rowLayout = getTableRow(topic);
						// The bundle topic replaces the topic id tag set by getTableRow, so
						// showTopicSummary sees a BundleTopic and records it as
						// currentBundleTopic.
						rowLayout.setTag(bundleTopic);
					}
					catch (Exception e)
					{
						MeldenorLog.Log(e);				
					}
					// add table row
					myTableLayout.addView(rowLayout);
        		}
        	}
		}
		catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		// Runs after all rows are added, so the flash card row and hot topics come after the topic
		// rows.
		performPostRibbonLoading();
	}
	protected TableRow getTableRow(Topic topic)
	{
        // Each row shows the topic icon, its name and a slim progress bar; the icon is requested
        // through the topic and filled in later.
        TableRow rowLayout = (TableRow) inflater.inflate(R.layout.template_lander_list_item, null);     
		LinearLayout iconParent = (LinearLayout) rowLayout.findViewById(R.id.landerListIconParent);
		if(iconParent != null)
		{
			LinearLayout iconLayout = (LinearLayout) inflater.inflate(R.layout.template_lander_icon_layout, null); 
			ImageView image = (ImageView) iconLayout.findViewById(R.id.landerListIconImage);
			if(image != null)
			{
				topic.requestIcon(this, image, -1);			
			}
			iconParent.addView(iconLayout);
		}
		LinearLayout detailParent = (LinearLayout) rowLayout.findViewById(R.id.landerListDetailParent);
		if(detailParent != null)
		{
			TextView text = (TextView) detailParent.findViewById(R.id.landerListDetailRowTitle);
			if(text != null)
			{
				text.setText(topic.getName());
			}
			MeldenorProgressBar2 progress = new MeldenorProgressBar2(this); 
			if(progress != null)
			{
				progress.setInflater(inflater);
				progress.initialise(topic, myapp().getHelper(),R.layout.template_slim_progress_bar_2);
				detailParent.addView(progress);
			}
		}
        // The click handler opens this topic's summary; singleload replaces this id tag.
        rowLayout.setTag(topic.getId());
		rowLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTopicSummary(v);
			}
		});
		return rowLayout;		
	}
	private void updateTopicSummary()
	{
		// Returns the home tab to its list before anything else.
		showHomeTabTopicsList();
		View v = tabMeldenorViewFlipper.getCurrentView();
		if(v != null)
    	{
    		LinearLayout progressBarViewExplanationsLayout = null;
    		if(progressBarViewExplanationsLayout != null)
			{
	    		Topic topic = Topic.getById(myapp().getHelper(), completedTopicId);
	    		if(topic != null && topic.getNumberOfAnswered(myapp().getHelper()) > 0)
	    		{
	    			progressBarViewExplanationsLayout.setVisibility(View.VISIBLE);
	        		progressBarViewExplanationsLayout.setTag(topic);  
	    		}
	    		else
	    		{
	    			progressBarViewExplanationsLayout.setVisibility(View.GONE);	    			
	    		}
			}
    	}		
	}
	/**
	 * Reads the topic id from a String or BundleTopic tag, pushes a newly built summary onto the
	 * home tab's flipper and slides to it; showHomeTabTopicsList pops it again.
	 */
	private void showTopicSummary(View v)
	{
		if(v != null)
		{
			String topicId = null;
			Object tag = v.getTag();
			if(tag instanceof String)
			{
				topicId = (String) tag;
			}
			else if(tag instanceof BundleTopic)
			{
				topicId = ((BundleTopic)tag).getTopic().getId();
				currentBundleTopic = (BundleTopic) tag;
			}
			// currentTopic is looked up before the null check, so it follows the tapped row even
			// when no id could be read.
			currentTopic = Topic.getById(myapp().getHelper(), topicId);
			if(topicId != null)
			{
				// Taps are ignored while the flipper is animating, so summaries cannot pile up
				// mid-flip.
				if(!tabMeldenorViewFlipper.isFlipping())
				{
					v.setSelected(true);
					setFlipToLeft(tabMeldenorViewFlipper);
					showingHomeTopicSummary = true;		
					Topic topic = Topic.getOrCreateById(myapp().getHelper(), topicId, true);					
					TopicSummaryLayout summaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null);
					summaryLayout.setInflater(inflater);
					summaryLayout.setHelper(myapp().getHelper());
					summaryLayout.setAnimController(animController);
					summaryLayout.setHideNewBanner(true);
					summaryLayout.setRelatedTopicListener(relatedTopicListener);
					summaryLayout.setTopicsLoader(getTopicsLoader(null));
					summaryLayout.build(topic);
					MeldenorProgressBar2 topicSummaryProgressBar = summaryLayout.getMyProgressBar();
					// The progress bar carries the topic id, so onTopicSummaryProgressClick can
					// tell which topic was tapped.
					topicSummaryProgressBar.setTag(topic.getId());
					topicSummaryProgressBar.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							onTopicSummaryProgressClick(v);				
						}
					});
					tabMeldenorViewFlipper.addView(summaryLayout);
					tabMeldenorViewFlipper.showNext();
				}
			}
		}
		else
		{
			MeldenorLog.Log("e", getLocalClassName(), "showTopicSummary", this, "v is null");
		}
	}
	/**
	 * Search tab rows carry a CategoryRowTag, and only leaf categories open a summary. The summary
	 * is built from the tag's JSON rather than the database, and its author and progress views are
	 * hidden.
	 */
	@Override
	public void onTopicRowClick(View v)
	{
		if(v != null)
		{
			CategoryRowTag tag = null;
		    if (v.getTag() instanceof CategoryRowTag)
		    {
		        tag = (CategoryRowTag) v.getTag();
		    }
			if(! tag.hasChildren())
			{
				if(!categoriesViewFlipper.isFlipping())
				{
					v.setSelected(true);
					String name = null;
					String url_icon = null;
					String desc = null;
					// A missing "name", "url_icon" or "desc" field throws inside the try, leaving
					// that value and the ones after it null.
					try
					{
						JsonNode node = tag.getJson();
						if(node != null)
						{
							name = node.get("name").getTextValue();
							url_icon = node.get("url_icon").getTextValue();
							desc = node.get("desc").getTextValue();
						}
					} catch (Exception e1)
					{
						MeldenorLog.Log(e1);
					}				
					// The current category node is pushed before the summary flips into view.
					pushToCategoryStack(currentCategoriesNode);
					setFlipToLeft(categoriesViewFlipper);
					TopicSummaryLayout topicSummaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null);
					topicSummaryLayout.setInflater(inflater);
					topicSummaryLayout.setAnimController(animController);
					topicSummaryLayout.setHideNewBanner(true);
					topicSummaryLayout.setTopicsLoader(getTopicsLoader(null));
					topicSummaryLayout.setRelatedTopicListener(relatedTopicListener);
					topicSummaryLayout.setHelper(myapp().getHelper());
					topicSummaryLayout.setTag(tag.getId());
					Button startButton = (Button) topicSummaryLayout.findViewById(R.id.topicSummaryStartButton);
					if(startButton != null)
					{
						// The start button carries the category id and, instead of starting a
						// topic, offers to open the store page named by the fetched market id.
						startButton.setTag(tag.getId());
						startButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if(v != null && v.getTag() instanceof String)
								{
									MeldenorLog.logToFlurry("Search tab Start button clicked");
									askReMeldenorApp((String)v.getTag());
								}						
								else
								{
									MeldenorLog.Log("e","in start button","onStartButtonClick",null,"v null or unrecognised tag");
								}					
							}
						});
					}
					
					MeldenorTextView nameTV = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryName);
					if(nameTV != null)
					{
						nameTV.setText(name);
					}
					
					
					ProgressBar progress = (ProgressBar) topicSummaryLayout.findViewById(R.id.topicSummaryProgress);
					if(progress != null)
					{
						progress.setVisibility(View.GONE);
					}
		
					MeldenorTextView descTV = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryDescriptionTextview);
					if(descTV != null)
					{
						descTV.setText(desc);
					}
					
		
					MeldenorTextView author = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorTextview);
					if(author != null)
					{
						author.setVisibility(View.GONE);
					}
					
		
					MeldenorTextView authorTitle = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorTitle);
					if(authorTitle != null)
					{
						authorTitle.setVisibility(View.GONE);
					}		
					
		
					Button authorWebsiteButton = (Button) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorWebsiteButton);
					if(authorWebsiteButton != null)
					{
						authorWebsiteButton.setVisibility(View.GONE);
					}
					
					MeldenorProgressBar meldenorProgress = (MeldenorProgressBar) topicSummaryLayout.findViewById(R.id.topicSummaryProgressBar);
					if(meldenorProgress != null)
					{
						meldenorProgress.setVisibility(View.GONE);
					}
		
					ImageView icon = (ImageView) topicSummaryLayout.findViewById(R.id.topicSummaryIcon);
					if(icon != null)
					{
						//populate icon
				        JobHandler handler = new JobHandler()
				        {
				        	private ImageView _iconView;
				        	@Override
				        	public void handleMessage(Object result)
				        	{
				        		CacheFile file = (CacheFile) result;
				        		_iconView.setImageBitmap(Cache.getBitmapFromCacheFile(file.getFile(),Constants.bitmapIconSize));	
				        	}
				        	public JobHandler setIconView(ImageView view)
				        	{
				        		_iconView = view;
				        		return this;
				        	}        	
				        }.setIconView(icon);
				        Callable<Boolean> icon_task = new CacheFileTask(url_icon,
				                Config.fileStorageFullPath, handler);
				        // The icon task goes on the priority queue, so the summary is shown before
				        // its icon arrives.
				        submitPriority(icon_task);				
					}	
					categoriesViewFlipper.addView(topicSummaryLayout);
					categoriesViewFlipper.showNext();		
				}
			}
		}
		else
		{
			MeldenorLog.Log("e", getLocalClassName(), "onTopicRowClick", this, "v is null");			
		}
	}
	

	
	protected void clearRibbons()
	{
		
	}
	
	
	protected void getMyViewDetail()
	{
		
	}
	
	private void getMySingleViewDetail()
	{
		// Builds the home tab from templates: a scroll view holding the table of topic rows,
		// placed as the only child of the home flipper.
		myHomeTabParent = (RelativeLayout) inflater.inflate(R.layout.template_home_tab_layout, null);
		myHomeTabScrollView = (ScrollView) myHomeTabParent.findViewById(R.id.landerTableLayoutScroll);
		myTableLayoutParent = (LinearLayout) myHomeTabParent.findViewById(R.id.landerTableLayoutParent);
		myTableLayout = (TableLayout) inflater.inflate(R.layout.template_home_tab_table_layout, null);
		myTableLayoutParent.addView(myTableLayout);		
		tabMeldenorViewFlipper = (ViewFlipper) findViewById(R.id.tabHomeViewFlipper);
		// Clearing the flipper first keeps the list as child 0, which showHomeTabTopicsList relies
		// on when it treats more than one child as a summary being shown.
		tabMeldenorViewFlipper.removeAllViews();
		tabMeldenorViewFlipper.addView(myHomeTabParent);	
		tabMeldenorViewFlipper.showNext();
		setBundleDisplay();
	}
	protected void setBundleDisplay()
	{
		ImageView bundleIcon = (ImageView) myHomeTabParent.findViewById(R.id.bundleIcon);
		if(bundleIcon != null && Config.bundle != null)
		{
		    // The same deferred icon loading as for category summaries, here for the bundle's own
		    // icon.
		    JobHandler handler = new JobHandler()
            {
            	private ImageView _iconView;
            	@Override
            	public void handleMessage(Object result)
            	{
            		CacheFile file = (CacheFile) result;
            		_iconView.setImageBitmap(Cache.getBitmapFromCacheFile(file.getFile(),Constants.bitmapIconSize));	
            	}
            	public JobHandler setIconView(ImageView view)
            	{
            		_iconView = view;
            		return this;
            	}        	
            }.setIconView(bundleIcon);
            Callable<Boolean> icon_task = new CacheFileTask(Config.bundle.getUrlIcon(),Config.fileStorageFullPath, handler);
            submitPriority(icon_task);
		}
		TextView bundleDescription = (TextView) myHomeTabParent.findViewById(R.id.bundleDescription);
		if(bundleDescription != null && Config.bundle != null)
		{
			// The description area shows the bundle's name.
			bundleDescription.setText(Config.bundle.getName());
		}
	}

	protected void notifyDataSetChanged()
	{
		
	}
	
	/**
	 * A two-way prompt: yes clears the shared dialog flag and goes on to getTheMeldenorApp, and no
	 * only closes the dialog.
	 */
	private void askReMeldenorApp(final String topicId)
	{
		show2WayDialog(getString(R.string.getTheMeldenorAppQM),
		        getString(R.string.yes), getString(R.string.no),
		        new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int id)
		            {
        				MeldenorV5Activity.okDialogIsShowing = false;
	    				dialog.dismiss();
	    				MeldenorLog.logToFlurry("askReMeldenorApp prompt accepted");
		                getTheMeldenorApp(topicId);
		            }
		        },
		        new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int id)
		            {
        				MeldenorV5Activity.okDialogIsShowing = false;
	    				dialog.dismiss();
	    				MeldenorLog.logToFlurry("askReMeldenorApp prompt declined");
		            }
		        });		
	}
	
	/**
	 * Hot topic rows may carry a plain id or a CategoryRowTag. Either way the tap leads to the
	 * store prompt, with a null id when neither matches.
	 */
	public void onHotTopicRowClick(View v)
	{
		String topicId = null;
		if(v!=null)
		{
			if(v.getTag() instanceof String)
			{
				topicId = (String)v.getTag();
			}
			else if(v.getTag() instanceof CategoryRowTag)
			{
				CategoryRowTag tag = (CategoryRowTag) v.getTag();
				topicId = tag.getId();
			}
		}
		MeldenorLog.logToFlurry("Hot Topic row clicked");
		askReMeldenorApp(topicId);		
	}
	
	public static String meldenorMarketSearchTerm;
	/**
	 * Opens the store page named by the cached search term. When the term is not cached yet it is
	 * fetched first, and the subclass's onPostExecute calls the base one to cache it before
	 * opening the store.
	 */
	private void getTheMeldenorApp(String topicId)
	{
		if(! internetConnection())
		{
			showOKDialog(getString(R.string.requiresInternetConnection));
		}
		else if(meldenorMarketSearchTerm == null)
		{
			GetMarketId getMarketIdApi = new GetMarketId(myapp(),Config.apiUrl + "misc/@android",this);
			new GetMarketSearchTermTask()
			{
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);
					if(result != null) searchMarket(result);
				}
			}.execute(new GetMarketId[]{getMarketIdApi});
		}
		else
		{
			searchMarket(meldenorMarketSearchTerm);
		}
	}
	protected void searchMarket(String phrase)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="+phrase));
		startActivity(intent);
	}
	
	protected void setTopicCompletedStartTab()
	{
		
	}
	
	protected void showTabMeldenor()
	{
		if(showingHomeTopicSummary)
		{
			showHomeTabTopicsList();		
		}
	}	
	
	/**
	 * On the home tab with a summary shown, back pops to the list and consumes the event;
	 * otherwise the parent decides.
	 */
	protected boolean backButtonHandled(KeyEvent event)
	{
		boolean handled = false;
		if("Meldenor".equals(currentTab) && showingHomeTopicSummary)
		{
			showHomeTabTopicsList();
			handled = true;
		}
		else
		{
			handled = super.backButtonHandled(event);
		}
		return handled;
	}
	
	/**
	 * With more than one flipper child, slides right to the previous view and removes the summary
	 * that was current. It also clears the selected state left on the rows by the tap that opened
	 * the summary.
	 */
	protected void showHomeTabTopicsList()
	{
		if(tabMeldenorViewFlipper != null && tabMeldenorViewFlipper.getChildCount() > 1)
    	{
			setFlipToRight(tabMeldenorViewFlipper);
			View v = tabMeldenorViewFlipper.getCurrentView();
			tabMeldenorViewFlipper.showPrevious();
			tabMeldenorViewFlipper.removeView(v);
			int count = myTableLayout.getChildCount();
			for(int pos=0;pos<count;pos++)
			{
				View tc = myTableLayout.getChildAt(pos);
				if(tc != null)
				{
					tc.setSelected(false);
				}
			}
    	}
    	else
    	{
    		// With only the list present it calls getMyViewDetail, which is empty in this class.
    		getMyViewDetail();
    	}
		showingHomeTopicSummary = false;
	}
	
	/**
	 * Parent hook: builds a summary for the given topic, tags it with the topic itself, and pushes
	 * it onto the given flipper.
	 */
	@Override
	protected void showTopicSummary(Topic topic, ViewFlipper flipper )
	{
		currentTopic = topic;
		TopicSummaryLayout topicSummaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null);
		topicSummaryLayout.setInflater(inflater);
		topicSummaryLayout.setAnimController(animController);
		topicSummaryLayout.setHideNewBanner(true);
		topicSummaryLayout.setHelper(myapp().getHelper());
		topicSummaryLayout.setTopicsLoader(getTopicsLoader(null));
		topicSummaryLayout.setRelatedTopicListener(relatedTopicListener);
		topicSummaryLayout.build(topic);
		topicSummaryLayout.setTag(topic);
		flipper.addView(topicSummaryLayout);
		flipper.showNext();	
	}
	@Override
	protected Intent getTopicActivityIntent()
	{
		// Topic screens opened from here use this package's TopicActivity.
		return new Intent(this,TopicActivity.class);
	}
	
	Button turnOffAdsButton;
	/**
	 * The promo area shows only when ads are enabled and the bundle asks for the link banner,
	 * using a background from PromoUtils; in every other case it is hidden.
	 */
	protected void setupAdView()
	{
		if(myHomeTabParent != null)
		{		
			LinearLayout promoParent = (LinearLayout) myHomeTabParent.findViewById(R.id.meldenorPromoLayoutParent);
			if(promoParent != null)
			{
				if(adsEnabled)
				{
					promoParent.setVisibility(View.VISIBLE);				
					LinearLayout promoLayout = (LinearLayout) myHomeTabParent.findViewById(R.id.meldenorPromoLayout);
					if(promoLayout != null)
					{
						if(Config.bundle != null && Config.bundle.getDisplayMeldenorLinkBanner())
						{
							if(promoLayout != null)
							{
								int miniMax = PromoUtils.getPromoResource();
								promoLayout.setBackgroundResource(miniMax);
							}
						}
						else
						{
							promoParent.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					promoParent.setVisibility(View.GONE);
				}
			}
		}
	}
	/**
	 * A view tagged with a Topic makes it the current topic and leads to the store prompt; other
	 * tags are ignored.
	 */
	public void onPathwayChangeClick(View v)
	{
		if(v != null)
		{
			if(v.getTag() instanceof Topic)
			{
				currentTopic = (Topic) v.getTag();
				askReMeldenorApp(currentTopic.getId());
			}
		}
	}
	
	protected void performPostRibbonLoading()
	{
		// The hot topics request is made only when the bundle asks for the link on the home
		// screen. Without it, handlePostRibbonLoadResult never runs, and neither the flash card
		// row nor hot topics are added.
		if(Config.bundle.getDisplayMeldenorLinkOnHomeSceen())
		{
			TP0011 api = new TP0011(myapp(),Config.apiUrl,getApplicationContext());
			ApiTask task = new ApiTask(api, new APIHandler()
			{
				@Override
				public void handleMessage(APIResult result)
				{
					handlePostRibbonLoadResult(result);
				}
			});
			submitPriority(task);
		}
	}
	
	protected void handlePostRibbonLoadResult(APIResult result)
	{
		// Hot topic rows copy the first topic row's height so the list looks even. A height of -1,
		// or a match or wrap constant (both negative), leaves them at their own size.
		int heightToMatch = -1;
		if(myTableLayout != null && myTableLayout.getChildCount() > 0)
		{
			View v = myTableLayout.getChildAt(0);
			if(v != null)
			{
				ViewGroup.LayoutParams param = v.getLayoutParams();
				heightToMatch = param.height;
			}
		}
		// The flash card row is added only when createFlashCards produced cards.
		if(flashCards != null)
		{
			TableRow spacer = (TableRow) inflater.inflate(R.layout.template_spacer_row, null);
			if(spacer != null)
			{
				myTableLayout.addView(spacer);
			}
			TableRow flashCardsRow = (TableRow) inflater.inflate(R.layout.template_flash_card_row, null);
			if(flashCardsRow != null)
			{
				// The row itself gets a listener that does nothing; only the per-card icons act on
				// taps.
				flashCardsRow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
					}
				});
				View.OnClickListener flashListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onFlashCardClick(v);
					}
					
				};
				flashCardBuyButton = (Button) flashCardsRow.findViewById(R.id.flashCardBuyButton);
				// Hides the buy button when no card is locked.
				setFlashCardDisplayVisibility();
				LinearLayout fcDetail = (LinearLayout) flashCardsRow.findViewById(R.id.flashCardsIconLayout);
				for(FlashCard fc:flashCards)
				{
					RelativeLayout iconLayout = (RelativeLayout) inflater.inflate(R.layout.template_flashcard_icon_layout, null); 
					ImageView lockedIcon = (ImageView) iconLayout.findViewById(R.id.flashCardLockedIcon);
					// Each card is handed its locked icon view, and each icon layout is tagged
					// with its card so onFlashCardClick can find it.
					fc.setMyLockedIcon(lockedIcon);
					TextView text = (TextView) iconLayout.findViewById(R.id.flashCardIconText);
					text.setText(fc.getDesc());
					iconLayout.setTag(fc);
					iconLayout.setOnClickListener(flashListener);
					fcDetail.addView(iconLayout);
				}
				myTableLayout.addView(flashCardsRow);
			}
		}
		TableRow spacer = (TableRow) inflater.inflate(R.layout.template_spacer_row, null);
		if(spacer != null)
		{
			myTableLayout.addView(spacer);
		}
		TableRow heading = (TableRow) inflater.inflate(R.layout.template_hot_topic_heading, null);
		if(heading != null)
		{
			myTableLayout.addView(heading);
		}
		// Hot topics come from the "topics" array of a successful response; a failed request
		// leaves just the heading.
		if(result != null && result.isSuccess())
		{
			JsonNode node = result.getJson();
			JsonNode topics = node.get("topics");
			if(topics != null)
			{
				Iterator<JsonNode> iter = topics.iterator();
				while(iter != null && iter.hasNext())
				{
					JsonNode topicNode = iter.next();
					try
					{
						// A row that fails to build is logged and skipped, so the remaining topics
						// still appear.
						TableRow row = getTopicRow(topicNode,R.layout.template_topic_row);
						if(heightToMatch > 0)
						{
							row.getLayoutParams().height = heightToMatch;
						}
						if(row != null)
						{
							row.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									onHotTopicRowClick(v);
								}
							});
						}
						myTableLayout.addView(row);
					} catch (Exception e1)
					{
						MeldenorLog.Log(e1);
					}				
				}
			}
		}
	}
	private void setFlashCardDisplayVisibility()
	{
		if(flashCards != null)
		{
			// One locked card is enough to show the buy button. When all are unlocked it becomes
			// INVISIBLE rather than GONE, which keeps its space in the row.
			boolean allUnLocked = true;
			for(FlashCard fc:flashCards)
			{
				if(fc.isLocked())
				{
					allUnLocked = false;
					break;
				}
			}
			if(flashCardBuyButton != null)
			{
				if(allUnLocked)
				{
					flashCardBuyButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					flashCardBuyButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	/**
	 * Shows a horizontal progress dialog that cannot be cancelled and gathers every bundle topic
	 * not yet fully ready. It then starts a TopicsLoader thread for them, which reports back
	 * through updateProgressHandler.
	 */
	protected void performFirstLoadInit(com.meldenor.a.v5.pojo.Bundle dbBundle, JsonNode bundleObject )
	{
		initialLoadRunning = true;
		dlg = new ProgressDialog(this);
		try
		{
			dlg.setTitle(R.string.loading);
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setCancelable(false);
			// A failure to show the dialog is only logged and the load still goes ahead; the
			// handler checks that the dialog is showing before setting its progress.
			dlg.show();
		} catch (Exception e)
		{
			MeldenorLog.Log("e","SingleLanderActivity","performFirstLoadInit",this,e);
		}
		// Loading goes ahead only when applying the asset JSON to the bundle succeeds.
		boolean ok = dbBundle.updateWithJson(bundleObject, myapp().getHelper());
		if(ok)
		{
			//nothing ready, do full pull
			ArrayList<Topic> initialLoadTopics = new ArrayList<Topic>();
			Config.bundle = dbBundle;
			try
			{
				Dao<BundleTopic, String> dao = myapp().getHelper().getBundleTopicDao();
	    		QueryBuilder<BundleTopic, String> query;
	        	query = dao.queryBuilder();
	        	query.orderBy("position", true);
	        	Iterator<BundleTopic> bundleTopics = dao.query(query.prepare()).iterator();
	        	while(bundleTopics.hasNext())
	        	{
	        		BundleTopic bundleTopic = bundleTopics.next();
					// Only topics that are not yet all ready are passed to the loader.
					if(!bundleTopic.getTopic().isAllReady())
					{
						initialLoadTopics.add(bundleTopic.getTopic());
					}
	        	}
			}
			catch (SQLException ex)
			{
				MeldenorLog.Log(ex);
			}
	        TopicsLoader loader = getTopicsLoader(initialLoadTopics);
	        // This handler receives the progress, done and failed messages handled at the top of
	        // the class.
	        loader.setHandler(updateProgressHandler);
	        loader.setTransaction(true);
	        (new Thread(loader)).start();
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
 			{
				case Constants.topicActivity:
				{
					// The topic activity can ask for the flash card purchase dialog, or hand back
					// a topic id for the periodic app prompt.
					Boolean buyFlashCards = data.getBooleanExtra("buyFlashCardsReturnCode", false);
					if(buyFlashCards)
					{
						onBuyFlashCardButton(null);
					}
					else
					{
						String topic_id = data.getStringExtra("topic_id");
						if (topic_id != null)
						{
							meldenorAppPrompt(topic_id);
						}
					}
					break;
				}
				case 7:
				{
					// The purchase dialog returns the SKU to buy, and an empty or missing one
					// starts nothing. This case continues into default, which only breaks.
					String SKU = data.getStringExtra("topicActivitySKUToPurchase");
					if (SKU != null && SKU.length() > 0)
					{
						purchaseSKU(SKU);
					}
				}
				default:
					break;
 			}
		}
		// Runs for every result, including cancelled ones, so the buy button matches the current
		// card locks.
		setFlashCardDisplayVisibility();
	}
	
	
	/**
	 * Called through relatedTopicListener; the tapped view must be tagged with a Topic.
	 */
	public void onRelatedTopicIconClick(View v)
	{
		if(v != null && v.getTag() instanceof Topic)
		{
			Topic t = (Topic) v.getTag();
			showMeldenorAppPrompt(t.getId());
		}
		else
		{
			MeldenorLog.Log("e", getLocalClassName(), "onRelatedTopicIconClick", this, "View v null or invalid tag");
		}
	}
	
	/**
	 * After a topic screen returns, the app prompt appears only when all three hold: the topic is
	 * the current bundle topic, the bundle sets a positive interval, and more than that many
	 * questions have been answered since the prompt last appeared.
	 */
	protected void meldenorAppPrompt(String topicId)
	{
		boolean showDialog = false;
		if(currentBundleTopic != null && topicId != null && currentBundleTopic.getTopic().getId().equals(topicId))
		{
			if(Config.bundle != null && Config.bundle.getNumberOfQuestionsBeforeDisplayingMeldenorLink() > 0)
			{
				Topic t = Topic.getById(myapp().getHelper(), topicId);	//get fresh instance of topic
				if(t != null)
				{
					int lastDisplayed = currentBundleTopic.getPromo_dialog_last_shown_at_question_number();
				
					// A negative stored count is treated as 0.
					if(lastDisplayed < 0 ) lastDisplayed = 0;
					int questionsAttempted = t.getNumberOfAnswered(myapp().getHelper());
					int displayEveryN = Config.bundle.getNumberOfQuestionsBeforeDisplayingMeldenorLink();
					// The test is strictly greater. With an interval of 5 and a last count of 0,
					// the prompt appears at 6 answered and stores 6; it next appears at 12, since
					// 12 - 6 = 6 > 5.
					if((questionsAttempted - lastDisplayed ) > displayEveryN)
					{
						showDialog = true;
						// The count is stored and saved on the bundle topic before the prompt
						// shows, so the interval restarts from here.
						currentBundleTopic.setPromo_dialog_last_shown_at_question_number(questionsAttempted);
						try
						{
							currentBundleTopic.save();
						}
						catch (SQLException e)
						{
							MeldenorLog.Log("e",getLocalClassName(),"showTabPathway",this,e);
						}
					}				
				}
			}
		}
		if(showDialog)
		{
			showMeldenorAppPrompt(topicId);
		}		
	}
	/**
	 * The same yes/no flow as askReMeldenorApp, with the message used after answering questions.
	 */
	private void showMeldenorAppPrompt(final String topicId)
	{
		show2WayDialog(getString(R.string.getMeldenorAppPrompt),
		        getString(R.string.yes), getString(R.string.no),
		        new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int id)
		            {
        				MeldenorV5Activity.okDialogIsShowing = false;
	    				dialog.dismiss();
	    				MeldenorLog.logToFlurry("Meldenor app prompt accepted");
		                getTheMeldenorApp(topicId);
		            }
		        },
		        new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int id)
		            {
        				MeldenorV5Activity.okDialogIsShowing = false;
	    				dialog.dismiss();
	    				MeldenorLog.logToFlurry("Meldenor app prompt declined");
		            }
		        });			
	}
	public void onMeldenorWebsiteButton(View v)
	{
		MeldenorLog.logToFlurry("Meldenor website button pressed");
		// Opens the website address from the string resource in whatever app handles a VIEW
		// intent.
		Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(getString(R.string.meldenorWebsiteHome)));
		startActivity(viewIntent);			
	}
	
	public void onMeldenorPromoClick(View v)
	{
		MeldenorLog.logToFlurry("Meldenor promo clicked");
		askReMeldenorApp(null);
		
	}
	
	Button flashCardBuyButton;
	public void onBuyFlashCardButton(View v)
	{
		// Request code 7 ties this dialog to the case 7 branch of onActivityResult; mode 1 goes in
		// the "flashCardDialogModekey" extra.
		Intent i = new Intent(this,FlashCardPurchaseDialog.class);
		i.putExtra("flashCardDialogModekey", 1);
		startActivityForResult(i, 7);
	}
	
	public void onFlashCardClick(View v)
	{
		// A locked card leads to the purchase dialog; an unlocked one opens the topic activity in
		// flash card mode.
		currentFlashCard = (FlashCard)v.getTag();
		if(currentFlashCard.isLocked())
		{
			onBuyFlashCardButton(v);
		}
		else
		{
			showTopicActivity(false, "", Constants.flashCardMode, null, false);
		}
	}
	
	private String productId;
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		super.onReceiveResult(resultCode, resultData);
		switch (resultCode)
		{
			case 12:
				productId = resultData.getString("productId");
				handleUserCancelled(productId);
				break;
			case 13:
				productId = resultData.getString("productId");
				handlePurchaseSentOK(productId);
				break;
			case 14:
				handlePurchaseRefunded(resultData);
				break;
			case 16:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 18:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 19:
				setAdsEnabled();
				break;
			case 20:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 21:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 22:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 23:
				handlePurchaseFailed(resultData,resultCode);
				break;
			case 24:
				handlePurchaseFailed(resultData,resultCode);
				break;
			default:
				break;						
		}
	}
	/**
	 * The combined SKU unlocks every card; any other id unlocks only the card with the same SKU. A
	 * null id unlocks none but still refreshes the buy button.
	 */
	private void unlockFlashCards(String productId)
	{
		if(productId != null)
		{
			for(FlashCard fc:flashCards)
			{
				if(productId.equals(combinedSKU) || productId.equals(fc.getSKU()))
				{
					fc.setLocked(false);
				}
			}
		}
		setFlashCardDisplayVisibility();
	}
	/**
	 * With no verified purchase, the current bundle topic is unlocked; with one, the first bundle
	 * topic whose store product id matches it. The row is saved only when it was actually locked.
	 */
	private void unlockBundleTopic(Security.MeldenorVerifiedPurchase purchase)
	{
		BundleTopic toUnlock = null;
		if(purchase == null)
		{
			toUnlock = currentBundleTopic;
		}
		else
		{
			if(bundleTopicsArray != null)
			{
				for(BundleTopic item : bundleTopicsArray)
				{
					if(purchase.productId != null && item.getAndroidProductId() != null && purchase.productId.equals(item.getAndroidProductId()))
					{
						toUnlock = item;
						if(item ==  currentBundleTopic)
						{
						}
						break;
					}
				}			
			}
		}
		if(toUnlock != null && toUnlock.isLocked())
		{
			toUnlock.setLocked(false);
			try
			{
				toUnlock.save();
			}
			catch (SQLException e)
			{
				MeldenorLog.Log("e", "TopicActivity", "unlockBundleTopic", this, e);
			}		
		}
	}
	
	/**
	 * Cancels the purchase progress dialog if it is showing and tells the user the purchase was
	 * cancelled.
	 */
	private void handleUserCancelled(String productId)
	{
		if(myProgressDialog != null && myProgressDialog.isShowing())
		{
			myProgressDialog.cancel();
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
			}
		};
		showOKDialog(getString(R.string.purchaseCancelled),listener);
	}

	private void handlePurchaseFailed(Bundle resultData,int resultCode)
	{
		if(myProgressDialog != null && myProgressDialog.isShowing())
		{
			myProgressDialog.cancel();
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
			}
		};
		// The result code follows the message in brackets, for example " (16)".
		showOKDialog(getString(R.string.purchaseUnSuccessful) + " (" + resultCode + ")",listener);		
	}

	/**
	 * The refund notice appears only when a purchase progress dialog was showing.
	 */
	private void handlePurchaseRefunded(Bundle resultData)
	{
		if(myProgressDialog != null && myProgressDialog.isShowing())
		{
			myProgressDialog.cancel();
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();
				}
			};
			showOKDialog(getString(R.string.purchaseRefunded),listener);		
		}
	}

	/**
	 * Routes by product id in this order: any id containing "flash" goes to the flash cards, then
	 * the ad-removal SKU, and every other non-null id unlocks the current bundle topic.
	 */
	private void handlePurchaseSentOK(String productId)
	{
		if(productId == null)
		{
			MeldenorLog.Log("e","TopicActivity","handlePurchaseSentOK",this,"request is null");
		}
		else if(productId.contains("flash"))
		{
			unlockFlashCards(productId);
		}
		else if(productId.equals(adsOffSKU))
		{
			MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled, false);
			adsEnabled = false;
			// The current tab is run through tabChanged again and the promo refreshed, so the ad
			// views update right away.
			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabChanged(tabHost.getCurrentTabTag());
			setupAdView();	
		}
		else
		{
			unlockBundleTopic(null);
		}
	}
	/**
	 * Creates the helper on first use and stores it on the application object, so later calls get
	 * the same instance.
	 */
	private BillingHelper getBillingHelper()
	{
		BillingHelper result = (BillingHelper) myapp().getBillingHelper();
		if(result == null)
		{
			result = new BillingHelper(myapp());
			myapp().setBillingHelper(result);
		}
		return result;
	}
	protected void showTabConfig()
	{
		// After the parent builds the config tab, the turn-off-ads button shows only while ads are
		// on and a price is known.
		super.showTabConfig();
		turnOffAdsButton = (Button) tabConfigParent.findViewById(R.id.tabConfigTurnOffAdsButton);
		if(turnOffAdsButton != null)
		{
			if(adsEnabled && adsOffPrice != null)
			{
				turnOffAdsButton.setVisibility(View.VISIBLE);
			}
			else
			{
				turnOffAdsButton.setVisibility(View.GONE);
			}
		}
		
	}
	public void onTurnOffAdsButton(View v)
	{
		// The same purchase path as accepting the ad dialog.
		purchaseSKU(adsOffSKU);
	}
}

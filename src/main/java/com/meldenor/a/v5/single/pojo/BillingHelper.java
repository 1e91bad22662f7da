/*
 * Drives in-app billing for one activity. startBillingService first tears down any earlier
 * session, then creates the billing service, the purchase database and an observer registered with
 * ResponseHandler, checks support and loads owned product ids on a background thread. The inner
 * observer turns billing callbacks into numeric result codes sent to a MeldenorResultReceiver and,
 * for known purchase states, into a notification through MyApp. The owned-item set is shared by
 * the loader thread, purchase callbacks and getmOwnedItems callers, and code 19 signals each
 * change or the end of loading. The activity's resume, pause and destroy calls are forwarded to
 * re-register, unregister and release.
 */
package com.meldenor.a.v5.single.pojo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.single.billing.BillingService;
import com.meldenor.a.v5.single.billing.Consts;
import com.meldenor.a.v5.single.billing.PurchaseDatabase;
import com.meldenor.a.v5.single.billing.PurchaseObserver;
import com.meldenor.a.v5.single.billing.ResponseHandler;
import com.meldenor.a.v5.single.billing.Security;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;

import java.util.HashSet;
import java.util.Set;

import kankan.wheel.R;

public class BillingHelper extends com.meldenor.a.v5.pojo.BillingHelper {

	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private MeldenorPurchaseObserver mMeldenorPurchaseObserver;
	private Handler billingHandler;
	private boolean billingSupported;
	/**
	 * Preference key set to true in the activity's private preferences once a transaction restore
	 * reports RESULT_OK.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Product ids known to be owned, filled from the purchase database and from purchases reported
	 * as PURCHASED; duplicates collapse because it is a set.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	/**
	 * Becomes true only when the database load finishes and is never reset, not even by
	 * stopBillingService.
	 */
	private boolean ownedItemsReady = false;

	public BillingHelper(MyApp myapp) {
		super(myapp);
	}

	public BillingService getmBillingService() {
		return mBillingService;
	}

	public void setmBillingService(BillingService mBillingService) {
		this.mBillingService = mBillingService;
	}

	/**
	 * Returns the support answer from the service's synchronous check; any exception during setup
	 * is logged and gives false. onBillingSupported may later overwrite billingSupported.
	 */
	public boolean startBillingService(Context context, Activity activity, MeldenorResultReceiver resultReceiver) {
		try {
			// Releases any previous observer, database and service first, so a repeated start does
			// not leave a stale observer registered.
			stopBillingService();
			mMeldenorPurchaseObserver = new MeldenorPurchaseObserver(activity, getBillingHandler(),resultReceiver);
			
			mBillingService = new BillingService();
			mBillingService.setContext(context);
			mPurchaseDatabase = new PurchaseDatabase(context);
			// Registered before the support check and the restore it can trigger, so their
			// responses can reach this observer.
			ResponseHandler.register(mMeldenorPurchaseObserver);
	        
	        this.billingSupported = checkBillingSupported();
	        
	        // Must follow creation of mPurchaseDatabase, because the background load queries it.
	        initializeOwnedItems();
	        
		} catch (Exception e) {
	        MeldenorLog.Log("e", "TopicActivity", "startProcessing", activity, e);
			this.billingSupported = false;
		}
		
        return this.billingSupported;

	}
    public void onActivityResume() {
        if (mMeldenorPurchaseObserver!=null){
        	ResponseHandler.register(mMeldenorPurchaseObserver);
        }
    }
    /**
     * The observer object is kept, so onActivityResume can register it again.
     */
    public void onActivityPause() {
        if (mMeldenorPurchaseObserver!=null){
	        ResponseHandler.unregister(mMeldenorPurchaseObserver);
        }
    }
    
    
    public void onActivityDestroy() {    	
    	stopBillingService();
    }

    public boolean checkBillingSupported(){
    	boolean result = false;
    	if (mBillingService !=null){
    		result = mBillingService.checkBillingSupported();
    	}
    	return result;
    }
    
    /**
     * The observer is unregistered before the database and service are closed, and each reference
     * is nulled, so a second call finds nothing left to do.
     */
    public void stopBillingService(){
        if (mMeldenorPurchaseObserver!=null){
	        ResponseHandler.unregister(mMeldenorPurchaseObserver);
	        mMeldenorPurchaseObserver = null;
        }
        if (mPurchaseDatabase!=null){
        	mPurchaseDatabase.close();
        	mPurchaseDatabase = null;
        }
        if (mBillingService !=null){
    		mBillingService.stopSelf();
    		mBillingService.unbind();
    		mBillingService = null;
    	}
        
    	
    }
    /**
     * Returns false when no service is running; otherwise it passes on the service's answer.
     */
    public boolean requestPurchase(String productId, String developerPayload){
    	boolean result = false;
    	if (mBillingService !=null){
    		result = mBillingService.requestPurchase(productId, developerPayload);
    	}
    	return result;
    }
    public void restoreDatabase() {
    	if (mBillingService!=null){
    		mBillingService.restoreTransactions();
    	}
    }
    /**
     * The id is stored even without an observer; with one, code 19 is sent with a productId extra.
     */
    public void addOwnedItem(String skuid){
    	mOwnedItems.add(skuid);
    	if (mMeldenorPurchaseObserver!=null){
	        Bundle bundle = new Bundle();
	        bundle.putString("productId", skuid);
			mMeldenorPurchaseObserver.resultReceiver.send(19, bundle);
    	}
    }
	/**
	 * Returns the live set rather than a copy, so callers see later additions.
	 */
	public Set<String> getmOwnedItems() {
		return mOwnedItems;
	}
    
    private class MeldenorPurchaseObserver extends PurchaseObserver {
    	
		MeldenorResultReceiver resultReceiver;
		
        public MeldenorPurchaseObserver(Activity activity, Handler handler, MeldenorResultReceiver resultReceiver) {
            super(activity, handler);
            this.resultReceiver = resultReceiver;
        }
        
        @Override
        public void onBillingSupported(boolean supported) {
            // A supported result also requests a transaction restore, whose OK response sets
            // DB_INITIALIZED.
            if (supported) {
            	restoreDatabase();
            	BillingHelper.this.billingSupported = true;
            } else {
            	BillingHelper.this.billingSupported = false;
            }
        }

        @Override
        public void onPurchaseStateChange(Security.MeldenorVerifiedPurchase purchase) {
        	if (purchase!=null){
        		MeldenorLog.Log("i", "PurchaseActivity", "onPurchaseStateChange", null,"product:" + purchase.productId +
        			" purchaseState:" + purchase.purchaseState);
        	}else{
        		MeldenorLog.Log("i", "PurchaseActivity", "onPurchaseStateChange", null,"null");
        	}
        	
        	if (resultReceiver!=null) {
        		// State to code: CANCELED 12, PURCHASED 13, REFUNDED 14, anything else 15. Only
        		// the first three get a message string, so only they produce a notification.
        		int resultType = -1;
        		int stringResource = -1;
            	if (purchase.purchaseState == Consts.PurchaseState.CANCELED){
            		resultType = 12;
            		stringResource = R.string.cancelled;
                } else if (purchase.purchaseState == Consts.PurchaseState.PURCHASED){
                	resultType = 13;
                	stringResource = R.string.successful;
                	// This sends code 19 for the id before code 13 is sent below.
                	addOwnedItem(purchase.productId);
                } else if (purchase.purchaseState == Consts.PurchaseState.REFUNDED){
                	resultType = 14;
                	stringResource = R.string.refunded;
                } else{
                	resultType = 15;
                }
            	
                resultReceiver.send(resultType, purchase.toBundle());
                // stringResource stays -1 for the fallback state, which skips the notification.
                if (stringResource >= 0){
                	myApp.notify(context.getString(R.string.purchase) + " " + context.getString(stringResource), 
                		purchase.productId + " " + context.getString(stringResource) , 
                			context.getString(R.string.purchase) + " " + context.getString(stringResource));
                }

        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // Response to code: OK 17, user canceled 18, billing unavailable 20, developer error
            // 21, error 22, item unavailable 23, service unavailable 24, anything else 16. Code 19
            // is absent here because it marks owned-item updates.
            int resultType = -1; 
    		if (responseCode == Consts.ResponseCode.RESULT_OK) {
    			resultType = 17;
    		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
    			resultType = 18;
    		} else if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
    			resultType = 20;
    		} else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
    			resultType = 21;
    		} else if (responseCode == Consts.ResponseCode.RESULT_ERROR) {
    			resultType = 22;
    		} else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
    			resultType = 23;
    		} else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
    			resultType = 24;
    		} else{
    			resultType = 16;
    		}
        	if (resultReceiver!=null) {
                resultReceiver.send(resultType, request.toBundle());
        	}
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            Log.d("onRestoreTransactionsResponse", "---------->request:" + request + " responseCode:" + responseCode);
            // Only a successful restore marks the purchase database as initialized; other codes
            // leave the flag as it was.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }

	/**
	 * Created lazily on the thread that first calls startBillingService, so it is bound to that
	 * thread's looper.
	 */
	private Handler getBillingHandler() {
		if (billingHandler==null){
			billingHandler = new Handler();
		}
		return billingHandler;
	}
	
    /**
     * Returns at once; completion is signalled later by ownedItemsReady and code 19.
     */
    public void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
	
	private void doInitializeOwnedItems(){

		// A null cursor ends the load without setting ownedItemsReady or sending code 19.
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        // Rows go into a local set first, so the shared set is modified only once, after the
        // cursor is closed.
        final Set<String> ownedItems = new HashSet<String>();
        try {
        	// The _id column holds the product id. getColumnIndexOrThrow throws if the column is
        	// missing, and finally still closes the cursor.
        	int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);

                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // Add the collected items in a single call
        mOwnedItems.addAll(ownedItems);
        ownedItemsReady = true;

        if (mMeldenorPurchaseObserver != null) {
			// Code 19 with an empty bundle means the whole load is done, unlike the single
			// productId sent by addOwnedItem.
			mMeldenorPurchaseObserver.resultReceiver.send(19, Bundle.EMPTY);
        }
	}

	public boolean isOwnedItemsReady() {
		return ownedItemsReady;
	}

}

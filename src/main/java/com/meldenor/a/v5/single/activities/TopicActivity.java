/*
 * Specialises the shared topic screen for a single-app build: it gates a locked bundle topic
 * behind a free-question quota, sells content through an application-wide BillingHelper, and
 * reshapes the question and explanation screens for flash cards. State is shared through static
 * fields on SingleLanderActivity: the current bundle topic, the current flash card, the flash card
 * list and the bundle topic array. A purchase starts in paymentSelected or purchaseItem, which
 * start billing and call requestPurchase. Results arrive in onReceiveResult, and its handlers
 * unlock flash cards, unlock a bundle topic, turn ads off, or show a dialog. The flash card
 * prompts open FlashCardPurchaseDialog with request code 7, and the SKU it returns is passed on to
 * purchaseItem.
 */
package com.meldenor.a.v5.single.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.layoutUtils.ExplanationLayoutV2;
import com.meldenor.a.v5.layoutUtils.QuestionBottomBar;
import com.meldenor.a.v5.layoutUtils.QuestionParentLayout;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.single.billing.Security;
import com.meldenor.a.v5.single.pojo.BillingHelper;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.utils.PromoUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;

import kankan.wheel.R;

public class TopicActivity extends com.meldenor.a.v5.activities.TopicActivity {
	
	/**
	 * Set to true when the activity is launched only to buy a SKU, and to false when a purchase
	 * starts from the flash card dialog result. unlockFlashCards reads it to decide whether to
	 * close the activity after unlocking.
	 */
	boolean finishAfterPurchase = false;

	/**
	 * Built in startProcessing as the package name with "combinedflash" appended and no separator.
	 * For example, a package "com.x.app" gives "com.x.appcombinedflash". A purchase of this id
	 * unlocks every flash card, and because it contains "flash" it is routed to unlockFlashCards.
	 */
	String combinedSKU;
		
	/**
	 * Every use first checks for null and isShowing before cancelling, so a dialog that was never
	 * created is harmless.
	 */
	private ProgressDialog myProgressDialog;
	
	/**
	 * Holds the result of startBillingService, or false when starting it threw.
	 */
	private boolean billingSupported = true;
	
	
	/**
	 * Background resource for the promo banner, read once in startProcessing and applied in
	 * questionParentFinalPreparation.
	 */
	private int myMeldenorPromoResource;
	
	/**
	 * The product id from the most recent cancelled or sent-OK billing result.
	 */
	private String productId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Starts billing on the shared helper, passing the application context, this activity and the
	 * inherited resultReceiver. Any exception is logged and only recorded in billingSupported, so
	 * callers still go on to requestPurchase.
	 */
	private void startPaymentService() {		
		try {
			
			billingSupported = getBillingHelper().startBillingService(getApplicationContext(), this, resultReceiver);
		}
		catch (Exception e) {
			MeldenorLog.Log("e", "TopicActivity", "startProcessing", this, e);
			billingSupported = false;
		}

	}

	
	@Override
	protected void startProcessing() {
				
		// This must be set before any purchase result is handled, because unlockFlashCards
		// compares incoming product ids against it.
		combinedSKU = getPackageName() + "combinedflash";
		
		myMeldenorPromoResource = PromoUtils.getPromoResource();
		
		// check to see if we are supposed to launch a purchase
		Intent intent = getIntent();
		String SKU = intent.getStringExtra("topicActivitySKUToPurchase");
		
		// When the extra is present, the activity only runs the purchase and the base
		// startProcessing is skipped, so no questions are loaded.
		if (SKU != null) {
			// we launched from an intent to purchase a SKU - we need to set a flag and then close after purchase
			this.finishAfterPurchase = true;
			
			this.purchaseItem(SKU);

		}
		else {
			questionSet = null;	// the lander's set ignores the free-question limit of getNumberOfQuestions
			super.startProcessing();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The helper is notified only if the application already holds one. The lifecycle
		// callbacks never create a helper, unlike getBillingHelper.
		if (myapp().getBillingHelper() != null) {
			getBillingHelper().onActivityResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (myapp().getBillingHelper() != null) {
			getBillingHelper().onActivityPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myapp().getBillingHelper() != null) {
			getBillingHelper().onActivityDestroy();
		}
	}

	@Override
	protected boolean getShowStartPage() {
		if (this.topic instanceof FlashCard) return false;		// flash cards never show start pages
		
		return super.getShowStartPage();
	}
	
	@Override
	protected boolean requiresPayment(Topic t) {
		boolean result = false;
		BundleTopic bt = SingleLanderActivity.currentBundleTopic;
		if (bt != null) {
			if (bt.getTopic().getId().equals(t.getId())) {
				if (bt.isLocked()) {
					int freeQ = bt.getNumberOfFreeQuestions();
					int questionsAnswered = t.getNumberOfAnswered(myapp().getHelper());
					if (questionsAnswered >= freeQ) result = true;
				} 
			}
		} 
		return result;

	}

	@Override
	protected void setTopicFromIntent(Intent intent) {
		// A missing extra yields -2, which falls through to the base handling.
		mode = intent.getIntExtra("mode", -2);
		
		// Flash card mode takes its topic from the static currentFlashCard, which must be non-null
		// here. The mode is then rewritten to nextQuestionsMode, so later code sees that mode
		// rather than flashCardMode.
		if (mode == Constants.flashCardMode) {
			topic = SingleLanderActivity.currentFlashCard;
			topicId = topic.getId();
			pathway = null;
			mode = Constants.nextQuestionsMode;
		}
		else super.setTopicFromIntent(intent);
	}
	
	@Override
	protected int getNumberOfQuestions(Topic t) {
		int result = 10;
		BundleTopic bt = SingleLanderActivity.currentBundleTopic;
		if (bt != null && bt.getTopic().getId().equals(t.getId())) {
			if (bt.isLocked()) {
				int freeQ = bt.getNumberOfFreeQuestions();
				int questionsAnswered = t.getNumberOfAnswered(myapp().getHelper());
				if (questionsAnswered+10 > freeQ) {
					// we can only show some of the questions
					result = freeQ - questionsAnswered;
					if (result < 0) result = 0;
				} 
				
				
			}
		} 
		return result;
	}

	@Override
	protected void processPayment(Topic t) {

		// Clears any progress dialog before the unlock prompt so the two dialogs don't stack.
		if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) myProgressDialog.cancel();
		
		final Topic t2 = t;
		
		final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Resets the base class's shared flag that marks a dialog as showing.
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();

					paymentSelected(t2);
			}
		  }; 
		
		  final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();

					
					// Declining ends the topic without unlocking it.
					topicCompleted();
				}
			  };  


			  
		this.show2WayDialog(getString(R.string.unlockThisContentQM), 
								getString(R.string.yes), 
								getString(R.string.no), 
								positiveListener, 
								negativeListener);


	}
	
	/**
	 * The SKU comes from the lander's current bundle topic, not from the topic passed in. With no
	 * current bundle topic, or when requestPurchase returns false, an error dialog is shown and
	 * pressing OK finishes the activity.
	 */
	protected void paymentSelected(Topic t2) {
		
		Log.i("TopicActivity", "---------> PaymentSelected");
		
		// Billing is started before the bundle topic check, so it starts even when no SKU can be
		// found.
		startPaymentService();

		boolean ok = true;
		String sku = null;
		
		if (SingleLanderActivity.currentBundleTopic != null) {
			sku = SingleLanderActivity.currentBundleTopic.getAndroidProductId();
		}
		else ok = false;
		
		if (ok) {		
			Log.i("TopicActivity", "---------> Requesting purchase");

			ok = getBillingHelper().requestPurchase(sku, null);

			Log.i("TopicActivity", "---------> mBillingService returned:" + ok);
		}
		
		if (!ok) {
			if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) myProgressDialog.cancel();
			this.showOKDialog(getString(R.string.billingProblemContactMeldenor), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});								
		}
	}
	
	@Override
	protected void configureAdLayout(boolean requestFresh) {
		// we don't have ads to show
		if (adLayout != null) adLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TopicActivity", "---------> onActivityResult requestCode:" + requestCode + " resultCode" + resultCode);
		// The base result handling runs first. Only RESULT_OK results are considered here.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch(requestCode) {

				// returning from the flash card purchase dialog
				case 7:
					String SKU = data.getStringExtra("topicActivitySKUToPurchase");
					
					if (SKU != null && SKU.length() > 0) {
						// Set to false so the activity stays on the current question after the
						// cards unlock instead of closing.
						this.finishAfterPurchase = false;
						
						this.purchaseItem(SKU);
					}
					
					break;
			}
		}
	}
	
	@Override
	protected QuestionParentLayout getQuestionParent() {
		// Inflated without a parent, from the single-app template.
		return (QuestionParentLayout) inflater.inflate(R.layout.template_single_question_parent, null);
	}

	@Override
	protected ExplanationLayoutV2 getExplanationLayout() {
		return (ExplanationLayoutV2) inflater.inflate(R.layout.template_explanation_layout_v2_single, null);
	}
	
	@Override
	protected void questionParentFinalPreparation() {
		
		// The banner shows only when Config.bundle asks for the link banner and the inner layout
		// exists. Otherwise the whole promo parent is hidden.
		LinearLayout promoParent = (LinearLayout) this.questionParent.findViewById(R.id.meldenorPromoLayoutParent);
		
		if (promoParent != null) {
			LinearLayout promoLayout = (LinearLayout) this.questionParent.findViewById(R.id.meldenorPromoLayout);

			if (Config.bundle != null && Config.bundle.getDisplayMeldenorLinkBanner() && promoLayout != null) {	

				// we want to show a meldenor link string
				promoLayout.setBackgroundResource(myMeldenorPromoResource);

			} else {
				promoParent.setVisibility(View.GONE);
			}
		}
		
		// For flash cards the answer choices and bottom bar are hidden. The next button instead
		// reveals the explanation, and the flipper animates to the left.
		if (this.topic instanceof FlashCard) {
			
			questionParent.getMyChoicesLayout().setVisibility(View.GONE);
			
			nextActionButton.setText(getString(R.string.showExplanation));
			nextActionButton.setVisibility(View.VISIBLE);
			nextActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onShowExplanationButton(v);
				}
			});
			
			QuestionBottomBar qbb = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
			if (qbb != null) qbb.setVisibility(View.GONE);

			this.setFlipToLeft(this.myViewFlipper);
		}
		
		// This runs for every question. The check itself skips flash card topics.
		this.checkFlashCardPrompt();
		
	}


	/**
	 * Applies only to non-flash-card topics when the lander has a flash card list with at least
	 * one locked card. Each prompt is shown at most once, at position 3 or at position 9 and
	 * beyond. The flag is persisted in shared preferences before the dialog appears, so dismissing
	 * it still counts as shown.
	 */
	private void checkFlashCardPrompt() {
		if (!(this.topic instanceof FlashCard)
		&&   SingleLanderActivity.flashCards != null) {
			
			// first check if there are any to buy
			boolean canBuy = false;
			
			for (FlashCard fc : SingleLanderActivity.flashCards) {
				if (fc.isLocked()) {
					canBuy = true;
					break;
				}
			}
			
			if (canBuy) {
			
				if (pos_questions == 3) {
					boolean shown3 = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean("flashCardsSharedPreferenceKey","flashCardsQuestion3PromptShown");
					
					if (!shown3) {
						MyApp.sharedPreferenceManager.putSharedPreferencesBoolean("flashCardsSharedPreferenceKey","flashCardsQuestion3PromptShown",true);
	
						super.show2WayDialog(getString(R.string.flashCard3QuestionPrompt),
								getString(R.string.buyNow), 
								getString(R.string.noThanks), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										buyFlashCards();
									}
								 },
								 new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();										
									}
								}
						);
						
						
					}
					return;
					
				}
				
				if (pos_questions >= 9) {
					boolean shown10 = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean("flashCardsSharedPreferenceKey","flashCardsQuestion10PromptShown");
					
					if (!shown10) {
						MyApp.sharedPreferenceManager.putSharedPreferencesBoolean("flashCardsSharedPreferenceKey","flashCardsQuestion10PromptShown",true);
						
	
						super.show2WayDialog(getString(R.string.flashCard10QuestionPrompt),
								getString(R.string.buyNow), 
								getString(R.string.noThanks), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										buyFlashCards();
									}
								 },
								 new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();										
									}
								}
						);
						
					
					}
					return;
				}
	
			}
		}
		
	}

	private void buyFlashCards() {
		// launch flashcard purchase dialog
		
		Intent intent = new Intent(this, FlashCardPurchaseDialog.class);
		// The mode value is passed through unchanged to FlashCardPurchaseDialog.
		intent.putExtra("flashCardDialogModekey", 1);

		startActivityForResult(intent, 7);
	}
	
	/**
	 * For flash cards the popular-answers link and the bottom bar are hidden. Every card but the
	 * last gets a Next card button, and the last gets Close, which completes the topic. For
	 * example, with 5 cards, positions 0 to 3 show Next card and position 4 shows Close.
	 */
	@Override
	protected void explanationParentFinalPreparation() {		
		if (this.topic instanceof FlashCard) {
			// if this is a flashcard remove the link to popular answers
			explanationParent.setShowPopularAnswers(false);
			
			QuestionBottomBar qbb = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
			if (qbb != null) qbb.setVisibility(View.GONE);
			
			if (pos_questions < questions.size()-1)	{
				nextActionButton.setText(getString(R.string.nextCard));
				nextActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onExplanationNextButton(v);
					}
				});
			}
			else {
				nextActionButton.setText(getString(R.string.close));
				nextActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						topicCompleted();
					}
				});				
			}
		
			this.setGrowFromMiddle(this.myViewFlipper);
		}
	}
	
	/**
	 * Wired to the flash card reveal button in questionParentFinalPreparation.
	 */
	public void onShowExplanationButton(View v) {
		showExplanation();
	}
	
	public void onMeldenorPromoClick(View v) {
		// Asks the user first, and the market page opens only if they answer yes.
		askReMeldenorApp(topic.getId());
	}

	private void askReMeldenorApp(final String topicId) {
		show2WayDialog(getString(R.string.getTheMeldenorAppQM), getString(R.string.yes),
				getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						okDialogIsShowing = false;
						dialog.dismiss();

						getTheMeldenorApp(topicId);

					}

				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						okDialogIsShowing = false;
						dialog.dismiss();
					}
				});

	}
	

	private void getTheMeldenorApp(String topicId) {
		searchMarket(SingleLanderActivity.meldenorMarketSearchTerm);
	}
	
	
	/**
	 * Builds a market details URI with the phrase used as the id, then starts an ACTION_VIEW
	 * activity for it.
	 */
	protected void searchMarket(String phrase) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + phrase));
		startActivity(intent);
	}


	@Override
	protected String getAppVersion() {
		return "";
	}
	
	/**
	 * Lazily creates a BillingHelper and stores it on the application object, so later calls reuse
	 * one instance. Whatever the application holds is cast to BillingHelper.
	 */
	private BillingHelper getBillingHelper()
	{
	    BillingHelper result = (BillingHelper)myapp().getBillingHelper();

	    if (result == null)
	    {
	        result = new BillingHelper(myapp());
	        myapp().setBillingHelper(result);
	    }

	    return result;
	}
	
	/**
	 * Works like paymentSelected, but the SKU comes from the caller. On failure, pressing OK calls
	 * end().
	 */
	protected void purchaseItem(String SKU) {
		
		this.startPaymentService();

		MeldenorLog.Log("i", this.getLocalClassName(), "purchaseItem", this, "Requesting purchase of SKU:" + SKU);

		boolean ok = getBillingHelper().requestPurchase(SKU, null);
		MeldenorLog.Log("i", this.getLocalClassName(), "purchaseItem", this, "Billing service returned:" + ok);

		
		if (!ok) {
			if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) myProgressDialog.cancel();
			this.showOKDialog(getString(R.string.billingProblemContactMeldenor), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					end();
				}
			});								
		}
		
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		switch (resultCode) {
				
			// user cancelled
			case 12:
				this.productId = resultData.getString("productId");
				this.handleUserCancelled(productId);
				break;
				
			// purchase sent OK
			case 13:
				this.productId = resultData.getString("productId");
				this.handlePurchaseSentOK(productId);
				break;
			
			// purchase refunded
			case 14:
				this.handlePurchaseRefunded(resultData);
				break;
				
			// billing errors
			case 16:
			case 18:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
				
				// The result code is appended to the failure message in brackets.
				this.handlePurchaseFailed(resultData, resultCode);
				break;
			
			default:
				;
		}
	}
	
	/**
	 * Each card is unlocked when the id equals combinedSKU, which matches every card, or equals
	 * that card's own SKU. The lander's flashCards list must be non-null when an id is given. The
	 * activity closes when finishAfterPurchase is set, even if the id was null.
	 */
	private void unlockFlashCards(String productId) { 
		// we will unlock flashcards
		
		if (productId != null) {
			for (FlashCard fc : SingleLanderActivity.flashCards) {
				if (productId.equals(this.combinedSKU) || productId.equals(fc.getSKU())) {
					fc.setLocked(false);
				}
			}			
		}
				
		if (this.finishAfterPurchase) {
			this.end();
		}

	}

	/**
	 * A null purchase means the current bundle topic. Otherwise the first bundle topic whose
	 * product id matches is chosen. The topic restarts only when the unlocked one is the current
	 * bundle topic.
	 */
	private void unlockBundleTopic(Security.MeldenorVerifiedPurchase purchase) { 
		// first work out which BundleTopic to work with
		BundleTopic toUnlock = null;
		boolean start = false;
		if (purchase == null) {
			// we will unlock the current bundle topic			
			toUnlock = SingleLanderActivity.currentBundleTopic;
			start = true;
		}
		else {
			// we will unblock whatever was purchased
			if (SingleLanderActivity.bundleTopicsArray != null) {
				for (BundleTopic item : SingleLanderActivity.bundleTopicsArray) {
					if (purchase.productId != null && item.getAndroidProductId() != null) {
						if (purchase.productId.equals(item.getAndroidProductId())) {
							toUnlock = item;
							if (item == SingleLanderActivity.currentBundleTopic) start = true;
							break;
						}
					
					}											
				}
			}
		}
		
		// Already unlocked or unmatched topics are left alone. If save throws, the error is logged
		// and the topic is not restarted, though its in-memory lock is already cleared.
		if (toUnlock != null && toUnlock.isLocked()) {

            toUnlock.setLocked(false);

            try {
				toUnlock.save();

				if (start) startTopic(true);
			} catch (SQLException e) {
				MeldenorLog.Log("e", "TopicActivity", "unlockBundleTopic", this, e);
			}

		}

	}

	/**
	 * Shows a cancelled notice, and pressing OK closes the activity.
	 */
	private void handleUserCancelled(String productId) {
		if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) this.myProgressDialog.cancel();
		this.showOKDialog(getString(R.string.purchaseCancelled), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
				
				end();
			}
		});
	}


	
	/**
	 * The failure notice leaves the activity open, since OK only dismisses the dialog.
	 */
	private void handlePurchaseFailed(Bundle resultData, int resultCode) {
		
		if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) this.myProgressDialog.cancel();
		this.showOKDialog(getString(R.string.purchaseUnSuccessful) + " (" + resultCode + ")", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
			}
		});								
	}


	private void handlePurchaseRefunded(Bundle resultData) {
		
		// The notice and the exit happen only when a progress dialog is showing at that time.
		// Otherwise a refund has no visible effect here.
		if (this.myProgressDialog != null && this.myProgressDialog.isShowing()) {
			this.myProgressDialog.cancel();
			this.showOKDialog(getString(R.string.purchaseRefunded), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();
					
					// refunded -> get out
					end();
				}
			});
		}
	}

	/**
	 * Order matters here. Any id containing "flash", including combinedSKU, goes to the flash
	 * cards before the ads-off check. The ads-off SKU disables ads in preferences and finishes the
	 * activity. Any other id unlocks the current bundle topic.
	 */
	private void handlePurchaseSentOK(String productId) {

		if (productId == null) {
			MeldenorLog.Log("e", "TopicActivity", "handlePurchaseSentOK", this, "request is null");
		}
		else if (productId.contains("flash")) {
			// flash card purchased
			unlockFlashCards(productId);
		}
		else if (productId.equals(SingleLanderActivity.adsOffSKU)) {
			MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(Constants.adPrefs, Constants.adsEnabled, false);
			finish(); 
		}
		else {
			unlockBundleTopic(null);
		}

	}
	
	
	/**
	 * Shared exit used by the purchase-result dialogs.
	 */
	private void end() {
		finish();
	}	
	
}

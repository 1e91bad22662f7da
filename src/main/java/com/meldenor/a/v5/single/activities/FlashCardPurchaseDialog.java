/*
 * Lists one purchase button for each locked flash card in SingleLanderActivity.flashCards. When
 * every card is locked and the manifest metadata gives a combined price other than "no" or "free",
 * it also shows a red buy-together button, and it always ends with Cancel. Each button stores its
 * SKU as its view tag, and clicks go through buttonClicked to purchaseItem. There the launch mode
 * decides whether the SKU is passed to TopicActivity or returned to the caller in the result
 * intent.
 */
package com.meldenor.a.v5.single.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.utils.MeldenorLog;

import kankan.wheel.R;

public class FlashCardPurchaseDialog  extends MeldenorV5Activity {
	LinearLayout myParentLayout;
	Intent returnIntent;
	String combinedButtonText;
	String combinedSKU;
	String combinedPrice;
	int mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent launchintent = getIntent();
		// Mode 2 hands the purchase to TopicActivity and mode 1 returns the SKU to the caller; a
		// launch without this extra behaves as mode 1.
		mode = launchintent.getIntExtra("flashCardDialogModekey", 1);
	
		setContentView(R.layout.flash_card_purchase_dialog);

		myParentLayout = (LinearLayout) findViewById(R.id.flashCardPurchaseDialogParent);
		
		returnIntent = new Intent();						
		// The result starts as canceled, so leaving the screen without pressing any button reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED, returnIntent);
		
		// work out what buttons should be displayed to the user
		boolean allLocked = true;
		for (FlashCard fc : SingleLanderActivity.flashCards) {
			if (fc.isLocked()) {
				myParentLayout.addView(this.getButton(fc.getPurchaseButtonText(), fc.getSKU()));
			}
			else allLocked = false;
		}
		
		// offer a combined "buy all" button only when every flash card is still locked
		if (allLocked) {
			
			ApplicationInfo ai = null;
			try {
				ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// The combined SKU is the package name plus "combinedflash", and getButton checks that
			// suffix to colour this button red.
			combinedSKU = getPackageName() + "combinedflash";
			
			combinedPrice = ai.metaData.getString("flashCardCombinedPrice");
			// a combined price of "no" or "free" means we won't offer to sell them all
			if ("no".equalsIgnoreCase(combinedPrice) || "free".equalsIgnoreCase(combinedPrice)) {
				// do not sell all
			}
			else {
				combinedButtonText = getString(R.string.buyTogetherFor) + " " + combinedPrice;

				myParentLayout.addView(this.getButton(combinedButtonText, combinedSKU));
			}
		}
		
		// Cancel gets a null tag, which buttonClicked treats as a cancel rather than a purchase.
		myParentLayout.addView(this.getButton("Cancel", null));
	}

	private Button getButton(String text, final String SKU) {
		Button b = (Button) inflater.inflate(R.layout.template_dialog_button, null);
		
		if (SKU != null && SKU.endsWith("combinedflash")) {
			b.setTextColor(getResources().getColor(R.color.red));
		}
		
		b.setText(text);
		
		b.setTag(SKU);
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonClicked(v);
			}
		});
		return b;
	}

	private void buttonClicked(View v) {
		// Any tag that is not a String, including Cancel's null, closes the dialog with RESULT_OK
		// and no SKU extra.
		if (v != null && v.getTag() instanceof String) {
			this.purchaseItem((String) v.getTag());
		}
		else {
			// cancel was pushed
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	private void purchaseItem(String SKU) {

		if (mode == 2) {
			// launch the topic activity to make the purchase
			Intent intent = new Intent(this, TopicActivity.class);
			intent.putExtra("topicActivitySKUToPurchase", SKU);
			startActivity(intent);
			this.finish();
		}
		else if (mode == 1) {
			// return the SKU to the caller
			
			this.setResult(RESULT_OK, returnIntent);
			returnIntent.putExtra("topicActivitySKUToPurchase", SKU);
			this.finish();
		}
		else {
			// Any mode other than 1 or 2 is logged and the dialog closes without an SKU.
			MeldenorLog.Log("e", "FlashCardPurchaseDialog", "purchaseItem", this, "unexpected mode value:" + mode);
			this.setResult(RESULT_OK, returnIntent);
			finish();
		}

	}


}

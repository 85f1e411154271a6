package com.brisanix.ssz;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;
import com.sun.net.httpserver.HttpServer;

import example.receipts.ReceiptServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game under Robolectric with the store and receipt server stand-ins joined (see README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Binds the store stand-in for the activity's billing intent, then starts the activity as the host does. */
	static ActivityController<GL2JNIActivity> launch(StoreStandIn store) {
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "StoreStandIn"), store);
		return Robolectric.buildActivity(GL2JNIActivity.class).setup();
	}

	@Test public void run() throws Exception {
		HttpServer receipts = ReceiptServer.start();
		GL2JNIActivity activity = launch(new StoreStandIn(RuntimeEnvironment.getApplication())
				.sell("crd350", "$0.99", "USD").sell("crd9000", "$14.99", "USD")).get();
		activity.mView.onSurfaceChanged(null, 1280, 720);
		activity.mView.onDrawFrame(null);
		for (int i = 0; i < 250 && activity.mShoppingThread.mSkuString == null; i++) Thread.sleep(20);
		System.out.println("price list: " + activity.mShoppingThread.mSkuString);
		receipts.stop(0);
	}
}

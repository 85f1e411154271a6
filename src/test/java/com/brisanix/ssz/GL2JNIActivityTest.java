/*
 * Robolectric tests that launch GL2JNIActivity with the store and receipt server classes and check
 * what fc receives through the text fc.shop("log") returns, gathered into mLog by await. Purchases
 * are driven through addConsume on the shopping thread, the purchase screen is answered with
 * receiveResult, and ownsNothing asks the store whether every purchase was consumed.
 */
package com.brisanix.ssz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.vending.billing.StoreStandIn;
import com.sun.net.httpserver.HttpServer;

import example.receipts.ReceiptServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIActivityTest {
	HttpServer mReceipts;
	StoreStandIn mStore;
	/**
	 * Holds only text returned after setUp's own fc.shop("log") call, whose result is dropped.
	 */
	String mLog = "";

	@Before public void setUp() throws Exception {
		mReceipts = ReceiptServer.start();
		mStore = new StoreStandIn(RuntimeEnvironment.getApplication()).sell("crd350", "1,99 €", "EUR").sell("crd1350", "7,49 €", "EUR");
		fc.shop("log");
	}

	@After public void tearDown() {
		mReceipts.stop(0);
		// ReceiptServer.start set these, so clearing them keeps later tests off the stopped
		// server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits until the engine stand-in has got the call the given number of times. */
	void await(String call, int times) throws InterruptedException {
		// The call is a regular expression for split; limit -1 keeps trailing empty pieces, so n
		// matches give n+1 pieces, e.g. one match gives 2 > 1. Polls 250 times at 20 ms, about
		// five seconds.
		for (int i = 0; i < 250 && mLog.split(call, -1).length <= times; i++, Thread.sleep(20)) mLog += fc.shop("log");
		assertTrue(mLog, mLog.split(call, -1).length > times);
	}

	Intent awaitPurchaseScreen(GL2JNIActivity activity) throws InterruptedException {
		for (int i = 0; i < 250 && shadowOf(activity).getLastIntentSenderRequest() == null; i++) Thread.sleep(20);
		// 666 is the request code the purchase result must come back under.
		assertEquals(666, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	boolean ownsNothing() {
		// The store class answers at most one item a page, so an empty first page means nothing is
		// owned.
		return mStore.getPurchases(3, "com.brisanix.ssz", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
	}

	@Test public void launchShowsGameWithSpinnerAndStartsShop() throws Exception {
		GL2JNIActivity activity = Start.launch(mStore).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.mView, content.getChildAt(0));
		assertSame(activity.mView.mProgressLayout, content.getChildAt(1));
		assertEquals(View.VISIBLE, activity.mView.mProgressLayout.getVisibility());
		assertTrue(((ViewGroup) activity.mView.mProgressLayout).getChildAt(0) instanceof ProgressBar);
		assertSame(mStore, activity.mShoppingThread.mService);
		await("shop init ", 1);
	}

	@Test public void engineStartsOnSurfaceAndSpinnerGoesOnceLoaded() throws Exception {
		GL2JNIActivity activity = Start.launch(mStore).get();
		activity.mView.onSurfaceChanged(null, 800, 480);
		activity.mView.onDrawFrame(null);
		// Expects init with the surface size and files directory, directly followed by a step
		// line.
		await("init 800 480 " + activity.getFilesDir().getAbsolutePath() + "\nstep", 1);
		assertEquals(View.GONE, activity.mView.mProgressLayout.getVisibility());
	}

	@Test public void touchReachesEngine() throws Exception {
		Start.launch(mStore).get().mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		await("input 1\n", 1);
	}

	@Test public void pauseAndResumeReachEngine() throws Exception {
		Start.launch(mStore).pause().resume();
		// controlFlags 16 from pause, any number of whole lines, then controlFlags 8 from resume.
		await("controlFlags 16\n(.*\n)*controlFlags 8\n", 1);
	}

	@Test public void priceListReachesEngine() throws Exception {
		GL2JNIActivity activity = Start.launch(mStore).get();
		// Catalog order, with prices stripped of symbol and space.
		String prices = "currency&Prices in EUR&crd350&1,99&crd1350&7,49";
		await("shop init " + prices + "\n", 1);
		assertEquals(prices, activity.mShoppingThread.mSkuString);
	}

	@Test public void ownedItemsOnEveryPageAreConsumedAtLaunch() throws Exception {
		// Two owned items span two getPurchases pages, so consuming both needs the continuation
		// token followed.
		mStore.pay("crd350", "first");
		mStore.pay("crd1350", "second");
		Start.launch(mStore);
		await("shop set_status 0\n", 2);
		assertTrue(ownsNothing());
	}

	@Test public void purchaseIsBoughtThenConsumed() throws Exception {
		GL2JNIActivity activity = Start.launch(mStore).get();
		activity.mShoppingThread.addConsume("buy,crd1350,payload");
		shadowOf(activity).receiveResult(awaitPurchaseScreen(activity), Activity.RESULT_OK, mStore.pay("crd1350", "payload"));
		await("shop set_status 0\n", 1);
		assertTrue(ownsNothing());
	}

	@Test public void failedPurchasesAndRefusedReceiptsReportToEngine() throws Exception {
		GL2JNIActivity activity = Start.launch(mStore).get();
		activity.mShoppingThread.addConsume("buy,crd350,payload");
		shadowOf(activity).receiveResult(awaitPurchaseScreen(activity), Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		await("shop set_status -1\n", 1);
		// crd9000 is not in the catalog, so getBuyIntent answers code 4 and a second -1 is
		// expected.
		activity.mShoppingThread.addConsume("buy,crd9000,payload");
		await("shop set_status -1\n", 2);
		String token = new JSONObject(mStore.pay("crd350", "payload").getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
		// Expects -2 and the purchase left owned: consumePurchase still finds the token and
		// answers 0.
		activity.mShoppingThread.addConsume("," + token);
		await("shop set_status -2\n", 1);
		assertEquals(0, mStore.consumePurchase(3, "com.brisanix.ssz", token));
	}
}

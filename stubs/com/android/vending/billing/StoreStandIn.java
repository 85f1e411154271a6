/* Stand-in of the store's billing service (not rebuilt), for tests and runs under Robolectric. It sells the catalog
   that its user gives and answers unpaid: nothing is owned until its user calls pay(), as the store's purchase screen
   would. getPurchases answers one owned item a page, with a continuation token while more are left. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {
	final Context mContext;
	final Map<String, String[]> mCatalog = new LinkedHashMap<>(), mOwned = new LinkedHashMap<>();
	int mPurchases;

	public StoreStandIn(Context context) {
		mContext = context;
	}

	public StoreStandIn sell(String sku, String price, String currencyCode) {
		mCatalog.put(sku, new String[] {price, currencyCode});
		return this;
	}

	/** Pays for a sku and answers the data that the store's purchase screen hands back. */
	public synchronized Intent pay(String sku, String developerPayload) {
		String token = "token" + ++mPurchases;
		String data = new JSONObject(Map.of("productId", sku, "purchaseToken", token, "developerPayload", developerPayload)).toString();
		mOwned.put(token, new String[] {sku, data});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	@Override public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] item = mCatalog.get(sku);
			if (item != null) details.add(new JSONObject(Map.of("productId", sku, "price", item[0], "price_currency_code", item[1])).toString());
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalog.containsKey(sku)) return answer(4);
		Bundle answer = answer(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		List<String[]> owned = new ArrayList<>(mOwned.values());
		int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>();
		if (page < owned.size()) {
			skus.add(owned.get(page)[0]);
			data.add(owned.get(page)[1]);
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putString("INAPP_CONTINUATION_TOKEN", page + 1 < owned.size() ? Integer.toString(page + 1) : null);
		return answer;
	}

	@Override public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}

	static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}

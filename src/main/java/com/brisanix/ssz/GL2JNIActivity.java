/*
 * Hosts a GL2JNIView with a full-screen overlay holding an indeterminate spinner, and runs an
 * in-app billing worker alongside it. onCreate binds to the billing service and starts
 * ShoppingThread, which blocks until the connection callback sets mService. It then sends
 * formatted prices to fc.shop("init ..."), queues already-owned purchases, and loops over queued
 * or fc.shop("get_purchase") strings. "buy," strings launch a purchase whose result returns
 * through onActivityResult under request code 666, and "sku,token" strings are checked against an
 * HTTP server before being consumed. Outcomes go back through fc.shop("set_status ...").
 */
package com.brisanix.ssz;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GL2JNIActivity extends Activity {
	GL2JNIView mView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Keeps the soft keyboard from appearing over the GL surface.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mView = new GL2JNIView(getApplication(), getAssets(), this);
		setContentView(mView);
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// addContentView layers this layout above the GL view instead of replacing it.
		addContentView(rl, lp);
		mView.mProgressLayout = rl;
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Large spinner pinned to the bottom-right corner by the two rules above.
		ProgressBar b = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		b.setIndeterminate(true);
		rl.addView(b, lp);
		
		mShoppingThread = new ShoppingThread();
		// Must be set before bindService, because onServiceConnected synchronizes on mCtx and
		// would fail on null.
		mShoppingThread.mServiceConn.mCtx = mShoppingThread;
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mShoppingThread.mServiceConn, Context.BIND_AUTO_CREATE);
		new Thread(mShoppingThread).start();
	}
	@Override protected void onPause() {
		super.onPause();
		fc.controlFlags(0x10);
	}
	@Override protected void onResume() {
		super.onResume();
		fc.controlFlags(0x08);
	}
	@Override protected void onStop() {
		// Terminates the whole process whenever the activity stops, which also ends the worker
		// thread.
		System.exit(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   switch (requestCode) {
	    // 666 is the request code passed to startIntentSenderForResult in the buy branch of run.
	    case 666:
	      {
	         int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	         String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	         String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	         if (resultCode == RESULT_OK) {
		        Log.e("SSZ-ST", "Returned for purchase: " + purchaseData);
		        try {
					JSONObject jo = new JSONObject(purchaseData);
					String token = jo.getString("purchaseToken");
					String sku = jo.getString("productId");
					// Queued as "sku,token", the form the consume branch splits on its first
					// comma; addConsume also wakes the waiting worker.
					mShoppingThread.addConsume(sku + "," +  token);
				} catch (JSONException e) {
					Log.e("SSZ-ST", "Failed to parse purchase data.");
					e.printStackTrace();
					// -1 reports a failed purchase flow, the same code the buy branch uses.
					fc.shop("set_status -1");
				}
	        } else {
	        	fc.shop("set_status -1");
	        }
	        break;
	      }
	    }
	}
	
	
	public ShoppingThread mShoppingThread;
	
	/**
	 * Its own monitor guards mConsumes and is the object waited on, both for the service
	 * connection and for new queue entries.
	 */
	class ShoppingThread implements Runnable {
		public IInAppBillingService mService;
		public ArrayList<String> mConsumes = new ArrayList<String>();
		public String mSkuString = null;
		public MyServiceConnection mServiceConn = new MyServiceConnection();
		
		/**
		 * notify cuts short the worker's wait(1000), so a new entry is handled without waiting out
		 * the full second.
		 */
		public void addConsume(String s) {
			synchronized (this) {
				mConsumes.add(s);
				notify();
			}
		}

		class MyServiceConnection implements ServiceConnection {
			public ShoppingThread mCtx;
		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		    	// A null service makes the consume loop exit at its next check.
		    	mService = null;
		    }

		    @Override
		    public void onServiceConnected(ComponentName name, 
		        IBinder service) {
		    	// Assigning inside the lock prevents a lost wakeup, because run rechecks mService
		    	// under the same lock before calling wait.
		    	synchronized (mCtx) {
		    		mService = IInAppBillingService.Stub.asInterface(service);
		    		mCtx.notify();
				}
		    }
		}
		
		@Override
		public void run() {
			ArrayList<String> skuList = new ArrayList<String> ();
			skuList.add("crd350");
			skuList.add("crd1350");
			skuList.add("crd3000");
			skuList.add("crd9000");
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			
			Log.e("SSZ-ST", "Running ShoppingThread");
			while (true) {
				if (mService != null) break;
				try {
					synchronized (this) {
						// Second check inside the lock covers a connection that arrived after the
						// unlocked check; interrupts are swallowed and the loop retries.
						if (mService != null) break;
						wait();
					}
				} catch (InterruptedException e1) {
				}
			}
			
			Log.e("SSZ-ST", "Service acquired");

			try {
				// Billing API version 3, asking for details of the four "inapp" SKUs listed above.
				Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
				   ArrayList<String> responseList
				      = skuDetails.getStringArrayList("DETAILS_LIST");

				   String skuString = null;
				   for (String thisResponse : responseList) {
					   JSONObject object = new JSONObject(thisResponse);
					   String sku = object.getString("productId");
					   		   
					   String price = object.getString("price");
					   String currency = object.getString("price_currency_code");
				       Log.e("SSZ-ST", thisResponse);
				       
				       // The header uses the currency of the first returned item only.
				       if (skuString == null) skuString = "currency&Prices in " + currency;
				       
				       String outPrice = "";
				       // Keeps only digits, '.' and ','; for example "$0.99" becomes "0.99",
				       // giving a result like "currency&Prices in USD&crd350&0.99&crd1350&2.99".
				       for (int i = 0; i < price.length(); i++)
				    	   if ((price.charAt(i) >= '0' && price.charAt(i) <= '9') || price.charAt(i) == '.' || price.charAt(i) == ',') outPrice += price.charAt(i);
				       skuString += "&" + sku + "&" + outPrice;
				   }
				   mSkuString = skuString;
				   // Called only when the response code is 0; any failure skips init and moves on
				   // to owned items.
				   fc.shop("init " + skuString);
				}
			} catch (RemoteException e) {
				Log.e("SSZ-ST", "SKU detail fetch excepted. No purchases available");
			} catch (JSONException e) {
				Log.e("SSZ-ST", "JSON decode for SKU fetch failed. No purchases available");
			}

			Log.e("SSZ-ST", "Querying for owned items");
				// A null token requests the first page; the loop ends when a page returns no
				// token, or when the first page fails.
				String continuationToken = null;
				while (true) {
					try {
						Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", continuationToken);
						if (ownedItems.getInt("RESPONSE_CODE") != 0) {
							Log.e("SSZ-ST", "owned item check failed: " + ownedItems.toString());
							if (continuationToken == null) break;
							continue;
						}
						Log.e("SSZ-ST", "owned item check success: " + ownedItems.toString());
						
				        ArrayList<String>  ownedSkus =
				           ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						
				        ArrayList<String> purchaseDataList =
				      		ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				         
				      		continuationToken = 
				            ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				      // The data and SKU lists are read by the same index i.
				      for (int i = 0; i < purchaseDataList.size(); ++i) {
				         String purchaseData = purchaseDataList.get(i);
				         String sku = ownedSkus.get(i);
				         Log.e("SSZ-ST", "data = " + purchaseData + ", sku=" + sku);

				        	try {
								JSONObject jo = new JSONObject(purchaseData);
								String token = jo.getString("purchaseToken");
								Log.e("SSZ-ST", "adding consume toke: " + token);
								// Owned items go into the same queue, so purchases left unconsumed
								// from earlier sessions are verified and consumed at startup.
								addConsume(sku + "," +  token);
								Log.e("SSZ-ST", "added consume token: " + token + ", consumes = " + Integer.toString(mConsumes.size()));
							} catch (JSONException e) {
								Log.e("SSZ-ST", "could not get token: " + e.toString());
							}
				        }

				        // if continuationToken != null, call getPurchases again 
				        // and pass in the token to retrieve more items
				      
				        if (continuationToken == null) break;
					} catch (RemoteException e) {
						Log.e("SSZ-ST", "Owned item check returned server error");
						break;
					}
				}
	
			// Runs until the service disconnects and mService becomes null.
			while (true) {
				if (mService == null) break;
				String c = null;
				try {
					synchronized (this) {
						// Waits at most one second for a queued entry; if none arrives, the native
						// side is polled instead.
						if (mConsumes.size() == 0) wait(1000);
						if (mConsumes.size() != 0) c = mConsumes.remove(0);
					}
					
					if (c == null) {
						c = fc.shop("get_purchase");
					}
				} catch (InterruptedException e2) {
				}
				
				// The length check rejects null and strings too short to hold a prefix plus data.
				if (c != null && c.length() > 4) {
					if (c.substring(0, 4).equals("buy,")) {
						Log.e("SSZ-ST", "Going to buy...");
						try {
							// Limit 3 keeps commas in the last field: "buy,crd350,a,b" gives SKU
							// "crd350" and developer payload "a,b".
							String pc[] = c.split(",", 3);
							Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), pc[1], "inapp", pc[2]);
							if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
								Log.e("SSZ-ST", "Buy intent OK: " + buyIntentBundle.toString());
								try {
									// The purchase result arrives later in onActivityResult under
									// code 666.
									startIntentSenderForResult(pendingIntent.getIntentSender(), 666, new Intent(), 0, 0, 0);
								} catch (IntentSender.SendIntentException e) {
									Log.e("SSZ-ST", "Could not start purchase intent");
									fc.shop("set_status -1");
								}
							} else {
								Log.e("SSZ-ST", "buy intent failed: " + buyIntentBundle.toString());
								fc.shop("set_status -1");
							}
						} catch (RemoteException e) {
							Log.e("SSZ-ST", "Buy intent returned server error");
							fc.shop("set_status -1");
						}					
					} else {
						try {
							// Splits at the first comma only: "crd350,t,x" gives order "crd350"
							// and receipt "t,x".
							String tc[] = c.split(",", 2);
							String urls = "http://receipts.example/gplay/receipt?app=ssk&mode=live&order=" + tc[0] + "&receipt=" + tc[1];
							Log.e("SSZ-ST", urls);
							URL url = new URL(urls);
							HttpURLConnection huc = (HttpURLConnection)url.openConnection();
							boolean failed = true;
							try {
								InputStream in = new BufferedInputStream(huc.getInputStream());
								// The response must begin with the bytes 'O' then 'K'; anything
								// else, or a read error, leaves failed true.
								if (in.read() == 'O' && in.read() == 'K') {
									failed = false;
								} else {
									Log.e("SSZ-ST", "Server consume did not report OK");
								}
							} catch (IOException e) {
								Log.e("SSZ-ST", "Could not read from server");
							} finally {
								// Runs whether or not the read succeeded.
								huc.disconnect();
							}
							
							if (!failed) {
								// Consumed only after the server acknowledged; response 0 reports
								// status 0, and anything else reports -2.
								int response = mService.consumePurchase(3, getPackageName(), tc[1]);
								Log.e("SSZ-ST", "Consumed " + c + ", response = " + response);
								
								if (response == 0) {
									fc.shop("set_status 0");
								} else {
									fc.shop("set_status -2");
								}
							} else {
								// -2 marks a verification or consume failure, as distinct from -1
								// for purchase-flow failures.
								fc.shop("set_status -2");
							}
						} catch (MalformedURLException ex) {
							Log.e("SSZ-ST", "malformed url for server consumption check");
							fc.shop("set_status -2");
						} catch (IOException e) {
							Log.e("SSZ-ST", "could not open url");
							fc.shop("set_status -2");
						} catch (RemoteException e) {
							Log.e("SSZ-ST", "Consuming " + c + " returned an error");
							fc.shop("set_status -2");
						}
					}
				}
			}
		}
	}
}

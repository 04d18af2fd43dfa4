/*
 * Implements the store for Google Play through IabHelper. Each helper operation is wrapped in a
 * Runnable and handed to enqueueUiTask, which runs one at a time on the UI thread. The operation's
 * listener, or the catch around it, calls runNextUiTask to start the next one, so every path must
 * end there or the queue stalls. Listener results feed the base class: checkResultForUnreachable
 * sets or clears flag 8, the price query sets flag 4, and owned purchases go through
 * validatePurchase into the validation queue. Purchases wait in transientPurchases, keyed by
 * product index, until consume hands them back.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;

import com.inapp.billing.util.IabHelper;
import com.inapp.billing.util.IabResult;
import com.inapp.billing.util.Inventory;
import com.inapp.billing.util.Purchase;
import com.inapp.billing.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle extends DDStore
{
		/**
		 * Set by createInstance and returned by getInstance; a later createInstance replaces it.
		 */
		static private DDStoreGoogle 						instance									=	null;
		
		IabHelper.QueryInventoryFinishedListener	m_queryAllInventoryListener	=	new IabHelper.QueryInventoryFinishedListener()
		{
				@Override
				public final void onQueryInventoryFinished(IabResult p_result, Inventory p_inventory)
				{
					logMsg("DDStoreGoogle.m_queryAllInventoryListener.onQueryInventoryFinished(result=" + p_result.isSuccess() + ", " + p_inventory + ")");
					
					checkResultForUnreachable(p_result);
					
					if (p_result.isFailure())
					{			
						runNextUiTask();
						return;
					}
					
					if (products == null || products.length == 0)
					{
						runNextUiTask();
						return;
					}
					
					for(int i = 0; i < products.length; i++)
					{
						String productId = products[i].productId;
					
						if (p_inventory.hasDetails(productId))
						{
							SkuDetails skuDetails = p_inventory.getSkuDetails(productId);
							
							products[i].price = skuDetails.getPrice();
							products[i].microPrice = skuDetails.getMicroPrice();
							products[i].priceScale = skuDetails.getPriceScale();
							
							logMsg("[" + i + "] " + productId + " = " + products[i].price + " (micro " + products[i].microPrice + " " + products[i].priceScale + ")");
						}
					}
					
					// Flag 4 is applied even when no product had details, which lets
					// isSetupComplete become true.
					applyStateFlag(4);
					runNextUiTask();
				}
		};
		
		IabHelper.QueryInventoryFinishedListener	m_restoreInventoryListener	=	new IabHelper.QueryInventoryFinishedListener()
		{			
				@Override
				public final void onQueryInventoryFinished(IabResult p_result, Inventory p_inventory)
				{
					logMsg("DDStoreGoogle.m_restoreInventoryListener.onQueryInventoryFinished(result=" + p_result.isSuccess() + ", " + p_inventory + ")");
					
					checkResultForUnreachable(p_result);
					
					if (p_result.isFailure())
					{				
						runNextUiTask();
						return;
					}
					
					if (products == null || products.length == 0)
					{
						runNextUiTask();
						return;
					}
					
					// Every registered product owned in the inventory is sent for validation with
					// restored set to true.
					for(int i = 0; i < products.length; i++)
					{
						String productId = products[i].productId;
						
						if (p_inventory.hasPurchase(productId))
						{
							Purchase purchase = p_inventory.getPurchase(productId);
							
							logMsg("[" + i + "] " + productId + " sent for validation...");
														
							validatePurchase(purchase, true);
						}
					}
					runNextUiTask();
				}
		};
		
		IabHelper.OnIabPurchaseFinishedListener		m_purchaseFinishedListener	=	new IabHelper.OnIabPurchaseFinishedListener()
		{
				@Override
				public final void onIabPurchaseFinished(IabResult p_result, Purchase p_purchase)
				{
					logMsg("DDStoreGoogle.m_purchaseFinishedListener.onIabPurchaseFinished(result=" + p_result.isSuccess() + ", " + p_purchase + ")");
					
					checkResultForUnreachable(p_result);
					
					if (p_result.isSuccess())
					{
						// The payload must equal the one generated for this flow in buy; on a
						// mismatch the purchase is reported as error -1003 and not validated.
						if (p_purchase.getDeveloperPayload().equals(pendingPayload))
						{
							logMsg("[" + getProductIndex(p_purchase.getSku()) + "] " + p_purchase.getSku() + " sent for validation...");
							
							validatePurchase(p_purchase, false);
						}
						else
						{
							doPurchaseError(p_purchase.getSku(), -1003);
						}
						
						pendingSku = null;
					}
					else if (p_result.isFailure())
					{
						switch (p_result.getResponse())
						{
						// Item already owned
						case 7:
							
							// pendingSku is kept on this path so the revalidation task can find
							// the product when p_purchase is null.
							showAlreadyPurchasedDialog(p_purchase);

							break;
							
						default:
							
							doPurchaseError((p_purchase != null) ? p_purchase.getSku() : pendingSku, p_result.getResponse());
							pendingSku = null;
							break;
						}
					}

					pendingPayload = null;
					// For an already-owned item, the dialog task was queued while this purchase
					// task was still busy, so this call starts it.
					runNextUiTask();
				}
		};

		IabHelper.OnConsumeFinishedListener			m_consumeFinishedListener		=	new IabHelper.OnConsumeFinishedListener() 
		{
			@Override
			public final void onConsumeFinished(Purchase p_purchase, IabResult p_result)
			{
				checkResultForUnreachable(p_result);
				
				logMsg("DDStoreGoogle.m_consumeFinishedListener.onConsumeFinished(" + p_purchase + ", result=" + p_result.isSuccess() + ")");					
				// Only advances the queue; consume already removed the purchase from
				// transientPurchases.
				runNextUiTask();
			}
		};
		
		IabHelper													iabHelper										=	null;
		
		/**
		 * Product id of the purchase flow in progress. It is set when the flow's task runs and
		 * cleared once its result is handled.
		 */
		String														pendingSku										=	null;
		private String												pendingPayload									=	null;

		/**
		 * Maps a product index to a validated purchase that has not yet been consumed; recreated
		 * by every setupIAB.
		 */
		SparseArray<Purchase>										transientPurchases								=	null;
		
		protected DDStoreGoogle()
		{
			
		}
		
		static String generatePayload()
		{
			SecureRandom rand = new SecureRandom();

			String newPayload = "";
			
			for (int i = 0; i < 64; i++)
			{
				// Each of the 64 characters is one of the 42 consecutive characters starting at
				// '0' (codes 48 to 89).
				char newChar = (char)('0' + rand.nextInt(42));
				newPayload += newChar;
			}
			
			return newPayload;
		}
				
		private void checkResultForUnreachable(IabResult p_result)
		{
			logMsg("checkResultForUnreachable(" + p_result + ")");
			
			// Success clears flag 8, which through removeStateFlag can restart setup or the price
			// query.
			if (p_result.isSuccess())
			{
				removeStateFlag(8);
			}
			else
			{
				switch (p_result.getResponse())
				{
				// Response 3 marks the store unreachable and schedules a retry. Responses 5 and 6
				// leave the flag as it is, and any other failure clears it.
				case 3:
					applyStateFlag(8);
					break;
					
				case 5:
				case 6:					
					break;
										
				default:
					removeStateFlag(8);
					break;
				}
			}
		}
		
		private void showAlreadyPurchasedDialog(final Purchase purchase)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(DCCore.getInstance().getActivity());
			builder.setTitle("Purchase");
			builder.setMessage("This item has already been purchased on your account. The existing purchase will now be revalidated.");
			builder.setCancelable(false);
			
			logMsg("DDStoreGoogle.checkPurchaseAlreadyBought(" + purchase + ")");
			
			// The builder is prepared now but shown only after a fresh inventory query confirms
			// the item is owned.
			enqueueUiTask(new java.lang.Runnable()
			{		
					@Override
					public final void run()
					{
						try
						{
							iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
							{
									@Override
									public final void onQueryInventoryFinished(IabResult result, final Inventory inventory)
									{
										checkResultForUnreachable(result);
										
										// With a purchase object, its SKU is checked; without one,
										// pendingSku is used and cleared once found.
										if (purchase != null)
										{
											if (inventory != null && inventory.hasPurchase(purchase.getSku()))
											{
												builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();

														validatePurchase(inventory.getPurchase(purchase.getSku()), false);
													}
												});
												
												builder.create().show();
												
											}
											else
											{
												doPurchaseError(purchase.getSku(), result.getResponse());
											}
										}
										else if (inventory != null && inventory.hasPurchase(pendingSku))
										{
											final Purchase restored = inventory.getPurchase(pendingSku);
											
											pendingSku = null;
											
											builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
			
													validatePurchase(restored, false);
												}
											});
											
											builder.create().show();
										}
										else if (purchase == null)
										{
											doPurchaseError(pendingSku, result.getResponse());
										}										
										
										// The queue moves on at once and does not wait for the
										// dialog to be confirmed.
										runNextUiTask();
									}
							});
						}
						catch(Exception e)
						{
							// the revalidation did not start: the purchase ends as already owned (7)
							doPurchaseError((purchase != null) ? purchase.getSku() : pendingSku, 7);
							runNextUiTask();
						}
					}
				});
		}
		
		private void validatePurchase(Purchase purchase, boolean restored)
		{
			logMsg("DDStoreGoogle.validatePurchase(" + purchase + ")");
			
			String productId = purchase.getSku();
			
			// Stored under its product index so a later consume(index) can find it; a second
			// purchase of the same product replaces the first.
			transientPurchases.put(getProductIndex(productId), purchase);
			
			Product product = getProduct(productId);
			
			// No raw purchase data is passed; the native side gets the Purchase fields and the
			// product's stored price values.
			doValidatePurchase(null,
												productId,
												purchase.getOrderId(),
												purchase.getToken(),
												purchase.getDeveloperPayload(),
												product.microPrice,
												product.priceScale,
												restored);
		}
		
		///////////////
		// UI UTILS
		///////////////
		
		ConcurrentLinkedQueue<Runnable> 	uiTasks											=	new ConcurrentLinkedQueue<Runnable>();
		boolean											uiTaskBusy										=	false;
		
		private void enqueueUiTask(Runnable task)
		{
			// A task runs at once only if nothing is queued or running; otherwise it waits for
			// runNextUiTask.
			if (uiTasks.isEmpty() && !uiTaskBusy)
			{
				uiTaskBusy = true;
				
				DCCore.runOnUiThread(task);
			}
			else
			{
				uiTasks.add(task);
			}
		}
		
		public static DDStoreGoogle createInstance()
		{
			instance = new DDStoreGoogle();
			instance.setup();
			
			return instance;
		}
		
		private void runNextUiTask()
		{
			// Pulls the next task and keeps the busy flag set. With none left, the flag is cleared
			// so the next enqueueUiTask runs immediately.
			if (!uiTasks.isEmpty())
			{
				uiTaskBusy = true;
				DCCore.runOnUiThread(uiTasks.remove());
			}
			else
			{
				uiTaskBusy = false;
			}
		}
		
		public static DDStoreGoogle getInstance()
		{
			return instance;
		}
		
		public void activityResult(int p_requestCode, int p_resultCode, Intent p_data)
		{
			logMsg("DDStoreGoogle.activityResult(" + p_requestCode + ", " + p_resultCode + ", " + p_data + ")");
			// Forwards every activity result to the helper, without filtering by request code.
			iabHelper.handleActivityResult(p_requestCode, p_resultCode, p_data);
		}
		
		@Override
		public void buy(final int productIndex)
		{
			logMsg("DDStoreGoogle.buy(" + productIndex + ")");

			// Without billing and products set up, or while unreachable, a retry is attempted and
			// the request is dropped.
			if (!canPurchase())
			{
				retrySetup();
				return;
			}
			
			final String productId = getProductID(productIndex);
			
			final Activity activity = DCCore.getInstance().getActivity();

			enqueueUiTask(new java.lang.Runnable()
					{						
						@Override
						public final void run()
						{
							// Set when the task runs rather than when buy is called, so they
							// belong to the flow actually launched.
							pendingSku = productId;
							pendingPayload = generatePayload();
							
							iabHelper.launchPurchaseFlow(activity, productId, "inapp", 100001, m_purchaseFinishedListener, pendingPayload);
						}
					});
		}
		
		@Override
		public void consume(final int productIndex)
		{
			logMsg("DDStoreGoogle.consume(" + productIndex + ")");

			if (!canPurchase())
			{
				retrySetup();
				return;
			}
			
			// Only purchases that went through validatePurchase since the last setup can be
			// consumed; other indices are ignored.
			final Purchase purchase = transientPurchases.get(productIndex);
			
			if (purchase != null)
			{
				logMsg("Consuming transient purchase... (" + purchase + ")");
				
				// Removed before consuming, so a repeated consume for the same index does nothing.
				transientPurchases.remove(productIndex);
								
				enqueueUiTask(new java.lang.Runnable()
						{						
							@Override
							public final void run()
							{
								iabHelper.consumeAsync(purchase, m_consumeFinishedListener);
							}
						});
			}
		}	
		
		@Override
		protected String convertProductID(String p_productId)
		{
			// Stored ids, and so the SKUs queried and bought, are lower case.
			return p_productId.toLowerCase();
		}
	
		@Override
		protected void queryAllProducts()
		{
			logMsg("DDStoreGoogle.queryAllProducts()");
			
			final List<String> skus = new ArrayList<String>();
			
			// The SKU list is captured now, so products registered later are not in this query.
			for(Product product : products)
			{
				skus.add(product.productId);
			}
			
			enqueueUiTask(new java.lang.Runnable()
					{						
						@Override
						public final void run()
						{
							try
							{
								iabHelper.queryInventoryAsync(skus, m_queryAllInventoryListener);
							}
							catch(Exception e)
							{
								runNextUiTask();
							}
						}
					});
		}
		
		@Override
		protected void restore()
		{
			logMsg("DDStoreGoogle.restore()");
			
			enqueueUiTask(new java.lang.Runnable()
					{						
						@Override
						public final void run()
						{
							try
							{
								iabHelper.queryInventoryAsync(m_restoreInventoryListener);
							}
							catch(Exception e)
							{
								runNextUiTask();
							}
						}
					});
		}
		
		@Override
		protected void setupIAB()
		{
			logMsg("DDStoreGoogle.setupIAB()");
			
			DCCore core = DCCore.getInstance();
			String publicKey = ((DCLicensingGoogle)(core.getDCLicensing())).getGoogleKey();
			
			// a retry replaces the helper of a failed setup, which still holds its service binding
			if (iabHelper != null)
				iabHelper.dispose();
			iabHelper = new IabHelper(core.getActivity(), publicKey);
			iabHelper.enableDebugLogging();
			
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public final void onIabSetupFinished(IabResult p_result)
				{
					logMsg("onIabSetupFinished(success=" + p_result.isSuccess() + ")");
					
					if (p_result.isSuccess())
					{
						// Success sets flag 1 and enables IAP. Failure sets flag 8, which disables
						// IAP and schedules a retry 10 seconds out.
						applyStateFlag(1);
					}
					else
					{
						applyStateFlag(8);						
					}
				}
			});

			// Recreated on each setup, so unconsumed purchases held before a retry are dropped.
			transientPurchases = new SparseArray<Purchase>();
		}
}

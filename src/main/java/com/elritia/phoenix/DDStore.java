/*
 * Keeps the store-independent side of in-app purchasing: a product table, a bit set of setup
 * state, and two thread-safe queues that carry purchase validations and errors to native code.
 * Subclasses report setup progress through applyStateFlag and removeStateFlag, and those calls
 * start the next step themselves (setupIAB or queryAllProducts). Results queued by
 * doValidatePurchase and doPurchaseError reach the native side only when update is called, one of
 * each per call. update also re-runs setup once a scheduled retry time has passed.
 */
package com.elritia.phoenix;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore
{
		/**
		 * One registered product. Its price, microPrice and priceScale stay null, null and -1 from
		 * setupProducts until a details query fills them.
		 */
		protected final class Product
		{
				public String productId;
				public String price;
				public String microPrice;
				public int priceScale;
		}
		
		protected Product[]						products							=	null;
		
		// Bit flags: 1 = billing set up, 2 = products set up, 4 = product details fetched, 8 = store unreachable
		private int										stateFlags					=	0;
		/**
		 * Time in milliseconds at which update calls retrySetup; 0 means no retry is scheduled.
		 */
		private long									retryAt							=	0;
		
		private int										storeId							=	0;
		
		private final class PurchaseValidation
		{
				public String										purchaseData;
				public String										productId;
				public String										orderId;
				public String										purchaseToken;
				public String										developerPayload;
				public String										currencyCode;
				public int											priceScale;
				public boolean									restored;
		}
		
		private ConcurrentLinkedQueue<PurchaseValidation>	pendingValidations	=	new ConcurrentLinkedQueue<PurchaseValidation>();
		
		private final class PurchaseError
		{
				public String										productId;
				public int											errorCode;
		}
		
		private ConcurrentLinkedQueue<PurchaseError>				pendingErrors		=	new ConcurrentLinkedQueue<PurchaseError>();
		
		protected DDStore()
		{
			logMsg("DDStore.<init>()");
		}
		
		protected void applyStateFlag(int p_flag)
		{
			logMsg("DDStore.applyStateFlag(" + p_flag + ")");
			
			// Acts only when the flag is not already set, so a repeated report does not re-enable
			// IAP or push the retry time back.
			if ((stateFlags & p_flag) !=  p_flag)
			{
				switch (p_flag)
				{
				case 1:
					
					nativeEnableIAP(true);
					
					break;
					
				case 8:
					
					nativeEnableIAP(false);
					retryAt = System.currentTimeMillis() + 10000;
					break;
										
				default:
					break;
				}
				
				stateFlags |= p_flag;
				
				// Prices are queried only when exactly billing (1) and products (2) are set; flag
				// 4 or 8 changes the sum. The query therefore fires once, when the second of 1 and
				// 2 arrives.
				if (stateFlags == 3) queryAllProducts();
			}
		}
		
		public abstract void buy(int productIndex);
		
		protected boolean canPurchase()
		{
			// Ignores the details bit: 3 and 7 allow purchases, but any value with 8 set, such as
			// 11, does not.
			return ((stateFlags & ~4) == 3);
		}
		
		public abstract void consume(int productIndex);
		
		/**
		 * Applied to each id in setupProducts. getProductIndex compares against the converted ids,
		 * so callers must pass ids in that form.
		 */
		protected String convertProductID(String p_productId)
		{
			return p_productId;
		}
		
		protected void doPurchaseError(String productId, int errorCode)
		{
			PurchaseError error = new PurchaseError();
			
			error.productId = productId;
			error.errorCode = errorCode;		
			
			pendingErrors.add(error);
		}
		

		protected void doValidatePurchase(String p_purchaseData,
											String p_productId,
											String p_orderId,
											String p_purchaseToken,
											String p_developerPayload,
											String p_currencyCode,
											int p_priceScale,
											boolean p_restored)
		{
			PurchaseValidation validation = new PurchaseValidation();
			
			validation.purchaseData = p_purchaseData;
			validation.productId = p_productId;
			validation.orderId = p_orderId;
			validation.purchaseToken = p_purchaseToken;
			validation.developerPayload = p_developerPayload;
			validation.currencyCode = p_currencyCode;
			validation.priceScale = p_priceScale;
			validation.restored = p_restored;
			
			pendingValidations.add(validation);
		}
		
		public Product getProduct(int p_index)
		{
			// Returns null for an unset table, a null slot or an out-of-range index, including the
			// -1 that getProductIndex gives for an unknown id.
			return (products != null && p_index >= 0 && p_index < products.length && products[p_index] != null) ? products[p_index] : null;
		}
		
		public Product getProduct(String p_productId)
		{
			return getProduct(getProductIndex(p_productId));
		}
		
		public String getProductID(int p_index)
		{
			Product product = getProduct(p_index);
			
			return (product != null) ? product.productId : null;
		}
		
		public int getProductIndex(String productId)
		{		
			for(int i = 0; i < products.length; i++)
			{
				if (products[i].productId.equals(productId))
				{
					return i;
				}
			}
			
			return -1;
		}
		
		public String getProductPrice(int p_index)
		{
			Product product = getProduct(p_index);
			
			return (product != null) ? product.price : null;
		}

		public String getProductPrice(String p_productId)
		{
			return getProductPrice(getProductIndex(p_productId));
		}
		
		protected boolean isSetupComplete()
		{
			return (stateFlags == 7);
		}
		
		/**
		 * Discards every message, so the logging calls here and in subclasses produce no output.
		 */
		protected static void logMsg(String msg)
		{
		}
		
		protected native void nativeEnableIAP(boolean p_enable);
		
		protected native void nativeInit();
		
		private native void nativePurchaseError(String p_productId, int p_errorCode);
		
		private native void nativeValidatePurchase(String p_purchaseData,
													String p_productId,
													String p_orderId,
													String p_purchaseToken,
													String p_developerPayload,
													String p_currencyCode,
													int p_priceScale,
													boolean p_restored);
		
		protected abstract void queryAllProducts();
		
		protected void removeStateFlag(int p_flag)
		{
			logMsg("DDStore.removeStateFlag(" + p_flag + ")");
			
			if ((stateFlags & p_flag) !=  0)
			{
				switch (p_flag)
				{
				case 1:
					
					nativeEnableIAP(false);
					
					break;
										
				default:
					break;
				}
				
				stateFlags &= ~p_flag;
				
				// Setup resumes from the first missing step: without billing, setupIAB runs again;
				// with products but no details, prices are queried again. Example: clearing 8 from
				// 11 leaves 3, so queryAllProducts runs; clearing 8 from 8 leaves 0, so setupIAB
				// runs.
				if ((stateFlags & 1) == 0)
				{
					setupIAB();
				}
				else if ((stateFlags & 6) == 2)
				{
					queryAllProducts();
				}
			}
		}
		
		protected abstract void restore();
		
		protected void retrySetup()
		{
			logMsg("retrySetup()");
			
			// When reachable, clearing flag 8 resumes setup through removeStateFlag; otherwise the
			// retry moves another 10 seconds out.
			if (DCCore.getInstance().getDCReachability().isReachable())
			{
				retryAt = 0;
				removeStateFlag(8);
			}
			else
			{
				retryAt = System.currentTimeMillis() + 10000;
			}
		}
		
		protected void setup()
		{
			logMsg("DDStore.setup()");
			
			setupIAB();
			nativeInit();
		}
		
		protected abstract void setupIAB();
				
		public void setupProducts(int p_storeId, String[] p_productIds)
		{
			logMsg("DDStore.setupProducts(" + p_storeId + ", [])");
			
			this.storeId = p_storeId;
			
			// Replaces any earlier table and discards prices already fetched for it.
			products = new Product[p_productIds.length];
			
			for(int i = 0; i < products.length; i++)
			{
				products[i] = new Product();
				products[i].productId = convertProductID(p_productIds[i]);
				products[i].price = null;
				products[i].microPrice = null;
				products[i].priceScale = -1;
				
				logMsg("[" + i + "] = " + p_productIds[i]);
			}

			// If billing is already set up, this makes the state 3 and starts the price query.
			applyStateFlag(2);
		}
		

		public void update()
		{			
			// Retry setup once the retry time has passed
			if (retryAt == 0 || System.currentTimeMillis() < retryAt)
			{
				if (!pendingValidations.isEmpty())
				{
					PurchaseValidation validation = pendingValidations.remove();
					
					nativeValidatePurchase(validation.purchaseData,
											validation.productId,
											validation.orderId,
											validation.purchaseToken,
											validation.developerPayload,
											validation.currencyCode,
											validation.priceScale,
											validation.restored);
				}
				
				if (!pendingErrors.isEmpty())
				{
					PurchaseError error = pendingErrors.remove();
					
					nativePurchaseError(error.productId, error.errorCode);
				}
			}
			else
			{
				retrySetup();
			}
		}	
	
}

/*
 * Tests DDStoreGoogle's billing by swapping its iabHelper for PaidHelper, which completes
 * purchases, and reads results from recorded DDStore engine calls. Errors and validations reach
 * the engine only on the next frame, so each step runs PhoenixStart.frames(1) before checking. The
 * second test starts with no network and checks the ten-second retry by advancing the main looper
 * clock.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.inapp.billing.util.IabHelper;
import com.inapp.billing.util.IabResult;
import com.inapp.billing.util.Purchase;

import host.Engine;
import host.PhoenixStart;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	// Test-side billing that takes payment: holds the purchase and answers success.
	static class PaidHelper extends IabHelper
	{
		/**
		 * queried keeps the last SKU list asked for and given the payload the store passed in.
		 * payload, when set, replaces that payload in the purchase, and offline makes plain
		 * inventory queries fail.
		 */
		List<String> queried;
		String given;
		String payload;
		boolean offline;

		PaidHelper()
		{
			super(RuntimeEnvironment.getApplication(), null);
			startSetup(result -> {});
		}

		@Override
		public void queryInventoryAsync(QueryInventoryFinishedListener listener)
		{
			// a query that fails, as on a lost connection, answers no inventory
			if (offline)
				listener.onQueryInventoryFinished(new IabResult(6), null);
			else
				super.queryInventoryAsync(listener);
		}

		@Override
		public void queryInventoryAsync(List<String> skus, QueryInventoryFinishedListener listener)
		{
			queried = skus;
			super.queryInventoryAsync(skus, listener);
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
		{
			if (purchases.containsKey(sku))
			{
				// An item already held answers result 7 with no purchase.
				listener.onIabPurchaseFinished(new IabResult(7), null);
				return;
			}
			given = payload;
			// A set payload replaces the generated one, as in the forged case below.
			Purchase purchase = new Purchase(sku, "order-" + sku, (this.payload != null) ? this.payload : payload, "token-" + sku);
			purchases.put(sku, purchase);
			listener.onIabPurchaseFinished(new IabResult(0), purchase);
		}
	}

	static List<Object> last(String name)
	{
		List<Engine.Call> calls = Engine.calls(name);
		return calls.isEmpty() ? null : calls.get(calls.size() - 1).args;
	}

	@Test
	public void setupBuyConsumeRestore()
	{
		PhoenixStart.launch(null);
		PhoenixStart.surface(PhoenixStart.WIDTH, PhoenixStart.HEIGHT);
		assertEquals(Arrays.asList(true), last("DDStore.nativeEnableIAP"));
		DDStoreGoogle store = DDStoreGoogle.getInstance();
		PaidHelper paid = new PaidHelper();
		IabHelper unpaid = store.iabHelper;
		store.iabHelper = paid;
		store.setupProducts(3, new String[] { "Coins_A", "GEM" });
		shadowOf(Looper.getMainLooper()).idle();
		// SKUs are lowercased before the query.
		assertEquals(Arrays.asList("coins_a", "gem"), paid.queried);
		assertTrue(store.isSetupComplete());

		store.iabHelper = unpaid;
		store.buy(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.calls("DDStore.nativePurchaseError").isEmpty());
		PhoenixStart.frames(1);
		// The unpaid helper's failure appears only after a frame, as error 1 for "coins_a".
		assertEquals(Arrays.asList("coins_a", 1), last("DDStore.nativePurchaseError"));

		store.iabHelper = paid;
		store.buy(1);
		PhoenixStart.frames(1);
		List<Object> v = last("DDStore.nativeValidatePurchase");
		// The validation carries no purchase data, then the SKU, order id, token and the generated
		// 64-character payload; argument 7 is false for a new purchase.
		assertEquals(Arrays.asList(null, "gem", "order-gem", "token-gem", paid.given), v.subList(0, 5));
		assertEquals(false, v.get(7));
		assertEquals(64, paid.given.length());
		// buying it again while it is owned revalidates it; a failed revalidation query is an error
		paid.offline = true;
		store.buy(1);
		PhoenixStart.frames(1);
		assertEquals(Arrays.asList("gem", 6), last("DDStore.nativePurchaseError"));
		paid.offline = false;
		store.restore();
		PhoenixStart.frames(1);
		assertEquals(2, Engine.calls("DDStore.nativeValidatePurchase").size());
		// The restore revalidates the owned item with argument 7 true.
		assertEquals(true, last("DDStore.nativeValidatePurchase").get(7));
		store.consume(1);
		PhoenixStart.frames(1);
		store.restore();
		PhoenixStart.frames(1);
		// After consuming, a restore finds nothing, so the count stays at 2.
		assertEquals(2, Engine.calls("DDStore.nativeValidatePurchase").size());

		// a purchase whose payload is not the one generated is refused
		paid.payload = "forged";
		store.buy(0);
		PhoenixStart.frames(1);
		// The refusal arrives as error -1003, and no validation is sent.
		assertEquals(Arrays.asList("coins_a", -1003), last("DDStore.nativePurchaseError"));
		assertEquals(2, Engine.calls("DDStore.nativeValidatePurchase").size());
	}

	@Test
	public void unreachableRetriesEveryTenSeconds()
	{
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		for (int late = 0; late < 2; late++)
		{
			shadowOf(cm).setActiveNetworkInfo(null);
			PhoenixStart.launch(null);
			PhoenixStart.surface(PhoenixStart.WIDTH, PhoenixStart.HEIGHT);
			assertEquals(1, Engine.calls("DDStore.nativeEnableIAP").size());
			assertEquals(Arrays.asList(false), last("DDStore.nativeEnableIAP"));
			DDStoreGoogle store = DDStoreGoogle.getInstance();
			store.setupProducts(3, new String[] { "Gem" });
			// a restore while billing is unavailable does not hold up the store's later tasks
			store.restore();
			// a retry that still finds no network waits another 10 s
			if (late == 1)
				later(10);
			shadowOf(cm).setActiveNetworkInfo(network);
			// For late 0 the retry falls at 10 s. For late 1 the retry at 10 s still fails, so the
			// 9 + 1 s reach the next one at 20 s.
			later(9);
			assertEquals(1, Engine.calls("DDStore.nativeEnableIAP").size());
			assertFalse(store.isSetupComplete());
			later(1);
			assertEquals(Arrays.asList(true), last("DDStore.nativeEnableIAP"));
			assertTrue(store.isSetupComplete());
		}
	}

	static void later(int seconds)
	{
		// Advancing the clock runs due retries; the frame then passes their results to the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		PhoenixStart.frames(1);
	}
}

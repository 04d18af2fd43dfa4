/*
 * Passes each activity lifecycle event to a list of ad providers, in registration order. The
 * constructor loads each provider by class name through reflection. Any class that cannot be
 * loaded or built is logged and skipped, so the list holds only providers that were found and
 * constructed.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Log;

import com.elritia.phoenix.ads.Provider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class DMAdvertising
{
		private List<Provider>	providers	=	null;
		
		public DMAdvertising()
		{
			providers	=	new ArrayList<Provider>();
			
			registerProvider("com.elritia.phoenix.ads.AdColonyProvider");
			registerProvider("com.elritia.phoenix.ads.AdXProvider");
			registerProvider("com.elritia.phoenix.ads.AmazonProvider");
			registerProvider("com.elritia.phoenix.ads.ChartboostProvider");
			registerProvider("com.elritia.phoenix.ads.FlurryProvider");
			registerProvider("com.elritia.phoenix.ads.UnityProvider");
			registerProvider("com.elritia.phoenix.ads.VungleProvider");
		}
		
		public boolean backPressed()
		{
			// Stops at the first provider that handles the press, so later providers never see it.
			for(Provider provider : providers)
			{
				if (provider.backPressed())
				{
					return true;
				}
			}
			
			return false;
		}
		
		public void destroy(Activity activity)
		{			
			for(Provider provider : providers)
			{
				provider.destroy(activity);
			}
		}
		
		public void pause(Activity activity)
		{
			for(Provider provider : providers)
			{
				provider.pause(activity);
			}
		}
		
		public void registerProvider(Provider p_provider)
		{
			// A provider equal to one already listed is not added again.
			if (!providers.contains(p_provider))
			{
				providers.add(p_provider);
			}
		}
		
		public void registerProvider(String p_providerClass)
		{
			try
			{
				// The class needs a public no-argument constructor and must be a Provider. Any
				// failure, including the cast, is logged and leaves the list unchanged.
				Class<?>			advertisingProviderClass	=	Class.forName(p_providerClass);
				Constructor<?>		constructor					=	advertisingProviderClass.getConstructor();
				
				registerProvider((Provider)constructor.newInstance());
			}
			catch (Exception e)
			{
				Log.e("Phoenix", "Failed to register advertising provider'" + p_providerClass + "'. (" + e.getMessage() + ")");
				e.printStackTrace();
			}
		}
		
		public void resume(Activity activity)
		{
			for(Provider provider : providers)
			{
				provider.resume(activity);
			}
		}
		
		public void start(Activity activity)
		{
			for(Provider provider : providers)
			{
				provider.start(activity);
			}
		}
		
		public void stop(Activity activity)
		{
			for(Provider provider : providers)
			{
				provider.stop(activity);
			}
		}
				
		public void update(Activity activity)
		{
			for(Provider provider : providers)
			{
				provider.update(activity);
			}
		}
}

// Stand-in for the Facebook Android SDK 3.x: share dialogs handed to the installed Facebook app
// (package com.facebook.katana) as an Intent carrying the fields or photo file paths as extras.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FacebookDialog
{
	private static final String APP = "com.facebook.katana";

	public enum ShareDialogFeature
	{
		SHARE_DIALOG, PHOTOS
	}

	public interface Callback
	{
		void onComplete(PendingCall pendingCall, Bundle data);
		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall
	{
		public int getRequestCode()
		{
			return 0x0fb0;
		}
	}

	private static class Builder
	{
		final Activity activity;
		final Bundle extras = new Bundle();

		Builder(Activity activity)
		{
			this.activity = activity;
		}

		public FacebookDialog build()
		{
			return new FacebookDialog(activity, extras);
		}
	}

	public static class ShareDialogBuilder extends Builder
	{
		public ShareDialogBuilder(Activity activity)
		{
			super(activity);
		}

		/**
		 * These setters return nothing, where the SDK's builders return the builder so that calls
		 * can be chained.
		 */
		public void setName(String name)
		{
			extras.putString("name", name);
		}

		public void setLink(String link)
		{
			extras.putString("link", link);
		}

		public void setCaption(String caption)
		{
			extras.putString("caption", caption);
		}

		public void setPicture(String picture)
		{
			extras.putString("picture", picture);
		}

		public void setDescription(String description)
		{
			extras.putString("description", description);
		}
	}

	public static class PhotoShareDialogBuilder extends Builder
	{
		private final ArrayList<File> photos = new ArrayList<File>();

		public PhotoShareDialogBuilder(Activity activity)
		{
			super(activity);
		}

		public void addPhotoFiles(Collection<File> files)
		{
			photos.addAll(files);
		}

		public boolean canPresent()
		{
			for (File photo : photos)
			{
				if (photo == null || !photo.exists())
				{
					return false;
				}
			}
			return canPresentShareDialog(activity, ShareDialogFeature.PHOTOS);
		}

		@Override public FacebookDialog build()
		{
			ArrayList<String> paths = new ArrayList<String>();
			for (File photo : photos)
			{
				paths.add(photo.getAbsolutePath());
			}
			extras.putStringArrayList("photos", paths);
			return super.build();
		}
	}

	private final Activity activity;
	private final Bundle extras;

	private FacebookDialog(Activity activity, Bundle extras)
	{
		this.activity = activity;
		this.extras = extras;
	}

	// Every feature needs only the app
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature feature)
	{
		try
		{
			context.getPackageManager().getPackageInfo(APP, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public PendingCall present()
	{
		PendingCall call = new PendingCall();
		// Unlike the SDK, which starts the Facebook app through its native protocol with a call
		// id, this sends a plain ACTION_SEND Intent to that package with the builder's fields as
		// extras.
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setPackage(APP).putExtras(extras), call.getRequestCode());
		return call;
	}
}

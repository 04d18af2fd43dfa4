// Stand-in for the Facebook Android SDK 3.x: requests and feed dialogs as a plain dialog showing the
// params; Send completes from the session (requests: a request id and the friends' ids in to[i];
// feed: a post id), Cancel completes with an error.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class WebDialog extends AlertDialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	private static class Builder
	{
		final Context context;
		final Session session;
		final Bundle params;
		final boolean feed;
		OnCompleteListener listener = null;

		Builder(Context context, Session session, Bundle params, boolean feed)
		{
			this.context = context;
			this.session = session;
			this.params = params;
			this.feed = feed;
		}

		/**
		 * This returns nothing, unlike the SDK's builder, which returns itself.
		 */
		public void setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
		}

		public WebDialog build()
		{
			return new WebDialog(this);
		}
	}

	public static class RequestsDialogBuilder extends Builder
	{
		public RequestsDialogBuilder(Context context, Session session, Bundle params)
		{
			super(context, session, params, false);
		}
	}

	public static class FeedDialogBuilder extends Builder
	{
		public FeedDialogBuilder(Context context, Session session, Bundle params)
		{
			super(context, session, params, true);
		}
	}

	private final Builder builder;

	private WebDialog(Builder builder)
	{
		super(builder.context);
		this.builder = builder;
		StringBuilder text = new StringBuilder();
		for (String key : builder.params.keySet())
		{
			text.append(key).append(": ").append(builder.params.getString(key)).append('\n');
		}
		setTitle(builder.feed ? "Post to Facebook" : "Send requests");
		setMessage(text);
		setButton(BUTTON_POSITIVE, "Send", new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				send();
			}
		});
		setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				// The SDK reports a cancel as a FacebookOperationCanceledException; here it is a
				// plain FacebookException.
				complete(null, new FacebookException("Dialog cancelled"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error)
	{
		if (builder.listener != null)
		{
			builder.listener.onComplete(values, error);
		}
	}

	private void send()
	{
		if (builder.session == null || !builder.session.isOpened())
		{
			complete(null, new FacebookException("Session is not open"));
			return;
		}
		final Bundle values = new Bundle();
		String id = Long.toString(System.currentTimeMillis());
		if (builder.feed)
		{
			values.putString("post_id", id);
			complete(values, null);
			return;
		}
		// The ids here are the current time, not server ids, and every other device account
		// becomes a recipient. The listener fires only once the main looper runs the posted
		// friends request.
		values.putString("request", id);
		Request.newMyFriendsRequest(builder.session, new Request.GraphUserListCallback()
		{
			@Override public void onCompleted(List<GraphUser> users, Response response)
			{
				for (int i = 0; users != null && i < users.size(); i++)
				{
					values.putString("to[" + i + "]", users.get(i).getId());
				}
				complete(values, null);
			}
		}).executeAsync();
	}
}

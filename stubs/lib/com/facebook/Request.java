// Stand-in for the Facebook Android SDK 3.x: graph requests answered from the device's Facebook
// accounts (me: the session's account; friends: the other ones), on the main thread.
package com.facebook;

import android.accounts.Account;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Runnable answer;

	private Request(Runnable answer)
	{
		this.answer = answer;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback)
	{
		return new Request(new Runnable()
		{
			@Override public void run()
			{
				boolean open = session != null && session.isOpened();
				callback.onCompleted(open ? new GraphUser(session.accountName) : null, new Response());
			}
		});
	}

	public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback)
	{
		return new Request(new Runnable()
		{
			@Override public void run()
			{
				List<GraphUser> users = null;
				if (session != null && session.isOpened())
				{
					users = new ArrayList<GraphUser>();
					for (Account account : Session.accounts(session.context))
					{
						if (!account.name.equals(session.accountName))
						{
							users.add(new GraphUser(account.name));
						}
					}
				}
				callback.onCompleted(users, new Response());
			}
		});
	}

	/**
	 * Unlike the SDK, whose executeAsync returns a RequestAsyncTask and reaches the server off the
	 * main thread, this posts the answer to the main looper and returns nothing, so the callback
	 * runs only when that looper next runs.
	 */
	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(answer);
	}
}

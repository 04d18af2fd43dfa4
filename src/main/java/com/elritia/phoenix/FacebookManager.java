/*
 * Bridges the Facebook SDK to native code: the host activity forwards lifecycle events to a
 * UiLifecycleHelper, and sign-in opens a session whose status callback checks the user_friends
 * permission, then fetches the current user and then the friends list. Callbacks and the invite
 * dialog only store results in fields; update(), called repeatedly by the host, hands stored
 * friends, invitees and finished image downloads to native methods and clears them. Profile image
 * requests are queued, downloaded by a worker thread into a second queue, and delivered from
 * update(). create() must run first, since isSupported() and most features depend on the helper it
 * builds.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookManager
{
	// Singleton
	private static FacebookManager	instance					= null;

    // Android
    private UiLifecycleHelper		uiLifecycleHelper			= null;
	/**
	 * Set only after the user_friends permission is confirmed; isSignedIn() also needs
	 * currentUser, which arrives later from meCallback.
	 */
	private Session					session						= null;
	private GraphUser				currentUser					= null;
	/**
	 * Handoff from friendsCallback to update(): null means nothing is waiting, and update() nulls
	 * it again after delivering.
	 */
	private List<GraphUser>			friends						= null;
	/**
	 * Handoff from inviteCompleteListener to update(), cleared after delivery just like friends.
	 */
	private List<String>			invitees					= null;
	/**
	 * Requests waiting to be downloaded; a concurrent queue because requestProfileImage() offers
	 * on the caller's thread while the worker thread polls.
	 */
	private Queue<ImageRequest>		imageQueue					= null;
	/**
	 * Requests the worker has finished, with or without a bitmap, drained by update() on the
	 * caller's thread.
	 */
	private Queue<ImageRequest>		pendingImageQueue			= null;
	/**
	 * Non-null while a worker is draining imageQueue; update() starts a new worker only when this
	 * is null.
	 */
	private volatile Thread			imageThread					= null;
	/**
	 * Next request id: starts at 0 and rises by one per requestProfileImage() call, so ids come
	 * out as 0, 1, 2 and so on.
	 */
	private int						requestCounter				= 0;
	
	/**
	 * Set by signIn() and cleared when meCallback completes or the session closes; autoSignIn()
	 * never sets it.
	 */
	private boolean					signingIn					= false;

	/**
	 * Both queues exist before nativeInit() runs, so update() and requestProfileImage() can use
	 * them from the first call.
	 */
	private FacebookManager()
	{
		imageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		pendingImageQueue = new ConcurrentLinkedQueue<ImageRequest>();
		nativeInit();
	}
	
	/**
	 * Builds the single instance lazily on the first call.
	 */
	public static FacebookManager getInstance()
	{
		if (instance == null)
		{
			instance = new FacebookManager();
		}
		return instance;
	}
	
	private native void nativeInit();
	private native void nativeProcessMe(String displayName, String userID);
	private native void nativeProcessFriendsList(String[] displayNames, String[] userIDs);
	private native void nativeProcessInviteList(String[] userIDs);
	private native void nativeProcessImageRequest(String userID, int requestID, ByteBuffer imageBytes, int width, int height);
	private native void nativeSignedIn();
	
	// ------------------------------------------------------------
	// Android Specific
	
	public void activityResult(int requestCode, int resultCode, Intent data)
	{
		// The result goes to the active session first, then to the helper with dialogCallback, so
		// share dialogs tracked by trackPendingDialogCall report back here.
		if (uiLifecycleHelper != null)
		{
			Activity activity = DCCore.getInstance().getActivity();

			// Pass the result on to the active session
			Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
			
			// Process dialog callback
			uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		}
	}
	
	/**
	 * Passing false to openActiveSession opens a session only from a cached token without showing
	 * login UI; unlike signIn(), signingIn stays false.
	 */
	public void autoSignIn()
	{
		// Only auto-signin if we aren't already signed in or signing in
		if (isSupported() && !isSignedIn() && !isSigningIn())
		{
			DCCore.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					Activity activity = DCCore.getInstance().getActivity();
					
					// Check for cached token and open if one exists
					Session.openActiveSession(activity, false, sessionStatusCallback);
				}
			});
		}
	}
	
	/**
	 * If building the helper throws, it stays null and isSupported() is false, so the autoSignIn()
	 * call below then does nothing.
	 */
	public void create(Activity activity, Bundle savedInstanceState)
	{
		try
		{
			uiLifecycleHelper = new UiLifecycleHelper(activity, emptySessionCallback);
			uiLifecycleHelper.onCreate(savedInstanceState);
		}
		catch (Exception e)
		{
			System.out.println("FacebookManager.create(...) " + e);
			uiLifecycleHelper = null;
		}
		
		autoSignIn();
	}
	
	public void destroy()
	{
		if (uiLifecycleHelper !=null)
		{
            uiLifecycleHelper.onDestroy();
		}
	}
	
	public String getCurrentUserDisplayName()
	{
		return currentUser != null ? currentUser.getName() : null;
	}
	
	public String getCurrentUserID()
	{
		return currentUser != null ? currentUser.getId() : null;
	}
	
	/**
	 * The message and data arguments become the dialog's message and title; the builder is made on
	 * the calling thread but shown on the UI thread, and its result reaches
	 * inviteCompleteListener.
	 */
	public void invite(final String message, final String data)
	{
		new StringBuilder("FacebookManager.invite(").append(message).append(", ").append(data).append(")");
		if (isSupported())
		{
			final Bundle params = new Bundle();
			params.putString("message", message);
			params.putString("title", data);
			final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(DCCore.getInstance().getActivity(), session, params);
			builder.setOnCompleteListener(inviteCompleteListener);
			DCCore.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					builder.build().show();
				}
			});
		}
	}
		
	public boolean isFacebookAppAvailable()
	{
		return FacebookDialog.canPresentShareDialog(DCCore.getInstance().getActivity(), FacebookDialog.ShareDialogFeature.PHOTOS);
	}
	
	/**
	 * A session alone is not enough; the user counts as signed in only once meCallback has stored
	 * a user.
	 */
	public boolean isSignedIn()
	{
		return session != null && currentUser != null;
	}
	
	public boolean isSigningIn()
	{
		return signingIn;
	}
	
	public boolean isSupported()
	{
		return uiLifecycleHelper != null;
	}
	
	public void pause()
	{
		if (uiLifecycleHelper != null)
		{
            uiLifecycleHelper.onPause();
		}
	}
	
	/**
	 * Not gated by isSupported(); the id is returned at once, the download starts on the next
	 * update(), and the result later reaches nativeProcessImageRequest under the same id.
	 */
	public int requestProfileImage(String userID, int width, int height)
	{
		new StringBuilder("FacebookManager.requestProfileImage(").append(userID).append(", ").append(width).append(", ")
				.append(height).append(")");
		
		ImageRequest request = new ImageRequest();
		request.requestId = requestCounter;
		request.userId = userID;
		request.width = width;
		request.height = height;
		imageQueue.offer(request);
		requestCounter++;
		
		return request.requestId;
	}
	
	public void resume()
	{
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onResume();
			AppEventsLogger.activateApp(DCCore.getInstance().getActivity());
		}
	}
	
	public void saveInstanceState(Bundle outState)
	{
		if (uiLifecycleHelper != null)
		{
            uiLifecycleHelper.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Uses the Facebook app's share dialog when it can be presented, otherwise a web feed dialog;
	 * null arguments are left out, and desc and data map to caption and description.
	 */
	public void sharePost(String title, String link, String desc, String imageUrl, String data)
	{
		new StringBuilder("FacebookManager.sharePost(").append(title).append(", ").append(link).append(", ").append(desc)
				.append(", ").append(imageUrl).append(", ").append(data).append(")");
		if (isSupported())
		{
			final Activity activity = DCCore.getInstance().getActivity();
			
			// Check to see if we can share via the Facebook app
			if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
			{
				// Share via the Facebook app
				final FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(DCCore.getInstance().getActivity());
				if (title != null) builder.setName(title);
				if (link != null) builder.setLink(link);
				if (desc != null) builder.setCaption(desc);
				if (imageUrl != null) builder.setPicture(imageUrl);
				if (data != null) builder.setDescription(data);
				
				DCCore.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						FacebookDialog dialog = builder.build();
						// Tracking the pending call lets its result come back through
						// activityResult() to dialogCallback.
						uiLifecycleHelper.trackPendingDialogCall(dialog.present());
					}
				});
			}
			else
			{
				// Share via the webview
				final Bundle params = new Bundle();
				if (title != null) params.putString("name", title);
				if (link != null) params.putString("link", link);
				if (desc != null) params.putString("caption", desc);
				if (imageUrl != null) params.putString("picture", imageUrl);
				if (data != null) params.putString("description", data);
				
				DCCore.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						WebDialog dialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).build();
						dialog.show();
					}
				});
			}
		}
	}
	
	/**
	 * Assumes the current activity is a PhoenixActivity; if the builder cannot present the photo
	 * dialog, nothing is shown.
	 */
	public void shareScreenshot(String data)
	{
		new StringBuilder("FacebookManager.shareScreenshot(").append(data).append(")");
		if (isSupported())
		{
			final PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();
			DCCore.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(activity);
					Collection<File> images = new ArrayList<File>(1);
					images.add(activity.getScreenshot());
					builder.addPhotoFiles(images);
					if (builder.canPresent())
					{
						FacebookDialog dialog = builder.build();
						uiLifecycleHelper.trackPendingDialogCall(dialog.present());
					}
				}
			});
		}
	}
	
	/**
	 * Passing true lets openActiveSession show login UI; signingIn blocks repeat calls until the
	 * attempt ends in meCallback or a closed session.
	 */
	public void signIn()
	{
		// Only sign-in if we aren't already signed in or signing in
		if (isSupported() && !isSignedIn() && !isSigningIn())
		{
			signingIn = true;
			DCCore.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					Activity activity = DCCore.getInstance().getActivity();
					Session.openActiveSession(activity, true, sessionStatusCallback);
				}
			});
		}
	}
	
	/**
	 * Session and user are cleared on the UI thread, so isSignedIn() stays true until that
	 * runnable has run.
	 */
	public void signOut()
	{
		if (isSupported() && isSignedIn())
		{
			DCCore.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					session.close();
					session = null;
					currentUser = null;
				}
			});
		}
	}
	
	/**
	 * Delivers everything stored by callbacks and the worker, so native calls happen on whichever
	 * thread calls this; order is friends, invitees, starting a worker, then draining finished
	 * images.
	 */
	public void update()
	{
		// Process friends list if we have one
		if (friends != null)
		{
			String[] displayNames = new String[friends.size()];
			String[] userIDs = new String[friends.size()];
			for (int i = 0; i < friends.size(); ++i)
			{
				GraphUser user = friends.get(i);
				displayNames[i] = user.getName();
				userIDs[i] = user.getId();
			}
			nativeProcessFriendsList(displayNames, userIDs);
			// Nulled so each list is delivered once and friendsCallback can store the next one.
			friends = null;
		}
		
		// Process invites list if we have one
		if (invitees != null)
		{
			String[] inviteeArray = new String[invitees.size()];
			invitees.toArray(inviteeArray);
			nativeProcessInviteList(inviteeArray);
			invitees = null;
		}
		
		// Process image queue
		if (imageThread == null && !imageQueue.isEmpty())
		{
			imageThread = new Thread(imageQueueProcessor);
			imageThread.start();
		}
		if (!pendingImageQueue.isEmpty())
		{
			ImageRequest request = pendingImageQueue.poll();
			while (request != null)
			{
				new StringBuilder("FacebookManager.mPendingImageQueue PROCESSING ").append(request.userId);
				Bitmap bitmap = request.bitmap;
				if (bitmap != null)
				{
					// Buffer size is row bytes times height; a 64x64 ARGB_8888 bitmap with 256 row
					// bytes needs 16384 bytes.
					int bytes = bitmap.getRowBytes() * bitmap.getHeight();
					// Allocated direct, the kind of buffer JNI code can address without copying.
					ByteBuffer b = ByteBuffer.allocateDirect(bytes);
					bitmap.copyPixelsToBuffer(b);
					nativeProcessImageRequest(request.userId, request.requestId, b, request.width, request.height);
				}
				else
				{
					// A failed download is still reported, with a null buffer and zero size, so
					// native code hears back about each request id.
					nativeProcessImageRequest(request.userId, request.requestId, null, 0, 0);
				}
				request = pendingImageQueue.poll();
			}
		}
	}
	
	// ------------------------------------------------------------
	// Android Specific
	private Session.StatusCallback sessionStatusCallback = new Session.StatusCallback()
	{
		// Runs on every session state change; only the permission check and the closed state
		// change this manager's fields.
		@Override public void call(Session session, SessionState state, Exception exception)
		{
		    if (session != null)
		    {
		        new StringBuilder("Session = ").append(session.toString());
		    }
		    if (state != null)
		    {
		        new StringBuilder("State = ").append(state.name());
		    }
		    if (exception != null)
		    {
		        new StringBuilder("Exception = ").append(exception.getMessage());
		        exception.printStackTrace();
		    }
		 
		    if (session.isOpened())
		    {
		    	// Verify all the required permissions are present
		    	List<String> permissions = Arrays.asList("user_friends");
		    	List<String> currentPermissions = session.getPermissions();
		    	// With user_friends granted, the session is kept and the user request starts;
		    	// without it, the permission is requested and signingIn stays set.
		    	if (currentPermissions.containsAll(permissions))
		    	{
			        FacebookManager.this.session = session;
		    		DCCore.runOnUiThread(new Runnable()
		    		{
		    			@Override public void run()
		    			{
					        // We have been successfully logged in, get the data we want
					        Request.newMeRequest(session, meCallback).executeAsync();
		    			}
		    		});
		    	}
		    	else
		    	{
		    		// Request permissions
		    		Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(DCCore.getInstance().getActivity(), permissions);
		    		request.setDefaultAudience(SessionDefaultAudience.EVERYONE);
		    		session.requestNewPublishPermissions(request);
		    	}
		    }
		    else if (session.isClosed())
		    {
		    	// The session was closed, so the sign-in attempt is over
		    	FacebookManager.this.session = null;
		    	// Ending the attempt here lets signIn() be tried again.
		    	signingIn = false;
		    }
		}
	};
	
	/**
	 * Clears signingIn whether or not a user came back; with a null user the session stays set but
	 * isSignedIn() remains false.
	 */
	Request.GraphUserCallback meCallback = new Request.GraphUserCallback()
	{
		@Override public void onCompleted(GraphUser user, Response response)
		{
			signingIn = false;
			if (user != null)
			{
				// Store the current user
				currentUser = user;
				
				// Send the user data to the native side
				nativeProcessMe(currentUser.getName(), currentUser.getId());
				
				// Get the friends list
				DCCore.runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						Request.newMyFriendsRequest(session, friendsCallback).executeAsync();
					}
				});
			}
		}
	};

	/**
	 * An undelivered list is kept rather than overwritten, and a null list is ignored.
	 */
	private Request.GraphUserListCallback friendsCallback = new Request.GraphUserListCallback()
	{
		@Override public void onCompleted(List<GraphUser> users, Response response)
		{
			// Make sure we've not already processed some friends
			if (friends == null)
			{
				// Store the friends list
				if (users != null)
				{
					friends = users;
				}
			}
		}
	};
	
	/**
	 * The helper gets a no-op callback; session changes are handled by sessionStatusCallback,
	 * passed to openActiveSession.
	 */
	private Session.StatusCallback emptySessionCallback = new Session.StatusCallback()
	{
		@Override public void call(Session session, SessionState state, Exception exception)
		{ }
	};
	
	/**
	 * Completions are ignored; only errors are printed.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
	{
		@Override public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
		{
		}

		@Override public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
		{
			System.out.println("FacebookDialog exception: " + error);
			System.out.println("FacebookDialog bundle: " + data);
		}
	};
	
	private Request.Callback screenshotCallback = new Request.Callback()
	{
		@Override public void onCompleted(Response response)
		{
			PhoenixActivity activity = (PhoenixActivity)DCCore.getInstance().getActivity();
			activity.clearScreenshot();
		}
	};

	/**
	 * Invitees are collected only when the dialog returned no error and a request id.
	 */
	private WebDialog.OnCompleteListener inviteCompleteListener = new WebDialog.OnCompleteListener()
	{
		@Override public void onComplete(Bundle values, FacebookException error)
		{
			if (error == null)
			{
				final String requestId = values.getString("request");
				if (requestId != null)
				{
					// Retrieve the invitees from the bundle
					List<String> inviteList = new ArrayList<String>();
					String invitee = null;
					int i = 0;
					// Reads to[0], to[1] and so on until a key is missing, skipping empty entries;
					// for to[0]="a", to[1]="b" and no to[2], the list is [a, b] and the loop stops
					// at i=2.
					do
					{
						invitee = values.getString("to[" + i + "]");
						if (!TextUtils.isEmpty(invitee))
						{
							inviteList.add(invitee);
						}
						i++;
					} while (invitee != null);
					
					// Store the invitees
					if (invitees == null)
					{
						invitees = inviteList;
					}
				}
			}
		}
	};
	
	/**
	 * Travels through both queues; bitmap stays null until the worker fills it and remains null if
	 * the download fails.
	 */
	private final class ImageRequest
	{
		public String userId = null;
		public Bitmap bitmap = null;
		public int requestId = -1;
		public int width = 0;
		public int height = 0;
	}
	/**
	 * Drains imageQueue until it is empty, fetching each profile picture at the requested size as
	 * ARGB_8888; the finally block moves every request, success or failure, to pendingImageQueue.
	 */
	private Runnable imageQueueProcessor = new Runnable()
	{
		@Override public void run()
		{
			ImageRequest request = imageQueue.poll();
			while (request != null)
			{
				try
				{
					new StringBuilder("FacebookManager.mImageQueueProcessor PROCESSING ").append(request.userId);
					URL url = new URL("https://graph.facebook.com/" + request.userId + "/picture?width=" + request.width + "&height=" + request.height);					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap image;
					try (InputStream in = url.openConnection().getInputStream())
					{
						image = BitmapFactory.decodeStream(in, null, options);
					}
					
					// Resize if necessary
					if (image.getWidth() != request.width || image.getHeight() != request.height)
					{
						// A 120x120 picture for a 100x100 request is scaled with filtering to
						// exactly 100x100, so native code gets the size it asked for.
						image = Bitmap.createScaledBitmap(image, request.width, request.height, true);
					}
					request.bitmap = image;
				}
				catch (Exception e)
				{
					// A stream that fails to decode gives a null image, whose getWidth() throws,
					// so that case also lands here.
					request.bitmap = null;
				}
				finally
				{
					pendingImageQueue.offer(request);
				}
				
				request = imageQueue.poll();
			}
			// Written from the worker while update() reads it on another thread, hence volatile.
			imageThread = null;
		}
	};

}

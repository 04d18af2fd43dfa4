/*
 * Host stand-in for the native C++ engine: Robolectric shadows of every class of the layer with
 * native methods (robolectric.properties instruments com.elritia.phoenix, so its natives become
 * ordinary methods that these answer). Each call is recorded in order with readable arguments.
 * No licence key is made: getGoogleValue answers null, and nativePlip refuses every answer.
 */
package host;

import android.content.res.AssetManager;

import com.elritia.phoenix.DCApp;
import com.elritia.phoenix.DCAudio;
import com.elritia.phoenix.DCCore;
import com.elritia.phoenix.DCCoreGoogle;
import com.elritia.phoenix.DCFile;
import com.elritia.phoenix.DCHttpManager;
import com.elritia.phoenix.DCInput;
import com.elritia.phoenix.DCLicensing;
import com.elritia.phoenix.DCLicensingGoogle;
import com.elritia.phoenix.DCPlatform;
import com.elritia.phoenix.DCReachability;
import com.elritia.phoenix.DDStore;
import com.elritia.phoenix.DMNotifications;
import com.elritia.phoenix.DMSocialServices;
import com.elritia.phoenix.FacebookManager;
import com.elritia.phoenix.GoogleRemoteNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine
{
	public static final class Call
	{
		public final String name;
		public final List<Object> args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = Arrays.asList(args);
		}

		@Override
		public String toString()
		{
			String text = args.toString();
			return name + "(" + text.substring(1, text.length() - 1) + ")";
		}
	}

	/** Everything the layer called into the engine, in order; threads record too. */
	public static final List<Call> record = new CopyOnWriteArrayList<Call>();

	public static void reset()
	{
		record.clear();
	}

	/** The calls of one method, by "Class.method". */
	public static List<Call> calls(String name)
	{
		List<Call> result = new ArrayList<Call>();
		for (Call call : record)
			if (call.name.equals(name))
				result.add(call);
		return result;
	}

	static void rec(String name, Object... args)
	{
		record.add(new Call(name, args));
	}

	static String text(byte[] bytes, int length)
	{
		return (bytes != null) ? new String(bytes, 0, length, StandardCharsets.UTF_8) : null;
	}

	static List<String> list(String[] values)
	{
		return (values != null) ? Arrays.asList(values.clone()) : null;
	}

	@Implements(DCCore.class)
	public static class ShadowDCCore
	{
		@Implementation protected void nativeBackPressed() { rec("DCCore.nativeBackPressed"); }
		@Implementation protected void nativeCrash() { rec("DCCore.nativeCrash"); }
		@Implementation protected void nativeLoadTimeSynchronicity(double received, double receivedStartup, double time) { rec("DCCore.nativeLoadTimeSynchronicity", received, receivedStartup, time); }
		@Implementation protected void nativeRebuild() { rec("DCCore.nativeRebuild"); }
		@Implementation protected void nativeOpenUrl(String url) { rec("DCCore.nativeOpenUrl", url); }
		@Implementation protected void nativeResetTimer() { rec("DCCore.nativeResetTimer"); }
		@Implementation protected void nativeSetupBreakpad(String path) { rec("DCCore.nativeSetupBreakpad", path); }
		@Implementation protected void nativeStart(int width, int height) { rec("DCCore.nativeStart", width, height); }
		@Implementation protected void nativeUpdate() { rec("DCCore.nativeUpdate"); }
		@Implementation protected void nativeRestart(int width, int height) { rec("DCCore.nativeRestart", width, height); }
		@Implementation protected void nativePause() { rec("DCCore.nativePause"); }
		@Implementation protected void nativeResume() { rec("DCCore.nativeResume"); }
	}

	@Implements(DCCoreGoogle.class)
	public static class ShadowDCCoreGoogle extends ShadowDCCore
	{
		@Implementation protected void nativeUpdateDownload(int state, long current, long total, float speed, long remaining) { rec("DCCoreGoogle.nativeUpdateDownload", state, current, total, speed, remaining); }
	}

	@Implements(DCApp.class)
	public static class ShadowDCApp
	{
		@Implementation protected void nativeInit(String appName, String currentVersion, String firstVersion, String packageName) { rec("DCApp.nativeInit", appName, currentVersion, firstVersion, packageName); }
		@Implementation protected void nativeSetAppAbnormalTerminateFlag(boolean on) { rec("DCApp.nativeSetAppAbnormalTerminateFlag", on); }
	}

	@Implements(DCAudio.class)
	public static class ShadowDCAudio
	{
		@Implementation protected void nativeInit() { rec("DCAudio.nativeInit"); }
		@Implementation protected void nativePause() { rec("DCAudio.nativePause"); }
		@Implementation protected void nativeResume() { rec("DCAudio.nativeResume"); }
		@Implementation protected void nativeUserMusicState(boolean state) { rec("DCAudio.nativeUserMusicState", state); }
	}

	@Implements(DCFile.class)
	public static class ShadowDCFile
	{
		@Implementation protected void nativeInit(AssetManager assetManager) { rec("DCFile.nativeInit", assetManager != null); }
		@Implementation protected void nativeAddFile(long listGuid, String path) { rec("DCFile.nativeAddFile", listGuid, path); }
		@Implementation protected void nativeSetAssetPath(String asset) { rec("DCFile.nativeSetAssetPath", asset); }
		@Implementation protected void nativeSetStoragePath(String path) { rec("DCFile.nativeSetStoragePath", path); }
		@Implementation protected void nativeUnregisterPackFiles() { rec("DCFile.nativeUnregisterPackFiles"); }
		@Implementation protected void nativeRegisterPackFile(String fileName, boolean shouldOverride) { rec("DCFile.nativeRegisterPackFile", fileName, shouldOverride); }
	}

	@Implements(DCHttpManager.class)
	public static class ShadowDCHttpManager
	{
		@Implementation protected void nativeInit() { rec("DCHttpManager.nativeInit"); }
		@Implementation protected void nativeOnConnectionComplete(int connectionId, byte[] data, int length) { rec("DCHttpManager.nativeOnConnectionComplete", connectionId, text(data, length), length); }
		@Implementation protected void nativeOnConnectionFailed(int connectionId) { rec("DCHttpManager.nativeOnConnectionFailed", connectionId); }
	}

	@Implements(DCInput.class)
	public static class ShadowDCInput
	{
		@Implementation protected void nativeInit() { rec("DCInput.nativeInit"); }
		@Implementation protected void nativeResetTouches() { rec("DCInput.nativeResetTouches"); }
		@Implementation protected void nativeUpdateAccelerometer(float x, float y, float z) { rec("DCInput.nativeUpdateAccelerometer", x, y, z); }

		@Implementation
		protected void nativeUpdateTouches(DCInput.Touch[] touches, int count)
		{
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < count; i++)
				list.add("id " + touches[i].mPointerID + " phase " + touches[i].mPhase + " at " + touches[i].mX + "," + touches[i].mY);
			rec("DCInput.nativeUpdateTouches", list, count);
		}
	}

	@Implements(DCLicensing.class)
	public static class ShadowDCLicensing
	{
		@Implementation
		protected int nativePlip(int responseCode, int channel)
		{
			rec("DCLicensing.nativePlip", responseCode, channel);
			return 0;
		}
	}

	@Implements(DCLicensingGoogle.class)
	public static class ShadowDCLicensingGoogle extends ShadowDCLicensing
	{
		@Implementation
		protected String getGoogleValue()
		{
			rec("DCLicensingGoogle.getGoogleValue");
			return null;
		}
	}

	@Implements(DCPlatform.class)
	public static class ShadowDCPlatform
	{
		@Implementation protected void nativeDisableAdvertisingID() { rec("DCPlatform.nativeDisableAdvertisingID"); }
		@Implementation protected void nativeEnableAdvertisingID(String advertisingId) { rec("DCPlatform.nativeEnableAdvertisingID", advertisingId); }
		@Implementation protected void nativeInit(String deviceModel, String operatingSystem, String deviceID, String operatingSystemVersion) { rec("DCPlatform.nativeInit", deviceModel, operatingSystem, deviceID, operatingSystemVersion); }
	}

	@Implements(DCReachability.class)
	public static class ShadowDCReachability
	{
		@Implementation protected void nativeInit() { rec("DCReachability.nativeInit"); }
	}

	@Implements(DDStore.class)
	public static class ShadowDDStore
	{
		@Implementation protected void nativeEnableIAP(boolean enable) { rec("DDStore.nativeEnableIAP", enable); }
		@Implementation protected void nativeInit() { rec("DDStore.nativeInit"); }
		@Implementation protected void nativePurchaseError(String productId, int errorCode) { rec("DDStore.nativePurchaseError", productId, errorCode); }

		@Implementation
		protected void nativeValidatePurchase(String purchaseData, String productId, String orderId, String purchaseToken, String developerPayload, String currencyCode, int priceScale, boolean restored)
		{
			rec("DDStore.nativeValidatePurchase", purchaseData, productId, orderId, purchaseToken, developerPayload, currencyCode, priceScale, restored);
		}
	}

	@Implements(DMNotifications.class)
	public static class ShadowDMNotifications
	{
		@Implementation protected void nativeInit() { rec("DMNotifications.nativeInit"); }
		@Implementation protected void nativeReceiveLocalNotification(String identifier, byte[] userData, int length) { rec("DMNotifications.nativeReceiveLocalNotification", identifier, text(userData, length), length); }
	}

	@Implements(DMSocialServices.class)
	public static class ShadowDMSocialServices
	{
		@Implementation protected void nativeScoringSignedIn() { rec("DMSocialServices.nativeScoringSignedIn"); }
		@Implementation protected void nativeScoringSignedOut() { rec("DMSocialServices.nativeScoringSignedOut"); }
	}

	@Implements(FacebookManager.class)
	public static class ShadowFacebookManager
	{
		@Implementation protected void nativeInit() { rec("FacebookManager.nativeInit"); }
		@Implementation protected void nativeProcessMe(String displayName, String userID) { rec("FacebookManager.nativeProcessMe", displayName, userID); }
		@Implementation protected void nativeProcessFriendsList(String[] displayNames, String[] userIDs) { rec("FacebookManager.nativeProcessFriendsList", list(displayNames), list(userIDs)); }
		@Implementation protected void nativeProcessInviteList(String[] userIDs) { rec("FacebookManager.nativeProcessInviteList", list(userIDs)); }
		@Implementation protected void nativeProcessImageRequest(String userID, int requestID, ByteBuffer imageBytes, int width, int height) { rec("FacebookManager.nativeProcessImageRequest", userID, requestID, imageBytes, width, height); }
		@Implementation protected void nativeSignedIn() { rec("FacebookManager.nativeSignedIn"); }
	}

	@Implements(GoogleRemoteNotifications.class)
	public static class ShadowGoogleRemoteNotifications
	{
		@Implementation protected void nativeProcessRegistrationID(String registrationID) { rec("GoogleRemoteNotifications.nativeProcessRegistrationID", registrationID); }
	}
}

/*
 * Resolves the manifest's receivers for WeChat's refresh action, checks that AppRegister is the
 * only one, then sends the broadcast and runs the main looper so the receiver registers with the
 * WeChat API, whose last registered id is read back.
 */
package android.content;

import static org.junit.Assert.assertEquals;

import android.content.pm.ResolveInfo;

import com.tencent.mm.sdk.openapi.StandInWXAPI;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** WeChat's refresh broadcast reaches the manifest's receiver, which registers the app with WeChat. */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Test
	public void refreshBroadcastRegistersAppIdWithWeChat() throws Exception {
		Field last = StandInWXAPI.class.getDeclaredField("sLastRegisteredAppId");
		last.setAccessible(true);
		// Clears the static record so a registration from an earlier test in the same JVM cannot
		// make the check pass.
		last.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// Android finds the receiver for WeChat's broadcast in the app's manifest
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(refresh, 0);
		assertEquals(1, receivers.size());
		assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);

		app.sendBroadcast(refresh);
		// Broadcasts are delivered on the main looper, so the receiver has not run until it idles.
		ShadowLooper.idleMainLooper();
		assertEquals("YOUR_WECHAT_APP_ID", StandInWXAPI.getLastRegisteredAppId());
	}
}

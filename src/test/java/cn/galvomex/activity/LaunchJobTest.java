/*
 * Launches the app once and checks its starting state: the application class, the free bottom
 * panel, the welcome notice, the update offer and the feedback options kept from the server.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import cn.galvomex.JobTest;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as launched from its launcher icon. */
public class LaunchJobTest extends JobTest {

	@Test
	public void launchShowsMainScreenInFreeStateWithWelcomeNotice() {
		MainActivity main = launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		// Child 0 of the bottom flipper is the free state with the find-car button.
		assertEquals(0, ((ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper)).getDisplayedChild());
		assertTrue(main.findViewById(R.id.btnFindCar).isShown());
		assertTrue(text(main, R.id.tvBarMsg).contains("欢迎使用"));
		// the server's newer version (11) is offered, its feedback options (29) are kept
		assertEquals("软件更新", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Four options kept, the same four the car experience screen lists.
		assertEquals(4, Cars.getInstance().feedBackOptionList.size());
	}
}

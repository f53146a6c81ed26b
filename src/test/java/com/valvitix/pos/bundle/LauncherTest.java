/*
 * Checks that the manifest's launch intent names LauncherActivity, and that launching the app
 * leads on to LoginActivity once the forgot-password link and the login button are shown.
 */
package com.valvitix.pos.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valvitix.pos.bundle.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheSplashThenTheLoginScreen() {
		Application application = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage resolves the manifest's launcher activity, so this fails if
		// another activity is declared as the launcher.
		assertEquals(LauncherActivity.class.getName(), application.getPackageManager()
				.getLaunchIntentForPackage(application.getPackageName()).getComponent().getClassName());
		AppDriver app = AppDriver.launch();
		app.waitFor("忘记密码").until(() -> app.find("btn_login").isShown());
		assertTrue(app.activity() instanceof LoginActivity);
	}
}

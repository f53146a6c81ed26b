package com.valvitix.pos.bundle;

import static org.junit.Assert.assertTrue;

import com.valvitix.pos.bundle.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsTheSplashThenTheLoginScreen() {
		AppDriver app = AppDriver.launch();
		assertTrue(app.activity() instanceof LauncherActivity);
		app.waitFor("忘记密码").until(() -> app.find("btn_login").isShown());
		assertTrue(app.activity() instanceof LoginActivity);
	}
}

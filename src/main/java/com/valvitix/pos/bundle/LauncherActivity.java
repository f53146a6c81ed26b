/*
 * Splash screen that sleeps two seconds on a worker thread, then uses a main-thread Handler to
 * launch login and close itself.
 */
package com.valvitix.pos.bundle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.valvitix.pos.bundle.ui.login.LoginActivity;

public class LauncherActivity extends BaseFragmentActivity {

	private LauncherHandler handler;

	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// When launched again with BROUGHT_TO_FRONT set, it finishes at once instead of showing
		// the splash a second time, leaving the existing task as it was.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.launcher_activity);

		// The Handler is built here on the main thread so handleMessage runs there; the worker
		// only sends message 0.
		handler = new LauncherHandler();
		new Thread(new Runnable() {
			public final void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}).start();
	}

	private final class LauncherHandler extends Handler {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				LoginActivity.launch(LauncherActivity.this);
				finish();
			}
		}
	}
}

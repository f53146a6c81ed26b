package velsalix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.valvitix.pos.bundle.AppDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smit.app.lib.Smit;

/** The on-phone PIN keypad: six digits, encrypted through Smit (the native stand-in) under its key. */
@RunWith(RobolectricTestRunner.class)
public class VelsaLixTest {
	private final List<String> told = new ArrayList<String>();

	@Test
	public void takesSixDigitsAndGivesThemBackEncrypted() {
		AppDriver app = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), Activity.class)); // no screen of the app holds it
		Smit smit = new Smit(app.activity(), Smit.ENCRYPT_TYPE_FIXED_KEY, "0123456789ABCDEF");
		new VelsaLixDialog(app.activity(), smit, new VelsaLixDialog.OnVelsaLixDialogListener() {
			public void OnOkButtonPressed(String pin) { told.add(pin); }
			public void OnBackButtonPressed() { told.add("back"); }
			public void OnWrongPasswdLength() { told.add("too short"); }
		}).show();
		for (String key : new String[] { "1", "3", "5", "7", "9", "Ok", "0", "Ok" }) {
			app.tap(key);
		}
		// ISO 9564 format 2: 26 13 57 90 FF FF FF FF, XOR the key's bytes in the stand-in
		assertEquals(List.of("too short", "273012F776543210"), told);
	}
}

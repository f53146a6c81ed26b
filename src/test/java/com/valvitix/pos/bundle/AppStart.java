package com.valvitix.pos.bundle;

import com.mf.mpos.MfReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app under Robolectric as Android would (launcher activity, application class,
 * splash), prints the texts of each screen and saves a picture of it under target/start/. Then it reads
 * commands from standard input, one per line, until the input ends:
 * tap TARGET, type TARGET TEXT, draw TARGET (a stroke, e.g. a signature), back, wait SECONDS, show,
 * open ACTIVITY (as the manifest names it, then extras as KEY=VALUE), pick URI (the answer of the outside
 * activity, e.g. the contact picker, that the app started last).
 * A SMIT Bluetooth reader (SmitReader) is in range, or with -Dstart.reader=mf an MF reader (MfReader) is paired;
 * the phone book is PhoneBook;
 * the phone is at 23.129112 N, 113.264385 E.
 * Not part of the test suite: README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private int pictures;

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Robolectric's Bluetooth devices share one socket: the SMIT reader is in range, or the MF reader paired
		// (third in the quick-pay screen's device list: device type 2)
		if (System.getProperty("start.reader", "smit").equals("mf")) {
			MfReader.install("00:11:22:33:44:55", "35000000000000001");
			MfPinTest.pairTwoBefore();
		} else {
			SmitReader.install();
		}
		PhoneBook.install();
		AppDriver.locate(23.129112, 113.264385); // the phone's place, where its trades are made
		AppDriver app = AppDriver.launch();
		while (app.activity() instanceof LauncherActivity) {
			app.settle(200);
		}
		show(app.settle(1000));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split(" ", 3);
			try {
				switch (words[0]) {
				case "tap": app.tap(line.trim().substring(4)); break;
				case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
				case "draw": app.draw(words[1]); break;
				case "back": app.back(); break;
				case "wait": app.settle((long) (Double.parseDouble(words[1]) * 1000)); break;
				case "show": break;
				case "open": app = AppDriver.start(words[1], words.length > 2 ? words[2].split(" ") : new String[0]); break;
				case "pick": app.pick(words[1]); break;
				default: System.out.println("commands: tap TARGET | type TARGET TEXT | draw TARGET | back | wait SECONDS | show | open ACTIVITY [KEY=VALUE...] | pick URI"); continue;
				}
				show(app.settle(500));
			} catch (AssertionError | RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
		}
	}

	private void show(AppDriver app) throws Exception {
		File picture = app.picture(new File("target/start/screen-" + (++pictures) + ".png"));
		System.out.println("=== " + app.activity().getClass().getSimpleName() + " (" + picture + ")");
		String toast = app.newToast();
		if (toast != null) {
			System.out.println("(toast) " + toast);
		}
		System.out.print(app.screen());
		System.out.flush();
	}
}

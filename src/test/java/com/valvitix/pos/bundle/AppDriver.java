package com.valvitix.pos.bundle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric as a user would: it opens activities as the app starts them, taps
 * views by id name or text, types into fields and reads back what the screen shows. The start
 * (AppStart) and the tests use it. The gateway stand-in is started before the first activity.
 */
public final class AppDriver {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> startIntents = new ArrayList<>();
	/** The latest activity outside the app that the app started, e.g. a contact picker. */
	private Intent outside;
	private int toastsSeen;

	/** Opens the manifest's launcher activity, as Android does when the app is started. */
	public static AppDriver launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return new AppDriver().open(intent);
	}

	/** Opens one activity of the app with the given intent. */
	public static AppDriver start(Intent intent) {
		return new AppDriver().open(intent);
	}

	/**
	 * Opens the activity that the manifest declares under this name, e.g. ".GuideActivity", with
	 * extras given as KEY=VALUE (a whole number goes as an int).
	 */
	public static AppDriver start(String name, String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
		for (String extra : extras) {
			String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
			if (value.matches("-?\\d{1,9}")) {
				intent.putExtra(key, Integer.parseInt(value));
			} else {
				intent.putExtra(key, value);
			}
		}
		if (app.getPackageManager().resolveActivity(intent, 0) == null) {
			throw new AssertionError("the manifest declares no " + name);
		}
		return start(intent);
	}

	/** Puts the phone at this place: its GPS and network providers know the fix. */
	public static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setTime(System.currentTimeMillis());
			shadowOf(manager).simulateLocation(fix);
		}
	}

	@SuppressWarnings("unchecked")
	private AppDriver open(Intent intent) {
		gateway.Gateway.start();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.add(Robolectric.buildActivity(type, intent).setup());
			startIntents.add(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return settle(0);
	}

	public Activity activity() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for about ms milliseconds of real time, following activity starts and ends. */
	public AppDriver settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			follow();
			if (ms > 0) {
				pause(20);
			}
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** Waits up to 15 s of real time until the screen shows a text that contains the given one. */
	public AppDriver waitFor(String text) {
		long end = System.currentTimeMillis() + 15000;
		while (!screen().contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("\"" + text + "\" not shown; the screen shows:\n" + screen());
			}
			settle(100);
		}
		return this;
	}

	/** Waits up to 15 s of real time until the condition holds. */
	public AppDriver until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain; the screen shows:\n" + screen());
			}
			settle(100);
		}
		return this;
	}

	private void follow() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
				takePicture(next);
				continue;
			}
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity().getPackageName())) {
				System.out.println("[start] " + next + " (outside the app, not opened)");
				outside = next;
				continue;
			}
			// as Android does, the covered activity is stopped once the new one is shown
			ActivityController<? extends Activity> covered = activityController().pause();
			open(next);
			if (covered != activityController()) {
				covered.stop();
			}
		}
		while (stack.size() > 1 && activity().isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			Intent started = startIntents.remove(startIntents.size() - 1);
			Activity finished = done.get();
			done.pause().stop().destroy();
			shadowOf(activity()).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			activityController().restart().resume();
		}
	}

	/** The camera: a plain grey picture where the app asks for it, else as the thumbnail, handed back as taken. */
	private void takePicture(Intent capture) {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		Uri where = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (where == null) {
			shadowOf(activity()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
			return;
		}
		try (FileOutputStream out = new FileOutputStream(where.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		shadowOf(activity()).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private ActivityController<? extends Activity> activityController() {
		return stack.get(stack.size() - 1);
	}

	/** Taps the view that {@link #find} finds, as a user can: not when it is disabled or hidden. */
	public AppDriver tap(String target) {
		View view = enabled(target);
		ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
		View row = view;
		while (parent != null && !(parent instanceof AdapterView)) {
			row = parent;
			parent = parent.getParent() instanceof ViewGroup ? (ViewGroup) parent.getParent() : null;
		}
		if (parent != null && !view.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else {
			while (!view.isClickable() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			view.performClick();
		}
		return settle(0);
	}

	/** Draws a stroke across the view that {@link #find} finds, as a finger does (e.g. a signature). */
	public AppDriver draw(String target) {
		View view = enabled(target);
		long time = android.os.SystemClock.uptimeMillis();
		float w = view.getWidth(), h = view.getHeight();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(time, time + 10 * i, actions[i], w * (i + 1) / 4, h * (2 + i % 2) / 5, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		return settle(0);
	}

	/** Replaces the text of the field that {@link #find} finds, as a user can: not when it is disabled or hidden. */
	public AppDriver type(String target, String text) {
		((EditText) enabled(target)).setText(text);
		return settle(0);
	}

	/**
	 * Waits up to 15 s, as a user would, for the view to be there, enabled and shown; a list's row below
	 * the fold is scrolled into view.
	 */
	private View enabled(String target) {
		long end = System.currentTimeMillis() + 15000;
		View view = lookup(target);
		// a showing dialog holds the taps: the activity beneath it is reached once it goes
		while (view == null || !view.isEnabled() || !view.isShown() || topDialog() != null && view.getRootView() == activity().getWindow().getDecorView()) {
			if (System.currentTimeMillis() > end) {
				find(target); // "no view" where it never came
				throw new AssertionError("\"" + target + "\" is disabled or hidden; the screen shows:\n" + screen());
			}
			boolean scrolled = view == null && roots().stream().anyMatch(root -> scrollTo(root, target));
			settle(scrolled ? 0 : 100);
			view = lookup(target);
		}
		return view;
	}

	/** Scrolls a shown list to its row (an adapter item or a footer) that shows this text; false where none does. */
	private static boolean scrollTo(View view, String text) {
		if (view instanceof AdapterView && view.isShown()) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (byText(list.getAdapter().getView(i, null, list), text) != null) {
					list.setSelection(i);
					return true;
				}
			}
		} else if (view instanceof ViewGroup && view.isShown()) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (scrollTo(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Answers the outside activity that the app started last (e.g. a picker) with this data URI. */
	public AppDriver pick(String data) {
		shadowOf(activity()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(Uri.parse(data)));
		return settle(0);
	}

	public AppDriver back() {
		Dialog dialog = topDialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			activity().onBackPressed();
		}
		return settle(0);
	}

	/**
	 * The view with this id name, else with exactly this text or hint (a field's, filled or not): in
	 * the popup or dialog on top, else the activity. "outer/inner" looks for inner inside outer.
	 */
	public View find(String target) {
		View view = lookup(target);
		if (view == null) {
			throw new AssertionError("no view \"" + target + "\"; the screen shows:\n" + screen());
		}
		return view;
	}

	private View lookup(String target) {
		for (View root : roots()) {
			View view = root;
			for (String part : target.split("/")) {
				int id = activity().getResources().getIdentifier(part, "id", activity().getPackageName());
				View found = id != 0 ? view.findViewById(id) : null;
				view = found != null ? found : byText(view, part);
				if (view == null) {
					break;
				}
			}
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	private static View byText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
				|| (view instanceof EditText || ((TextView) view).getText().length() == 0) && text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = byText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Dialog topDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (showing(shown.get(i))) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** A dialog is shown until it is dismissed or the activity it belongs to (its owner, else its context's) finishes. */
	private static boolean showing(Dialog dialog) {
		Context context = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity() : dialog.getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return dialog.isShowing() && !(context instanceof Activity && ((Activity) context).isFinishing());
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			roots.add(popup.getContentView().getRootView());
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (showing(shown.get(i))) {
				roots.add(shown.get(i).getWindow().getDecorView());
			}
		}
		roots.add(activity().getWindow().getDecorView());
		return roots;
	}

	/** The texts the screen shows, top window first: fields as [text|hint], one per line. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		for (View root : roots()) {
			texts(root, out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof EditText) {
			EditText field = (EditText) view;
			out.append('[').append(field.getText().length() > 0 ? field.getText() : field.getHint()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The text of the latest toast if one was shown since the last call, else null. */
	public String newToast() {
		boolean shown = ShadowToast.shownToastCount() > toastsSeen;
		toastsSeen = ShadowToast.shownToastCount();
		return shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** Draws the activity and its shown dialogs into a PNG file. */
	public File picture(File file) throws Exception {
		View decor = activity().getWindow().getDecorView();
		endAnimations(decor);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		List<View> roots = roots();
		for (int i = roots.size() - 2; i >= 0; i--) {
			View dialog = roots.get(i);
			canvas.save();
			canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Ends the views' animations (fragment changes), which Robolectric never draws to their end. */
	private static void endAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

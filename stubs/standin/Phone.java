package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in phone, the app's host here: it runs the app under Robolectric as Android would. It
 * launches the manifest's launcher activity, starts each activity that one asks for, puts the
 * system's Bluetooth question to the user, hands results back when an activity finishes, and ends
 * when the app's last activity has finished or its process was killed. It reads one action a line
 * (see the README) and prints the screen after each. The radio and the PC are Radio and PcAuth.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Entry parent;
		boolean resumed;
	}

	private final List<Entry> stack = new ArrayList<>();
	private IntentForResult question = null;
	private Entry asker = null;
	private int toastsSeen = 0;

	/** stubs/phone USER: USER is the name that the PC's user registers. */
	public static void main(String[] args) {
		System.setProperty("phone.user", args.length > 0 ? args[0] : "user");
		Result result = new JUnitCore().run(Phone.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		System.out.print(start(System.getProperty("phone.user", "user"), false));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !stack.isEmpty(); line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.print("> " + line.trim() + "\n" + act(line.trim()));
			}
		}
	}

	/** Switches the phone on with Bluetooth on or off, the PC's program registering user. */
	public String start(String user, boolean bluetoothOn) {
		Radio.setUp(new PcAuth(user), bluetoothOn);
		Context app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null);
		return settle("");
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Carries out one action and returns the screen that follows it. */
	public String act(String line) throws Exception {
		String[] word = line.split("\\s+", 2);
		String arg = word.length > 1 ? word[1] : "";
		Activity a = top();
		if (a == null) {
			return "(the app has ended)\n";
		}
		String note = "";
		switch (word[0]) {
		case "tap":
			View v = a.findViewById(id(arg));
			if (v == null || !v.isShown() || !v.isEnabled()) {
				note = "(no view " + arg + " on screen)\n";
			} else {
				v.performClick();
			}
			break;
		case "zoom":
			ZoomControls zoom = find(a.getWindow().getDecorView(), ZoomControls.class);
			if (zoom == null) {
				note = "(no zoom controls on screen)\n";
			} else {
				zoom.getChildAt(arg.equals("in") ? 1 : 0).performClick();
			}
			break;
		case "menu":
			MenuItem item = menu(a).findItem(id(arg));
			if (item == null) {
				note = "(no menu item " + arg + ")\n";
			} else {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
			break;
		case "pick":
			note = pick(a.getWindow().getDecorView(), arg) ? "" : "(no row shows " + arg + ")\n";
			break;
		case "back":
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "ok":
		case "cancel":
			note = answer(word[0].equals("ok"));
			break;
		case "bluetooth":
			if (arg.equals("on")) {
				BluetoothAdapter.getDefaultAdapter().enable();
			} else {
				BluetoothAdapter.getDefaultAdapter().disable();
			}
			break;
		case "wait":
			Thread.sleep((long) (Double.parseDouble(arg) * 1000));
			break;
		default:
			note = "(unknown action: tap ID, zoom in|out, menu ID, pick TEXT, back, ok, cancel, bluetooth on|off, wait SECONDS)\n";
		}
		return settle(note);
	}

	/** The system's question comes first, then the top activity's open dialog. */
	private String answer(boolean ok) {
		AlertDialog dialog = dialog();
		if (question != null) {
			if (ok) {
				BluetoothAdapter.getDefaultAdapter().enable();
			}
			IntentForResult q = question;
			question = null;
			shadowOf(asker.controller.get()).receiveResult(q.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (dialog != null) {
			dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			return "(nothing to answer)\n";
		}
		return "";
	}

	private AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != top()) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return owner == top() && dialog.isShowing() ? dialog : null;
	}

	private void launch(Intent intent, int requestCode, Entry parent) {
		Entry e = new Entry();
		e.intent = intent;
		e.requestCode = requestCode;
		e.parent = parent;
		// Here the caller is paused and stopped before the new activity is even created; on
		// Android the caller's onStop comes only after the new activity has resumed.
		if (!stack.isEmpty() && stack.get(stack.size() - 1).resumed) {
			stack.get(stack.size() - 1).controller.pause().stop();
			stack.get(stack.size() - 1).resumed = false;
		}
		try {
			// The class is taken from the intent's component, so only explicit intents can be
			// launched here; Android also resolves implicit intents through intent filters.
			e.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).create();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		stack.add(e);
		if (!e.controller.get().isFinishing()) {
			e.controller.start().postCreate(null).resume().visible();
			e.resumed = true;
		}
	}

	private void finish(Entry done) {
		stack.remove(done);
		// Here the finished activity is stopped and destroyed and the parent gets its result
		// before the parent restarts. On Android the parent's onRestart, onStart, onActivityResult
		// and onResume all come before the finished activity's onStop and onDestroy.
		if (done.resumed) {
			done.controller.pause().stop();
		}
		done.controller.destroy();
		if (done.requestCode >= 0 && stack.contains(done.parent)) {
			shadowOf(done.parent.controller.get()).receiveResult(done.intent,
					shadowOf(done.controller.get()).getResultCode(), shadowOf(done.controller.get()).getResultIntent());
		}
		Entry next = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (next != null && !next.resumed && !next.controller.get().isFinishing()) {
			next.controller.restart().resume();
			next.resumed = true;
		}
	}

	/** Runs the main looper and the app's Bluetooth threads until the app is at rest. */
	private String settle(String note) {
		long deadline = System.currentTimeMillis() + 60000;
		while (!stack.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowProcess.wasKilled(Process.myPid())) {
				stack.clear();
				break;
			}
			IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			Entry done = stack.stream().filter(e -> e.controller.get().isFinishing()).findFirst().orElse(null);
			if (next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.intent.getAction())) {
				question = next;
				asker = stack.get(stack.size() - 1);
			} else if (next != null) {
				launch(next.intent, next.requestCode, stack.get(stack.size() - 1));
			} else if (done != null) {
				note += "(" + done.controller.get().getClass().getSimpleName() + " finished)\n";
				finish(done);
			} else if (Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.isAlive() && t.getClass().getName().startsWith("com.brameto."))) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			} else if (shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
		}
		return note + screen();
	}

	private String screen() {
		StringBuilder out = new StringBuilder();
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"))
					.append('\n');
		}
		Activity a = top();
		if (a == null) {
			return out.append("(the app has ended)\n").toString();
		}
		out.append("== ").append(a.getClass().getSimpleName()).append(": ").append(a.getTitle())
				.append(BluetoothAdapter.getDefaultAdapter().isEnabled() ? "   (bluetooth on)\n" : "   (bluetooth off)\n");
		walk(a.getWindow().getDecorView(), out, new float[] { 0 });
		StringBuilder items = new StringBuilder();
		RoboMenu m = menu(a);
		for (int i = 0; i < m.size(); i++) {
			items.append(name(m.getItem(i).getItemId())).append('=').append(m.getItem(i).getTitle());
		}
		if (items.length() > 0) {
			out.append("menu:").append(items).append('\n');
		}
		AlertDialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" [ok: ")
					.append(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()).append("] [cancel: ")
					.append(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText()).append("]\n");
		}
		if (question != null) {
			out.append("system: an app wants to turn Bluetooth on [ok: allow] [cancel: deny]\n");
		}
		return out.toString();
	}

	private void walk(View v, StringBuilder out, float[] textSize) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ZoomControls) {
			out.append("  [zoom out] [zoom in] text size ").append(Math.round(textSize[0])).append("sp\n");
		} else if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			out.append("  list").append(name(v.getId())).append(":\n");
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append("    | ").append(String.valueOf(list.getItemAtPosition(i)).replace('\n', ' ')).append('\n');
			}
		} else if (v instanceof CheckBox) {
			CheckBox box = (CheckBox) v;
			out.append(box.isChecked() ? "  [x] " : "  [ ] ").append(box.getText()).append(name(v.getId())).append('\n');
		} else if (v instanceof Button) {
			out.append("  [").append(((Button) v).getText()).append("]").append(name(v.getId())).append('\n');
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			TextView text = (TextView) v;
			textSize[0] = text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity;
			out.append("  ").append(text.getText().toString().replace("\n", "\n  ")).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				walk(((ViewGroup) v).getChildAt(i), out, textSize);
			}
		}
	}

	private boolean pick(View v, String text) {
		if (v instanceof AdapterView && v.isShown()) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
					list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
					return true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (pick(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static RoboMenu menu(Activity a) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	private static int id(String name) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** " #name" for the app's own ids, "" for others. */
	private static String name(int id) {
		Context app = RuntimeEnvironment.getApplication();
		if (id == View.NO_ID || (id >>> 24) != 0x7f) {
			return "";
		}
		return " #" + app.getResources().getResourceEntryName(id);
	}
}

/*
 * Each test runs the app against PcAuth through Radio. Some tests replace Radio.pc with a scripted
 * PcAuth that cuts the link short or holds it open, and one sets it to null so that no PC answers.
 * Outcomes are read from the rows of StateActivity's list, its title, the stored CUser and
 * MyRemoteDevice records, and whether Bluetooth is on.
 */
package com.brameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalledor.info.JalleDorInfo;
import com.user.CUser;
import com.velraria.MyRemoteDevice;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.PcAuth;
import standin.Phone;
import standin.Radio;

/** Register, log on, change password and retry, against the stand-in of the PC's program. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
	private final Phone phone = new Phone();

	/**
	 * Starts with Bluetooth off, so ok answers the system request to turn it on, and pick chooses
	 * the PC's row in the device list; the helper ends on StateActivity.
	 */
	private void register() throws Exception {
		phone.start("alice", false);
		phone.act("tap main_button");
		phone.act("ok");
		phone.act("pick MY-PC");
	}

	/**
	 * Joins every row of list R.id.in, each followed by a newline, so a check can find a message
	 * anywhere in the log.
	 */
	private static String rows(Activity state) {
		StringBuilder rows = new StringBuilder();
		ListView list = state.findViewById(R.id.in);
		for (int i = 0; i < list.getCount(); i++) {
			rows.append(list.getItemAtPosition(i)).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void registerStoresUserAndDevice() throws Exception {
		register();
		Activity state = phone.top();
		assertTrue(state instanceof StateActivity);
		assertTrue(rows(state).contains("注册成功。欢迎,alice"));
		assertEquals(state.getString(R.string.title_connect_closed) + Radio.pcName, AppTest.text(state, R.id.title_right_text));
		assertEquals(Radio.pcAddress, new MyRemoteDevice(state).Load());
		phone.act("back");
		assertEquals(state.getString(R.string.yesReg) + "alice", AppTest.text(phone.top(), R.id.main_view));
	}

	@Test
	public void registerLinkLostMidKeyStoresNothing() throws Exception {
		phone.start("alice", true);
		// Reads the request byte and sends message type 3, the type PcAuth sends before the key
		// text. It then sends text that stops inside <N>, without "@end", and returns so the link
		// ends; the phone must report the break and store no user.
		Radio.pc = new PcAuth("alice") {
			@Override
			public void serve(InputStream in, OutputStream out, String phone) {
				try {
					in.read();
					DataOutputStream dout = new DataOutputStream(out);
					dout.writeInt(3);
					dout.write("<U>alice</U><N>c0ffee".getBytes());
					dout.flush();
				} catch (IOException e) {
				}
			}
		};
		phone.act("tap main_button");
		phone.act("pick MY-PC");
		Activity state = phone.top();
		assertTrue(rows(state).contains("连接被中断"));
		assertFalse(new CUser(state).exist());
	}

	@Test
	public void returningToStateScreenClosesEarlierLink() throws Exception {
		phone.start("alice", true);
		// Each serve call releases asked after reading its first byte, then reads until the phone
		// closes the link and releases closed; the waits below use timeouts because the link runs
		// on other threads.
		Semaphore asked = new Semaphore(0);
		Semaphore closed = new Semaphore(0);
		Radio.pc = new PcAuth("alice") {
			@Override
			public void serve(InputStream in, OutputStream out, String phone) {
				try {
					in.read();
					asked.release();
					while (in.read() >= 0) {
					}
					out.close();
				} catch (IOException e) {
				}
				closed.release();
			}
		};
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StateActivity.class)
				.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, Radio.pcAddress).putExtra(StateActivity.TYPE, StateActivity.TYPE_REGISTER);
		ActivityController<StateActivity> state = Robolectric.buildActivity(StateActivity.class, intent).setup();
		assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
		// Stopping and restarting the screen must open a second link, releasing asked again, and
		// must also close the first link, releasing closed.
		state.pause().stop().restart().resume();
		assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
		assertTrue(closed.tryAcquire(10, TimeUnit.SECONDS));
		state.pause().stop().destroy();
	}

	@Test
	public void bluetoothRefusedStopsRegistering() throws Exception {
		phone.start("alice", false);
		phone.act("tap main_button");
		phone.act("cancel");
		assertTrue(phone.top() instanceof MTLogon);
		assertEquals(phone.top().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logonAcceptedAppliesSettings() throws Exception {
		register();
		phone.act("back");
		phone.act("tap main_button");
		// With default settings, a logon ends on MTLogon with Bluetooth turned off. After
		// <BTC>false</BTC><LGE>true</LGE> is saved, ok must allow Bluetooth again, and the app
		// then ends with Bluetooth left on.
		assertTrue(phone.top() instanceof MTLogon);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		new JalleDorInfo(phone.top()).Save("<BTC>false</BTC><LGE>true</LGE>");
		phone.act("tap main_button");
		phone.act("ok");
		assertNull(phone.top());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void logonRefusedWhenKeyNoLongerMatches() throws Exception {
		register();
		phone.act("back");
		CUser user = new CUser(phone.top());
		String content = user.LoadStr();
		// Replacing the stored PRV with 3 breaks the check against the PRV^E the PC saved at
		// registration, so the PC answers false; the pattern matches the lowercase hex that PcAuth
		// writes.
		user.Save(content.replaceAll("<PRV>[0-9a-f]+</PRV>", "<PRV>3</PRV>"));
		phone.act("tap main_button");
		Activity state = phone.top();
		assertTrue(state instanceof StateActivity);
		assertTrue(rows(state).contains("认证失败，断开连接"));
	}

	@Test
	public void changePasswordStoresNewKey() throws Exception {
		phone.start("alice", true);
		phone.act("menu chgpwd");
		assertTrue(phone.top() instanceof MTLogon);
		assertEquals("尚未注册，请先注册!", ShadowToast.getTextOfLatestToast());

		register();
		phone.act("back");
		String before = new CUser(phone.top()).LoadStr();
		phone.act("menu chgpwd");
		// A password change makes PcAuth send a new N, PRV and salt for the same name, so the
		// stored record changes; a logon with it then succeeds and turns Bluetooth off as before.
		assertTrue(rows(phone.top()).contains("修改信息成功。欢迎,alice"));
		phone.act("back");
		String after = new CUser(phone.top()).LoadStr();
		assertNotEquals(before, after);
		assertTrue(after.startsWith("<U>alice</U><N>"));
		phone.act("tap main_button");
		assertTrue(phone.top() instanceof MTLogon);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void failedConnectOffersRetry() throws Exception {
		phone.start("alice", true);
		// With no PC the connect fails, the title shows the unable-to-connect text followed by the
		// PC's name, and the retry button appears.
		Radio.pc = null;
		phone.act("tap main_button");
		phone.act("pick MY-PC");
		Activity state = phone.top();
		assertEquals(state.getString(R.string.title_unable_to_connected) + Radio.pcName, AppTest.text(state, R.id.title_right_text));
		assertEquals(View.VISIBLE, state.findViewById(R.id.retryButton).getVisibility());

		Radio.pc = new PcAuth("alice");
		// The retry reuses the same StateActivity and hides the button; now that a PC answers, it
		// completes the registration.
		phone.act("tap retryButton");
		assertEquals(View.GONE, state.findViewById(R.id.retryButton).getVisibility());
		assertTrue(new CUser(state).exist());
	}
}

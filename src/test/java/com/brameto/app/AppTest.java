/*
 * Each test drives a fresh Phone through text actions and then checks the top activity, its view
 * texts and the latest toast. Records saved with CUser and MyRemoteDevice change what MTLogon
 * shows on the next start, and ShadowBluetoothAdapter settings change which Bluetooth devices and
 * support the app finds.
 */
package com.brameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalledor.info.JalleDorInfo;
import com.user.CUser;
import com.velraria.MyRemoteDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;
import standin.Radio;

/** The main screen, the device list, settings, help, about and exit, run on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Phone phone = new Phone();

	/**
	 * Shared with FlowTest; the view under id must be a TextView or a subclass such as Button, or
	 * the cast fails.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsWhetherRegistered() {
		phone.start("alice", true);
		Activity main = phone.top();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.copyInfo)));
		assertEquals(main.getString(R.string.noReg), text(main, R.id.main_view));
		assertEquals(main.getString(R.string.register), text(main, R.id.button_text));

		// The record uses the same tags PcAuth sends after registering; with it and a saved PC
		// address, a new start shows the <U> name and offers logon.
		new CUser(main).Save("<U>bob</U><N>b</N><E>3</E><PRV>2</PRV><S>1f</S>");
		new MyRemoteDevice(main).Save(Radio.pcAddress);
		Phone again = new Phone();
		again.start("alice", true);
		assertEquals(main.getString(R.string.yesReg) + "bob", text(again.top(), R.id.main_view));
		assertEquals(main.getString(R.string.logon), text(again.top(), R.id.button_text));
	}

	@Test
	public void startWithoutBluetoothFinishes() {
		// With Bluetooth reported unsupported, MTLogon must finish during create and show exactly
		// this toast.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MTLogon main = Robolectric.buildActivity(MTLogon.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceListPicksPairedOrScannedDevice() throws Exception {
		phone.start("alice", true);
		phone.act("tap main_button");
		Activity list = phone.top();
		assertTrue(list instanceof DeviceListActivity);
		// Phone prints each list row as "| " plus the row text with its newline turned into a
		// space, so this matches the scanned device's row; once act has settled, the finished
		// broadcast has reset the title.
		assertTrue(phone.act("tap button_scan").contains("| HEADSET " + Radio.otherAddress));
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		phone.act("back");
		assertTrue(phone.top() instanceof MTLogon);

		phone.act("tap main_button");
		// Clicked directly instead of through act, so nothing settles afterwards and the title
		// still reads scanning.
		phone.top().findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), phone.top().getTitle());
		phone.act("pick " + Radio.pcAddress);
		assertTrue(phone.top() instanceof StateActivity);
		assertEquals(Radio.pcAddress, phone.top().getIntent().getStringExtra(StateActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void rowWithoutAddressIsNoDevice() throws Exception {
		phone.start("alice", true);
		// Set before the list opens, since DeviceListActivity reads bonded devices only in
		// onCreate; the only row is then none_found, which yields an empty address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		phone.act("tap main_button");
		phone.act("pick " + phone.top().getString(R.string.none_found));
		assertTrue(phone.top() instanceof MTLogon);
		assertEquals(phone.top().getString(R.string.no_devices_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsAreRefusedUntilRegisteredThenSaved() throws Exception {
		phone.start("alice", true);
		phone.act("menu logonSetting");
		assertTrue(phone.top() instanceof MTLogon);
		assertEquals("尚未注册，请先注册!", ShadowToast.getTextOfLatestToast());

		new CUser(phone.top()).Save("<U>bob</U><N>b</N><E>3</E><PRV>2</PRV><S>1f</S>");
		new MyRemoteDevice(phone.top()).Save(Radio.pcAddress);
		phone.act("menu help");
		phone.act("back");
		phone.act("menu logonSetting");
		Activity settings = phone.top();
		// On first opening, settings show btCtrl checked and lgsExit unchecked; the taps below
		// flip both, lgsOK saves them, and JalleDorInfo reads them back as the strings "false" and
		// "true".
		assertTrue(((CheckBox) settings.findViewById(R.id.btCtrl)).isChecked());
		assertTrue(!((CheckBox) settings.findViewById(R.id.lgsExit)).isChecked());
		phone.act("tap btCtrl");
		phone.act("tap lgsExit");
		phone.act("menu lgsOK");
		assertEquals("已保存认证设置", ShadowToast.getTextOfLatestToast());
		phone.act("menu lgsback");
		assertTrue(phone.top() instanceof MTLogon);

		JalleDorInfo info = new JalleDorInfo(phone.top());
		info.LoadInfo();
		assertEquals("false", info.btCtrl);
		assertEquals("true", info.lgsExit);
	}

	@Test
	public void helpAndAboutZoomWithFloorOf16() throws Exception {
		phone.start("alice", true);
		for (String screen : new String[] { "help", "copyright" }) {
			phone.act("menu " + screen);
			Activity a = phone.top();
			TextView content = a.findViewById(a instanceof HelpActivity ? R.id.helptext : R.id.cprtv);
			assertEquals(a.getString(a instanceof HelpActivity ? R.string.help_detail : R.string.about), content.getText().toString());
			phone.act("zoom in");
			phone.act("zoom in");
			// Sizes are divided by scaledDensity to compare in sp: two zoom-ins must give 20, and
			// three zoom-outs must then give 16, which the test name calls a floor.
			assertEquals(20f, content.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.01);
			for (int i = 0; i < 3; i++) {
				phone.act("zoom out");
			}
			assertEquals(16f, content.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.01);
			phone.act("menu cprback");
			assertTrue(phone.top() instanceof MTLogon);
		}
	}

	@Test
	public void exitAsksFirst() throws Exception {
		phone.start("alice", true);
		// Back on the main screen only opens the confirm dialog, and cancel keeps MTLogon; the
		// exit menu followed by ok ends the app, leaving no top activity.
		assertTrue(phone.act("back").contains("dialog: 确定退出程序吗？"));
		phone.act("cancel");
		assertTrue(phone.top() instanceof MTLogon);
		phone.act("menu exit");
		phone.act("ok");
		assertNull(phone.top());
	}
}

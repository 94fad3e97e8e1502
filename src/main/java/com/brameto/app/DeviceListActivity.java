/*
 * Lets the user pick a Bluetooth device from two lists sharing one click listener: bonded devices,
 * filled once in onCreate, and devices found by a scan that the scan button starts. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, appends each found device and
 * restores the title when the scan ends. The default adapter and both list adapters are shared by
 * every handler.
 */
package com.brameto.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * Picks the PC: paired devices in one list, devices found by a scan in the other. A tapped row
 * returns its address in EXTRA_DEVICE_ADDRESS; back cancels.
 */
public class DeviceListActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter = null;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mScanedDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);
		// The result defaults to canceled, so leaving without tapping a row reports
		// RESULT_CANCELED; only the click listener replaces it.
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
			}
		});

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mScanedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = findViewById(R.id.devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView scanedListView = findViewById(R.id.scaned_devices);
		scanedListView.setAdapter(mScanedDevicesArrayAdapter);
		scanedListView.setOnItemClickListener(mDeviceClickListener);

		// One receiver handles both actions and stays registered for the activity's lifetime.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			// Rows are name, newline, address, the format the click listener parses.
			mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		// With no bonded devices, a placeholder row keeps the list from being empty; tapping it
		// still finishes with RESULT_OK.
		if (mPairedDevicesArrayAdapter.getCount() == 0) {
			mPairedDevicesArrayAdapter.add(getString(R.string.none_found));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any scan started by doDiscovery before the receiver for its results is removed.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	/*
	 * 扫描附近的蓝牙设备
	 */
	private void doDiscovery() {
		setTitle(R.string.scanning);
		// Rows from an earlier scan are dropped, and a running scan is cancelled so startDiscovery
		// begins a fresh one.
		mScanedDevicesArrayAdapter.clear();
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Cancels any running scan, whichever list was tapped.
			mBtAdapter.cancelDiscovery();
			// 每行为“名称\n地址”；没有地址的行返回空地址
			String info = (String) av.getItemAtPosition(position);
			// For "PC\nAA:BB:CC:DD:EE:FF" this yields "AA:BB:CC:DD:EE:FF"; taking text after the
			// last newline keeps a name containing a newline from corrupting the address.
			String address = info.indexOf('\n') < 0 ? "" : info.substring(info.lastIndexOf('\n') + 1);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Each ACTION_FOUND adds a row, so a device reported twice appears twice.
				mScanedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// The placeholder is added only when a finished scan found nothing.
				if (mScanedDevicesArrayAdapter.getCount() == 0) {
					mScanedDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}

/*
 * Shows the progress of one Bluetooth session with a remote device in one of three modes
 * (register, change password, logon), chosen by the launching intent's type extra. onStart builds
 * a BluetoothConnect for the device address passed in and starts connecting. The worker side
 * reports back only through mHandler, whose messages update the right-hand title, append lines to
 * the state list and, in logon mode, carry the verification result. The activity finishes itself
 * on a successful logon, or when the user presses back or home, and returns a result built from
 * the flags the handler has set.
 */
package com.brameto.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.MyRemoteDevice;
import com.brameto.bt.BluetoothConnect;

public class StateActivity extends Activity {
	/**
	 * Key of the intent extra that holds the remote device's hardware address; onStart passes its
	 * value to BluetoothAdapter.getRemoteDevice.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	
	// Message types sent from the BluetoothConnect Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_NAME = 2;
	public static final int MESSAGE_TOAST = 3;
	/**
	 * Values of msg.what that mHandler switches on; ConnectedThread posts ADD_STATE, STATE_CHANGE
	 * and LOGON_RESULT.
	 */
	public static final int MESSAGE_ADD_STATE = 4;
	public static final int MESSAGE_LOGON_RESULT = 5;

	/**
	 * Mode codes read from the TYPE extra; they match ConnectedThread's TYPE_ constants number for
	 * number and are passed on to BluetoothConnect unchanged.
	 */
	public final static int TYPE_REGISTER = 0;
	public final static int TYPE_CHANGEPASSWORD = 1;
	public final static int TYPE_LOGON = 2;

	// Key names received from the BluetoothConnect Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final String ADD_STATE = "add_state";
	public static final String LOGON_RESULT = "logon_result";
	public static final String TYPE = "type";

	// Layout Views
	private TextView mTitle = null;

	private Button mRetryButton = null;

	private ArrayAdapter<String> mStateArrayAdapter;
	private ListView mStateView;

	private String mConnectedDeviceName = null;

	private BluetoothConnect mBtService = null;

	private boolean orBtConnect = true;
	/**
	 * Set only when state 6 (connection closed) arrives; onKeyDown returns RESULT_OK only when it
	 * is true.
	 */
	private boolean orStateClose = false;
	/**
	 * Last verification outcome from a MESSAGE_LOGON_RESULT; it stays false until one arrives.
	 */
	private boolean m_verifyRet = false;

	private int type;
	private String address;
	
	BluetoothDevice device = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.state);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.state_title);

		mTitle = findViewById(R.id.title_left_text);
		Intent intent = getIntent();
		address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		// A missing TYPE extra defaults to change-password mode.
		type = intent.getIntExtra(TYPE, TYPE_CHANGEPASSWORD);

		if (type == TYPE_REGISTER) {
			mTitle.setText(R.string.register);
			
			// In register mode the device address is handed to MyRemoteDevice.Save before any
			// connection attempt.
			MyRemoteDevice rd = new MyRemoteDevice(StateActivity.this); 
			rd.Save(address);
		} 
		else if (type == TYPE_CHANGEPASSWORD) {
			mTitle.setText(R.string.chgpwd);
		}
		else if (type == TYPE_LOGON){
			mTitle.setText(R.string.logon);
		}
		// Rebinding mTitle leaves the mode label in the left title, so every later handler update
		// writes to the right title.
		mTitle = findViewById(R.id.title_right_text);

		mStateArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		mStateView = findViewById(R.id.in);
		mStateView.setAdapter(mStateArrayAdapter);

		mRetryButton = findViewById(R.id.retryButton);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry hides itself and clears the log, then reconnects to the device resolved in
				// onStart; the button is shown again only on STATE_FAILED.
				v.setVisibility(View.INVISIBLE);
				mStateArrayAdapter.clear();
				if (mBtService != null) {
					mBtService.connect(device);
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		device = mBluetoothAdapter.getRemoteDevice(address);	
		mConnectedDeviceName = device.getName();
		
		// Stopping the previous service before replacing it leaves a single connection when
		// onStart runs again after onStop.
		if (mBtService != null)
			mBtService.stop();
		mBtService = new BluetoothConnect(this, mHandler, type);

		mBtService.connect(device);
	}

	public void onDestroy() {
		super.onDestroy();
		if (mBtService != null)
			mBtService.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// Only the first event of a held key is handled, so key repeats don't set the result or
		// finish a second time.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& (event.getRepeatCount() == 0)) {

			Intent intent = new Intent();
			if (type == TYPE_LOGON)
				intent.putExtra(LOGON_RESULT, m_verifyRet);
			// RESULT_OK only if the thread reported a closed connection; a failed or lost
			// connection, or leaving early, returns MTLogon.RESULT_FAILED.
			if (orStateClose) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				setResult(MTLogon.RESULT_FAILED, intent);
			}
			this.finish();
			bRet = true;
		} else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}

	/**
	 * The handler is created on the UI thread, so handleMessage runs there even though
	 * ConnectedThread sends from its worker thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(), "Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();

				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothConnect.STATE_CONNECTED:
					orBtConnect = true;
					mTitle.setText(R.string.title_connected_to);
					mTitle.append(mConnectedDeviceName);

					mStateArrayAdapter.clear();
					mRetryButton.setVisibility(View.GONE);

					Toast.makeText(getApplicationContext(), "连接上 " + mConnectedDeviceName,
							Toast.LENGTH_SHORT).show();

					break;
				case BluetoothConnect.STATE_CONNECTING:
					orBtConnect = true;
					mTitle.setText(R.string.title_connecting);
					break;
				case BluetoothConnect.STATE_FAILED:
					orBtConnect = false;
					mTitle.setText(R.string.title_unable_to_connected);
					mTitle.append(mConnectedDeviceName);
					mRetryButton.setVisibility(View.VISIBLE);

					break;
				// 5 and 6 are the raw states that ConnectedThread sends from connectionLost and
				// close.
				case 5: // connection lost
					orBtConnect = false;
					mTitle.setText(R.string.title_not_connected);
					mTitle.append(mConnectedDeviceName);
					break;
				case 6: // connection closed
					orBtConnect = false;
					orStateClose = true;
					mTitle.setText(R.string.title_connect_closed);
					mTitle.append(mConnectedDeviceName);
					break;
				case BluetoothConnect.STATE_NONE:
					orBtConnect = false;
					mTitle.setText(R.string.title_not_connected);
					mTitle.append(mConnectedDeviceName);
					break;
				}
				break;

			case MESSAGE_ADD_STATE:
				mStateArrayAdapter.add(msg.getData().getString(ADD_STATE));
				break;

			// A true result finishes at once with RESULT_OK. On false the activity stays open;
			// close() posts state 6 before this message, so orStateClose is already true and a
			// later back press also returns RESULT_OK, with the extra carrying false.
			case MESSAGE_LOGON_RESULT:
				orBtConnect = false;
				m_verifyRet = msg.getData().getBoolean(LOGON_RESULT);
				if (m_verifyRet) {
					Intent intent = new Intent();
					intent.putExtra(LOGON_RESULT, m_verifyRet);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			}
		}
	};
}

/*
 * connect cancels any earlier threads and starts a ConnectThread. When that thread's blocking
 * socket connect succeeds, it calls connected, which posts the device name and state 3 and then
 * starts a ConnectedThread with the same handler and type; a failure posts state 4 instead.
 * connect, connected and stop are synchronized on this object, and the outer cancel, called only
 * from connect and stop, clears both thread fields inside that lock.
 */
package com.brameto.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brameto.app.StateActivity;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the RFCOMM link to the PC off the main thread and hands the socket to ConnectedThread.
 * States go to StateActivity's handler: 0 not connected, 2 connecting, 3 connected, 4 failed.
 */
public class BluetoothConnect {
	// 串口服务 UUID
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_FAILED = 4;

	private final Context mContext;
	private final Handler mHandler;
	/**
	 * Not read here; passed unchanged to each ConnectedThread.
	 */
	private final int type;

	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothConnect(Context context, Handler handler, int type) {
		mContext = context;
		mHandler = handler;
		this.type = type;
	}

	private void setState(int state) {
		// arg1 carries the state; arg2 is always -1.
		mHandler.obtainMessage(StateActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/*
	 * 连接设备：先结束正在进行的连接
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancel();
		mConnectThread = new ConnectThread(device);
		// Posted before the thread starts, so the handler sees CONNECTING ahead of the CONNECTED
		// or FAILED that the thread posts later.
		setState(STATE_CONNECTING);
		mConnectThread.start();
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// Drops the finished ConnectThread without closing its socket, which is handed on to the
		// ConnectedThread below.
		mConnectThread = null;
		Message msg = mHandler.obtainMessage(StateActivity.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(StateActivity.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);

		mConnectedThread = new ConnectedThread(mContext, type, socket, mHandler);
		mConnectedThread.start();
	}

	public synchronized void stop() {
		cancel();
		setState(STATE_NONE);
	}

	private void cancel() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancle();
			mConnectedThread = null;
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket = null;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
				mSocket.connect();
			} catch (IOException e) {
				// This is ConnectThread's own cancel, which closes its half-open socket, not the
				// outer one; connected is then never called for this attempt.
				cancel();
				setState(STATE_FAILED);
				return;
			}
			connected(mSocket, mDevice);
		}

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}

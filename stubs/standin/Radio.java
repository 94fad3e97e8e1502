package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the phone's Bluetooth radio under Robolectric, which has none: the phone's adapter
 * and address, the user's PC paired under a name, one more device in range, a scan that finds
 * them, and RFCOMM links. A link to the PC reaches its authentication program (PcAuth) when one
 * runs there; a link to any other device fails to connect. Its shadows are named in
 * robolectric.properties.
 */
public final class Radio {
	/** Settings: the phone's own address, the PC and the other device in range. */
	public static String phoneAddress = "00:11:22:33:44:55";
	public static String pcAddress = "00:1A:7D:DA:71:13";
	public static String pcName = "MY-PC";
	public static String otherAddress = "00:0D:18:A1:B2:C3";
	public static String otherName = "HEADSET";

	/** The program that runs on the PC, or null when none runs there. */
	public static PcAuth pc = null;

	private Radio() {
	}

	/** Lays out the radio: the adapter on or off, the PC paired and PcAuth running on it. */
	public static void setUp(PcAuth pcAuth, boolean on) {
		pc = pcAuth;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter radio = Shadow.extract(adapter);
		radio.setAddress(phoneAddress);
		radio.setEnabled(on);
		BluetoothDevice pcDevice = adapter.getRemoteDevice(pcAddress);
		((ShadowBluetoothDevice) Shadow.extract(pcDevice)).setName(pcName);
		((ShadowBluetoothDevice) Shadow.extract(adapter.getRemoteDevice(otherAddress))).setName(otherName);
		radio.setBondedDevices(Collections.singleton(pcDevice));
	}

	/** A scan finds the PC and the other device, then ends, each told by a broadcast. */
	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			new Handler(Looper.getMainLooper()).post(() -> {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				for (String address : new String[] { pcAddress, otherAddress }) {
					BluetoothDevice device = adapter.getRemoteDevice(address);
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
							.putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
				}
				cancelDiscovery();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			});
			return true;
		}
	}

	/** A new socket per call: joined to PcAuth for the PC, refusing to connect elsewhere. */
	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ShadowBluetoothSocket link = Shadow.extract(socket);
			PcAuth program = pc;
			if (program != null && realDevice.getAddress().equals(pcAddress)) {
				Thread pcSide = new Thread(() -> program.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(),
						phoneAddress));
				pcSide.setDaemon(true);
				pcSide.start();
			} else {
				socket.close();
			}
			return socket;
		}
	}
}

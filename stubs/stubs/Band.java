/*
 * Stand-in for the wristband under Robolectric's Bluetooth shadows, not a real device. It shows
 * in a running LE scan, takes the GATT connection to its address, reassembles the 20-byte writes
 * into frames, keeps them, and answers each frame with a notification, posted on the main looper
 * as a radio would deliver it later.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.selnorex.pedometer.service.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Band {
	public final String name;
	public final String address;
	/** D/N, 20 ASCII chars. */
	public String serial = "L11A0000000000012345";
	/** 20 ASCII chars; "1504L11" marks the newer model. */
	public String hardware = "1504L11-HW-V16-00001";
	public int fwMajor = 2, fwMinor = 4;
	public int battery = 80;
	public int steps = 3500, calories = 120, energy = 2100, goal = 7000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<byte[]> received = new ArrayList<>();
	private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private boolean refuseNext;

	public Band(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/** Bluetooth on, and the band reachable at its address. */
	public void inRange(Context context) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Hands the band to every LE scan that is running. */
	public void advertise() {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		byte[] record = new byte[5 + n.length];
		record[0] = 2;
		record[1] = ScanRecord.DATA_TYPE_FLAGS;
		record[2] = 0x06;
		record[3] = (byte) (n.length + 1);
		record[4] = ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE;
		System.arraycopy(n, 0, record, 5, n.length);
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record);
		}
	}

	/** The next acknowledgement carries status 01. */
	public void refuseNext() {
		refuseNext = true;
	}

	public List<byte[]> received() {
		return received;
	}

	public byte[] lastFrame(int cmd) {
		for (int i = received.size() - 1; i >= 0; i--) {
			byte[] f = received.get(i);
			if (f.length > 2 && (f[2] & 0xFF) == cmd) {
				return f;
			}
		}
		return null;
	}

	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_PEDOMETER_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.UUID_PEDOMETER_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_PEDOMETER_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), notify));
		partial.reset();
		handler.post(() -> shadow.notifyConnection(address));
	}

	/** Sits between the phone's GATT and the app's callback to see what the app writes. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGatt gatt;
		private final BluetoothGattCallback app;
		private final BluetoothGattCharacteristic notify;
		private boolean notifying;

		Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			app.onDescriptorWrite(g, descriptor, status);
		}

		/**
		 * A write shorter than 20 bytes ends a frame, and so does a 20-byte write ending in 8F
		 * with nothing before it; longer frames come as 20-byte writes and a shorter last one.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] part = characteristic.getValue();
			partial.write(part, 0, part.length);
			if (part.length < 20 || (partial.size() == 20 && part[19] == (byte) 0x8F)) {
				byte[] frame = partial.toByteArray();
				partial.reset();
				received.add(frame);
				answer(frame);
			}
			app.onCharacteristicWrite(g, characteristic, status);
		}

		private void answer(byte[] f) {
			if (f.length < 5 || f[0] != 0x6E) {
				return;
			}
			int cmd = f[2] & 0xFF;
			if (cmd == 0x03 && f[3] == 0x03) {
				send(new byte[] { 0x6E, 0x01, 0x09, (byte) fwMajor, (byte) fwMinor, (byte) 0x8F });
			} else if (cmd == 0x03 && f[3] == 0x02) {
				send(text(0x08, hardware));
			} else if (cmd == 0x04) {
				send(text(0x04, serial));
			} else if (cmd == 0x0F) {
				send(new byte[] { 0x6E, 0x01, 0x00, (byte) (battery / 5), (byte) 0x8F });
				byte[] t = new byte[20];
				t[0] = 0x6E;
				t[1] = 0x01;
				t[2] = 0x0F;
				put(t, 3, energy);
				put(t, 7, calories);
				put(t, 11, steps);
				put(t, 15, goal);
				t[19] = (byte) 0x8F;
				send(t);
			} else {
				send(new byte[] { 0x6E, 0x01, 0x01, (byte) cmd, (byte) (refuseNext ? 1 : 0), (byte) 0x8F });
				refuseNext = false;
			}
		}

		private void send(byte[] value) {
			handler.post(() -> {
				if (!notifying || shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected()) {
					return;
				}
				notify.setValue(value);
				app.onCharacteristicChanged(gatt, notify, value);
			});
		}
	}

	private static byte[] text(int cmd, String s) {
		byte[] f = new byte[24];
		f[0] = 0x6E;
		f[1] = 0x01;
		f[2] = (byte) cmd;
		System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, f, 3, 20);
		f[23] = (byte) 0x8F;
		return f;
	}

	private static void put(byte[] f, int at, int v) {
		for (int i = 0; i < 4; i++) {
			f[at + i] = (byte) (v >> (8 * i));
		}
	}
}

package com.talvovex.carebell;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the wetness sensor, a BLE device, on Robolectric's Bluetooth shadows. While in range
 * it advertises every second to whoever scans, accepts GATT connections and offers the Nordic UART
 * service. It answers each 5-byte frame the app writes to RX (init: 0x84, power off: 0x85, then it
 * is off) on TX, and can report a detection (0x82) or its battery (0x83) and leave the range. Like a
 * real device it answers after the app's call has returned, on the main looper.
 */
public class SensorDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public final BluetoothDevice device;
	public int battery = 100;
	/** The data byte of the last init frame, -1 before one. */
	public int sensitivity = -1;
	/** The command byte of each frame the app wrote, in order. */
	public final ArrayList<Integer> received = new ArrayList<Integer>();
	private boolean on = true;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Link> links = new ArrayList<Link>();

	public SensorDevice(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		handler.post(advertise);
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (on) {
				for (BluetoothAdapter.LeScanCallback scan :
						new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
					scan.onLeScan(device, -60, new byte[0]);
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		Link link = new Link(gatt);
		links.add(link);
		if (on)
			gatt.connect();
	}

	public boolean isConnected() {
		for (Link link : links)
			if (link.shadow.isConnected())
				return true;
		return false;
	}

	public void detect() {
		send(frame(0x82));
	}

	public void reportBattery(int level) {
		battery = level;
		send(frame(0x83));
	}

	/** Goes out of range (or off): open links drop and it no longer advertises. */
	public void leave() {
		on = false;
		for (Link link : links)
			if (link.shadow.isConnected() && !link.shadow.isClosed())
				link.gatt.disconnect();
	}

	public void comeBack() {
		on = true;
	}

	private byte[] frame(int command) {
		return new byte[]{(byte) 0xAA, (byte) command, (byte) battery, 0x00, 0x55};
	}

	/** Notifies raw bytes on TX of each open link. */
	public void send(byte[] packet) {
		for (Link link : links)
			link.notify(packet);
	}

	/** One GATT connection: the app's callback, reached through the main looper. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final ShadowBluetoothGatt shadow;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic tx;
		boolean notifying = false;

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			shadow = shadowOf(gatt);
			app = shadow.getGattCallback();
			BluetoothGattService uart = new BluetoothGattService(Sensor.RX_SERVICE_UUID,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			uart.addCharacteristic(new BluetoothGattCharacteristic(Sensor.RX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			tx = new BluetoothGattCharacteristic(Sensor.TX_CHAR_UUID,
					BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
			tx.addDescriptor(new BluetoothGattDescriptor(Sensor.CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			uart.addCharacteristic(tx);
			shadow.addDiscoverableService(uart);
			shadow.allowCharacteristicNotification(tx);
			shadow.setGattCallback(this);
		}

		private void later(Runnable r) {
			handler.post(() -> {
				if (!shadow.isClosed())
					r.run();
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && !on)
				return;
			later(() -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			later(() -> app.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue();
			if (v == null || v.length != 5 || (v[0] & 0xFF) != 0xAA || (v[4] & 0xFF) != 0x55)
				return;
			int command = v[1] & 0xFF;
			received.add(command);
			if (command == 0x04)
				sensitivity = v[2];
			if (command == 0x04 || command == 0x05)
				notify(frame(command | 0x80));
			if (command == 0x05)
				on = false;
		}

		void notify(byte[] packet) {
			later(() -> {
				if (!notifying || !shadow.isConnected())
					return;
				tx.setValue(packet);
				app.onCharacteristicChanged(gatt, tx);
			});
		}
	}
}

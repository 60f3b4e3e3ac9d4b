/*
 * onCreate builds the list, then starts a BLE scan whose callback posts each result to the UI
 * thread. There a new address is appended to mAddresses and a "name\naddress" row to mAdapter
 * together. A tap looks up the address by row position, sets it as the result and finishes;
 * onDestroy stops the scan.
 */
package com.talvovex.carebell;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Scans for BLE devices and lists each one once. A pick returns RESULT_OK with the device address
 * under BluetoothDevice.EXTRA_DEVICE.
 */
public class RegisterActivity extends Activity {
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Addresses in row order. The click handler indexes this list by list position, so it must
	 * grow in step with mAdapter and never be reordered.
	 */
	private ArrayList<String> mAddresses = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Running the check and both adds on the UI thread keeps them from interleaving
			// between callbacks and keeps adapter changes on the view's thread.
			runOnUiThread(new Runnable() {
				public void run() {
					if (mAddresses.contains(device.getAddress()))
						return;
					mAddresses.add(device.getAddress());
					mAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, mAddresses.get(position));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(list);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// mAdapter is assigned above, so any result posted by this scan finds it set.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void onDestroy() {
		// Stops the scan using the same callback instance that started it.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		super.onDestroy();
	}
}

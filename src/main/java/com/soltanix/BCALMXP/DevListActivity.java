package com.soltanix.BCALMXP;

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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired devices and those that a scan finds. A tapped device is handed back to the
 * caller with its address under EXTRA_DEVICE_ADDRESS.
 */
public class DevListActivity extends Activity 
{
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.device_list);
	findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			doDiscovery();
		}
	});
	mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
	mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
	ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
	pairedListView.setAdapter(mPairedDevicesArrayAdapter);
	pairedListView.setOnItemClickListener(mDeviceClickListener);
	ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
	newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
	newDevicesListView.setOnItemClickListener(mDeviceClickListener);
	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	registerReceiver(mReceiver, filter);
	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	if (pairedDevices.size() > 0) 
	{
		findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		for (BluetoothDevice device : pairedDevices) 
			mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	} 
	else mPairedDevicesArrayAdapter.add(getString(R.string.none_paired));
    }

    protected void onDestroy() 
    {
	super.onDestroy();
	mBtAdapter.cancelDiscovery();
	unregisterReceiver(mReceiver);
    }

    private void doDiscovery() 
    {
	setTitle(R.string.scanning);
	findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
	if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
	mBtAdapter.startDiscovery();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() 
    {
	public void onItemClick(AdapterView<?> av, View v, int position, long id) 
	{
		mBtAdapter.cancelDiscovery();
		// The row ends with the 17 characters of the address; the none_paired and none_found
		// rows hold none.
		String info = ((TextView) v).getText().toString();
		String address = info.substring(Math.max(0, info.length() - 17));
		if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) 
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) 
				mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
		} 
		else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) 
		{
			setTitle(R.string.select_device);
			if (mNewDevicesArrayAdapter.getCount() == 0) 
				mNewDevicesArrayAdapter.add(getString(R.string.none_found));
		}
	}
    };
}

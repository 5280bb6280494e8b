package com.soltanix.BCALMXP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.HashSet;

import static com.soltanix.BCALMXP.BCALMXPTest.text;
import static com.soltanix.BCALMXP.BTServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevListActivityTest 
{
    private BluetoothAdapter adapter;
    private BCALMXP app;

    @Before
    public void startWithBluetoothOn() 
    {
	adapter = BluetoothAdapter.getDefaultAdapter();
	shadowOf(adapter).setEnabled(true);
    }

    private DevListActivity openList(BluetoothDevice... paired) 
    {
	shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired)));
	app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	Intent i = shadowOf(app).getNextStartedActivity();
	assertEquals(DevListActivity.class.getName(), i.getComponent().getClassName());
	return Robolectric.buildActivity(DevListActivity.class, i).setup().get();
    }

    private static BluetoothDevice device(String address, String name) 
    {
	BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	shadowOf(d).setName(name);
	return d;
    }

    private static String row(DevListActivity list, int id, int position) 
    {
	return ((ListView) list.findViewById(id)).getAdapter().getItem(position).toString();
    }

    private static void broadcast(Intent i) 
    {
	RuntimeEnvironment.getApplication().sendBroadcast(i);
	shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickFoundDeviceAndConnect() throws Exception 
    {
	DevListActivity list = openList(device("00:11:22:33:44:55", "AP"));
	assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
	assertEquals("AP\n00:11:22:33:44:55", row(list, R.id.paired_devices, 0));
	list.findViewById(R.id.button_scan).performClick();
	assertEquals("scanning for devices...", list.getTitle().toString());
	assertTrue(adapter.isDiscovering());
	BluetoothDevice found = device("66:77:88:99:AA:BB", "PILOT");
	broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
	broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	assertEquals("select a device to connect", list.getTitle().toString());
	ListView newDevices = (ListView) list.findViewById(R.id.new_devices);
	TextView item = (TextView) newDevices.getAdapter().getView(0, null, newDevices);
	assertEquals("PILOT\n66:77:88:99:AA:BB", item.getText().toString());
	newDevices.performItemClick(item, 0, 0);
	assertTrue(list.isFinishing());
	Intent result = shadowOf(list).getResultIntent();
	assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	assertEquals("66:77:88:99:AA:BB", result.getStringExtra(DevListActivity.EXTRA_DEVICE_ADDRESS));
	shadowOf(app).receiveResult(new Intent(app, DevListActivity.class), Activity.RESULT_OK, result);
	waitFor(() -> text(app, R.id.title_right_text).equals("connected: PILOT"));
    }

    @Test
    public void emptyListsSaySo() 
    {
	DevListActivity list = openList();
	assertEquals("No devices have been paired", row(list, R.id.paired_devices, 0));
	list.findViewById(R.id.button_scan).performClick();
	broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	assertEquals("No devices found", row(list, R.id.new_devices, 0));
    }

    @Test
    public void menuOpensListAgain() 
    {
	openList();
	shadowOf(app).clickMenuItem(R.id.scan);
	assertEquals(DevListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	RoboMenu menu = new RoboMenu(app);
	app.onCreateOptionsMenu(menu);
	assertEquals("Connect a device", menu.findItem(R.id.scan).getTitle().toString());
    }
}

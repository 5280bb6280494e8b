package com.soltanix.BCALMXP;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.soltanix.BCALMXP.BCALMXPTest.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the launcher activity BCALMXP in its host, Robolectric, and prints what the screen
 * shows: the title and the display rows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp 
{
    @Test
    public void start() 
    {
	// A phone with Bluetooth on: the app opens the device list over the main screen.
	shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	shadowOf(Looper.getMainLooper()).idle();
	System.out.println("title: " + text(app, R.id.title_left_text) + " | " + text(app, R.id.title_right_text));
	int[] rows = {R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3};
	for (int row : rows) System.out.println("|" + text(app, row) + "|");
	System.out.println("opened: " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
    }
}

package com.soltanix.BCALMXP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BCALMXPTest 
{
    static String text(Activity a, int id) 
    {
	return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Object field(Object o, String name) throws Exception 
    {
	java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    static void setText(Activity a, int id, String s) 
    {
	((TextView) a.findViewById(id)).setText(s);
    }

    static void fix(Activity a, double lat, double lon, float bearing, float speed) 
    {
	// The app asks for a fix every 2 s at most.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	Location loc = new Location(LocationManager.GPS_PROVIDER);
	loc.setLatitude(lat);
	loc.setLongitude(lon);
	loc.setBearing(bearing);
	loc.setSpeed(speed);
	loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	shadowOf(Looper.getMainLooper()).idle();
    }

    static void gotoWpt(BCALMXP app, String name, String latDeg, String latMin, String lonDeg, String lonMin) 
    {
	setText(app, R.id.eTname, name);
	setText(app, R.id.eTLatDeg, latDeg);
	setText(app, R.id.eTLatMin, latMin);
	setText(app, R.id.eTLonDeg, lonDeg);
	setText(app, R.id.eTLonMin, lonMin);
	app.findViewById(R.id.bTgoto).performClick();
    }

    @Test
    public void startAsksToEnableBluetooth() 
    {
	ActivityController<BCALMXP> c = Robolectric.buildActivity(BCALMXP.class).setup();
	BCALMXP app = c.get();
	assertEquals("BCALMXP", text(app, R.id.title_left_text));
	assertEquals(View.VISIBLE, app.findViewById(R.id.mainlayout).getVisibility());
	assertEquals(View.GONE, app.findViewById(R.id.wptlayout).getVisibility());
	Intent enable = shadowOf(app).getNextStartedActivity();
	assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
	shadowOf(app).receiveResult(enable, Activity.RESULT_CANCELED, null);
	assertEquals(app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
	shadowOf(app).receiveResult(enable, Activity.RESULT_OK, null);
	c.pause().resume();
	shadowOf(Looper.getMainLooper()).idle();
	assertEquals("not connected", text(app, R.id.title_right_text));
    }

    @Test
    public void startWithoutAdapterSaysSo() 
    {
	ShadowBluetoothAdapter.setIsBluetoothSupported(false);
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fixShowsPosition() 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	fix(app, 54.05, 15.01, 0f, 0f);
	assertEquals("54\u00b03N 15\u00b00.6E", text(app, R.id.textView5));
    }

    @Test
    public void waypointsListSaveDeleteAndGetPos() throws Exception 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	app.findViewById(R.id.bTWP).performClick();
	assertEquals(View.VISIBLE, app.findViewById(R.id.wptlayout).getVisibility());
	ListView list = (ListView) app.findViewById(R.id.listView);
	assertEquals(3, list.getAdapter().getCount());
	list.performItemClick(null, 1, 1);
	assertEquals("WPT003", text(app, R.id.eTname));
	assertEquals("39,892", text(app, R.id.eTLatMin));
	assertEquals("12,345", text(app, R.id.eTLonMin));
	app.findViewById(R.id.bTgetpos).performClick();
	assertEquals("55", text(app, R.id.eTLatDeg));
	fix(app, 54.05, 15.01, 0f, 0f);
	app.findViewById(R.id.bTgetpos).performClick();
	assertEquals("54", text(app, R.id.eTLatDeg));
	assertEquals("3", text(app, R.id.eTLatMin));
	assertEquals("15", text(app, R.id.eTLonDeg));
	assertEquals("0.6", text(app, R.id.eTLonMin));
	setText(app, R.id.eTname, "HOME");
	app.findViewById(R.id.bTsave).performClick();
	setText(app, R.id.eTname, "WPT002");
	app.findViewById(R.id.bTdelete).performClick();
	assertEquals(3, list.getAdapter().getCount());
	setText(app, R.id.eTLonMin, "");
	app.findViewById(R.id.bTsave).performClick();
	assertEquals(3, list.getAdapter().getCount());
	File f = new File(app.getExternalFilesDir(null), "waypoints.txt");
	assertEquals("3|WPT003|55|39,892|13|12,345|WPT004|53|39,792|14|18,345|HOME|54|3|15|0.6|",
		new String(Files.readAllBytes(f.toPath())));
	BCALMXP again = Robolectric.buildActivity(BCALMXP.class).setup().get();
	ListView list2 = (ListView) again.findViewById(R.id.listView);
	assertEquals("HOME", list2.getAdapter().getItem(2).toString());
	app.findViewById(R.id.bTquit).performClick();
	assertEquals(View.VISIBLE, app.findViewById(R.id.mainlayout).getVisibility());
    }

    @Test
    public void gotoShowsNavigationAndBuildsRmb() 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	fix(app, 54.0, 15.0, 0f, 0f);
	gotoWpt(app, "WPT002X", "54", "", "15", "0");
	assertFalse(app.GotoActive);
	assertEquals("GOTO ", text(app, R.id.bTgoto));
	gotoWpt(app, "WPT002X", "54", "6,0", "15", "0");
	assertEquals("CANCEL", text(app, R.id.bTgoto));
	fix(app, 54.05, 15.01, 0f, 0.5f);
	assertEquals("BTW 353.3\u00b0   DIST 3.02 nm", text(app, R.id.textView6));
	assertEquals("ETA 0d03h07m   VMG 1.0 kn", text(app, R.id.textView7));
	assertEquals("XTE 0.35 nm   GOTO WPT002", text(app, R.id.textView8));
	assertEquals("$GPRMB,A,0.35,L,WPFROM,WPT002,5406.0000,N,01500.0000,E,3.02,353.3,1.0,V*75", app.RMBstr);
	fix(app, 54.05, 14.99, 0f, 0.5f);
	assertTrue(app.RMBstr.startsWith("$GPRMB,A,0.35,R,"));
	app.findViewById(R.id.bTgoto).performClick();
	assertFalse(app.GotoActive);
    }

    @Test
    public void gotoEndsOnArrivalAndWhenPassingAbeam() 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	fix(app, -54.05, -15.01, 0f, 0f);
	app.findViewById(R.id.bTgetpos).performClick();
	app.findViewById(R.id.bTgoto).performClick();
	fix(app, -54.05, -15.01, 0f, 3f);
	assertEquals("Wpt arrival, dist=0.00 nm", ShadowToast.getTextOfLatestToast());
	fix(app, 54.0, 15.0, 0f, 0f);
	gotoWpt(app, "W", "54", "3,0", "15", "0");
	fix(app, 54.05005, 15.0, 0f, 3f);
	assertEquals("Wpt arrival, dist=0.00 nm", ShadowToast.getTextOfLatestToast());
	assertFalse(app.GotoActive);
	gotoWpt(app, "W", "54", "30,0", "15", "0");
	fix(app, 54.49, 15.0, 0f, 3f);
	assertTrue(app.GotoActive);
	fix(app, 54.49, 15.0, 180f, 3f);
	assertEquals("Wpt passed, dist=0.60 nm", ShadowToast.getTextOfLatestToast());
	assertFalse(app.GotoActive);
	assertEquals("GOTO ", text(app, R.id.bTgoto));
    }

    @Test
    public void destroyStopsServiceAndLocationUpdates() throws Exception 
    {
	shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	ActivityController<BCALMXP> c = Robolectric.buildActivity(BCALMXP.class).setup();
	BCALMXP app = c.get();
	BTService service = (BTService) field(app, "mChatService");
	assertEquals(1, service.getState());
	c.destroy();
	assertEquals(0, service.getState());
	fix(app, 54.05, 15.01, 0f, 0f);
	assertEquals("", text(app, R.id.textView5));
    }

    @Test
    public void parseInputHandlesControlBytes() 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	byte[] m = {'A', 'B', 0x05, (byte) 0xFE, (byte) 0xC5, 'X', (byte) 0xFD, 65, 'Y', 0x7C, 'Z',
		(byte) 0xDF, (byte) 0xFC, 6, (byte) 0xFD, (byte) 200, 'Q', (byte) 0xFE};
	app.doParseInput(m, m.length);
	app.doParseInput(new byte[] {(byte) 0x93, 'E'}, 2);
	assertEquals("ABD                E", text(app, R.id.textView0));
	assertEquals("COG  X   SOG        ", text(app, R.id.textView1));
	assertEquals(" <<  Y\u00baQU LIGHT  >> ", text(app, R.id.textView3));
	Spanned row1 = (Spanned) ((TextView) app.findViewById(R.id.textView1)).getText();
	BackgroundColorSpan[] marks = row1.getSpans(0, 20, BackgroundColorSpan.class);
	assertEquals(1, marks.length);
	assertEquals(0, row1.getSpanStart(marks[0]));
    }

    @Test
    public void xorGivesTwoHexDigits() 
    {
	BCALMXP app = Robolectric.buildActivity(BCALMXP.class).setup().get();
	assertEquals("4F", app.getXOR("$O*"));
	assertEquals("47", app.getXOR("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*"));
    }
}

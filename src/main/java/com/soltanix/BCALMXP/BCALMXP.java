/*
 * Runs a single screen that mirrors a remote text display received over Bluetooth, sends button
 * presses back to it, and acts as a simple GPS waypoint navigator. Bytes from BTService reach
 * mHandler and then doParseInput, which writes characters into inBuf at the cursor wMark;
 * doUpdateDisplay then paints the first four 20-character rows. Each GPS fix in onLocationChanged
 * updates Lat/Lon/COG/SOG. While a goto is active, the fix also feeds doCalcHdDist and
 * checkPerpendicPass, and an RMB sentence with checksum goes out through sendMessage. The goto
 * button must set the From and Goto fields before those calculations read them, and setupChat must
 * create mChatService before anything can be sent. Waypoints live in Wlist, which is loaded from
 * and saved to a single-line text file.
 */
package com.soltanix.BCALMXP;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class BCALMXP extends Activity 
{
	
    /**
     * DEVICE_NAME and TOAST are Bundle keys, and the MESSAGE_ codes are the msg.what values that
     * mHandler switches on; the handler is passed to BTService in setupChat.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
	
	private static final String TAG = "BCALMXP";
    private static final boolean D = false;
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
	
    private String mConnectedDeviceName = null;
    private ArrayAdapter<String> mConversationArrayAdapter;
    private StringBuffer mOutStringBuffer;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BTService mChatService = null; 
    /**
     * Template for button messages: "$HSDBS,B" followed by five button digits at indexes 8..12;
     * doSendMsg edits a copy and never this string.
     */
    private String keyMessage = "$HSDBS,B00000";
    /**
     * Screen buffer of 20-character rows, with cell index row*20+col; onCreate replaces this array
     * with a seeded text, and doParseInput writes cells 0..159.
     */
    private char [] inBuf = new char[161];
    /**
     * One flag per 20-character row, set to 1 by doParseInput whenever a character is stored in
     * that row.
     */
    private int [] update = {0,0,0,0,0,0,0,0};
    private BackgroundColorSpan GreyMark = new BackgroundColorSpan(0xFFCCCCCC); 
    private Button button0=null;
    private Button button1=null;
    private Button button2=null;
    private Button button3=null;
    private Button button4=null;
    private TextView textView0=null;
    private TextView textView1=null;
    private TextView textView2=null;
    private TextView textView3=null;
    private TextView textView4=null;
    private TextView textView5=null;
    private TextView textView6=null;
    private TextView textView7=null;
    private TextView textView8=null;
    private TextView textView;
    private CheckBox cbgps = null;
    private Button bTWP=null;
    private EditText eTname=null;
    private EditText eTLatDeg=null;
    private EditText eTLatMin=null;
    private EditText eTLonDeg=null;
    private EditText eTLonMin=null;
    private ListView  ListWP=null;
    private ArrayAdapter<Wpt> mArrAdapter=null;
    private Button bTsave=null;
    private Button bTdelete=null;
    private Button bTgetpos=null;
    private Button bTgoto=null;
    private Button bTquit=null;
    private LinearLayout mainLayout=null; 
    private LinearLayout wptLayout=null; 
    public LocationManager locManager;
    public GpsStatus gps;
    public LocationListener locListener;
    public GpsStatus.NmeaListener nmea;
    /**
     * p180 converts degrees to radians and ip180 converts back; every B-prefixed position and all
     * the trigonometry methods work in radians.
     */
    public double p180=0.017453292519943295;
    public double ip180=57.29577951308232;
    /**
     * Lat/Lon hold the last fix in degrees and BLat/BLon hold it in radians; the starting values
     * agree (54.123 × p180 ≈ 0.94462), so the calculations have a position before the first fix.
     */
    public double Lat=54.123;
    public double Lon=15.123;
    public double BLat=0.94462;
    public double BLon=0.26394;
    public double BTW;
    public double BBTW;
    /**
     * GotoLat/GotoLon are the target in signed degrees parsed from the form, B-prefixed copies are
     * in radians, and the From fields are the position when the goto started.
     */
    public double GotoLat;
    public double GotoLon;
    public double BGotoLat; 
    public double BGotoLon;
    public double FromLat; 
    public double FromLon;
    public double BFromLat;
    public double BFromLon;
    /**
     * Set by the goto button and cleared by cancel, by arrival in doCalcHdDist and by a pass in
     * checkPerpendicPass; while false, fixes only update the position text.
     */
    public boolean GotoActive=false;
    public String BGotoName="";
    public double DIS;
    public double XTE=0.0;
    public String XTEstr="0.0";
    public double ETA=0.0;
    public String ETAstr="--:--";
    /**
     * FRL is the steer letter placed after XTE in the RMB sentence; FCA fills the sentence's
     * arrival field.
     */
    public char FRL='R';
    public char FRP='V';
    public char FCA='V';
    public String DISstr="0.0";
    public String VMGstr="0.0";
    public String BTWstr="0.0";
    public double VMG;
    public String RMBstr="$GPRMB,A,";
    public String LatStr=null;
    public String LonStr=null;
    public String BodStr=null;
    public boolean HasFix=false;
    public boolean gps_enabled=false;
    private Vibrator myVib;
    public boolean gps_on=false;
    /**
     * Backs the ListView adapter, so each change is followed by notifyDataSetChanged and
     * saveToFile, as the save and delete buttons do.
     */
    public MyArrayList Wlist = new MyArrayList();
    public double COG;
    public double SOG;
	
    /**
     * One saved waypoint, with degrees and minutes kept as the text typed; toString returns the
     * name, which is what the ArrayAdapter shows in the list.
     */
    public class Wpt
    {
	public String Myname=null;
	public String DegLat=null;
	public String MinLat=null;
	public String DegLon=null;
	public String MinLon=null;
	public Wpt(String aname, String aDegLat,String aMinLat,String aDegLon,String aMinLon)
	{
	    Myname = new String(aname);
	    DegLat=new String(aDegLat);
	    MinLat=new String(aMinLat);
	    DegLon=new String(aDegLon);
	    MinLon=new String(aMinLon);
	}
	public String toString()
	{
	    return Myname;
	}
    }
	
    /**
     * Inner class, so its file methods can reach the activity's getApplicationContext for the
     * app's external files directory.
     */
    public class MyArrayList extends ArrayList<Wpt>
    {
	/**
	 * Writes every waypoint into waypoints.txt on one line; no field may be empty or contain '|',
	 * because readFromFile splits on '|' and StringTokenizer skips empty tokens.
	 */
	public void saveToFile()
	{
	    try
	    {
	    	File F;
	    	F=new File(getApplicationContext().getExternalFilesDir(null),"waypoints.txt");
		    // The old file is deleted and an empty one created before writing; any IOException is
		    // swallowed, so a failed write can leave the file empty.
		    if (F != null)
		    	F.delete();
		    F = new File(getApplicationContext().getExternalFilesDir(null),"waypoints.txt");
		    F.createNewFile();
		    int i,count = size();
		    Wpt w;
		    String s;
		    // format: count|name|latDeg|latMin|lonDeg|lonMin|...
		    s=String.valueOf(count)+"|";
		    for(i=0;i<count;i++)
		    {
		    	w=get(i);
		    	// Each waypoint adds five fields, each followed by '|'; a single waypoint gives
		    	// "1|WPT002|54|39,992|15|14,345|".
		    	s=s+w.Myname+"|"+w.DegLat+"|"+w.MinLat+"|"+w.DegLon+"|"+w.MinLon+"|";
		    }
		    FileOutputStream out;
		    out=new FileOutputStream(F);
		    out.write(s.getBytes());
		    out.flush();
		    out.close();
	    }
	    catch(IOException ioe){ }
	}
	/**
	 * Rebuilds the list from waypoints.txt, clearing it first, so a read that fails partway leaves
	 * only the waypoints parsed before the failure.
	 */
	public void readFromFile()
	{
		StringBuffer datax = new StringBuffer("");
	    clear();
	    try 
	    {
	        File F=new File(getApplicationContext().getExternalFilesDir(null),"waypoints.txt");
	        FileInputStream fIn = new FileInputStream(F);
	        InputStreamReader isr = new InputStreamReader ( fIn ) ;
	        BufferedReader buffreader = new BufferedReader ( isr ) ;
	        String readString = buffreader.readLine ( ) ;
	        while ( readString != null )
	        {
	            // Lines are joined with no separator, so the one-line file from saveToFile comes
	            // back whole.
	            datax.append(readString);
	            readString = buffreader.readLine ( ) ;
	        }
	        isr.close ( ) ;
	        String s = datax.toString();
	        StringTokenizer st = new StringTokenizer(s, "|");
	        int count,n=st.countTokens();
	        // An empty file yields no tokens and leaves the list empty, without the defaults.
	        if(n>0)
	        {
	            // A malformed count or too few tokens throws NumberFormatException or
	            // NoSuchElementException, which this method does not catch; onCreate's catch
	            // absorbs it.
	            count=Integer.parseInt(st.nextToken());
	            String A,B,C,D,E;
	            for(int i=0;i<count;i++)
	            {
	              A=st.nextToken();
	              B=st.nextToken();
	              C=st.nextToken();
	              D=st.nextToken();
	              E=st.nextToken();
	              add(new Wpt(A,B,C,D,E));
	            }
	        }
	    }
	    catch(IOException e)
	    {
	      // Any IOException, including a missing file on first run, loads these three waypoints;
	      // they are written to the file only at the next save or delete.
	      e.printStackTrace();
	      add(new Wpt("WPT002","54","39,992","15","14,345"));
	      add(new Wpt("WPT003","55","39,892","13","12,345"));
	      add(new Wpt("WPT004","53","39,792","14","18,345"));	      
	    }	    
	}
    }
	
    /**
     * Central angle in radians between two points given in radians, from the spherical law of
     * cosines; identical points give acos(1) = 0, and callers multiply by 3439.54 to get the nm
     * figures they display.
     */
    public double getDistAngle(double latA,double lonA,double latB,double lonB)
    {
	  double A,B;
	  A=Math.sin(latA)*Math.sin(latB);
	  B=Math.cos(latA)*Math.cos(latB)*Math.cos(lonA-lonB);
	  return Math.acos(A+B);
    }
    
    /**
     * Initial great-circle course from A to B in radians, 0..2π clockwise from north. For example,
     * A at (0,0) and B at (0, 0.01 rad) give T = 0.01 and acos(0) = π/2, which is east because
     * lonB > lonA.
     */
    public double  getCourseBetween(double latA,double lonA,double latB,double lonB )
    {
        double  T = getDistAngle(latA,lonA,latB,lonB);
        double  crs = 0.0; 
        // At 0.01 nm or less, the course is meaningless, and the method returns 0.01 rad instead
        // of computing it.
        if ((0.01 < (T*3439.54))) 
        {
            // Longitudes within 1e-4 rad are treated as the same meridian: the course is due north
            // (0) or due south (π).
            if (Math.abs(lonB - lonA) < 1.0E-4) 
            {
                if (latA < latB) 
                    crs = 0.0; 
                else 
                    crs = Math.PI;
            } 
            else 
            {
            	// acos only returns 0..π, so the next test mirrors the result to 2π − crs when B
            	// is not east of A.
            	crs = Math.acos((Math.sin(latB) - Math.sin(latA) * Math.cos(T)) / (Math.sin(T) * Math.cos(latA))); 
                if (!(lonB - lonA > 0.0)) 
                    crs = (2.0 * Math.PI) - crs; 
            }
        }
        else 
        	crs = 0.01;
        return crs;
    }
    
    /**
     * Cross-track angle in radians of the given point from the great circle BFromLat/BFromLon →
     * BGotoLat/BGotoLon; it is negative when the point's course from the start is
     * counter-clockwise of the leg's course. As a side effect, BodStr is set to the leg course in
     * degrees.
     */
    double GetXTE(double latA,double lonA) 
    {
    	double dist_AD = getDistAngle(BFromLat, BFromLon, latA, lonA);
    	double crs_AD = getCourseBetween(BFromLat, BFromLon, latA, lonA);
    	double crs_AB = getCourseBetween(BFromLat, BFromLon, BGotoLat,BGotoLon);
    	BodStr=String.valueOf(ip180*crs_AB);
    	return Math.asin(Math.sin(dist_AD) * Math.sin(crs_AD - crs_AB));
    }
    
    /**
     * Returns B moved by 2π onto the same side of north as A when the two angles are more than π
     * apart, so their difference becomes the short way round. A = 0.1 (≈6°) and B = 6.2 (≈355°)
     * give B = −0.083, a gap of 0.183 rad.
     */
    public double NorthCorr(double A,double B)
    {
    	double D = Math.abs(A-B);
    	if(D>Math.PI)
    		if(B>Math.PI)
    			B=B-2.0*Math.PI;
    		else
    			B=B+2.0*Math.PI;
    	return B;
    }
    
    /**
     * Ends the goto when the boat is within 1 nm of the waypoint and its COG differs from the
     * bearing to the waypoint by at least 90°, meaning the waypoint is abeam or behind. Bearing
     * 10° with COG 200° gives a gap of about 170° after NorthCorr, so the waypoint counts as
     * passed.
     */
    public void checkPerpendicPass() 
    {
        if (GotoActive) 
        {
            double  t, crsW, crs;
            crsW = getCourseBetween(BLat,BLon, BGotoLat,BGotoLon);
            t=getDistAngle(BLat, BLon, BGotoLat, BGotoLon);
            DIS=3439.54 * t;
            DISstr=String.format(Locale.US,"%.2f",DIS);
            if(DIS<1.0)   
            {
	            crs=COG*p180;
	            crs = NorthCorr(crsW,crs);
		        if (Math.abs(crsW - crs) >= Math.PI/2.0) 
		        {
		        	FRP='A';
		            Toast.makeText(this, "Wpt passed, dist=" + DISstr + " nm", Toast.LENGTH_SHORT).show();
	        		GotoActive=false;
	        		bTgoto.setText("GOTO ");
	            	BGotoName="";
		        }
            }
        }
    }
    
    /**
     * Recomputes distance, bearing, VMG, ETA and XTE to the goto waypoint from the last fix and
     * stores them as numbers and as formatted strings. It reads BLat/BLon, COG and SOG from
     * onLocationChanged, and the From/Goto fields set by the goto button.
     */
    public void doCalcHdDist()
    {
    	double t,a,c,dc,d,z;
    	int i;
    	String Day,hour,min;
    	t=getDistAngle(BLat, BLon, BGotoLat, BGotoLon);
    	DIS=3439.54 * t;
    	DISstr=String.format(Locale.US,"%.2f", DIS);
        if(DIS>0.01)   
        {
        	a=getCourseBetween(BLat,BLon,BGotoLat,BGotoLon);
        	BTW=a*ip180;
        	BTWstr=String.format(Locale.US,"%.1f", BTW);
            c=COG*p180;
            d=NorthCorr(a,c);
	        dc=Math.abs(d-a);
	        // When heading more than 90° away from the waypoint, ETA shows "--:--" and VMG/VMGstr
	        // keep their previous values.
	        if(dc>Math.PI/2.0) ETAstr="--:--";
	        else  
	        {
	            z=Math.cos(dc)*SOG;
	            VMG=z;
	            VMGstr=String.format(Locale.US,"%.1f", z);
	            if(z>0.01)
	            {
		            // ETA is in hours: DIS 30 nm at VMG 6 kn gives 5.0 h, which is formatted as
		            // "0d05h00m".
		            ETA=DIS/z;
		            if(ETA>24.0)
		            {
		            	// The cast binds before the division, so ETA 50.5 gives 50/24 = 2, "2d",
		            	// and 2.5 h left, which becomes "02h30m"; exactly 24.0 h takes the else
		            	// branch and shows "0d24h00m".
		            	i=(int)ETA/24;
		            	Day=String.valueOf(i)+"d";
		            	z=ETA-i*24;
		            }
		            else { Day="0d"; z=ETA; }
		            i=(int)z;
		            if(i<10) hour="0"+String.valueOf(i)+"h";
		            else hour=String.valueOf(i)+"h";
		            z=(z-i)*60.0;
		            i=(int)z;
		            if(i<10) min="0"+String.valueOf(i)+"m";
		            else min=String.valueOf(i)+"m";
		            ETAstr=Day+hour+min;
	            }
	            else ETAstr="--:--";
	        }
	        // XTE is only refreshed while still more than 0.01 nm out; a negative XTE, left of the
	        // leg, sets steer letter 'R'.
	        XTE=GetXTE(BLat,BLon)*3439.54;
	        if(XTE<0.0) FRL='R';
	        else FRL='L';
	        XTEstr=String.format(Locale.US,"%.2f", XTE);
        }
        else 
        {
        	// At 0.01 nm or less the goto ends here; onLocationChanged still sends one RMB built
        	// from the last strings for this fix.
        	Toast.makeText(this, "Wpt arrival, dist=" + DISstr + " nm", Toast.LENGTH_SHORT).show();
        	GotoActive=false;
        	FCA='V';	
        	bTgoto.setText("GOTO ");
        }
    }

    /**
     * Maps 0..15 to an uppercase hex digit: 9 gives '0'+9 = '9', and 10 gives 55+10 = 65 = 'A'.
     */
    public char HexToChar(byte b)
    {
    	if(b<10) return (char)(b+48);
    	return (char)(b+55);	
    }

    // NMEA checksum: XOR of all chars except '$' and '*', as two hex digits
    public String getXOR(String q)
    {
		int k,chs=0,L=q.length();
		int x,y;
		char a,b,c;
		for(k=0;k<L;k++)
		{
			c=q.charAt(k);
			if((c!='$')&&(c!='*'))
				chs=chs^c;
		}
		// Splits the XOR into high and low nibbles; chs = 0x5A gives x = 5, y = 10 and the string
		// "5A". Every '$' and '*' is skipped wherever it appears, so the trailing '*' of RMBstr is
		// excluded.
		x=chs>>4;
		y=chs-(x<<4);
		a=HexToChar((byte)x);
		b=HexToChar((byte)y);
		return Character.toString(a)+b;
    }

    /**
     * Builds the whole screen and wires all listeners; waypoints are loaded before the adapter is
     * created at the end, and the device picker is launched at once when Bluetooth hardware
     * exists.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
	super.onCreate(savedInstanceState);	
	// Seeds the screen buffer so the display shows labels before any Bluetooth data arrives; its
	// length sets the bound doParseInput checks against.
	String s="MHD                 COG      SOG        AP       RUD         <<  MENU LIGHT  >>                                                                                 ";
	inBuf=s.toCharArray();
	// Any failure while loading waypoints is ignored, and the app starts with whatever the list
	// holds.
	try
	{
		Wlist.readFromFile();
	}
	catch(Exception ex)    
	{
	}
	// The custom title feature must be requested before setContentView, and the title layout is
	// installed after it.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.main);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	mainLayout=(LinearLayout)findViewById(R.id.mainlayout); 
	wptLayout=(LinearLayout)findViewById(R.id.wptlayout); 
	// mTitle briefly holds the left title view to set the app name, then keeps the right one,
	// where mHandler shows the connection state.
	mTitle = (TextView) findViewById(R.id.title_left_text);
	mTitle.setText(R.string.app_name);
	mTitle = (TextView) findViewById(R.id.title_right_text);
	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();   
	if (mBluetoothAdapter == null) 
	{
		Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	}
	if(mBluetoothAdapter != null)
	{
		// The picker's result returns to onActivityResult under REQUEST_CONNECT_DEVICE.
		Intent serverIntent = new Intent(this, DevListActivity.class);
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	}
	textView0=(TextView)findViewById(R.id.textView0);
	textView1=(TextView)findViewById(R.id.textView1);
	textView2=(TextView)findViewById(R.id.textView2);
	textView3=(TextView)findViewById(R.id.textView3);
	textView4=(TextView)findViewById(R.id.textView4);
	textView5=(TextView)findViewById(R.id.textView5);
	textView6=(TextView)findViewById(R.id.textView6);
	textView7=(TextView)findViewById(R.id.textView7);
	textView8=(TextView)findViewById(R.id.textView8);
	textView=(TextView)findViewById(R.id.textView20);
	// These are the same views as textView5 and textView6, so GPS text and display rows share
	// them; doUpdateDisplay repaints only rows 0-3.
	positionField=(TextView)findViewById(R.id.textView5);
	bearingDistField=(TextView)findViewById(R.id.textView6);
	myVib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	button0=(Button)findViewById(R.id.Button0);
	// Press vibrates and sends this button as 1, and release sends it as 0; returning false leaves
	// the event to the button's normal handling.
	button0.setOnTouchListener(new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction()) 
			{
			    case MotionEvent.ACTION_DOWN:
			    {
					myVib.vibrate(50);
			        // The five buttons map to digits 1, 2, 3, 4 and 0 for button0..button4
			        // respectively.
			        doSendMsg(1,1);  
			    } 
			    break;
			    case MotionEvent.ACTION_UP:   
			    {
			    	doSendMsg(1,0);
			    }  
			    break;
			}
			return false;
		}	
	});
	button1=(Button)findViewById(R.id.Button1);
	button1.setOnTouchListener(new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction()) 
			{
			    case MotionEvent.ACTION_DOWN:
			    {
					myVib.vibrate(50);
			        doSendMsg(2,1);
			    } 
			    break;
			    case MotionEvent.ACTION_UP:   
			    {
			    	doSendMsg(2,0);
			    }  
			    break;
			}
			return false;
		}	
	});
	button2=(Button)findViewById(R.id.Button2);
	button2.setOnTouchListener(new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction()) 
			{
			    case MotionEvent.ACTION_DOWN:
			    {
					myVib.vibrate(50);
			        doSendMsg(3,1);  
			    } 
			    break;
			    case MotionEvent.ACTION_UP:   
			    {
			    	doSendMsg(3,0);
			    }  
			    break;
			}
			return false;
		}	
	});
	button3=(Button)findViewById(R.id.Button3);
	button3.setOnTouchListener(new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction()) 
			{
			    case MotionEvent.ACTION_DOWN:
			    {
					myVib.vibrate(50);
			        doSendMsg(4,1);  
			    } 
			    break;
			    case MotionEvent.ACTION_UP:   
			    {
			    	doSendMsg(4,0);
			    }  
			    break;
			}
			return false;
		}	
	});
	button4=(Button)findViewById(R.id.Button4);
	button4.setOnTouchListener(new OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction()) 
			{
			    case MotionEvent.ACTION_DOWN:
			    {
					myVib.vibrate(50);
			        doSendMsg(0,1);
			    } 
			    break;
			    case MotionEvent.ACTION_UP:   
			    {
			    	doSendMsg(0,0);
			    }  
			    break;
			}
			return false;
		}	
	});
	cbgps=(CheckBox)findViewById(R.id.cBgps);
	// gps_on gates both the forwarding of the phone's NMEA sentences and the sending of the
	// computed RMB sentence.
	cbgps.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			myVib.vibrate(50);
			if(cbgps.isChecked()) gps_on=true;
			else gps_on=false;
		}
	});
	bTWP=(Button)findViewById(R.id.bTWP);
	bTWP.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			mainLayout.setVisibility(View.GONE);
			wptLayout.setVisibility(View.VISIBLE);
		}
	});
	locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	// If the check throws, gps_enabled stays false, and neither location updates nor the NMEA
	// listener are registered.
	try{gps_enabled  = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}
	catch(Exception e){}
	locListener = new LocationListener() 
	{
		// Stores the fix, shows it, and, while a goto is active, runs the navigation maths,
		// updates its three text lines and builds the RMB sentence.
		public void onLocationChanged(Location loc) 
		{
			if (loc != null) 
			{
				String Lats,Lons;
				try
				{
					Lat = loc.getLatitude();
					Lon = loc.getLongitude();
					COG=loc.getBearing();
					// getSpeed gives metres per second; SOG is kept in knots.
					SOG=loc.getSpeed()*3600.0/1852.0;
					BLat=Lat*p180;
					BLon=Lon*p180;
					String LatC,LonC;
					// Exactly 0 counts as S or W.
					if(Lat>0) LatC="N";
					else LatC="S";
					if(Lon>0) LonC="E";
					else LonC="W";
					// FORMAT_MINUTES gives degrees:minutes, which may use the locale's decimal
					// comma; both are normalised here, and bTgetpos later splits on the degree
					// sign.
					LatStr = Location.convert( Lat, Location.FORMAT_MINUTES);
					LonStr = Location.convert( Lon, Location.FORMAT_MINUTES);
					LatStr=LatStr.replace(':','\u00b0');
					LatStr=LatStr.replace(',','.');
					LonStr=LonStr.replace(':','\u00b0');
					LonStr=LonStr.replace(',','.');
		        	positionField.setText(LatStr+LatC+" "+LonStr+LonC);
		        	HasFix=true;
		        	// doCalcHdDist runs first, so an arrival there clears GotoActive and
		        	// checkPerpendicPass then does nothing.
		        	if(GotoActive)
		        	{
		        		boolean DoSend=true;		        		
		        		// An exception in either step only suppresses the RMB; the text lines
		        		// below still show the strings from the last successful calculation.
		        		try{doCalcHdDist(); } catch(Exception err)
		        		{Toast.makeText(getApplicationContext(),"Ex in doCalcHdDist()",Toast.LENGTH_LONG).show();DoSend=false;}
		        		try{checkPerpendicPass(); } catch(Exception err){Toast.makeText(getApplicationContext(),"Ex in checkPerpendicPass()",Toast.LENGTH_LONG).show(); DoSend=false;}
		        		
		        		bearingDistField.setText("BTW "+BTWstr+'\u00b0'+"   DIST "+ DISstr+" nm");
		        		textView7.setText("ETA "+ETAstr+"   VMG "+VMGstr+" kn");
		        		textView8.setText("XTE "+ XTEstr+" nm   GOTO "+ BGotoName);
		        	
		        		if(DoSend)
		        		{
			            	// The waypoint's latitude is written as ddmm.mmmm and its longitude
			            	// as dddmm.mmmm, unsigned, with the hemisphere letter in its own
			            	// field. Lat 54.5 becomes "5430.0000" and Lon 9.25 becomes "00915.0000".
			            	int LatI=(int)Math.abs(GotoLat);
			            				if(LatI<10) 
			            					Lats="0"+String.valueOf(LatI);
			            				else
			            					Lats=String.valueOf(LatI);
			            				double minLat=(Math.abs(GotoLat)-LatI)*60.0;
			        					int MLat=(int)minLat;
			            				if(MLat<10) 
			            					Lats=Lats+"0"+String.format(Locale.US,"%.4f",minLat);
			            				else
			            					Lats=Lats+String.format(Locale.US,"%.4f",minLat);
			            	int LonI=(int)Math.abs(GotoLon);
			            	if(LonI<10)
			            		Lons="00"+String.valueOf(LonI);
			            	else
			            	if(LonI<100)
			            		Lons="0"+String.valueOf(LonI);
			            	else Lons=String.valueOf(LonI);
			        		double minLon=(Math.abs(GotoLon)-LonI)*60.0;
			    			int MLon=(int)minLon;
			        		if(MLon<10) Lons=Lons+"0"+String.format(Locale.US,"%.4f",minLon);
			        		else 				        			Lons=Lons+String.format(Locale.US,"%.4f",minLon);
			        		// The hemisphere letters follow the waypoint, and XTE goes unsigned
			        		// beside its L/R letter.
			        		if(GotoLat>0) LatC="N";
			        		else LatC="S";
			        		if(GotoLon>0) LonC="E";
			        		else LonC="W";
			        		// Fields in order: status A, unsigned XTE, steer letter, fixed origin
			        		// ID WPFROM, goto name, waypoint lat and N/S, lon and E/W, distance,
			        		// bearing, VMG, arrival flag, then '*' and the checksum.
			        		RMBstr="$GPRMB,A,"+XTEstr.replace("-","")+","+FRL+",WPFROM,"+BGotoName+","+Lats+","+LatC+","+Lons+","+LonC+","+DISstr+","+
							   BTWstr+","+ VMGstr+","+FCA+"*";
		            		String chs=getXOR(RMBstr); 
		            		RMBstr=RMBstr+chs;
		            		if (gps_on) sendMessage(RMBstr);
		        		}
		        	}
	        	}
				catch(Exception err)
				{
					Toast.makeText(getApplicationContext(),"Ex in LocChanged",Toast.LENGTH_LONG).show();   			
				}
			}
			else 
			{
				HasFix=false;
				positionField.setText("NoFix");
			}
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};
	if(gps_enabled)
	{
		// Fixes come from the GPS provider every 2000 ms with no minimum distance.
		locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 2000, 0, locListener);
		nmea = new GpsStatus.NmeaListener()
		{
			// The filter is a substring test, so any sentence containing one of these type names
			// anywhere is forwarded verbatim.
			public void onNmeaReceived(long l, String s)
			{
				if ((gps_on==true)&&(mBluetoothAdapter != null))
					if ((s.contains("GGA"))||(s.contains("RMC"))||
						(s.contains("RMB"))||(s.contains("VTG"))||
						(s.contains("APB"))||(s.contains("MWV"))||
						(s.contains("MWD")))
						sendMessage(s);
			}
		};
		locManager.addNmeaListener(nmea);
 	}
	else
	{
		Toast.makeText(this, "GPS is not available", Toast.LENGTH_LONG).show();
	}
	eTname=(EditText)findViewById(R.id.eTname);	
	eTLatDeg=(EditText)findViewById(R.id.eTLatDeg);
	eTLatMin=(EditText)findViewById(R.id.eTLatMin);
	eTLonDeg=(EditText)findViewById(R.id.eTLonDeg);
	eTLonMin=(EditText)findViewById(R.id.eTLonMin);
	ListWP=(ListView)findViewById(R.id.listView);  
	bTsave=(Button)findViewById(R.id.bTsave);  
	bTsave.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Stores the typed text unchanged, without checking that it parses as a position;
			// duplicate names are allowed.
			String A=eTname.getText().toString();
			String B=eTLatDeg.getText().toString();
			String C=eTLatMin.getText().toString();
			String D=eTLonDeg.getText().toString();
			String E=eTLonMin.getText().toString();
			// An empty field would not read back from the file (see saveToFile).
			if(A.length()==0||B.length()==0||C.length()==0||D.length()==0||E.length()==0)
			{
				Toast.makeText(getApplicationContext(),"Fill in all fields",Toast.LENGTH_LONG).show();
				return;
			}
		    Wpt wp = new Wpt(A,B,C,D,E);
		    Wlist.add(wp);
		    mArrAdapter.notifyDataSetChanged();
            Wlist.saveToFile();
		}
	});
	bTdelete=(Button)findViewById(R.id.bTdelete);   
	bTdelete.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Wpt w;
			// Removes only the first waypoint whose name equals the name field exactly; the file
			// is rewritten even when nothing matched.
			String P=eTname.getText().toString();
			int i=0;
			boolean found=false;
			while((found==false)&&(i<Wlist.size()))
			{
				w=Wlist.get(i);
			    if(w.Myname.contentEquals(P))
			    {
				    found=true;
			    	Wlist.remove(i);
			    }
			    else i++;
			}
		    mArrAdapter.notifyDataSetChanged();
            Wlist.saveToFile();
		}
	});
	bTgetpos=(Button)findViewById(R.id.bTgetpos);  
	bTgetpos.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			String P;
			int a;
			// Requires a fix, since LatStr/LonStr are set only in onLocationChanged; the degree
			// part keeps any leading '-', and the minutes part keeps its '.' decimal mark.
			if(HasFix)
			{
				char c='\u00b0';
				a=LatStr.indexOf(c);
				P=LatStr.substring(0,a);
				eTLatDeg.setText(P);
				P=LatStr.substring(a+1);
				eTLatMin.setText(P);
				a=LonStr.indexOf(c);
				P=LonStr.substring(0,a);
				eTLonDeg.setText(P);
				P=LonStr.substring(a+1);
				eTLonMin.setText(P);
			}
		}
	});
	bTgoto=(Button)findViewById(R.id.bTgoto);   
	bTgoto.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Toggles: starting records the current position as the leg start and parses the
			// target from the form, and cancelling just clears the goto.
			if(GotoActive==false)
			{
		    	// Without a fix yet, the leg starts at the preset Lat/Lon values.
		    	FromLat=Lat;   
		    	FromLon=Lon;
		    	BFromLat=BLat;   
		    	BFromLon=BLon;
				// Degrees and minutes are summed, so "54" and "39,5" give 54.6583°; the minutes take
				// the sign of the degrees, so "-15" and "0,6" give -15.01°. Minutes may use ',' as
				// the decimal mark.
				String LADS=eTLatDeg.getText().toString().trim();
				String LAMS=eTLatMin.getText().toString().trim();
				LAMS=LAMS.replace(",",".");
				String LODS=eTLonDeg.getText().toString().trim();
				String LOMS=eTLonMin.getText().toString().trim();
				LOMS=LOMS.replace(",",".");
				double LAD,LAM,LOD,LOM;
				try
				{
					// Values are parsed as float and then widened, so they carry only float
					// precision, about seven significant digits.
					LAD=Float.parseFloat(LADS);
					LAM=Float.parseFloat(LAMS)/60.0;
					LOD=Float.parseFloat(LODS);
					LOM=Float.parseFloat(LOMS)/60.0;
				}
				catch(NumberFormatException e)
				{
					Toast.makeText(getApplicationContext(),"Invalid waypoint position",Toast.LENGTH_LONG).show();
					return;
				}
				if(LADS.startsWith("-")) LAM=-LAM;
				if(LODS.startsWith("-")) LOM=-LOM;
		    	GotoLat=LAD+LAM;
		    	GotoLon=LOD+LOM;
		    	BGotoLat=GotoLat*p180;
		    	BGotoLon=GotoLon*p180;
		    	BGotoName=eTname.getText().toString();
		    	// The RMB destination field gets at most the first six characters of the name,
		    	// trimmed.
		    	BGotoName=BGotoName.substring(0,Math.min(6,BGotoName.length())).trim();
		    	GotoActive=true;
		    	bTgoto.setText("CANCEL");
		    	FCA='V';
			}
			else
			{
				GotoActive=false;
				bTgoto.setText(" GOTO ");
	        	BGotoName="";
			}
		}
	});
	bTquit=(Button)findViewById(R.id.bTquit);   
	bTquit.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			wptLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
		}
	});
	mArrAdapter = new ArrayAdapter<Wpt>(this,R.layout.device_name,Wlist);
	ListWP.setAdapter(mArrAdapter);
	ListWP.setOnItemClickListener(mClickListener);  
    }

    /**
     * Tapping a list entry copies its stored text into the edit fields, ready for goto or delete.
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener()
    {
	public void onItemClick(AdapterView<?> av, View v, int position, long id) 
	{
		Wpt w=Wlist.get(position);
		eTname.setText(w.Myname);
	    eTLatDeg.setText(w.DegLat);
	    eTLatMin.setText(w.MinLat);
	    eTLonDeg.setText(w.DegLon);
	    eTLonMin.setText(w.MinLon);
	    }
    };
	
	/**
	 * Sets one digit of the button field in keyMessage. Btn 0..4 map to indexes 8..12, the five
	 * characters after "B". keyMessage itself never changes, so each message carries only this one
	 * button's state, and a release sends all zeros. An unknown Btn value sends the unchanged
	 * template.
	 */
	public void doSendMsg(Integer Btn, Integer State)
	{
		char [] arr=keyMessage.toCharArray();
		switch(Btn)
		{
		case 0:  
			if(State==0) arr[8]='0';
			else arr[8]='1';
			break;
		case 1:  
			if(State==0) arr[9]='0';
			else arr[9]='1';
			break;
		case 2:  
			if(State==0) arr[10]='0';
			else arr[10]='1';
			break;
		case 3:  
			if(State==0) arr[11]='0';
			else arr[11]='1';
			break;
		case 4:  
			if(State==0) arr[12]='0';
			else arr[12]='1';
			break;
		default:
		}
		String s="";
		// The message ends in a bare '*' with no checksum appended; sendMessage still refuses it
		// unless the service is connected.
		for(char temp : arr) s=s+temp;
		if (mBluetoothAdapter != null) 
		{
			s=s+"*";
			sendMessage(s);
		}
	}

    /**
     * If Bluetooth is off, asks the user to enable it, and setupChat then runs from
     * onActivityResult; otherwise the service is created once.
     */
    public void onStart() 
    {
	super.onStart();
	if(mBluetoothAdapter != null)
	{
		if (!mBluetoothAdapter.isEnabled()) 
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} 
		else 
   	    {
			if (mChatService == null) setupChat();
		}
	}
    }

    /**
     * Restarts the service only when its state is 0, the first of the not-connected states handled
     * in mHandler.
     */
    public synchronized void onResume() 
    {
	    super.onResume();
	    if (mBluetoothAdapter != null)
	    	if (mChatService != null) 
	    		if (mChatService.getState() == 0) 
	    				mChatService.start();
   }

    /**
     * mOutStringBuffer is created together with mChatService, so sendMessage, which returns early
     * while mChatService is null, always finds it set.
     */
    private void setupChat() 
    {
	    Log.d(TAG, "setupChat()");
    	mChatService = new BTService(this, mHandler);
	    mOutStringBuffer = new StringBuffer("");
    }

    public synchronized void onPause() 
    {
    	super.onPause();
    }

    public void onStop() 
    {
    	super.onStop();
    }

    /**
     * Stops the Bluetooth service and unregisters both GPS listeners.
     */
    public void onDestroy() 
    {
	super.onDestroy();
	if (mChatService != null) mChatService.stop();
	locManager.removeNmeaListener(nmea);
	locManager.removeUpdates(locListener);
     }

    /**
     * Asks the system to make the adapter discoverable for 300 seconds unless it already is.
     */
    private void ensureDiscoverable() 
    {
	if (mBluetoothAdapter != null)
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) 
		{
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
    }

    /**
     * Sends only when the service reports state 3, shown as connected in mHandler; otherwise it
     * toasts and drops the message. Bytes use the platform default charset.
     */
    private synchronized void sendMessage(String message) 
    {
		if (mChatService == null || mChatService.getState() != 3) 
		{
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			return;
		}
		if (message.length() > 0) 
		{
			byte[] send = message.getBytes();
			mChatService.write(send);
			mOutStringBuffer.setLength(0);
		}
    }

    /**
     * Runs on the main thread and turns service events into title text, toasts and display
     * parsing.
     */
    private final Handler mHandler = new Handler() 
    {
	public void handleMessage(Message msg) 
	{
	    switch (msg.what) 
	    {
	    case MESSAGE_STATE_CHANGE:
		switch (msg.arg1) 
		{
		case 3:
			// Appends the name from the latest MESSAGE_DEVICE_NAME, which may still be null if
			// that message has not arrived.
			mTitle.setText(R.string.title_connected_to);
			mTitle.append(mConnectedDeviceName);
			break;
		case 2:
			mTitle.setText(R.string.title_connecting);
			break;
		case 0:
		case 1:
			mTitle.setText(R.string.title_not_connected);
			break;
		}
		break;
	    case MESSAGE_WRITE:
			break;
	    case MESSAGE_READ:
			// arg1 carries the number of valid bytes in the buffer, which limits how far
			// doParseInput reads.
			byte[] readBuf = (byte[]) msg.obj;
			doParseInput(readBuf,msg.arg1);
			break;
	    case MESSAGE_DEVICE_NAME:
			mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
			Toast.makeText(getApplicationContext(),	"Connected to "+ mConnectedDeviceName,Toast.LENGTH_SHORT).show();
			break;
	    case MESSAGE_TOAST:
			Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),	Toast.LENGTH_SHORT).show();
			break;
	    }
	}
    };

    /**
     * A chosen device is connected through mChatService, which must already exist from setupChat;
     * a refused Bluetooth enable only logs and toasts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	switch (requestCode) 
	{
	case REQUEST_CONNECT_DEVICE:
	    if (resultCode == Activity.RESULT_OK) 
	    {
		String address = data.getExtras().getString(DevListActivity.EXTRA_DEVICE_ADDRESS);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mChatService.connect(device);
	    }
	    break;
	case REQUEST_ENABLE_BT:
	    if (resultCode == Activity.RESULT_OK) 
	    	setupChat();
	    else 
	    {
		Log.d(TAG, "BT not enabled");
		Toast.makeText(this, R.string.bt_not_enabled_leaving,Toast.LENGTH_SHORT).show();
	    }
	}
    }

    public boolean onCreateOptionsMenu(Menu menu) 
    {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.option_menu, menu);
	return true;
    }

    /**
     * Returns false for unknown items so the default handling runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) 
    {
	boolean ret=true;
	switch (item.getItemId()) 
	{
	case R.id.scan:
	    Intent serverIntent = new Intent(this, DevListActivity.class);
	    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	    break;
	case R.id.discoverable:
	    ensureDiscoverable();
	    break;
	default:
		ret=false;
	}
	return ret;
    }
    
	private TextView positionField;
	private TextView bearingDistField;
	private TextView mTitle;

	/**
	 * Parser state kept between calls: a control byte at the end of one received chunk applies to
	 * the first byte of the next.
	 */
	int status = 0;
    int DoUpdate = 1;

	// Parses the display stream: 0x7C, 0xFE, 0xFD and 0xFC introduce control sequences,
	// printable characters are written to the 8x20 text buffer at wMark.
	public void doParseInput(byte [] m,int count)
	{
		int b,c,i=0,k=0;
		while(i<count)
		{
			b=m[i++]; 
			// Java bytes are signed, so 0xFE arrives as −2 and becomes 254 here.
			if(b<0) c=b+256;
			else    c=b;
			switch(status)
			{
			case 0: 
		            switch(c)
		            {
		                case 0xFE: 
		                	status=2; 
		                	break;
		                case 0xFD: 
		                	status=3; 
		                	break;
		                case 0xFC: 
		                	status=4; 
		                	break;
		                case 0x7C: 
		                	status=1; 
		                	break;
		                // 0xDF is stored as character 0xBA and then falls through to the printable
		                // path on purpose.
		                case 0xDF: 
		                	c=0xBA;
		                default:
		                	// Bytes 0x1F and below that are not control codes are dropped without
		                	// moving the cursor.
		                	if((c>0x1F)&&(wMark<inBuf.length)) 
		                	{
		                		inBuf[wMark]=(char)c;
		                		int row=wMark/20;
		                		update[row]=1;
		                		wMark++;
		                		// The cursor wraps from cell 159 back to 0, so writing continues
		                		// on row 0.
		                		if(wMark>159) 
		                			wMark=0;
		                	}
		                	break;
		           }
		           break;
			// 0x7C makes the parser skip the following byte.
			case 1: 
				status=0;
				break;
			// After 0xFE, a byte with bit 7 set positions the cursor: k 0..19 → row 0, k
			// 0x40..0x53 → row 1 (k−44), k 0x14..0x27 → row 2, k 0x54..0x67 → row 3. For example,
			// 0xC5 gives k = 0x45 = 69 and wMark 25, row 1 column 5.
			case 2: 
				if(c>=0x80)
				{
					k=c-0x80;
					if((k>=0)&&(k<=19))
							wMark=k;
					if((k>=0x40)&&(k<=0x53))
						wMark=k-44;
					if((k>=0x14)&&(k<=0x27))
						wMark=40+k-20;
					if((k>=0x54)&&(k<=0x67))
						wMark=60+k-0x54; 
				}
		        status=0;        	
		        break;
		    case 3: 
		        // After 0xFD, the next byte is an absolute cell index, used only when below 160.
		        if(c<160)
		        	wMark=c;               
		        status=0;
		        break;
		    case 4: 
		        status=0;
		        switch(c)
		        {
		          // After 0xFC, only value 6 has an effect: it saves the current cursor in qMark.
		          case 6: 
		        	  qMark = wMark; 
		        	  break;
		        }
		        break;
			}
		}
		// The screen is repainted once per chunk, not once per byte.
		doUpdateDisplay(); 
	}
	/**
	 * Greys the word starting at cell aMark in rows 0-6, up to the next space in the same row.
	 * With the seeded row 0, aMark 0 scans 'H', 'D' and stops at the space in column 3, so "MHD"
	 * is marked.
	 */
	public void doMarkWord(int aMark)
	{
		char c=' ',b;
		int row=aMark/20;
		int a=aMark-row*20,rownew,e,i;
		if((aMark<140)&(aMark>=0))
		{
			i=aMark;
            // The scan stops at the first space or at the first cell of the next row; when it runs
            // into the next row, e is 0 and the end becomes column 19.
            do 
            {
            	i++;
                rownew=i/20;
                e=i-rownew*20;
                b=inBuf[i];
            } 
            while((row==rownew)&(b!=c));
		}
		else return;
		if((e>0)&&(e<20)) i=e;
		else i=19;
		// The span always covers at least the starting character.
		if(i<=a) i=a+1;
		switch(row)
		{
			case 0: 
					String s0=new String(inBuf, 0, 20);
  			   		SpannableString t0 = new SpannableString(s0);
  					t0.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView0.setText(t0,TextView.BufferType.SPANNABLE); 
					break;
			case 1: 
					String s1=new String(inBuf, 20, 20);
  			   		SpannableString t1 = new SpannableString(s1);
  					t1.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView1.setText(t1,TextView.BufferType.SPANNABLE); 
					break;
			case 2: 
					String s2=new String(inBuf, 40, 20);
  			   		SpannableString t2 = new SpannableString(s2);
  					t2.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView2.setText(t2,TextView.BufferType.SPANNABLE); 
					break;
			case 3: 
					String s3=new String(inBuf, 60, 20);
  			   		SpannableString t3 = new SpannableString(s3);
  					t3.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView3.setText(t3,TextView.BufferType.SPANNABLE);
					break;
			case 4: 
					String s4=new String(inBuf, 80, 20);
  			   		SpannableString t4 = new SpannableString(s4);
  					t4.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView4.setText(t4,TextView.BufferType.SPANNABLE); 
					break;
			case 5: 
					String s5=new String(inBuf, 100, 20);
  			   		SpannableString t5 = new SpannableString(s5);
  					t5.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView5.setText(t5,TextView.BufferType.SPANNABLE); 
					break;
			case 6: 
					String s6=new String(inBuf, 120, 20);
  			   		SpannableString t6 = new SpannableString(s6);
  					t6.setSpan(GreyMark,a,i,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView6.setText(t6,TextView.BufferType.SPANNABLE); 
					break;
		}	
	}
	
	/**
	 * Repaints rows 0-3 from inBuf and greys the cursor cell when wMark is in those rows; a cursor
	 * in rows 4-7 is not shown.
	 */
	public void doUpdateDisplay()
	{
	    BackgroundColorSpan WhiteMark = new BackgroundColorSpan(Color.WHITE); 
	    ForegroundColorSpan BlackMark = new ForegroundColorSpan(Color.BLACK); 
	    String s0=new String(inBuf, 0, 20);
	    String s1=new String(inBuf, 20, 20);
	    String s2=new String(inBuf, 40, 20);
	    String s3=new String(inBuf, 60, 20);
	    SpannableString t0 = new SpannableString(s0);
	    SpannableString t1 = new SpannableString(s1);
	    SpannableString t2 = new SpannableString(s2);
	    SpannableString t3 = new SpannableString(s3);
		int pos;
	    if((wMark>=0)&&(wMark<20))
	    {
				pos=wMark;
				// A cursor in column 19 is drawn on column 18.
				if(pos==19) pos=18;
				t0.setSpan(GreyMark,pos,pos+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
		else if((wMark>19)&&(wMark<40))
	    {
				pos=wMark-20;
				if(pos==19) pos=18;
				t1.setSpan(GreyMark,pos,pos+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
		else if((wMark>39)&&(wMark<60))
	    {
				pos=wMark-40;
				if(pos==19) pos=18;
				t2.setSpan(GreyMark,pos,pos+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
		else if((wMark>59)&&(wMark<80))
	    {
			pos=wMark-60;
			if(pos==19) pos=18;
			t3.setSpan(GreyMark,pos,pos+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    textView0.setText(t0,TextView.BufferType.SPANNABLE); 
	    textView1.setText(t1,TextView.BufferType.SPANNABLE); 
	    textView2.setText(t2,TextView.BufferType.SPANNABLE); 
	    textView3.setText(t3,TextView.BufferType.SPANNABLE); 
	 }
/**
 * wMark is the display cursor, a cell index 0..159, moved by printing and by the 0xFE and 0xFD
 * commands; qMark holds the cursor saved by 0xFC 6.
 */
private int wMark=0;
private int qMark=140;
private int aMark=0;
private int eMark=0;     

}

package com.soltanix.BCALMXP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial link to the autopilot. States: 0 nothing, 1 listening, 2 connecting,
 * 3 connected. Each change is posted to the handler as MESSAGE_STATE_CHANGE with the state in
 * arg1.
 */
public class BTService 
{
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread=null;
    private ConnectThread mConnectThread=null;
    private ConnectedThread mConnectedThread=null;
    private int mState=0;

    public BTService(Context context, Handler handler) 
    {
	mAdapter = BluetoothAdapter.getDefaultAdapter();
	mHandler = handler;
    }

    private synchronized void setState(int state) 
    {
	mState = state;
	mHandler.obtainMessage(BCALMXP.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() 
    {
	return mState;
    }

    /**
     * Ends any connection or attempt and waits for an incoming connection.
     */
    public synchronized void start() 
    {
	cancelConnections();
	if (mAcceptThread == null) 
	{
		mAcceptThread = new AcceptThread();
		mAcceptThread.start();
	}
	setState(1);
    }

    public synchronized void connect(BluetoothDevice device) 
    {
	cancelConnections();
	mAdapter.cancelDiscovery();
	mConnectThread = new ConnectThread(device);
	mConnectThread.start();
	setState(2);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) 
    {
	// The connect thread has done its work; its socket now belongs to the connected thread.
	mConnectThread = null;
	cancelAll();
	mConnectedThread = new ConnectedThread(socket);
	mConnectedThread.start();
	Message msg = mHandler.obtainMessage(BCALMXP.MESSAGE_DEVICE_NAME);
	Bundle bundle = new Bundle();
	bundle.putString(BCALMXP.DEVICE_NAME, device.getName());
	msg.setData(bundle);
	mHandler.sendMessage(msg);
	setState(3);
    }

    public synchronized void stop() 
    {
	cancelAll();
	setState(0);
    }

    public void write(byte[] out) 
    {
	ConnectedThread r;
	synchronized (this) 
	{
		if (mState != 3) return;
		r = mConnectedThread;
	}
	r.write(out);
    }

    private void cancelConnections() 
    {
	if (mConnectThread != null) 
	{
		mConnectThread.cancel();
		mConnectThread = null;
	}
	if (mConnectedThread != null) 
	{
		mConnectedThread.cancel();
		mConnectedThread = null;
	}
    }

    private void cancelAll() 
    {
	cancelConnections();
	if (mAcceptThread != null) 
	{
		mAcceptThread.cancel();
		mAcceptThread = null;
	}
    }

    /**
     * Tells the user what went wrong and listens again, unless the failed thread has already been
     * cancelled.
     */
    private synchronized void failed(Thread t, String text) 
    {
	if ((t != mConnectThread) && (t != mConnectedThread)) return;
	Message msg = mHandler.obtainMessage(BCALMXP.MESSAGE_TOAST);
	Bundle bundle = new Bundle();
	bundle.putString(BCALMXP.TOAST, text);
	msg.setData(bundle);
	mHandler.sendMessage(msg);
	start();
    }

    private class AcceptThread extends Thread 
    {
	private BluetoothServerSocket mmServerSocket=null;

	public AcceptThread() 
	{
		try { mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("BCALMXP", SPP_UUID); } 
		catch (IOException e) { }
	}

	public void run() 
	{
		if (mmServerSocket == null) return;
		try 
		{
			while (true) 
			{
				BluetoothSocket socket = mmServerSocket.accept();
				synchronized (BTService.this) 
				{
					if ((mState == 1) || (mState == 2)) connected(socket, socket.getRemoteDevice());
					else socket.close();
				}
			}
		} 
		catch (IOException e) { }
	}

	public void cancel() 
	{
		try { if (mmServerSocket != null) mmServerSocket.close(); } 
		catch (IOException e) { }
		interrupt();
	}
    }

    private class ConnectThread extends Thread 
    {
	private final BluetoothDevice mmDevice;
	private BluetoothSocket mmSocket=null;

	public ConnectThread(BluetoothDevice device) 
	{
		mmDevice = device;
	}

	public void run() 
	{
		try 
		{
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			mmSocket.connect();
		} 
		catch (IOException e) 
		{
			cancel();
			failed(this, "Unable to connect device");
			return;
		}
		synchronized (BTService.this) 
		{
			if (mConnectThread == this) connected(mmSocket, mmDevice);
		}
	}

	public void cancel() 
	{
		try { if (mmSocket != null) mmSocket.close(); } 
		catch (IOException e) { }
	}
    }

    private class ConnectedThread extends Thread 
    {
	private final BluetoothSocket mmSocket;

	public ConnectedThread(BluetoothSocket socket) 
	{
		mmSocket = socket;
	}

	public void run() 
	{
		int bytes;
		try 
		{
			InputStream in = mmSocket.getInputStream();
			while (true) 
			{
				// A fresh buffer each time, so that the handler parses what it was sent.
				byte[] buffer = new byte[1024];
				bytes = in.read(buffer);
				if (bytes < 0) throw new IOException("end of stream");
				mHandler.obtainMessage(BCALMXP.MESSAGE_READ, bytes, -1, buffer).sendToTarget();
			}
		} 
		catch (IOException e) 
		{
			failed(this, "Device connection was lost");
		}
	}

	public void write(byte[] buffer) 
	{
		try 
		{
			OutputStream out = mmSocket.getOutputStream();
			out.write(buffer);
			mHandler.obtainMessage(BCALMXP.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
		} 
		catch (IOException e) { }
	}

	public void cancel() 
	{
		try { mmSocket.close(); } 
		catch (IOException e) { }
	}
    }
}

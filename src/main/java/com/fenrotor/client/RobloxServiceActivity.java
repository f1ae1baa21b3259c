package com.fenrotor.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * For any activity that runs associated with the Roblox service. 
 * 
 * The expectation is for any new activity launched that is associated with the
 * main service we will derive from this instead of "Activity".
 * 
 * This way we can share any code related to the service here. 
 * 
 * This is where we have code to:
 * - bind to the service
 * - handle messages from the service
 */

@SuppressLint("Registered")
public class RobloxServiceActivity extends Activity
{
	private static String SERVICETAG = "robloxservice";

	/** Messenger for communicating with the service. */
	private Messenger mRobloxService = null;	

	/** Used to receive messages from the Service. */
    private Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /** Message queue if we send messages to the service before we connect. */
    private List<Message> mPendingMessages = new ArrayList<Message>();

	boolean mGooglePlayServicesAvailable = false;    
    
	/**
	 * Handler for incoming messages from the Service.
	 */
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
				// Code 3 carries the notification and its extra in arg1 and arg2. This is the same
				// code doNotifyService sends.
				case 3: // Notification from the service
					onServiceNotification(msg.arg1, msg.arg2);
					Log.i(SERVICETAG, String.format("onServiceNotification %d %d", msg.arg1, msg.arg2));
					break;
		
				default:
					super.handleMessage(msg);
			}
		}
	}

	protected void onServiceNotification(int notification, int extra) {}
	
	/*
	 * Note: the heart of the robloxservice is implemented in RobloxService.java
	 */

	/**
	 * A subclass that overrides the onServiceConnected class can call this
	 * function to handle pending messages.
	 */
	public void onServiceConnected() 
	{
		// Queued messages go out in the order they were added, and then the queue is emptied. A
		// send that fails is logged and dropped.
		for (Message msg : mPendingMessages)
		{		
			try
			{
				mRobloxService.send(msg);
			}
			catch (RemoteException e)
			{
				Log.e(SERVICETAG, Utils.format("RobloxActivity.doNotifyService failed service dead"));
			}
		}
		mPendingMessages.clear();
	}
	
    /**
     * Counts binds whose connection has not arrived yet. It goes up in doBindService and down on
     * connect, or on unbind when no connection came. A value above zero at onStop is logged.
     */
    private int mBindNotBound = 0;
    
	/** Communication with the service. */
	private ServiceConnection mRobloxServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			mRobloxService = new Messenger(binder);
			try
			{
				// Register this activity as a client of the service
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mRobloxService.send(msg);
				Log.i(SERVICETAG, "RobloxServiceActivity.onServiceConnected success"); 
				// mRobloxService is already set, so this is sent at once, before the queued
				// messages are flushed.
				doNotifyService(1, 0);
				RobloxServiceActivity.this.onServiceConnected();
			}
			catch (RemoteException e)
			{
				// In this case the service has crashed before we could even do anything with it
				Log.e(SERVICETAG, "RobloxServiceActivity.onServiceConnected failed");
			}
			// The count drops even when registration failed, because the connection itself did
			// arrive.
			mBindNotBound--;
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the service unexpectedly disconnects us.
			Log.i(SERVICETAG, "RobloxServiceActivity.onServiceDisconnected");
			mRobloxService = null;
		}
	};

	/**
	 * Binds the current activity to the roblox service.
	 */
	protected void doBindService()
	{
		mBindNotBound++;
		
		Intent intent = new Intent(this, RobloxService.class);
		
		// Tell the service whether a debugger is attached.
		boolean debuggerAttached = Debug.isDebuggerConnected();
		intent.putExtra("roblox_launcher_debugger_attached", debuggerAttached);
		
		boolean isOk = bindService(intent, mRobloxServiceConnection, Context.BIND_AUTO_CREATE);
		if (!isOk)
		{
			Log.e(SERVICETAG, Utils.format("RobloxActivity.doBindService failed"));
		}
	}

	/**
	 * Unbinds this activity from the service.
	 */
	protected void doUnbindService()
	{
		if (mRobloxService != null)
		{
			try
			{
				// Unregister this activity as a client of the service
				Message msg = Message.obtain(null, 2);
				msg.replyTo = mMessenger;
				mRobloxService.send(msg);
			} 
			catch (RemoteException e)
			{
				Log.e(SERVICETAG, Utils.format("RobloxActivity.doUnbindService wtf service already dead."));
			}
			// Clearing the messenger makes later doNotifyService calls queue until the next
			// connect.
			mRobloxService = null;
		}
		else
		{
			// The service never connected for this bind.
			mBindNotBound--;
		}
		// The service is unbound in both branches, matching the bind made in onStart.
		unbindService(mRobloxServiceConnection);
	}

	/**
	 * Sends a notification to the Roblox service, or queues it until
	 * the service is connected.
	 * 
	 * @param notification
	 * @param extra
	 */
	protected void doNotifyService(int notification, int extra)
	{
		Message msg = Message.obtain(null, 3, notification, extra);
		if (mRobloxService == null)
		{
			mPendingMessages.add(msg);
		}
		else
		{
			try
			{
				mRobloxService.send(msg);
			}
			catch (RemoteException e)
			{
				Log.e(SERVICETAG, Utils.format("RobloxActivity.doNotifyService failed service dead"));
			}
		}
	}
	
	/**
	 * OnCreate handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Check if Google Play services are available
		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (res != ConnectionResult.SUCCESS)
		{
			Log.w(SERVICETAG, "isGooglePlayServicesAvailable: No");
		}
		else
		{
			mGooglePlayServicesAvailable = true;
		}		

		// mStoreMgr must be set here; onResume and onActivityResult dereference it without a
		// check.
		mStoreMgr = StoreManager.getStoreManager(this);
		
		Intent intent = new Intent(this, RobloxService.class);
		// Starting the service as well as binding to it keeps it running after the activity
		// unbinds in onStop.
		startService(intent);
	}

	
	/**
	 * onStart handler
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		doBindService();
	}
	
	/**
	 * @see android.app.Activity#onStop()
	 */
    @Override
    protected void onStop()
    {
    	// The service is unbound first so the client is unregistered before the activity is
    	// stopped.
    	doUnbindService();

		// Any time we stop an activity we ensure the exclusive dialog 
		// is off the screen before we go back
		Utils.contextSwitchExclusiveDialog(this);
		
		// Sanity check
		if (mBindNotBound > 0)
		{
			Log.e(SERVICETAG, "*** mBindNotBound: " + mBindNotBound);
		}
		
    	super.onStop();
    }	
 
	/*
	 * Handling for the store manager.
	 */

	protected StoreManager mStoreMgr = null;
	
	@Override
	protected void onResume()
	{
		Log.i("StoreManager", "Handle onResume in RobloxService Activity");
		super.onResume();
		mStoreMgr.handleActivityResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The store manager gets the first chance at every result. Only results it does not handle
		// reach the superclass.
		if (!mStoreMgr.handleActivityResult( requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(SERVICETAG, "onActivityResult handled by Store Manager");
		}
	}
	
	protected boolean isGooglePlayServicesAvailable()
	{
		return mGooglePlayServicesAvailable;
	}
}

/*
 * Keeps a list of client Messengers and, through a Handler on the main looper, adds and removes
 * them and handles notifications sent to the binder that onBind returns. Clients bind, send
 * message 1 with replyTo set to receive broadcasts and message 2 to stop; of the notifications,
 * only the game-start one is forwarded.
 */
package com.fenrotor.client;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays notifications between the activities through Messengers. Message 1 registers the
 * sender's replyTo as a client, 2 unregisters it, and 3 is a notification with arg1 and arg2. A
 * game start (notification 3 with a place id, or a negated user id) is answered to every client
 * with what 3, arg1 3 and arg2 the same id, and ActivityWebView then starts the game.
 */
public class RobloxService extends Service
{
	private static final String TAG = "robloxservice";
	static final int NOTIFICATION_START_GAME = 3;

	private final List<Messenger> mClients = new ArrayList<Messenger>();
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	private class IncomingHandler extends Handler
	{
		IncomingHandler()
		{
			// The main looper makes every access to mClients run on one thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// A Messenger registered twice is listed twice and gets each broadcast twice;
					// message 2 removes one entry.
					mClients.add(msg.replyTo);
					break;
				case 2:
					mClients.remove(msg.replyTo);
					break;
				case 3:
					onNotification(msg.arg1, msg.arg2);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void onNotification(int notification, int extra)
	{
		Log.i(TAG, Utils.format("notification %d %d", notification, extra));
		if (notification != NOTIFICATION_START_GAME)
			return;
		// The game may start at once: tell every client, which launches it for a matching id.
		for (Messenger client : new ArrayList<Messenger>(mClients))
		{
			try
			{
				client.send(Message.obtain(null, 3, NOTIFICATION_START_GAME, extra));
			}
			catch (RemoteException e)
			{
				mClients.remove(client);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}
}

package com.cylelia.androradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Base activity that binds to the media service while started and relays play status to the
 * subclass handler as message MediaService.STARTED_PLAYING or MediaService.PLAY_FAILED.
 */
public abstract class PlayActivity extends Activity
{
	IMediaService mService    = null;
	/** A play asked for while the service was not connected, made once it is. */
	private String[] mPendingPlay;
    	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			String[] pending;
			synchronized (PlayActivity.this)
			{
				mService = IMediaService.Stub.asInterface(service);
				pending = mPendingPlay;
				mPendingPlay = null;
			}
	        	
	        try
	        {
	        	mService.registerCallback(mCallback);
	        }
	        catch (RemoteException e)
	        {
				// There is nothing special we need to do if the service has crashed. 
			}
	        if (pending != null)
	        	play(pending[0], pending[1], pending[2]);
	    }

	    public void onServiceDisconnected(ComponentName className)
	    {
	    	// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	    }
	};
	
	/**
	 * Receives play status updates from the service and forwards them to the handler.
	 */
	private IMediaServiceCallback mCallback = new IMediaServiceCallback.Stub()
	{
		@Override
		public void timerStatus(long value) throws RemoteException
		{
		}
		
		@Override
		public void playStatus(int value)
		{
			if (value == MediaService.STARTED_PLAYING)
			{
				mHandler.sendEmptyMessage(MediaService.STARTED_PLAYING);
			}
			
			if (value == MediaService.PLAY_FAILED)
			{
				mHandler.sendEmptyMessage(MediaService.PLAY_FAILED);
			}
		}
	};
	
	private Handler	mHandler;
	
    @Override
	protected void onStart()
	{
		super.onStart();
		
		// The handler has to be set before binding, because the callback can fire as soon as it is
		// registered in onServiceConnected.
		mHandler = getHandler();

		bindService(	new Intent(IMediaService.class.getName()).setPackage(getPackageName()),
						mConnection,
						BIND_AUTO_CREATE	);
	}
    
    @Override
	protected void onStop() 
	{
		// Unregister before unbinding so the service no longer calls back into a stopped activity.
		if (mService!=null)
		{
			try
			{
				mService.unregisterCallback(mCallback);
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has crashed.
			}
		}
		
		unbindService(mConnection);
		
		super.onStop();
	}
    
    protected void play(String name, String radioURL, String imagePath)
    {
    	// A call made before the connection completes, or after the service process dies, waits
    	// for the connection.
    	synchronized (this)
    	{
    		if (mService == null)
    		{
    			mPendingPlay = new String[] { name, radioURL, imagePath };
    			return;
    		}
    	}
    	if (mService != null)
		{
			try
			{
				mService.play(name, radioURL, imagePath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }
    
    protected void stop()
    {
    	if (mService != null)
    	{
    		try
    		{
				mService.stop();
			}
    		catch (RemoteException e)
    		{
				e.printStackTrace();
			}
    	}
    }
    
    public abstract Handler getHandler();
}

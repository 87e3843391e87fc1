/*
 * Connects an activity's title bar, timer indicator, control bar and ad banner to a bound media
 * service over binder. bind starts the connection. Once onServiceConnected delivers the service,
 * it registers mCallback, and the service then pushes play and timer status through it, which
 * updates the titles, the control bar and the ad. User actions go the other way: startPlaying and
 * stopPlayer call the service on background threads, and onTimerSet forwards a timer value. unbind
 * removes the callback and calls closingUI on the service before unbinding.
 */
package com.cylelia.androradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.cylelia.androradio.model.Radio;
import com.cylelia.androradio.view.ControlBar;
import com.cylelia.androradio.view.TimerView;
import com.cylelia.androradio.view.TitleBar;

public class Controller implements TimerDialog.OnTimerSet {
    private static final String TAG = Controller.class.getCanonicalName();
    
    private Activity mContext;
    private TitleBar mTitleBar;
    private TimerView mTimerBar;
    private ControlBar mControlBar;
    private AdView mAdView;
    private LinearLayout mAdParent;
    /**
     * True between bind and unbind, whether or not mService has arrived yet; it guards unbind and
     * the play, stop and timer calls.
     */
    private boolean mIsBound;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; startPlaying,
     * stopPlayer, onTimerSet and unbind check it for null before using it.
     */
    IMediaService mService = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IMediaService.Stub.asInterface(service);
            
            try {
                // Registering first lets the service report later status changes; the state that
                // already holds is read directly just below.
                mService.registerCallback(mCallback);
            } catch (RemoteException e) {
                // The service has crashed, nothing to do.
            }
            // Adjust Control bar visibility
            try {
                // Reads the current play state, so the UI matches a stream that was already
                // playing before this binding.
                if (mService.isPlaying()) {
                    mControlBar.setVisibility(ControlBar.VISIBLE);
                    onIsPlaying();
                }
                else
                    mControlBar.setVisibility(ControlBar.GONE);
            } catch (RemoteException e) {}
            
            // Adjust radio title
            if (mTitleBar == null)
                return;
            try {
                // A null or empty name leaves the title as it is.
                String title = mService.getRadioName();
                if (title != null && title.length() > 0) {
                    mTitleBar.setTitle(title);
                    mTitleBar.setSubTitle(mContext.getString(R.string.PlayingTitle));
                }
            } catch (RemoteException e) {}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes the null checks in the play, stop, timer and unbind
            // paths skip calls to a service that has gone away.
            mService = null;
        }
    };

    /**
     * Receives status pushed by the service; each int is compared with a MediaService constant,
     * and a value matching none of them changes nothing.
     */
    private IMediaServiceCallback mCallback = new IMediaServiceCallback.Stub() {
        @Override
        public void playStatus(int value) {
            // Any other status is ignored.
            if (value == MediaService.STARTED_PLAYING) {
                // playing
                onIsPlaying();
            } else if (value == MediaService.PLAY_FAILED) {
                // connection error
                if (mTitleBar != null) {
                    try {
                        mTitleBar.setTitle(mService.getRadioName());
                        mTitleBar.setSubTitle(mContext.getString(R.string.connectionError));
                    } catch (RemoteException e) {}
                }
                // A failed connection hides both the ad and the control bar, unlike RETRYING,
                // which only changes the subtitle.
                showAd(false);
                mControlBar.setVisibility(ControlBar.GONE);
            } else if (value == MediaService.STOP) {
                // no selected radio
                if (mTitleBar != null) {
                    mTitleBar.setTitle(mContext.getString(R.string.noSelectedRadio));
                    mTitleBar.setSubTitle(mContext.getString(R.string.chooseRadio));
                }
                showAd(false);
                mControlBar.setVisibility(ControlBar.GONE);
            } else if (value == MediaService.RETRYING) {
                // retrying
                if (mTitleBar != null) {
                    try {
                        mTitleBar.setTitle(mService.getRadioName());
                        mTitleBar.setSubTitle(mContext.getString(R.string.retrying2));
                    } catch (RemoteException e) {}
                }
            } else if (value == MediaService.CLOSE) {
                // CLOSE ends the hosting activity.
                mContext.finish();
            }
        }

        @Override
        public void timerStatus(long value) throws RemoteException {
            // Passes the service's timer value to the indicator unchanged.
            mTimerBar.setTimerView(value);
        }
    };

    /**
     * Looks up views in the activity's current layout, so the layout must already be set; the
     * timer and control bars receive this controller so they can call back into it.
     */
    public Controller(Activity context) {
        mContext = context;
        mTitleBar = (TitleBar)context.findViewById(R.id.titleBar);
        mTimerBar = (TimerView)context.findViewById(R.id.timerIndicator);
        mTimerBar.setController(this);
        mControlBar = (ControlBar)context.findViewById(R.id.control_bar);
        mControlBar.setController(this);
        createAdView(context);
    }
    
    public void bind() {
        Log.d(TAG, "Bind");
        // The intent is limited to this app's package, so the bind resolves only within it;
        // BIND_ABOVE_CLIENT asks the system to rank the service above this client.
        mContext.bindService(new Intent(IMediaService.class.getName()).setPackage(mContext.getPackageName()), mConnection,
                Context.BIND_ABOVE_CLIENT);
        mIsBound = true;
        // Passes -1 to the timer indicator until the service reports a value through timerStatus.
        mTimerBar.setTimerView(-1L);
    }
    
    public void unbind() {
        Log.d(TAG, "Unbind");
        // The flag makes repeated unbind calls harmless, since unbindService on a connection that
        // is not bound throws IllegalArgumentException.
        if (mIsBound) {
            // If we have received the service, and hence registered
            // with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
                try {
                    // closingUI tells the service the UI is leaving; it runs after the callback is
                    // removed, so no further status reaches this controller.
                    mService.closingUI();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void startPlaying(final Radio radio) {
        // The control bar shows at once, before the service confirms anything; a later PLAY_FAILED
        // or STOP hides it again.
        mControlBar.setVisibility(ControlBar.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (mIsBound && mService != null)
                        mService.play(radio.name, radio.url, radio.imgPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The remote play call runs off the calling thread so a slow service cannot block it; any
        // exception, including one from a null radio, is only printed.
        Thread t = new Thread(runnable);
        t.start();
    }
    
    public void stopPlayer() {
        if (mIsBound) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mService != null)
                            mService.stop();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

            Thread t = new Thread(runnable);
            t.start();
        }
    }

    @Override
    public void onTimerSet(long timerSet) {
        // The value is dropped when not bound or not yet connected; otherwise the indicator shows
        // it even if setTimer threw.
        if (mIsBound && mService != null) {
            try {
                mService.setTimer(timerSet);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mTimerBar.setTimerView(timerSet);
        }
    }

    /**
     * Shared by the connection callback and STARTED_PLAYING: it shows the radio name with the
     * playing subtitle and reveals the ad.
     */
    private void onIsPlaying() {
        if (mTitleBar != null) {
            try {
                mTitleBar.setTitle(mService.getRadioName());
                mTitleBar.setSubTitle(mContext.getString(R.string.PlayingTitle));
            } catch (RemoteException e) {}
        }
        showAd(true);
    }

    private void createAdView(Activity context) {
        // The banner is built even if the layout has no ads container; in that case it is never
        // attached, and only its own visibility changes.
        mAdView = new AdView(context, AdSize.BANNER, mContext.getString(R.string.MY_AD_UNIT_ID));
        mAdParent = (LinearLayout)context.findViewById(R.id.ads);
        if (mAdParent != null)
            mAdParent.addView(mAdView, 0);
        // The banner starts hidden; only onIsPlaying shows it.
        showAd(false);
    }

    private void showAd(boolean show) {
        if (mAdView != null) {
            // A new ad request is loaded on every call, whether showing or hiding; the parent
            // container toggles with the banner so its space collapses too.
            AdRequest request = new AdRequest();
            mAdView.loadAd(request);
            if (show) {
                mAdView.setVisibility(View.VISIBLE);
                if (mAdParent != null)
                    mAdParent.setVisibility(View.VISIBLE);
            } else {
                mAdView.setVisibility(View.GONE);
                if (mAdParent != null)
                    mAdParent.setVisibility(View.GONE);
            }
        }
    }

}

/*
 * Plays media through Android's MediaPlayer behind the Player interface, as one shared instance
 * that getInstance creates and that close or destroy clear. start records the source and the
 * resume position, sets the data source and calls prepareAsync. onPrepared then starts playback,
 * seeks to the saved position and posts a prepare event. pause saves the position in seconds. If
 * the surface changed while paused, play resets the MediaPlayer and runs start again from that
 * position. For HTTP sources, getPassedSec and onBufferingUpdate both derive a buffer percentage
 * and a Playing or Buffering status from the downloaded share, the duration and the position.
 */
package com.mellador.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;

public class DefaultPlayer extends Player implements
MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
MediaPlayer.OnVideoSizeChangedListener{
	
	/**
	 * Guarded by synchronized(this); notifyEvent copies it before delivering, so listeners are
	 * called without the lock held.
	 */
	private ArrayList<PlayerEventListener> listeners = new ArrayList<PlayerEventListener>();
	
	/**
	 * Shared instance; close and destroy set it to null, so the next getInstance builds a new
	 * DefaultPlayer with a fresh MediaPlayer.
	 */
	private static DefaultPlayer player = null;
	
	private SurfaceView mview;
	
	/**
	 * Video size from onVideoSizeChanged; changeSurfaceSize does nothing while either value is 0.
	 */
	private int width = 0;
	
	private int height = 0;
	
	/**
	 * Last position in milliseconds read by getPassedSec; the HTTP buffer estimate and
	 * onCompletion both use it.
	 */
	private int passedtime = 0;
	
	/**
	 * Duration in milliseconds, cached by onPrepared and by getDuration.
	 */
	private int duration = 0;
	
	private int mediaplayer_status;

	/**
	 * Value returned by getBufferPercentage: the MediaPlayer percentage for non-HTTP sources, or
	 * the derived estimate for HTTP.
	 */
	private int mediaplayer_percent;
	
	/**
	 * Raw MediaPlayer buffering percentage of an HTTP source; it is the input to the estimate.
	 */
	private int download_percent;
	
	private String mdataSource;
	
	/**
	 * Resume position in seconds. onPrepared seeks to it and then sets it to 0, and pause
	 * refreshes it.
	 */
	private int mpos;	
	
	/**
	 * updateSurface sets this to 1 and onPrepared clears it. While it is 1, play() from Paused
	 * rebuilds playback instead of resuming.
	 */
	private int bupdateSurface = 0;
	
	private enum _URLTYPE
    {
        _URLTYPE_LOCAL,
        _URLTYPE_HTTP,
        _URLTYPE_RTSP,
    }
	
    private _URLTYPE urltype = _URLTYPE.  _URLTYPE_LOCAL ; 
	
	/**
	 * Static, so the display size from the first init with a laid-out view is kept for later
	 * instances.
	 */
	private static int mdisplayWidth = 0;
	
	private static int mdisplayHeight = 0;

	
	
	/**
	 * Returns the shared player, creating it on the first call or after close or destroy have
	 * cleared it.
	 */
	public static DefaultPlayer getInstance(String workspace,
			boolean overlayUsed, int overlayFormat) {
		if ( player == null ) {
			player = new DefaultPlayer();
		}
		return player;
	}
	
	private MediaPlayer mMediaPlayer = null; 
	
	
    /**
     * On message 0 it runs the whole open sequence synchronously on the handler's thread: set the
     * source, prepare, start, then seek to mpos seconds. Any failure is logged and the status is
     * left unchanged.
     */
    private Handler myHandle = new Handler() {	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {	  
				
				try
	            {  				
				    mMediaPlayer.setDataSource(mdataSource);					
	
			        Log.i("libplayer", "glen stat 1");
			        mMediaPlayer.prepare();
			        
			        Log.i("libplayer", "glen stat 2");
				    mMediaPlayer.start();
				    
				    Log.i("libplayer", "glen stat 3");
				    mediaplayer_status = EPlayerStatus_Playing;
				    
				    bupdateSurface = 0;
				    
				    if ( mpos != 0 )
				    {  
			            mMediaPlayer.seekTo(mpos * 1000);
				    }
				    
				    mpos = 0;
				    
				    Log.i("libplayer", "glen stat 4");
	            }
	          catch (Exception ex ) 
	          {
	          	 Log.d("wdplayer internal", ex.toString());
	  	  	  }     
            } 		
	
		super.handleMessage(msg);
	 }
   };
	   
    /**
     * Registers this object for all seven MediaPlayer callbacks, so the on... methods below
     * receive this player's events.
     */
    private DefaultPlayer() {
    
        mMediaPlayer = new MediaPlayer();
	    
	    Log.i("libplayer", "glen DefaultPlayer 1");
	    
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);  
        
    }

	/**
	 * Returns true even when a step throws, since failures are only logged. The status stays
	 * Connecting until start sets Ready.
	 */
	@Override
	public boolean init(SurfaceView view, String SocketName,
			String httpUserAgent, int nFirmwareVersion, int nRenderType,
			int nVideoFormat, int nColorTab, int nAndroidVer) {
		
		try
        {
	   		mview = view;
	   		Log.i("libplayer", "glen init 1");
	   		
	   		mediaplayer_status = EPlayerStatus_Connecting;
	   		mediaplayer_percent = 0;
	   		
	   		// Keeps the first non-zero size. If the view is not laid out yet, getWidth gives 0 and
	   		// the next init tries again.
	   		mdisplayWidth = mdisplayWidth == 0 ? view.getWidth() : mdisplayWidth;
	        mdisplayHeight = mdisplayHeight == 0 ? view.getHeight() : mdisplayHeight;
	   		
	   		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
		return true;
	}

	@Override
	public void start(String dataSource, int pos) {
		mdataSource = dataSource;
		
		// This is a prefix check, so both http and https sources take the HTTP path. A source
		// matching neither prefix keeps the current type.
		if(mdataSource.startsWith("http"))
        {
			urltype =  _URLTYPE.  _URLTYPE_HTTP  ;			
		}
		else if(mdataSource.startsWith("rtsp"))
        {
			urltype =  _URLTYPE.  _URLTYPE_RTSP  ;			
		}
		
		Log.i("libplayer", "glen stat beg");
        // pos is in seconds; onPrepared converts it to milliseconds for seekTo.
        mpos = pos;
        mediaplayer_status = EPlayerStatus_Ready;
		
		boolean sourceSet = false;
		try {
			// MediaPlayer accepts setDataSource only in its Idle state, which is why play() calls
			// reset() before running start again.
			mMediaPlayer.setDataSource(mdataSource);
			sourceSet = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Without a source there is nothing to prepare: the player stays idle and reports an error.
		if ( !sourceSet )
		{
			mediaplayer_status = EPlayerStatus_Idle;
			notifyEvent(new PlayerStatusEvent(PlayerEvent.PLAYER_EVENT_ERROR, EPlayerStatus_Idle));
			return;
		}
	  
      Log.i("libplayer", "glen stat 1");
      // playback starts in onPrepared
      mMediaPlayer.prepareAsync();  
	}

	@Override
	public void seekTo(int sec) {
		Log.i("libplayer", "glen seekTo 1");	
		
		try
        {
		   mMediaPlayer.seekTo(sec * 1000);
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
	}

	@Override
	public void play() {
		try
		{
            Log.i("libplayer", "glen play beg");
            
            // Any other status is ignored, so play() does not reopen a stopped or idle player.
            if ( mediaplayer_status == EPlayerStatus_Paused )
            {
               // a new surface was set while paused, so restart from the saved position
    		   if(  bupdateSurface == 1 )
    		   {
	               // reset() returns the MediaPlayer to Idle so that start can set the same source
	               // again; mpos still holds the position saved by pause.
	               mMediaPlayer.reset();
	               
	               Log.i("libplayer", "glen play 1");
	               start(mdataSource,mpos);
	               Log.i("libplayer", "glen play 2");
    		   }
    		   else
    		   {	
    			   mMediaPlayer.start();
    			   mediaplayer_status = EPlayerStatus_Playing;			    
    		   }
            }
		} 
        catch (Exception e) 
        {
            Log.d("wdplayer internal", e.toString());
        }
	}

	@Override
	public void pause() {

		Log.i("libplayer", "glen pause 1");
		try
        {
		    mMediaPlayer.pause();
		
		    // Converts milliseconds to whole seconds, so 65400 becomes 65 and up to a second is
		    // dropped when play later rebuilds playback.
		    mpos = mMediaPlayer.getCurrentPosition()/1000;
		    
		    mediaplayer_status = EPlayerStatus_Paused;
		}
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
	}

	@Override
	public void stop() {
		
		Log.i("libplayer", "glen stop 1");

		try
        {
		    // After stop, the MediaPlayer must be prepared again before it can start, and play()
		    // acts only on Paused.
		    mMediaPlayer.stop();
		    
		    mediaplayer_status = EPlayerStatus_Stopped;
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
	}

	@Override
	public void close() {
		
		Log.i("libplayer", "glen close 1");
		
		try
        {

		    // Detaching the display and every listener before release leaves the released
		    // MediaPlayer with no reference back to this object.
		    mMediaPlayer.setDisplay(null);
		    
		    mMediaPlayer.setOnBufferingUpdateListener(null);
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnInfoListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
            mMediaPlayer.setOnVideoSizeChangedListener(null);	
            
            mMediaPlayer.release();
            
            
            mediaplayer_status = EPlayerStatus_Idle;
        }
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
		
		// Cleared even if release threw, so the next getInstance builds a fresh player.
		player = null;
	}

	@Override
	public void suspend() {
			
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void updateSurface(SurfaceHolder holder, int x, int y,
			int widthPixels, int heightPixels) {
		
		if ( holder == null ) return; 
		
		// Set before setDisplay, so the flag stays raised even if setDisplay throws.
		bupdateSurface = 1;
		
		try
        {
		   mMediaPlayer.setDisplay( holder );  
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
        }
	}
	
	
	
	
	@Override
	public int getPassedSec() {
		// Returns whole seconds, or -1 if the MediaPlayer rejects the query; the millisecond value
		// is kept in passedtime.
		int ret = -1;
		try
        {
		   ret = mMediaPlayer.getCurrentPosition();
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
		    return -1;
        }
		
		
		passedtime = ret;
		
		// Paused and Finished are kept, so play() can still resume a paused player.
		if ( urltype == _URLTYPE.  _URLTYPE_HTTP  && mediaplayer_status != EPlayerStatus_Finished && mediaplayer_status != EPlayerStatus_Paused )
		{   		
			// Measures milliseconds buffered ahead of playback, scaled so that 3000 ms equals 100.
			// With duration 60000, 50% downloaded and position 28000, (3000000 - 2800000)/3000 =
			// 66, so the status becomes Buffering. The product stays within int range while the
			// duration is below about 21.4 million ms.
			mediaplayer_percent = (download_percent * duration - 100 * passedtime)/3000;
			
			if ( mediaplayer_percent < 0  ) 
			{				
				mediaplayer_percent = 0;
			}
			
			if ( mediaplayer_percent >= 100 ) 
			{
				mediaplayer_status = EPlayerStatus_Playing;
			}
			else
			{
				mediaplayer_status = EPlayerStatus_Buffering;
			}
			
			Log.i("libplayer", mediaplayer_percent + " "+ download_percent);
		}
		
		return ret / 1000;
	}

	@Override
	public int getDuration() {
		
		int ret = -1;
		try
        {
				   ret = mMediaPlayer.getDuration();
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
		    return -1;
        }
				
		// Cached in milliseconds for the HTTP estimate and onCompletion; callers get seconds.
		duration =  ret;
		return ret / 1000;
	}
	
	@Override
	public int getBufferPercentage()
	{
		return mediaplayer_percent;	
	}

	@Override
	public int getPlayerStatus() {
	    return mediaplayer_status;	
	}

	@Override
	public void addPlayerEventListener(PlayerEventListener listener) {
		synchronized (this) {
			// contains uses equals, so a listener added twice is still notified once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removePlayerEventListener(PlayerEventListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int nwidth, int nheight) {
		width = nwidth;
		height = nheight;
		
		// The size is stored before notifying, so a later setVideoMode can size the surface from
		// it.
		notifyEvent(new PlayerVideoSizeEvent(PlayerEvent.PLAYER_EVENT_SIZE, width, height));	
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
       Log.i("libplayer", "glen onPrepared 1");
		
		  // This is where playback starts when start opened the source with prepareAsync.
		  mMediaPlayer.start();
		  
      Log.i("libplayer", "glen stat 3");
	  mediaplayer_status = EPlayerStatus_Playing;
	  
	  bupdateSurface = 0;
	  
	  // Caches the duration here, so the HTTP estimate has it before getDuration is ever polled.
	  duration = mMediaPlayer.getDuration();
		
	  if ( mpos != 0 )
	  {  
           // mpos is in seconds, so 90 seeks to 90000 ms.
           mMediaPlayer.seekTo(mpos * 1000);
	  }
	  
	  mpos = 0;

	  notifyEvent(new PlayerStatusEvent(PlayerEvent.PLAYER_EVENT_PREPARE, EPlayerStatus_Playing));
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		Log.i("libplayer", "glen onInfo " + what + " " + extra);
		// false marks the info as not handled.
		return false;
	}	
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		notifyEvent(new PlayerStatusEvent(PlayerEvent.PLAYER_EVENT_ERROR, EPlayerStatus_Idle));				
		
		// Returning false makes MediaPlayer also call onCompletion, which sets Finished only if
		// the last known position was near the end.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("libplayer", "glen onCompletion " + duration + " " + passedtime + " " + (duration-passedtime));

		// Checks the last polled position against the end. Duration 120000 and passedtime 118500
		// leave 1500 < 2000, so the status is Finished. If getPassedSec was never called,
		// passedtime is 0 and the status is left unchanged.
		if ( duration > 0 && passedtime > 0 && (duration - passedtime) < 2000 )
		{
		   mediaplayer_status = EPlayerStatus_Finished;
		}
	}
	

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		// Listeners get the raw MediaPlayer percentage, not the HTTP estimate.
		notifyEvent(new PlayerBufferPercentEvent(PlayerEvent.PLAYER_EVENT_BUFFER, percent));		
		
		if ( urltype !=_URLTYPE.  _URLTYPE_HTTP )
		{
		    mediaplayer_percent = percent;
		}
		else
		{
			download_percent = percent;
		}
			
		Log.i("libplayer", "glen onBufferingUpdate " + percent);
		
		// Paused and Finished are kept, so play() can still resume a paused player.
		if ( mediaplayer_status == EPlayerStatus_Paused || mediaplayer_status == EPlayerStatus_Finished )
		{
			return;
		}
		
		// For HTTP the status set here is replaced below by the one from its estimate.
		if ( mediaplayer_percent > 98 ) 
		{
			mediaplayer_status = EPlayerStatus_Playing;
		}
		else
		{
			mediaplayer_status = EPlayerStatus_Buffering;
		}
		
		if ( urltype ==_URLTYPE.  _URLTYPE_HTTP  && mediaplayer_status != EPlayerStatus_Finished )
		{   		
			// Same estimate as in getPassedSec, using the passedtime and duration from the most
			// recent polls.
			mediaplayer_percent = (download_percent * duration - 100 * passedtime)/3000;
			
			if ( mediaplayer_percent < 0  ) 
			{				
				mediaplayer_percent = 0;
			}
			
			if ( mediaplayer_percent >= 100 ) 
			{
				mediaplayer_status = EPlayerStatus_Playing;
			}
			else
			{
				mediaplayer_status = EPlayerStatus_Buffering;
			}
			
			Log.i("libplayer", mediaplayer_percent + " "+ download_percent + " " + mediaplayer_status);
		}
	}
	
	private void notifyEvent(PlayerEvent event) {
		ArrayList<PlayerEventListener> temp = null;
		synchronized (this) {
			// Delivering from a copy lets listeners add or remove themselves during delivery, and
			// keeps the lock out of their callbacks.
			temp = (ArrayList<PlayerEventListener>) listeners.clone();
		}
		for (PlayerEventListener l : temp) {
			l.postPlayerEvent(event);
		}
	}

	

	@Override
	public void destroy() {
		// Clears the shared reference and reports Idle; the MediaPlayer itself is released in
		// close.
		player = null;		
		Log.i("libplayer", "glen destroy 1");
		mediaplayer_status = EPlayerStatus_Idle;
	}

	@Override
	public void setVideoMode(int mode) {
		// Sizes the view that was given to init.
		changeSurfaceSize(mview,mode);
		
	}
	
	/**
	 * Does nothing until onVideoSizeChanged has given a non-zero size. It then sets the surface
	 * buffer to the video size and the view layout to the display size captured by init. For
	 * example, a 640x360 video with a 1280x720 display gets a 640x360 buffer laid out at 1280x720.
	 */
	protected void changeSurfaceSize(SurfaceView surface,int ar)
	{
		// get display size
		int videoWidth = width;
		int videoHeight = height;
		int displayWidth = mdisplayWidth;
		int displayHeight = mdisplayHeight;
		
		if ( videoWidth > 0 && videoHeight > 0 )
		{
		    surface.getHolder().setFixedSize(videoWidth,videoHeight);
		    
			int targetWidth = -1;
			int targetHeight = -1;

			// calculate aspect ratio
			if ( targetWidth > 0 && targetHeight > 0) 
			{
				double ard = (double) displayWidth / (double) displayHeight;
				double art = (double) targetWidth / (double) targetHeight;
				
				if (ard > art) 
				{
					displayWidth = (displayHeight * targetWidth) / targetHeight;
				} 
				else 
				{
					displayHeight = (displayWidth * targetHeight) / targetWidth;
				}				
			}
			// change surface size
			
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			lp.width = displayWidth;
			lp.height = displayHeight;
			surface.setLayoutParams(lp);
			surface.invalidate();
		}
	}

	@Override
	public int getwidth() {
		
		
		int ret = -1;
		try
        {
		   // Returns -1 if the query throws; MediaPlayer itself gives 0 while no video size is
		   // known.
		   ret = mMediaPlayer.getVideoWidth();
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
		    return -1;
        }		
		return ret;
	}

	@Override
	public int getheight() {
		
		int ret = -1;
		try
        {
		   ret = mMediaPlayer.getVideoHeight();
        } 
        catch (Exception e) 
        {
        	Log.d("wdplayer internal", e.toString());
		    return -1;
        }
		
		return ret;
	}
	
	


}

/*
 * Declares the control contract shared by both players. Callers set up a view with init, open a
 * source at a position with start, then play, pause, seek, stop, close or destroy. They poll
 * position, duration, buffer percentage, video size and status, and can register listeners for
 * events. Status values are the EPlayerStatus integers, which implementations also put into status
 * events.
 */
package com.mellador.media;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class Player {

	
	/**
	 * Overlay pixel layouts; WonderPlayer.init forces some of them for specific device models.
	 */
	public static final int OVERLAY_FORMAT_RGB = 0;
	public static final int OVERLAY_FORMAT_YUV420 = 1;
	public static final int OVERLAY_FORMAT_YUV420SP = 2;
	public static final int OVERLAY_FORMAT_YUV422_UYVY = 3;
	public static final int OVERLAY_FORMAT_YUV422_YUYV = 4;
	public static final int OVERLAY_FORMAT_YUV422_YVYU = 5;
	public static final int OVERLAY_FORMAT_YUV422_VYUY = 6;
	/*
	 *	Player status 
	 */
	public static final int EPlayerStatus_Idle = 0;
	
	/**
	 * Values returned by getPlayerStatus; DefaultPlayer moves through Idle, Connecting, Ready,
	 * Buffering, Playing, Paused, Stopped and Finished.
	 */
	public static final int EPlayerStatus_Connecting = 1;
	
	public static final int EPlayerStatus_Ready = 2;
	
	public static final int EPlayerStatus_Buffering = 3;
	
	public static final int EPlayerStatus_Playing = 4;
	
	public static final int EPlayerStatus_Paused = 5;
	
	public static final int EPlayerStatus_Stopped = 6;
	
	public static final int EPlayerStatus_Finished = 7;
	
	public static final int EPlayerStatus_Error = 8;
	
	public static final int EPlayerStatus_Timeout = 9;
	
	public static final int EPlayerStatus_InvalidUrl = 10;

	public static final int EPlayerStatus_AsynStop = 11;

	public static final int EPlayerStatus_AsynOpen = 12;

	public static final int EPlayerStatus_AsynPause = 13;

	
	public abstract boolean init(SurfaceView view, String SocketName, String httpUserAgent, 
			int nFirmwareVersion, int nRenderType, int nVideoFormat, int nColorTab, int nAndroidVer);


	/**
	 * Positions in this interface are in seconds: pos here, the argument to seekTo, and the result
	 * of getPassedSec.
	 */
	public abstract void start(String dataSource, int pos);
    
	public abstract void seekTo(int sec);

	public abstract void play();

	public abstract void pause();

	public abstract void stop();
	
	public abstract void close();
	
	
	public abstract void suspend();
	
	
	public abstract void resume();
		
	public abstract void destroy();
	
	public abstract int getwidth();   
	public abstract int getheight();

	/**
	 * WonderPlayer passes the position and size to native code, while DefaultPlayer uses only the
	 * holder.
	 */
	public abstract void updateSurface(SurfaceHolder holder, int x, int y, int widthPixels, int heightPixels);

	public abstract int getPassedSec();

	public abstract int getDuration();

	public abstract int getBufferPercentage();
	
	public abstract int getPlayerStatus();

	public abstract void addPlayerEventListener(PlayerEventListener listener);

	public abstract void removePlayerEventListener(PlayerEventListener listener);
	
	public abstract void setVideoMode(int nVideoMode);
	
}

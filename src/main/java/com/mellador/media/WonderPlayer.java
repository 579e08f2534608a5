/*
 * Forwards the Player controls and queries to native methods in libraries loaded from a workspace
 * directory, keeping one shared instance. The constructor loads the three libraries. init picks
 * render settings by device model and hands the view's surface to nInit, and later controls call
 * the matching native method, mostly discarding exceptions. Private nativePlayer methods turn
 * status, size and buffer updates into PlayerEvents, which notifyEvent delivers to listeners from
 * a copied list.
 */
package com.mellador.media;

import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class WonderPlayer extends Player {
	
	public static final int RENDER_CANVAS = 0;
	public static final int RENDER_OVERLAY = 1;
	
	/**
	 * Shared instance; destroy clears it, but close does not.
	 */
	private static WonderPlayer player = null;

	private String workspace;
	
	private ArrayList<PlayerEventListener> listeners = new ArrayList<PlayerEventListener>();
	
	private Surface surface;
	
	private SurfaceHolder holder;
	
	private int nAndroid;
	
	/**
	 * Creates the player only on the first call, so a different workspace passed later has no
	 * effect while an instance exists.
	 */
	public static WonderPlayer getInstance(String workspace,
			boolean overlayUsed, int overlayFormat) {
		if (player == null) { 
			player = new WonderPlayer(workspace);
		}
		return player;
	}
	
	/**
	 * Returns the current instance without creating one, so it is null before the first
	 * getInstance and after destroy.
	 */
	public static WonderPlayer getInstance() {
		return player;
	}
	
	private WonderPlayer(String workspace) {
		String AndroidVer;
		// Below API 8 the version is fixed at "21". Otherwise up to the first three characters with
		// dots removed are used, so "2.3.3" becomes "2.3" and then 23, and "15" is taken whole.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
		{
			AndroidVer = "21";
		}
		else
		{
		    AndroidVer = Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length())).replace(".", "");
		}

		nAndroid = Integer.parseInt(AndroidVer);

		String[] sLibs = {
		"libglib-wraps.so",
		"libplayback.so",
		"libwonderplayer-jni.so"
			};

		// With a null workspace the constructor returns before loading any library. Otherwise a
		// trailing slash is ensured so that library names can be appended directly.
		this.workspace = workspace;
		if ( this.workspace == null ) {
			return;
		} else {
			if ( this.workspace.endsWith("/") == false ) {
				this.workspace = this.workspace + "/";
			}
		}

		// load the native libraries from the workspace directory
		for (String lib : sLibs) {
			// System.load needs an absolute file path, so the workspace must be an absolute
			// directory; the libraries load in the listed order.
			System.load( this.workspace + lib );
		}
	}

	@Override
	public void destroy() {
		// Native teardown runs first; then the shared reference is cleared so the next getInstance
		// constructs a new player.
		nDeInit();  
		player = null;
	}


	@Override
	public void addPlayerEventListener(PlayerEventListener listener) {
		synchronized (this) {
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
	
	private void notifyEvent(PlayerEvent event) {
		ArrayList<PlayerEventListener> temp = null;
		synchronized (this) {
			temp = (ArrayList<PlayerEventListener>) listeners.clone();
		}
		for (PlayerEventListener l : temp) {
			l.postPlayerEvent(event);
		}
	}

	private void nativePlayerDurationUpdate(int duration) {
	}
	
	@SuppressWarnings("unused")
	private void nativePlayerStatusUpdate(int playerStatus) {		
		// Wraps the given status in a PLAYER_EVENT_STATUS event for every registered listener.
		notifyEvent(new PlayerStatusEvent(PlayerEvent.PLAYER_EVENT_STATUS, playerStatus));		
	}
	
	@SuppressWarnings("unused")
	private void nativePlayerVideoSizeUpdate(int width, int height) {
		notifyEvent(new PlayerVideoSizeEvent(PlayerEvent.PLAYER_EVENT_SIZE, width, height));		
	}

	private void nativePlayerTimeUpdate(int time) {
	}
	
	@SuppressWarnings("unused")
	private void nativePlayerBufferPercentUpdate(int percent) {
		Log.d("1", "buffer = " + percent);
		// Listeners receive the percentage unchanged as a buffer event.
		notifyEvent(new PlayerBufferPercentEvent(PlayerEvent.PLAYER_EVENT_BUFFER, percent));
	}
	
	private native boolean nInit(String workspace, String SocketName, String httpUserAgent, 
			 Surface surface);
	
	private native void nStart(String url, int pos);
	
	private native void nPlay();
	
	private native void nSeekTo(int sec);

	private native void nPause();

	private native void nStop();
	
	private native int nGetPassedSec();
	
	private native int nGetDuration();
	
	private native int nGetBufferPercentage();
	
	private native int nGetPlayerStatus();
	
	private native void nDestroy();
	
	private native void nUpdateSurface(int x, int y, int width, int height, Surface Surface);
	
	private native void nAVSuspend();
	
	
	private native void nAVResume();

	private native void nDeInit();

	private native int nGetheight();

	private native int nGetwidth();

	@Override
	public boolean init(SurfaceView view, String SocketName, String httpUserAgent, 
			int nFirmwareVersion, int nRenderType, int nVideoFormat, int nColorTab, int nAndroidVer ) {

		String AndroidModel = Build.MODEL;
 
		// The overrides apply only when overlay rendering is requested, and models are matched
		// ignoring case.
		if (nRenderType == RENDER_OVERLAY) {
		// some device models need a specific overlay format or canvas rendering
			if ( AndroidModel.equalsIgnoreCase("MT810") ||
			 AndroidModel.equalsIgnoreCase("A6388") ||
			 AndroidModel.equalsIgnoreCase("A9188") ||
			AndroidModel.equalsIgnoreCase("LT15i") )
			{
			   nVideoFormat = OVERLAY_FORMAT_YUV422_VYUY;
			   nColorTab = 0;
			}
			else if ( AndroidModel.equalsIgnoreCase("OMAP_SS") ||
			 AndroidModel.equalsIgnoreCase("GT-I9008L"))
			{
			   nVideoFormat = OVERLAY_FORMAT_YUV422_YUYV;
			   nColorTab = 0;
			}
			else if ( AndroidModel.equalsIgnoreCase("HTC Desire") )
			{
			   nRenderType = RENDER_CANVAS;
			}
		}
		
		// An empty socket name is passed to nInit as null.
		if ("".equals(SocketName)) {
			SocketName = null;
		}
		// The holder and surface are kept here and replaced by updateSurface.
		holder = view.getHolder();
		surface = holder.getSurface();
		return nInit(workspace, SocketName, httpUserAgent, surface);
	}

	@Override
	public void start(String dataSource, int pos) {
		try {
			// Exceptions from the native call are discarded here and in most controls below, so a
			// failing call gives the caller no result.
			nStart(dataSource,pos);
		} catch (Exception e) {
		}
	}

	@Override
	public void seekTo(int sec) {
		try {
			nSeekTo(sec);
		} catch (Exception e) {
		}
	}


	@Override
	public void play() {
		try {
			nPlay();
		} catch (Exception e) {
		}
	}

	@Override
	public void pause() {
		// Unlike the other controls, an exception from nPause reaches the caller.
		nPause();
	}

	@Override
	public void stop() {
		try {
			nStop();
		} catch (Exception e) {
		}
	}

	@Override
	public void close() {
		try {
			// Only the native player is torn down; the shared instance stays set until destroy.
			nDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void suspend() {
		try {
			nAVSuspend();
		} catch (Exception e) {
		}
	}

	@Override
	public void resume() {
		try {
			nAVResume();
		} catch (Exception e) {
		}
	}

	@Override
	public void updateSurface(SurfaceHolder holder, int x, int y,
			int widthPixels, int heightPixels) {
		// A null holder leaves the current surface in place.
		if ( holder == null ) {
			return;
		}
		this.holder = holder;
		this.surface = holder.getSurface();
		// Keeps the screen on while this surface is shown.
		holder.setKeepScreenOn(true);
		// The new Surface goes to native code together with the given position and size.
		nUpdateSurface(x, y, widthPixels, heightPixels, holder.getSurface());
	}

	@Override
	public int getPassedSec() {
		// Returns seconds, as the interface defines, taken directly from native code.
		return nGetPassedSec();
	}

	@Override
	public int getDuration() {
		return nGetDuration();
	}

	@Override
	public int getBufferPercentage() {
		return nGetBufferPercentage();
	}

	
	@Override
	public int getPlayerStatus() {
		return nGetPlayerStatus();
	}

	private native void nSetVideoMode(int nVideoMode);
	
	@Override
	public void setVideoMode(int nVideoMode) {
		nSetVideoMode(nVideoMode);
	}

	@Override
	public int getwidth() {
		return nGetwidth();
	}

	@Override
	public int getheight() {
		return nGetheight();
	}

}

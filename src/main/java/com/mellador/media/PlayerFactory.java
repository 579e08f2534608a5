/*
 * Returns a shared player instance: DefaultPlayer when usedefault is true, otherwise the native
 * WonderPlayer, passing the workspace and overlay settings on to getInstance.
 */
package com.mellador.media;

import android.content.Context;
import android.os.PowerManager;

public class PlayerFactory {
	
	@SuppressWarnings("deprecation")
	public static Player getPlayerInstance(Context context, String workspace,
			boolean overlayUsed, int overlayFormat, boolean usedefault) {
		PowerManager mPowerManager;
		// A null context is allowed and skips the power service lookup.
		if ( context != null ) {
			mPowerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");
		}
		
		if(usedefault == true)
		{
		    return DefaultPlayer.getInstance(workspace, overlayUsed, overlayFormat);
		}
		else
		{
			return WonderPlayer.getInstance(workspace, overlayUsed, overlayFormat);
		}
		
	}

}

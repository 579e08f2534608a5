/*
 * Single-method callback that receives every posted PlayerEvent, whatever its subclass.
 */
package com.mellador.media;

/**
 * Receives the events a player sends through notifyEvent.
 */
public interface PlayerEventListener {
	
	public void postPlayerEvent(PlayerEvent event);
}

/*
 * Event that pairs its type code, passed up to PlayerEvent, with a status value fixed at
 * construction.
 */
package com.mellador.media;

/**
 * Carries one of Player's EPlayerStatus_ values.
 */
public class PlayerStatusEvent extends PlayerEvent {
	
	private int status;
	
	public PlayerStatusEvent(int type, int status) {
		super(type);
		this.status = status;
	}
	
	public int getStatus() {
		return this.status;
	}
}

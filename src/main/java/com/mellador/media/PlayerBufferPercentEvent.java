/*
 * Event that pairs the type code handed to PlayerEvent with a buffer percentage fixed at
 * construction.
 */
package com.mellador.media;

/**
 * Carries a buffer percentage.
 */
public class PlayerBufferPercentEvent extends PlayerEvent {
	
	private int percent;
	
	public PlayerBufferPercentEvent(int type, int percent) {
		super(type);
		this.percent = percent;
	}
	
	public int getPercent() {
		return this.percent;
	}
}

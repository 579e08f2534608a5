/*
 * Event that pairs its type code, passed up to PlayerEvent, with a width and height set once at
 * construction and read through the two getters.
 */
package com.mellador.media;

/**
 * Carries the video size in pixels.
 */
public class PlayerVideoSizeEvent extends PlayerEvent {
	
	private int width;
	
	private int height;
	
	public PlayerVideoSizeEvent(int type, int width, int height) {
		super(type);
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
}

/*
 * Exercises the single WonderPlayer that PlayerFactory loads from the workspace path given as a
 * system property, recording every posted event in a list. There is no prepare delay or looper to
 * advance: start, control calls and surface updates post their events before they return, so tests
 * assert right after each call. The view field is a SurfaceView whose holder returns a real
 * Surface, and init and updateSurface are both handed it. tearDown destroys the instance, which
 * clears WonderPlayer.getInstance, so each setUp loads a fresh one.
 */
package com.mellador.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * What WonderPlayer does, through PlayerFactory, on the native stand-in that the build compiles from
 * stubs/ into the folder named by the wonder.workspace property.
 */
@RunWith(RobolectricTestRunner.class)
public class WonderPlayerTest {
	
	/**
	 * Robolectric's application context is enough, since the view is never attached to a window.
	 */
	private Context context = RuntimeEnvironment.getApplication();
	
	private Player player;
	
	private List<PlayerEvent> events = new ArrayList<PlayerEvent>();
	
	/**
	 * Collects events in arrival order; assertStatusEvent reads them by index.
	 */
	private PlayerEventListener listener = new PlayerEventListener() {
		@Override
		public void postPlayerEvent(PlayerEvent event) {
			events.add(event);
		}
	};
	
	/** Robolectric's SurfaceView has no Surface: this one's holder gives one. */
	private final SurfaceHolder holder = new FakeSurfaceHolder() {
		// Created once and returned on every call, so each caller sees the same Surface.
		private Surface surface = new Surface(new SurfaceTexture(0));
		
		@Override
		public Surface getSurface() {
			return surface;
		}
	};
	
	/**
	 * Every getHolder call returns the shared holder, so the view given to init and the holder
	 * given to updateSurface carry one Surface.
	 */
	private SurfaceView view = new SurfaceView(context) {
		@Override
		public SurfaceHolder getHolder() {
			return holder;
		}
	};
	
	@Before
	public void setUp() {
		player = PlayerFactory.getPlayerInstance(context, System.getProperty("wonder.workspace"), true, 0, false);
		player.addPlayerEventListener(listener);
	}
	
	@After
	public void tearDown() {
		player.destroy();
	}
	
	/**
	 * Checks that the event at index is a STATUS event with the given status; a ClassCastException
	 * means another event type sits there.
	 */
	private void assertStatusEvent(int index, int status) {
		PlayerStatusEvent event = (PlayerStatusEvent) events.get(index);
		assertEquals(PlayerEvent.PLAYER_EVENT_STATUS, event.getType());
		assertEquals(status, event.getStatus());
	}
	
	@Test
	public void oneInstanceFromTheWorkspace() {
		// While one exists, the factory returns it whatever the path or flags, and getInstance
		// exposes the same object.
		assertTrue(player instanceof WonderPlayer);
		assertSame(player, WonderPlayer.getInstance());
		assertSame(player, PlayerFactory.getPlayerInstance(context, "/elsewhere", false, 1, false));
		player.destroy();
		// destroy clears the static instance, and a factory call with no path then gives a
		// different player.
		assertNull(WonderPlayer.getInstance());
		Player unloaded = PlayerFactory.getPlayerInstance(context, null, true, 0, false);
		assertNotSame(player, unloaded);
		// tearDown destroys the replacement.
		player = unloaded;
	}
	
	@Test
	public void initAndStart() {
		// The first init succeeds, while a second one with another view and other arguments
		// returns false.
		assertTrue(player.init(view, "", "agent", 0, WonderPlayer.RENDER_OVERLAY, 0, 0, 0));
		assertFalse(player.init(new SurfaceView(context), "socket", "agent", 0, 0, 0, 0, 0));
		// The player is Playing as soon as start returns.
		player.start("http://media.test/movie.ts", 7);
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
	}
	
	@Test
	public void controlPlayback() {
		player.start("http://media.test/movie.ts", 0);
		// Drops the events start posted, so indices count from the first control call.
		events.clear();
		player.pause();
		player.play();
		// suspend and resume report Paused and Playing, the same statuses that pause and play
		// report.
		player.suspend();
		player.resume();
		player.stop();
		assertStatusEvent(0, Player.EPlayerStatus_Paused);
		assertStatusEvent(1, Player.EPlayerStatus_Playing);
		assertStatusEvent(2, Player.EPlayerStatus_Paused);
		assertStatusEvent(3, Player.EPlayerStatus_Playing);
		assertStatusEvent(4, Player.EPlayerStatus_Stopped);
		// The position reads back the seek target at once.
		player.seekTo(42);
		assertEquals(42, player.getPassedSec());
	}
	
	@Test
	public void newSurfaceAndVideoMode() {
		// A null holder is ignored and posts no event.
		player.updateSurface(null, 0, 0, 320, 240);
		assertEquals(0, events.size());
		// A real holder posts a SIZE event carrying the width and height given to updateSurface.
		player.updateSurface(holder, 0, 0, 640, 360);
		PlayerVideoSizeEvent size = (PlayerVideoSizeEvent) events.get(0);
		assertEquals(PlayerEvent.PLAYER_EVENT_SIZE, size.getType());
		assertEquals(640, size.getWidth());
		assertEquals(360, size.getHeight());
		player.setVideoMode(1);
	}
	
	@Test
	public void reportProgress() {
		player.updateSurface(holder, 0, 0, 640, 360);
		player.start("http://media.test/movie.ts", 3);
		// Right after a start at 3 s, position is 3, duration reads 0 and the buffer is already
		// 100.
		assertEquals(3, player.getPassedSec());
		assertEquals(0, player.getDuration());
		assertEquals(100, player.getBufferPercentage());
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		// getwidth and getheight return the size set by updateSurface.
		assertEquals(640, player.getwidth());
		assertEquals(360, player.getheight());
	}
	
	@Test
	public void nativeCallbacksReachEachListenerOnce() {
		// The listener is now registered twice, yet each native callback arrives once, so start
		// yields exactly two events.
		player.addPlayerEventListener(listener);
		player.start("http://media.test/movie.ts", 0);
		assertEquals(2, events.size());
		// start posts a Playing status first, then a full buffer event.
		assertStatusEvent(0, Player.EPlayerStatus_Playing);
		PlayerBufferPercentEvent buffer = (PlayerBufferPercentEvent) events.get(1);
		assertEquals(PlayerEvent.PLAYER_EVENT_BUFFER, buffer.getType());
		assertEquals(100, buffer.getPercent());
		player.removePlayerEventListener(listener);
		// After removal, pause posts nothing to this listener.
		player.pause();
		assertEquals(2, events.size());
	}
	
	@Test
	public void closeAndDestroy() {
		player.start("http://media.test/movie.ts", 0);
		player.close();
		// close sets Idle and posts it as the third event, after the two from start.
		assertEquals(Player.EPlayerStatus_Idle, player.getPlayerStatus());
		assertStatusEvent(2, Player.EPlayerStatus_Idle);
		// destroy after close still clears the static instance, and the factory then loads a new
		// one.
		player.destroy();
		assertNull(WonderPlayer.getInstance());
		Player next = PlayerFactory.getPlayerInstance(context, System.getProperty("wonder.workspace"), true, 0, false);
		assertNotSame(player, next);
		// tearDown destroys the replacement.
		player = next;
	}
}

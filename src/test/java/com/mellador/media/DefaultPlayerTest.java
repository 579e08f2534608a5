/*
 * Drives one player from PlayerFactory that setUp prepares: it registers media with the shadow,
 * builds an activity holding a SurfaceView and attaches a recording listener. Each test then reads
 * results from the player's getters and from the events list in arrival order. The shadow field is
 * filled by the create listener whenever a MediaPlayer is built, so tests can change how that
 * instance behaves. Time moves only when idle advances the main looper, so preparation, position
 * and posted work happen at the idle calls. tearDown closes whichever instance player holds, which
 * is why tests that replace the instance reassign the field.
 */
package com.mellador.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * What DefaultPlayer does, through PlayerFactory, on Robolectric's ShadowMediaPlayer. Media is
 * 600 s long and prepares in 100 ms. Callbacks the shadow does not raise are called as
 * MediaPlayer would.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPlayerTest {
	
	/**
	 * FILE and HTTP get media info in setUp, while MISSING never does and is given an IOException
	 * in one test.
	 */
	private static final String FILE = "file:///sdcard/movie.mp4";
	
	private static final String HTTP = "http://media.test/movie.mp4";
	
	private static final String MISSING = "/sdcard/missing.mp4";
	
	private Activity activity;
	
	private SurfaceView view;
	
	private Player player;
	
	private ShadowMediaPlayer shadow;
	
	/**
	 * Tests read this list by index, so one extra event shifts every index they expect.
	 */
	private List<PlayerEvent> events = new ArrayList<PlayerEvent>();
	
	private PlayerEventListener listener = new PlayerEventListener() {
		@Override
		public void postPlayerEvent(PlayerEvent event) {
			events.add(event);
		}
	};
	
	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(600000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new MediaInfo(600000, 100));
		// Lets tests reach the shadow of the MediaPlayer that the player builds for itself.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, created) -> shadow = created);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new SurfaceView(activity);
		activity.setContentView(view);
		// Runs main-looper work left over from activity setup before the player exists.
		idle(0);
		// Later tests cast the result to DefaultPlayer, so these arguments must yield that class.
		player = PlayerFactory.getPlayerInstance(activity, "/unused", false, 0, true);
		player.addPlayerEventListener(listener);
	}
	
	@After
	public void tearDown() {
		player.close();
	}
	
	/**
	 * Advances the main looper's clock by ms and runs what falls due, so zero only runs work
	 * already posted.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
	
	private void open(String url, int pos) {
		player.init(view, "", "agent", 0, 0, 0, 0, 0);
		player.start(url, pos);
		// Matches the 100 ms prepare time, so on return the player has moved from Ready to
		// Playing.
		idle(100);
	}
	
	@Test
	public void oneInstanceUntilClosed() {
		// Different arguments still return the open instance, so they only matter when none is
		// open.
		assertSame(player, PlayerFactory.getPlayerInstance(activity, null, true, 1, true));
		player.close();
		Player next = PlayerFactory.getPlayerInstance(activity, null, true, 1, true);
		assertNotSame(player, next);
		// Hands the new instance to tearDown so it gets closed.
		player = next;
	}
	
	@Test
	public void startIsReadyThenPlaysFromTheOffset() {
		player.init(view, "", "agent", 0, 0, 0, 0, 0);
		player.start(FILE, 5);
		// Prepare is still pending until the looper runs, so status is Ready; the 100 ms idle
		// finishes it and playback starts at the 5 s offset.
		assertEquals(Player.EPlayerStatus_Ready, player.getPlayerStatus());
		idle(100);
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		assertEquals(5, player.getPassedSec());
		// The first event is the prepare notice, and it already reports Playing.
		PlayerStatusEvent prepared = (PlayerStatusEvent) events.get(0);
		assertEquals(PlayerEvent.PLAYER_EVENT_PREPARE, prepared.getType());
		assertEquals(Player.EPlayerStatus_Playing, prepared.getStatus());
	}
	
	@Test
	public void startWithAnUnreadableFileReportsAnErrorAndThePlayerStaysUsable() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(MISSING), new IOException("missing"));
		// With EMULATE, calls in a wrong state are not silently ignored, so the retry below only
		// reaches Playing if the player left its MediaPlayer usable.
		shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		player.init(view, "", "agent", 0, 0, 0, 0, 0);
		player.start(MISSING, 0);
		// The failure is reported without any idle: status is back at Idle and the first event is
		// an error.
		assertEquals(Player.EPlayerStatus_Idle, player.getPlayerStatus());
		assertEquals(PlayerEvent.PLAYER_EVENT_ERROR, events.get(0).getType());
		player.start(FILE, 0);
		idle(100);
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
	}
	
	@Test
	public void controlPlayback() {
		open(FILE, 0);
		idle(12750);
		player.pause();
		idle(1000);
		assertEquals(Player.EPlayerStatus_Paused, player.getPlayerStatus());
		// 12.75 s of play reads as 12, so the position is truncated to whole seconds, and the 1 s
		// idle while paused adds nothing.
		assertEquals(12, player.getPassedSec());
		// suspend and resume on a paused player leave it Paused.
		player.suspend();
		player.resume();
		assertEquals(Player.EPlayerStatus_Paused, player.getPlayerStatus());
		player.play();
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		player.seekTo(30);
		// Lets the seek complete before the position is read.
		idle(0);
		assertEquals(30, player.getPassedSec());
		player.stop();
		// After stop, play does not restart playback: status stays Stopped.
		player.play();
		assertEquals(Player.EPlayerStatus_Stopped, player.getPlayerStatus());
	}
	
	@Test
	public void newSurfaceWhilePausedRestartsAtTheSavedSecond() {
		open(FILE, 0);
		idle(12750);
		player.pause();
		player.updateSurface(view.getHolder(), 0, 0, 320, 240);
		// A new holder while paused makes play prepare again, so status is Ready for the 100 ms
		// prepare.
		player.play();
		assertEquals(Player.EPlayerStatus_Ready, player.getPlayerStatus());
		idle(100);
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		idle(500);
		// 12.75 s was saved as 12, and 0.5 s more gives 12.5, read as 12; resuming in place would
		// give 13, as the next test shows.
		assertEquals(12, player.getPassedSec());
	}
	
	@Test
	public void playWithoutNewSurfaceResumesInPlaceAndNullHolderIsIgnored() {
		open(FILE, 0);
		idle(12750);
		player.pause();
		// A null holder is dropped, so play resumes the existing MediaPlayer: 12.75 + 0.5 = 13.25
		// s reads as 13.
		player.updateSurface(null, 0, 0, 320, 240);
		player.play();
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		idle(500);
		assertEquals(13, player.getPassedSec());
	}
	
	@Test
	public void reportProgress() {
		open(FILE, 0);
		idle(3000);
		assertEquals(3, player.getPassedSec());
		// 600000 ms of media reports 600 whole seconds.
		assertEquals(600, player.getDuration());
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		// Size stays 0 by 0 because no video-size callback has been raised.
		assertEquals(0, player.getwidth());
		assertEquals(0, player.getheight());
	}
	
	@Test
	public void bufferingOfALocalSourceUsesThePercentAsIs() {
		open(FILE, 0);
		// The test calls the MediaPlayer callbacks on the player itself, passing a null
		// MediaPlayer.
		DefaultPlayer mediaListener = (DefaultPlayer) player;
		mediaListener.onBufferingUpdate(null, 99);
		// Index 1 because the prepare event from open sits at 0; for a file source the percent
		// passes through unchanged.
		assertEquals(99, ((PlayerBufferPercentEvent) events.get(1)).getPercent());
		assertEquals(99, player.getBufferPercentage());
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		// 99 keeps Playing while 98 switches to Buffering, so the threshold lies between them.
		mediaListener.onBufferingUpdate(null, 98);
		assertEquals(Player.EPlayerStatus_Buffering, player.getPlayerStatus());
	}
	
	@Test
	public void httpBufferingIsAThreeSecondEstimate() {
		open(HTTP, 0);
		DefaultPlayer mediaListener = (DefaultPlayer) player;
		idle(290000);
		assertEquals(290, player.getPassedSec());
		mediaListener.onBufferingUpdate(null, 50);
		// The expected value fits seconds buffered ahead of the position over three seconds: 50%
		// of 600 s is 300 s, 10 s past 290, and 10 / 3 gives 333.
		assertEquals(333, player.getBufferPercentage());
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		mediaListener.onBufferingUpdate(null, 48);
		// 48% is 288 s, behind the 290 s position, so the estimate is 0 and the player reports
		// Buffering.
		assertEquals(0, player.getBufferPercentage());
		assertEquals(Player.EPlayerStatus_Buffering, player.getPlayerStatus());
		mediaListener.onBufferingUpdate(null, 50);
		idle(8000);
		// Polled after 8 s more, the position is 298 s; 300 s buffered is 2 s ahead, 2 / 3 gives
		// 66, still short of 100, so status stays Buffering.
		player.getPassedSec();
		assertEquals(66, player.getBufferPercentage());
		assertEquals(Player.EPlayerStatus_Buffering, player.getPlayerStatus());
	}
	
	@Test
	public void pausedHttpStreamStaysPausedWhileBufferingAndPolledThenResumes() {
		open(HTTP, 0);
		idle(3000);
		player.pause();
		((DefaultPlayer) player).onBufferingUpdate(null, 50);
		// A paused stream must not switch to Buffering on a buffering update or a position poll,
		// and play then resumes it directly.
		assertEquals(Player.EPlayerStatus_Paused, player.getPlayerStatus());
		player.getPassedSec();
		assertEquals(Player.EPlayerStatus_Paused, player.getPlayerStatus());
		player.play();
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
	}
	
	@Test
	public void eventsReachEachListenerOnce() {
		DefaultPlayer mediaListener = (DefaultPlayer) player;
		// Registering the same listener twice must not double events: each callback below adds
		// exactly one entry.
		player.addPlayerEventListener(listener);
		mediaListener.onVideoSizeChanged(null, 640, 360);
		// onError returns false, and its event reports status Idle.
		assertFalse(mediaListener.onError(null, 1, 0));
		assertEquals(2, events.size());
		PlayerVideoSizeEvent size = (PlayerVideoSizeEvent) events.get(0);
		assertEquals(PlayerEvent.PLAYER_EVENT_SIZE, size.getType());
		assertEquals(640, size.getWidth());
		assertEquals(360, size.getHeight());
		PlayerStatusEvent error = (PlayerStatusEvent) events.get(1);
		assertEquals(PlayerEvent.PLAYER_EVENT_ERROR, error.getType());
		assertEquals(Player.EPlayerStatus_Idle, error.getStatus());
		player.removePlayerEventListener(listener);
		// After removal the buffering callback adds nothing, so the count stays at 2.
		mediaListener.onBufferingUpdate(null, 50);
		assertEquals(2, events.size());
	}
	
	@Test
	public void completionFinishesOnlyWithinTwoSecondsOfTheEnd() {
		open(FILE, 0);
		DefaultPlayer mediaListener = (DefaultPlayer) player;
		idle(590000);
		player.getPassedSec();
		// At 590 s, 10 s before the end, completion is ignored and playback continues.
		mediaListener.onCompletion(null);
		assertEquals(Player.EPlayerStatus_Playing, player.getPlayerStatus());
		idle(8500);
		player.getPassedSec();
		// At 598.5 s, within 2 s of the 600 s end, completion sets Finished.
		mediaListener.onCompletion(null);
		assertEquals(Player.EPlayerStatus_Finished, player.getPlayerStatus());
		// A later full-buffer callback does not move a finished player back to Playing.
		mediaListener.onBufferingUpdate(null, 100);
		assertEquals(Player.EPlayerStatus_Finished, player.getPlayerStatus());
	}
	
	@Test
	public void videoModeLaysTheViewOutOnceTheVideoSizeIsKnown() {
		open(FILE, 0);
		// Before any video size is known, setVideoMode leaves the view filling its parent.
		player.setVideoMode(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		((DefaultPlayer) player).onVideoSizeChanged(null, 640, 360);
		player.setVideoMode(0);
		// Once 640 by 360 is known, mode 0 lays the view out at 320 by 414.
		assertEquals(320, view.getLayoutParams().width);
		assertEquals(414, view.getLayoutParams().height);
	}
	
	@Test
	public void closeReleasesAndDestroyOnlyForgets() {
		open(FILE, 0);
		// With EMULATE, a call the player makes in a wrong state surfaces instead of being
		// ignored.
		shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		player.destroy();
		// destroy sets Idle yet keeps the media, since duration still reads 600, and the factory
		// then builds a new instance.
		assertEquals(Player.EPlayerStatus_Idle, player.getPlayerStatus());
		assertEquals(600, player.getDuration());
		Player next = PlayerFactory.getPlayerInstance(activity, null, true, 0, true);
		assertNotSame(player, next);
		// close on the forgotten instance releases its media: position and duration both read -1
		// afterwards.
		player.close();
		assertEquals(Player.EPlayerStatus_Idle, player.getPlayerStatus());
		assertEquals(-1, player.getPassedSec());
		assertEquals(-1, player.getDuration());
		// tearDown closes the new instance.
		player = next;
	}
}

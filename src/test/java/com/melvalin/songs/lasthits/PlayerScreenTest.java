/*
 * Each test gets a new AppHost and an activity set up through its controller. Settling once lets
 * the activity load its playlist and bind, and the host holds the AudioService instance whose
 * state the tests read. User actions go through small helpers: tapRow and click perform a click
 * and then settle, touch feeds raw MotionEvents, and recycler() lays the list out at 480x800 so
 * that its rows exist. host.play moves the main looper's clock so that MediaPlayer preparation,
 * position and completion happen, with each track lasting 3000 ms unless a test installs another
 * media info provider.
 */
package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player screen as a user drives it: Audio572904 started as Android starts it, bound to a real
 * AudioService that plays the bundled songs with MediaPlayer (3 s each under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private AppHost host;
    private ActivityController<Audio572904> controller;
    private Audio572904 activity;
    /**
     * The same instance the host handed to bindService, so its state is what the screen reflects.
     */
    private AudioService service;

    @Before
    public void start() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio572904.class).setup();
        activity = controller.get();
        // Loads (not found), expands and saves the playlist through the playlist manager.
        host.settle();
        // The host's constructor already created this service for binding; here it is only looked
        // up by component name.
        service = host.service(new ComponentName(host.app, AudioService.class));
    }

    @Test
    public void startShowsTitleRowsAndControls() {
        assertEquals("Last Hits", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Night Pulse", rowTitle(2));
        // Three rows, the bundled playlist, as the titles of rows 0 and 2 show.
        assertEquals(3, recycler().getAdapter().getItemCount());
        // Nothing has played yet: the empty title, a zero total time and a disabled seek bar.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertFalse(seekBar().isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // getOptionsMenu holds the menu that the activity built during setup.
        final Menu menu = shadowOf(activity).getOptionsMenu();
        for (final int item : new int[]{R.id.share, R.id.stop, R.id.goto_current_track, R.id.refresh,
            R.id.shuffle_mode, R.id.repeat_mode}) {
            assertNotNull(menu.findItem(item));
        }
    }

    @Test
    public void rowTapPlaysAndButtonsPauseResumeAndStop() {
        tapRow(1);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening Chord", text(R.id.track_title));
        // The 3000 ms from the media info provider shows as 0:03 and as the seek bar's maximum.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, seekBar().getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // One second on the looper clock moves playback to about 1000 ms; assertNear also accepts
        // up to 99 ms more.
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertNear(1000, seekBar().getProgress());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Play on the paused track resumes it where it was.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertNear(1000, service.getPosition());

        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhilePlayingThisList() {
        tapRow(0);
        // Next and prev go through the service because it is playing this screen's own list.
        click(R.id.next);
        assertEquals("Evening Chord", service.getNowPlayingText());
        assertEquals("Evening Chord", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void previousAndNextMoveTheSelectionWhileTheServiceHoldsAnotherList() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "another list";
        // The service now holds a one-track list with another id, so it no longer holds the
        // screen's list.
        service.setPlaylist(builder.setTracks(new String[] {"night_pulse.wav"}, new String[] {"Other"},
            new String[] {""}, new String[] {"asset"}).build());

        // Two nexts move the selection from 0 to 2 and prev moves it back to 1, while the service
        // stays stopped on its own list.
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, selection());
        click(R.id.prev);
        assertEquals(1, selection());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("another list", service.getPlaylist().id);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        final SeekBar bar = seekBar();
        final int y = bar.getHeight() / 2;
        final int from = bar.getPaddingLeft() + 1;
        // From just inside the left padding to two thirds of the track: about 2000 of the 3000 ms,
        // hence the window of 1500 to 2500.
        final int to = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3;
        touch(bar, MotionEvent.ACTION_DOWN, from, y);
        touch(bar, MotionEvent.ACTION_MOVE, to, y);
        touch(bar, MotionEvent.ACTION_UP, to, y);
        host.settle();

        final int progress = bar.getProgress();
        assertTrue("progress " + progress, progress > 1500 && progress < 2500);
        // The seek reached the service and the current-time label alike.
        assertEquals(progress, service.getPosition());
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModes() {
        // The activity keeps its modes in this preferences file, under REPEAT_MODE and
        // PLAYLIST_MODE.
        final SharedPreferences prefs = activity.getSharedPreferences("com.melvalin.songs.lasthits.AudioActivity", 0);
        final ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);

        // Each click of the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // saving the mode and changing the icon.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The menu items set a mode directly, without cycling through the others.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        final Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu checks the items that match the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        tapRow(1);
        // Row 1 lasts 3000 ms, so 3100 ms later completion has moved on to row 2.
        host.play(3100);
        assertEquals("Night Pulse", text(R.id.track_title));
        // Repeat off: the last song ends the playback.
        host.play(3100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));

        // With single-track repeat on, the completion of row 0 keeps playing the same track.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        tapRow(0);
        host.play(3100);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Morning Tone", service.getNowPlayingText());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        // A selected song with neither title nor address: the screen's title stands in.
        final AudioItem item = ((PlaylistAdapter) recycler().getAdapter()).playlist.getCurrentItem();
        item.title = null;
        item.uri = null;
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        assertEquals("Listening to Last Hits", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        final Intent sent = shadowOf(activity).getNextStartedActivity();
        // The share is an ACTION_SEND whose EXTRA_TEXT names the track now playing.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Night Pulse", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsThePlayingTitle() {
        tapRow(2);
        // recreate replaces the activity with a new instance, so the field is refreshed and settle
        // lets the new one bind.
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals("Night Pulse", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void returningAfterTheNextSongStartedKeepsItCurrent() {
        tapRow(0);
        // The screen is stopped while row 0 plays; 3100 ms later the service has moved on, and the
        // restarted screen follows that track and selection.
        controller.pause().stop();
        host.settle();
        host.play(3100);
        controller.restart().resume();
        host.settle();
        assertEquals("Evening Chord", service.getNowPlayingText());
        assertEquals(1, selection());

        host.play(3100);
        assertEquals("Night Pulse", service.getNowPlayingText());
    }

    @Test
    public void stopBeforeTheServicesConnectReleasesTheirBindingsAndStartBindsAgain() {
        tapRow(1);
        // Stopped, restarted and stopped again before settle connects anything; the assertion
        // requires that no connection is left bound.
        controller.pause().stop().restart().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        controller.restart().resume();
        host.settle();
        assertEquals("Evening Chord", text(R.id.track_title));
        // Two connections after restart and settle: one each for the player and the cache service.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void unreadableSourceAndPlayerErrorShowTheError() {
        // A provider that returns null leaves every data source unplayable, so the first play
        // fails at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        tapRow(0);
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
            // Schedules a player error 500 ms into the track, which the 600 ms of play below pass.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        tapRow(1);
        host.play(600);
        assertEquals("Unable to play Evening Chord", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void playOfAnUnloadedPlaylistLoadsItAndPlaysTheTrack() {
        final String id = service.getPlaylist().id;
        service.setPlaylist(null);
        final Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.melvalin.songs.lasthits.extra.TRACK_INDEX", 2);
        play.putExtra("com.melvalin.songs.lasthits.extra.PLAYLIST_ID", id);
        // With no playlist in the service, the play Intent carries the playlist id and a
        // PendingIntent that loads the saved file, and track index 2 plays once the load is done.
        play.putExtra("com.melvalin.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
            Audio572904_PlaylistManager.createLoadIntent(host.app, "Audio572904_playlist.json"), 0));
        host.app.startService(play);
        host.settle();
        assertEquals(id, service.getPlaylist().id);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Night Pulse", service.getNowPlayingText());
    }

    private void tapRow(final int position) {
        final RecyclerView recycler = recycler();
        // A click on the row's item view is how a tap plays that row.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static void touch(final View view, final int action, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and no modifier keys are held.
        final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private RecyclerView recycler() {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no real window; measuring and laying it out creates the row views that
        // findViewHolderForAdapterPosition returns.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private TextView rowTitleView(final int position) {
        return (TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title);
    }

    /** The list's current row (shown in bold). */
    private int selection() {
        return ((PlaylistAdapter) recycler().getAdapter()).playlist.getCurrentIndex();
    }

    private static void assertNear(final int expected, final int actual) {
        // Accepts values from expected up to expected + 99, since the clock may run a little past
        // the target but not short of it.
        assertTrue("expected about " + expected + ", was " + actual, actual >= expected && actual < expected + 100);
    }

    private String rowTitle(final int position) {
        return rowTitleView(position).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

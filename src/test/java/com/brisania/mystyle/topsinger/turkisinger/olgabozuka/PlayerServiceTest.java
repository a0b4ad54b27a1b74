/*
 * Drives PlayerService under Robolectric. Each test starts the service with an Intent that carries
 * the track list, the selected index and a mode string, then checks the shared static MediaPlayer,
 * the broadcasts the service sent, and the views of its foreground notification. ShadowMediaPlayer
 * simulates playback and opens only the data sources that register has added. Controls are sent as
 * the service's notify broadcasts, and every step that posts work is followed by idling the main
 * looper before any assertion.
 */
package com.brisania.mystyle.topsinger.turkisinger.olgabozuka;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ItemListTrack> songs = new ArrayList<>();
    private ServiceController<PlayerService> controller;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // Track URLs contain a space, while the registered source below uses "%20". Playback
            // in "preview" mode therefore only succeeds if the service encodes the space before
            // opening the URL.
            songs.add(new ItemListTrack("id" + i, "Song " + i, "http://music.test/track " + i + ".mp3", "Lyrics " + i));
            // Durations grow by index: track 0 lasts 60000 ms, track 1 120000 ms, track 2 180000
            // ms.
            register("http://music.test/track%20" + i + ".mp3", (i + 1) * 60000);
        }
    }

    private static void register(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private PlayerService start(String activity, int selected) {
        Intent intent = new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
        // A second call reuses the same controller and service instance with a new Intent, so
        // onStartCommand runs again without a fresh create().
        controller = controller == null ? Robolectric.buildService(PlayerService.class, intent).create() : controller.withIntent(intent);
        controller.startCommand(0, 1);
        // Runs the work the service posted to the main looper, such as prepare and start, before
        // the caller inspects state.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the last matching broadcast, not the first, so after several track changes it
     * reflects the most recent one; it fails the test if none was sent.
     */
    private Intent sent(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    private void assertPlays(int track) {
        assertEquals(DataSource.toDataSource("http://music.test/track%20" + track + ".mp3"),
                shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    private View notificationView() {
        // Every rendered notification must have been posted in the foreground under id 5.
        assertEquals(5, shadowOf(controller.get()).getLastForegroundNotificationId());
        return shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, null);
    }

    private String notifiedName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    @Test
    public void startPlaysSelectedTrackInForeground() {
        PlayerService service = start("preview", 1);

        assertPlays(1);
        // Selected track 1 has duration (1 + 1) * 60000 = 120000.
        assertEquals(120000, service.maxDurations());
        assertEquals(1, sent(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Song 1", notifiedName());
    }

    @Test
    public void offlinePlaysPathAsItIs() {
        // "offline" mode must hand the path with its space to the player unchanged, unlike the
        // encoded URLs of "preview".
        songs.set(0, new ItemListTrack("local", "Local", "/sdcard/My Song.mp3", ""));
        register("/sdcard/My Song.mp3", 5000);
        start("offline", 0);

        assertEquals(DataSource.toDataSource("/sdcard/My Song.mp3"), shadowOf(PlayerService.mediaPlayer).getDataSource());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void unopenableUrlKeepsServiceAndNotificationWithoutPlayback() {
        songs.set(0, new ItemListTrack("bad", "Bad", "http://music.test/missing.mp3", ""));
        PlayerService service = start("preview", 0);

        // "missing.mp3" was never registered, so the shadow player cannot open it. The service
        // must still stay running and show the track's name.
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("Bad", notifiedName());
    }

    @Test
    public void secondStartReleasesThePreviousPlayerAndHandlesEachActionOnce() {
        start("preview", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        start("preview", 1);
        // END is the shadow state after release(), so the second start must release the player
        // from the first.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // From track 1, one NEXT gives 2; if two receivers from the two starts both reacted,
        // playback would wrap to 0.
        send(PlayerService.NOTIFY_NEXT);
        assertPlays(2);
    }

    @Test
    public void pauseThenPlayFromNotificationResumesWhereItPaused() {
        start("preview", 1);
        // Advancing the simulated clock by 90 ms moves the playing position to exactly 90.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(90));

        send(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        int pausedAt = PlayerService.mediaPlayer.getCurrentPosition();
        assertEquals(90, pausedAt);
        // When paused, the notification shows the play button and hides pause; the checks after
        // play expect the reverse.
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_pause).getVisibility());

        send(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertTrue(PlayerService.mediaPlayer.getCurrentPosition() >= pausedAt);
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(View.VISIBLE, notificationView().findViewById(R.id.player_pause).getVisibility());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        // Starting at the last index (2) makes NEXT wrap to 0 and PREVIOUS wrap back to 2.
        start("preview", 2);

        send(PlayerService.NOTIFY_NEXT);
        Intent change = sent(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("Lyrics 0", change.getStringExtra("LYRICS"));
        assertPlays(0);
        assertEquals("Song 0", notifiedName());

        send(PlayerService.NOTIFY_PREVIOUS);
        assertEquals("id2", sent(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID"));
        assertPlays(2);
        assertEquals("Song 2", notifiedName());
    }

    @Test
    public void changeTrackInMainModePlaysARandomTrackOfTheList() {
        PlayerService service = start("main", 0);

        service.changeTrack(1);
        shadowOf(getMainLooper()).idle();
        String trackId = sent(PlayerService.ACTION_PLAY_CHANGE).getStringExtra("TRACKID");
        // Track ids are "id" + index, so substring(2) recovers the index that the random choice
        // landed on.
        assertPlays(Integer.parseInt(trackId.substring(2)));
    }

    @Test
    public void finishedLastTrackPlaysTheFirst() {
        start("preview", 2);

        // Track 2 lasts 180000 ms, so idling that long reaches completion, which must advance to
        // index 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(180000));
        Intent completed = sent(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlays(0);
    }

    @Test
    public void boundCallerSeeksAndReadsPosition() {
        // Creates, binds and destroys a separate service instance. The binder used below comes
        // from the started service instead.
        Robolectric.buildService(PlayerService.class).create().bind().destroy();
        start("preview", 0);
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();

        service.seekPosition(30000);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, service.currentPositions());
        assertEquals(60000, service.maxDurations());
        // A position of 0 makes mPausePlay return false, while 1000 returns true and seeks there,
        // as the position check after it confirms.
        assertFalse(service.mPausePlay(0));
        assertTrue(service.mPausePlay(1000));
        shadowOf(getMainLooper()).idle();
        assertEquals(1000, service.currentPositions());
    }

    @Test
    public void closeExitsWithStatusZero() {
        start("preview", 0);
        final int[] status = {-1};
        SecurityManager before = System.getSecurityManager();
        // Replaces System.exit with a check that records the status and throws, so the test JVM
        // keeps running. The checkPermission override allows restoring the previous manager in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            send(PlayerService.NOTIFY_CLOSE);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void notificationOpensPreviewWhoseButtonPauses() {
        start("preview", 1);
        // Reads the Intent wrapped in the notification's content PendingIntent and launches
        // PreviewActivity with it, as tapping the notification would.
        Intent open = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();

        assertEquals("Lyrics 1", ((TextView) activity.findViewById(R.id.preview_lyrics)).getText().toString());
        PreviewActivity.playPauseButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        // After pausing, the service must have switched the activity's static button to the play
        // icon.
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stopServiceReleasesPlayerAndStopsListening() {
        start("preview", 0);
        // Destroying the service must release the player and clear the static field.
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);

        send(PlayerService.NOTIFY_NEXT);
        assertNull(PlayerService.mediaPlayer);
        // Broadcasts sent after destruction must be ignored, so neither the player nor the
        // selected index changes.
        assertEquals(0, PlayerService.currentSelected);
    }
}

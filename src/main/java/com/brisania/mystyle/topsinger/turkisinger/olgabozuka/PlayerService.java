/*
 * Plays a list of tracks with one shared static MediaPlayer and mirrors the playback in a
 * foreground notification, working both as a started and as a bound service. onStartCommand takes
 * the track list, the selected index and the activity tag, broadcasts ACTION_PLAY_START, posts the
 * notification through noti, then builds a new player that starts once it is prepared. Track
 * changes come from changeTrack (called by the notification receiver or by bound clients) and from
 * onCompletion when a track ends. Each change releases the old player, builds a new one and
 * broadcasts the new index. State is kept in static fields so screens can read currentSelected,
 * durt and mediaPlayer directly, and the receiver is registered once and removed in onDestroy.
 */
package com.brisania.mystyle.topsinger.turkisinger.olgabozuka;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static String trackID;
    /**
     * Shared player that is replaced, never reused, on every track change; it is null before the
     * first start and after release or onDestroy.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Source passed to setDataSource for the current track; spaces become %20 unless
     * currentActivity is "offline".
     */
    public static String track_url_start;
    /**
     * Index into songArray of the playing track; it wraps at both ends in the next/previous
     * handlers and in onCompletion.
     */
    public static int currentSelected;
    /**
     * Tag of the launching screen: "offline" keeps raw paths and "main" makes every change pick a
     * random index.
     */
    public static String currentActivity;
    /**
     * Replaced as a whole by the "SONGS" extra on each onStartCommand.
     */
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    public final static String INTENT_BASE_NAME = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService";
    /**
     * START and CHANGE are bare strings while COMPLETED carries the class-name prefix, so
     * receivers must match each value exactly.
     */
    public final static String ACTION_PLAY_START = "PLAY_START";
    public final static String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public final static String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Duration in milliseconds of the last prepared track, set in each prepared listener and
     * returned by maxDurations; it keeps the old value until the new track is prepared.
     */
    public static int durt = 0;
    /**
     * Actions fired by the notification buttons through setListeners and handled by
     * playerReceiver.
     */
    public static final String NOTIFY_PREVIOUS = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService" + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService" + "musicplayer.close";
    public static final String NOTIFY_PAUSE = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService" + "musicplayer.pause";
    public static final String NOTIFY_NEXT = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService" + "musicplayer.next";
    public static final String NOTIFY_PLAY = "com.brisania.mystyle.topsinger.turkisinger.olgabozuka.PlayerService" + "musicplayer.play";

    /**
     * Returned from onBind; getService gives clients this instance so they can call pauseTrack,
     * seekPosition and the position getters.
     */
    final IBinder mBinder = new PlayerBinder();
    RemoteViews contentView;
    /**
     * Null until noti runs; changeTrack checks for that, and playerReceiver relies on noti having
     * run before the receiver is registered.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Prevents a second registration when onStartCommand runs again, and tells onDestroy whether
     * there is anything to unregister.
     */
    boolean receiverRegistered = false;
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Expects the extras SONGS (a serializable ArrayList<ItemListTrack>), SELECTED (default 0) and
     * ACTIVITY; a missing ACTIVITY throws at the equals call.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes the previous notification before noti posts a fresh one for the new track.
        stopForeground(true);

        // Example: "My Song.mp3" becomes "My%20Song.mp3"; for "offline" the next line restores the
        // raw path unchanged.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }
        // Tells listeners which index was chosen before any audio starts.
        Intent intents = new Intent();
        intents.setAction(PlayerService.ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        // Runs before the player is built, so the service is already in the foreground while the
        // stream prepares.
        noti(songArray, currentSelected);
        // Stops and frees any player from an earlier start, so only one player exists at a time.
        release();
        // Create a new MediaPlayer to start streaming
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        // A freshly created player is not playing, so this block always runs.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; the listener set next starts playback and records
                // the duration when preparation ends. Exceptions from setDataSource or
                // prepareAsync are swallowed, which leaves a player that never starts.
                mediaPlayer.prepareAsync(); // prepare async to not block main
                // thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();

                    }
                });

            } catch (Exception e) {

            }
        }

        // Covers the five notification actions; the receiver itself is registered at most once per
        // service instance.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, intentFilter);
            receiverRegistered = true;
        }


        // If the process is killed, the system does not restart the service, so onStartCommand
        // never receives a null restart intent.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and gives PreviewActivity's static button the matching
     * icon: pausse when playback resumed, playys when it paused. The current position is passed so
     * that a resume continues from the same spot. Does nothing while no player exists.
     */
    public void pauseTrack() {

        if (null != mediaPlayer) {


            Drawable playPauseIcon;
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {

                Resources res = getResources();
                // The theme-aware getDrawable exists from Lollipop (API 21); older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playPauseIcon = res.getDrawable(R.mipmap.pausse,
                            getApplicationContext().getTheme());
                } else {
                    playPauseIcon = res.getDrawable(R.mipmap.pausse);
                }


                // The static button is null when PreviewActivity has no view, and the icon update
                // is skipped then.
                if (null != PreviewActivity.playPauseButton) {
                    PreviewActivity.playPauseButton.setImageDrawable(playPauseIcon);
                }
            } else {

                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    playPauseIcon = res.getDrawable(R.mipmap.playys,
                            getApplicationContext().getTheme());
                } else {
                    playPauseIcon = res.getDrawable(R.mipmap.playys);
                }

                if (null != PreviewActivity.playPauseButton) {
                    PreviewActivity.playPauseButton.setImageDrawable(playPauseIcon);
                }
            }
        }
    }

    /**
     * Moves to changedSelectIndex, except on "main", where a random index in [0, size) replaces it
     * (with 10 songs, any of 0..9, the current one included). It then broadcasts
     * ACTION_PLAY_CHANGE with SELECT, TRACKID and LYRICS, replaces the player and refreshes the
     * notification title. An index outside songArray throws IndexOutOfBoundsException.
     */
    public void changeTrack(int changedSelectIndex) {
        currentSelected = changedSelectIndex;

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        Intent intents = new Intent();
        intents.setAction(PlayerService.ACTION_PLAY_CHANGE);
        intents.putExtra("SELECT", currentSelected);

        intents.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intents.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intents);

        // The old player must be stopped and released before the reference is overwritten, or its
        // stream stays allocated and audio can overlap.
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Create a new MediaPlayer to start streaming
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (!mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.setDataSource(track_url_start);


                    mediaPlayer.prepareAsync(); // prepare async to not block main
                    // thread
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            durt = mp.getDuration();

                        }
                    });

                } catch (Exception e) {

                }
            }
        // Skipped before noti has run; otherwise the title is refreshed and startForeground with
        // id 5 replaces the existing notification.
        if(notificationBuilder!=null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }

    }

    /**
     * Returns false after pausing and true after resuming; on resume it first seeks to spot.
     * Requires a non-null player.
     */
    public boolean mPausePlay(int spot) { // false for pause, true for play
        boolean pausePlay;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausePlay = false;
        } else {

            mediaPlayer.seekTo(spot);
            mediaPlayer.start();
            pausePlay = true;
        }

        return pausePlay;
    }

    /**
     * Jumps to spot in milliseconds and starts playback, so seeking while paused also resumes.
     */
    public void seekPosition(int spot) {
        mediaPlayer.seekTo(spot);
        mediaPlayer.start();
    }

    /**
     * Returns 0 before any track has been prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Throws NullPointerException before any player exists or after onDestroy.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    public PlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Called when MediaPlayer has completed a playback. When playback is
     * completed, we just want to go to the next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Wraps to 0 after the last track: with 5 songs, index 4 becomes 0 and index 2 becomes 3.
        // On "main" the computed index is then replaced by a random one.
        if (currentSelected == (songArray.size() - 1)) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Carries SELECT and TRACKID but, unlike ACTION_PLAY_CHANGE, no LYRICS.
        Intent intents = new Intent();
        intents.setAction(PlayerService.ACTION_PLAY_COMPLETED);
        intents.putExtra("SELECT", currentSelected);

        intents.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());

        sendBroadcast(intents);

        // Replaces the finished player the same way changeTrack does, but the notification title
        // is not refreshed here.
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Create a new MediaPlayer to start streaming
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync(); // prepare async to not block main
                // thread
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();

                    }
                });

            } catch (Exception e) {

            }

        }

    }

    /**
     * Stops only a playing player, then releases it and clears the static reference; does nothing
     * when no player exists.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Unregisters only if registration happened, since unregistering an unknown receiver throws
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(receiverRegistered) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Builds the foreground notification for trackIndex; tapping it opens PreviewActivity with the
     * SELECT, LYRICS and NOTI extras. With request code 0 and FLAG_UPDATE_CURRENT, each call
     * overwrites the extras of the earlier pending intent instead of adding another one.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int trackIndex) {
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", trackIndex);

        notificationIntent.putExtra("LYRICS", searchArray.get(trackIndex).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);

        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(trackIndex).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);

        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(trackIndex).getTrackName());
        setListeners(contentView);
        // Every startForeground call in this class uses id 5, so each one updates the same
        // notification.
        startForeground(5, notificationBuilder.build());
    }
    /**
     * Gives each button a broadcast PendingIntent; all share request code 0 but differ by action,
     * so they stay distinct. If one step throws, the error is printed and the buttons after it
     * stay unbound.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntents = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntents);

            Intent close = new Intent(NOTIFY_CLOSE);
            pendingIntents = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntents);

            Intent pause = new Intent(NOTIFY_PAUSE);
            pendingIntents = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntents);

            Intent next = new Intent(NOTIFY_NEXT);
            pendingIntents = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntents);

            Intent play = new Intent(NOTIFY_PLAY);
            pendingIntents = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntents);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * PLAY and PAUSE both call pauseTrack, which toggles, so they differ only in which button they
     * show afterwards. NEXT and PREVIOUS wrap the index before calling changeTrack.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(NOTIFY_PLAY)) {

                // The buttons are swapped in the shared content view before rebuilding, so the
                // next notification shows the opposite control.
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,View.GONE);
                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            }
            else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);

                pauseTrack();

                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // With 5 songs, index 4 goes to 0. On "main" changeTrack may still swap in a
                // random index, and the lines after it read the updated currentSelected.
                if (currentSelected == (songArray.size() - 1)) {
                    currentSelected = 0;
                } else {
                    currentSelected = currentSelected + 1;
                }

                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Terminates the whole app process at once instead of stopping the service through
                // its lifecycle.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0) {
                    // With 5 songs, index 0 becomes 4.
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected = currentSelected - 1;
                }

                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            }

        }
    };

}

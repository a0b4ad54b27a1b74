/*
 * Shows the lyrics from the launching Intent's "LYRICS" extra and gives one button that toggles
 * playback. It does not call the player itself; it broadcasts PlayerService's play or pause
 * action, chosen from the shared static MediaPlayer's state.
 */
package com.brisania.mystyle.topsinger.turkisinger.olgabozuka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class PreviewActivity extends Activity {
    /**
     * Static so other code can reach this button while the activity lives; onDestroy nulls it, so
     * readers must allow for null.
     */
    public static ImageButton playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = (ImageButton) findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A player that is null counts as not playing, so the first press sends the play
                // action.
                boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
                sendBroadcast(new Intent(playing ? PlayerService.NOTIFY_PAUSE : PlayerService.NOTIFY_PLAY));
            }
        });
    }

    @Override
    protected void onDestroy() {
        playPauseButton = null;
        super.onDestroy();
    }
}

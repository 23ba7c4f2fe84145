/*
 * Shows the copied video paused in an ExoPlayer, lets the user choose a start and end on the
 * custom slider, and hands that range to a background cut task when the button is pressed. The
 * intent extras written by SelectActivity give the file path, the length string (tim_valu) and the
 * mode string (pass_str). Slider moves update min_val and max_val and seek the player to the
 * start. The player's thumb callback jumps back to min_val once playback passes max_val, so the
 * preview stays inside the range. A pause rebuilds the player, and back releases it and returns to
 * HomeActivity.
 */
package com.dorvitra.videosplitter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.mopub.mobileads.MoPubView;

import java.io.File;

public class ProcessActivity extends AppCompatActivity {

    private Context context;
    private String sel_vid_uri;
    private String vid_inp_path;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private myslider frm_sldr;
    private Button stat_cut;
    private long max_vidtm;
    private MoPubView proc_adview;
    private Dialog wait_per;
    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoSplitter";
    private String wtr_mrk = home_dir + "/.extras/unnihc.png";
    /**
     * Start and end of the chosen range in milliseconds, as used by player.seekTo; max_val starts
     * from the slider's disp_val in onCreate.
     */
    private long max_val =0;
    private long min_val =0;
    private SharedPreferences sharedPreferences;
    /**
     * Default that onCreate replaces with the "tim_valu" extra; it is only passed on to status_cut
     * as a string.
     */
    private String cut_valu ="30000";
    /**
     * Replaced by the "pass_str" extra: "Trim" selects trim_cut, and any other value selects
     * status_cut.
     */
    private String pass_str ="30000";
    private String chosen_ad;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        sel_vid_uri = getIntent().getStringExtra("sel_vid_uri");
        vid_inp_path = getIntent().getStringExtra("vid_inp_path");
        cut_valu = getIntent().getStringExtra("tim_valu");
        pass_str = getIntent().getStringExtra("pass_str");
        // context must be set before initializePlayer, because the player is created with it.
        context = ProcessActivity.this;
        frm_sldr = findViewById(R.id.frm_sldr);
        playerView = findViewById(R.id.vid_vw);
        // Reads disp_val before the user has moved the slider, so the end of the range starts at
        // that value.
        max_vidtm = frm_sldr.disp_val;
        max_val = max_vidtm;
        // Needs vid_inp_path and playerView assigned first, because it builds the media source
        // from that path and attaches the player to that view.
        initializePlayer();
        stat_cut = findViewById(R.id.btn_4status);


        proc_adview = findViewById(R.id.proc_adView);
        proc_adview.setAdUnitId(getString(R.string.mopub_process));
        proc_adview.loadAd();

        wait_per = new Dialog(context);
        wait_per.setCancelable(false);
        // requestFeature has to come before setContentView, or the window rejects it.
        wait_per.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        wait_per.setContentView(getLayoutInflater().inflate(R.layout.wait_per, null));
        sharedPreferences = getSharedPreferences(getString(R.string.shrd_pref_name),MODE_PRIVATE);

        // time_arr holds [start, end]. The player seeks only when the start changes, so dragging
        // just the end handle does not move playback.
        frm_sldr.setListener(new myslider.frame_sldr_lsnr() {
            @Override
            public void onslide(long[] time_arr) {

                if(time_arr[0] != min_val){
                    min_val = time_arr[0];
                    player.seekTo(min_val);

                }
                max_val = time_arr[1];

            }
        });

        stat_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wait_per.show();

                // Trim passes the path and the range only; the other modes also pass the cut
                // length and the mode string.
                if(pass_str.equals("Trim")){

                    new trim_cut(context,wait_per).execute(vid_inp_path,String.valueOf(min_val),String.valueOf(max_val));
                }else {
                    new status_cut(context,wait_per).execute(vid_inp_path,String.valueOf(min_val),String.valueOf(max_val),cut_valu,pass_str);

                }



            }
        });



    }

    /**
     * Builds a paused player at position 0 and prepares it with resetPosition true and resetState
     * false. Callers must release any earlier player first, as onPause does.
     */
    private void initializePlayer(){

         player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
        playerView.setPlayer(player);
        player.setPlayWhenReady(false);
        player.seekTo(0, 0);
        MediaSource mediaSource = buildMediaSource(Uri.fromFile(new File(vid_inp_path)));
        player.prepare(mediaSource, true, false);
        playerView.controller.set_thumcut_pos_lisnr(new PlayerControlView.thumbcut_pos_lisnr() {
            @Override
            public void on_thumbcut_pos_chnge(long thumb_tm) {
                // Past the end of the range playback jumps back to the start, so the preview
                // loops. Otherwise the slider marker follows the playback position through
                // tim_to_xval.
                if(thumb_tm > max_val ){
                    player.seekTo(min_val);
                }else {
                    frm_sldr.tim_to_xval(thumb_tm);
                }
            }
        });

    }
    /**
     * Opens one FileDataSource on the URI right away, and the factory hands back that same
     * instance on every call. A failed open only prints the stack trace, and the source is still
     * returned.
     */
    private MediaSource buildMediaSource(Uri uri) {


        final DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };

        // Create a media source using the supplied URI
        return new ExtractorMediaSource.Factory(factory).createMediaSource(uri);

    }

     /**
      * Releases the player before starting HomeActivity and finishing, so it is not left running.
      */
     public void onBackPressed(){
         Intent job_in = new Intent(context,HomeActivity.class);
         player.release();
         startActivity(job_in);
         finish();
     }

    @Override
    protected void onPause() {
        // stop(true) clears the player and release() frees it. A new paused player at 0 is then
        // built so the view still has one when the screen comes back.
        player.stop(true);
        player.release();
        initializePlayer();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees the player built by the last pause.
        player.release();
        super.onDestroy();
    }
}

/*
 * Lets the user pick an output mode from a spinner and, for the custom mode, a length on an arc
 * seek bar, then starts ProcessActivity with that choice. Each choice sets passString, the mode
 * handed on as "pass_str", and passvalue, which is 24 times the length in milliseconds. Both the
 * spinner cases and text_seeker write these fields, so whichever ran last decides. On the button
 * press passvalue is stored in shared preferences, and "tim_valu" is derived from it, from
 * waChatCut, or set to 0. Back returns to HomeActivity.
 */
package com.dorvitra.videosplitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.marcinmoskala.arcseekbar.ArcSeekBar;
import com.marcinmoskala.arcseekbar.ProgressListener;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SelectActivity extends AppCompatActivity {


    private Context context;
    private String sel_vid_uri;
    private String vid_inp_path;
    /**
     * Starts as the value the "W'a status" spinner case would set.
     */
    private String passString = "W'a Status";
    private TextView seek_txt;
    private MoPubView sel_adview;
    private Button sel_btn;
    /**
     * Becomes the computed value once cut_val_wachat runs, and is sent as "tim_valu" for the W'a
     * Chat mode.
     */
    private long waChatCut = 30000;
    private SharedPreferences.Editor editor;
    /**
     * Always 24 times the length in milliseconds (e.g. 30 s gives 720000); it stays 0 until a
     * spinner case or text_seeker sets it.
     */
    private long passvalue;
    private long max_vid_tim = 30000;
    private ArcSeekBar seekBar;
    private SharedPreferences prefs;
    private ItemData selctd_tim;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        sel_vid_uri = getIntent().getStringExtra("sel_vid_uri");
        vid_inp_path = getIntent().getStringExtra("vid_inp_path");
        context = this;

        prefs = getSharedPreferences(getResources().getString(R.string.shrd_pref_name),MODE_PRIVATE);
        editor = prefs.edit();
        sel_adview = findViewById(R.id.select_adView);
        sel_adview.setAdUnitId(getString(R.string.mopub_select));
        sel_adview.loadAd();
        sel_btn = findViewById(R.id.btn_select);
        seekBar = findViewById(R.id.arc_seek);
        seek_txt = findViewById(R.id.seek_txt_vw);

        final int[] enableArray = getResources().getIntArray(R.array.seek_enable_grad_colors);
        final int[] disableArray = getResources().getIntArray(R.array.seek_disable_grad_colors);


            seekBar.setEnabled(true);
            seekBar.setProgressGradient(enableArray);
            final ArrayList<ItemData> emptyList = new ArrayList<>();
            Spinner selectSpinner = findViewById(R.id.spin_tim);
            final spinner_adapter adapter_spinner = new spinner_adapter(this, R.layout.single_spinner_layout, R.id.single_txt, emptyList);
            selectSpinner.setAdapter(adapter_spinner);

            // Reads the preselected item right away, so selctd_tim is set even before the listener
            // first runs.
            selectSpinner.setSelection(2);
            selctd_tim = adapter_spinner.getItem(selectSpinner.getSelectedItemPosition());


            selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    selctd_tim = adapter_spinner.getItem(selectSpinner.getSelectedItemPosition());
                    // A name that matches no case leaves passvalue, passString and the seek bar as
                    // they were.
                    switch (selctd_tim.getTim_nam()) {
                        case "custom":

                            seekBar.setEnabled(true);
                            seekBar.setProgressGradient(enableArray);
                            seek_txt.setTextColor(Color.parseColor("#00bfa4"));
                            // Progress 30 falls in text_seeker's 20–39 band, which is "30 sec".
                            seekBar.setProgress(30);
                            break;

                        case "W'a Chat":
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setText("");
                            // cut_val_wachat also stores its result in waChatCut, which the button
                            // sends as tim_valu. For example, a 60000 ms video of 29360128 bytes
                            // gives 60000 * 14680064 / 29360128 = 30000, so passvalue is 720000.
                            passvalue = cut_val_wachat() * 24;
                            passString = "W'a Chat";
                            break;


                        case "twitter":
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setTextColor(Color.parseColor("#808080"));
                            // 3240000 / 24 = 135000 ms, which matches the "2m 15sec" label.
                            passvalue = 3240000;
                            seek_txt.setText("2m 15sec");
                            passString = "twitter";
                            break;

                        case "W'a status":
                            seekBar.setProgress(30);
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setTextColor(Color.parseColor("#808080"));
                            seek_txt.setText("30 sec");
                            // 720000 / 24 = 30000 ms, which matches "30 sec".
                            passvalue = 720000;
                            passString = "W'a Status";
                            break;
                        case "I'n feed":
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setTextColor(Color.parseColor("#808080"));
                            seek_txt.setText("2 min");
                            passvalue = 2880000;
                            passString = "I'n feed";
                            break;

                        case "I'n story":
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setTextColor(Color.parseColor("#808080"));
                            seek_txt.setText("15 sec");
                            passvalue = 360000;
                            passString = "I'n story";
                            break;

                        case "max trim":
                            seekBar.setEnabled(false);
                            seekBar.setProgressGradient(disableArray);
                            seek_txt.setText("");
                            // "Trim" makes ProcessActivity use trim_cut. passvalue keeps its
                            // earlier value, and tim_valu is sent as 0.
                            passString = "Trim";
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


        seekBar.setOnProgressChangedListener(new ProgressListener() {
            @Override
            public void invoke(int progress) {
                // text_seeker also overwrites passvalue and passString, so moving the bar changes
                // what the button sends.
                seek_txt.setText(text_seeker(progress));
            }
        });

        sel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent job_in = new Intent(context,ProcessActivity.class);
                job_in.putExtra("sel_vid_uri",sel_vid_uri);
                job_in.putExtra("vid_inp_path",vid_inp_path);
                job_in.putExtra("pass_str",passString);
                // commit writes synchronously, so the stored value is in place before
                // ProcessActivity starts.
                editor.putLong(context.getString(R.string.pref_def_val_name), passvalue);
                editor.commit();

                switch (selctd_tim.getTim_nam()) {
                    case "W'a Chat":
                        job_in.putExtra("tim_valu", String.valueOf(waChatCut));
                        break;
                    case "max trim":
                        job_in.putExtra("tim_valu", String.valueOf(0));
                        break;
                    default:
                        // Undoes the factor of 24: for example, 1440000 / 24 = 60000 ms for "1
                        // min".
                        job_in.putExtra("tim_valu", String.valueOf(passvalue / 24));
                        break;
                }


                context.startActivity(job_in);
                sel_adview.destroy();
                ((Activity)context).finish();
            }
        });

    }



    /**
     * Splits progress into five bands of 20. Each band sets passvalue to 24 times its length,
     * passString to the length in milliseconds as text, and returns the label. For example,
     * progress 45 gives "1 min", passvalue 1440000 and passString "60000". Values of 80 and above,
     * and negative ones, fall to the last branch, "3 min".
     */
    private String text_seeker(int progress){
        String set_text;

        if(progress >= 0 && progress < 20){
            passvalue = 360000;
            set_text = "15 sec";
            passString = "15000";

        }else if(20<=progress && progress<40){
            passvalue = 720000;
            set_text = "30 sec";
            passString = "30000";

        }else if(40<=progress && progress<60){
            passvalue = 1440000;
            set_text = "1 min";
            passString = "60000";
        }else if(60<=progress && progress<80){
            passvalue = 2880000;
            set_text = "2 min";
            passString = "120000";
        }else {
            passvalue = 4320000;
            set_text = "3 min";
            passString = "180000";
        }
        return set_text;
    }

    /**
     * Scales the duration in milliseconds by 14680064 divided by the file size in bytes, and
     * stores the result in waChatCut. A missing duration makes Long.valueOf throw
     * NumberFormatException. A zero-length file makes the double division infinite, and the cast
     * turns that into Long.MAX_VALUE.
     */
    private long cut_val_wachat(){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_inp_path);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInMillisec = Long.valueOf( time );
        long file_Size = new File(vid_inp_path).length();
        waChatCut = (long)((timeInMillisec * 14680064.0)/file_Size);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return waChatCut;
    }
    /**
     * Reads the video's duration in milliseconds into max_vid_tim and returns it.
     */
    private long cut_val_Vidtrim(){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_inp_path);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        max_vid_tim = Long.valueOf( time );
        return max_vid_tim;
    }


    /**
     * After the default back handling, starts HomeActivity and destroys the ad view before
     * finishing.
     */
    public void onBackPressed() {

        super.onBackPressed();
        final Intent job_in = new Intent(context, HomeActivity.class);
        context.startActivity(job_in);
        sel_adview.destroy();
        finish();

    }



}

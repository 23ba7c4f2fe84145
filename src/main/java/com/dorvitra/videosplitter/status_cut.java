/*
 * Splits a video into consecutive pieces of a fixed length on a background thread, or cuts one
 * piece when the chosen range fits in a single interval, and then offers the written pieces for
 * sharing. doInBackground reads the path, range, interval and target from its string params, picks
 * a filename prefix, then calls mux_vid_cut once per piece. mux_vid_cut copies the selected audio
 * and video samples between two millisecond times into a new MP4 without re-encoding them. Each
 * piece that is written gets a share Uri in cut_vid_arr and is passed to the media scanner;
 * onPostExecute dismisses the wait dialog and hands that list to shr_dilog, which trim_cut also
 * calls. The cancel button only sets a flag, which the loop checks after each finished piece.
 */
package com.dorvitra.videosplitter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Takes String params, publishes Integer percentages and returns nothing; the results are carried
 * in cut_vid_arr.
 */
public class status_cut extends AsyncTask<String, Integer, Void> {

    // Declare Variables
    private Context context;
    /**
     * The dialog must contain the tv_wait and cncl_btn views, because the constructor looks both
     * up and uses them.
     */
    private Dialog wait_per;

    private String vid_inp_path; // Video Input Path
    private long min_val; // Start Time of Video
    private long max_val; // End Time of Video
    private Long max_vid_siz; //Video File Size in Bytes
    private Long max_vid_tim; //Video Length in Milliseconds

    private Integer max_iterations; // Video Files to create
    private Integer prog_stat; // Progress Bar Int Value
    private double flot_prog_stat; // Progress Bar Double Value
    /**
     * Written by the click listener on the UI thread and read by doInBackground on the worker
     * thread; volatile makes that write visible across threads.
     */
    private volatile Boolean is_cancelled = false; // Cancel Button Click Status
    private Button cncl_btn; // Cancel Button
    // doInBackground always overwrites it.
    private Integer fram_inter = 30000; // Split Interval in Milliseconds

    private String home_dir; // Initial Directory
    private String media_dir; // Output Media Folder

    /**
     * Receives params[3]; a null value makes the whole range a single piece.
     */
    private String sel_time_inter = "30000";
    private TextView tv_per;

    private String dest_path; // Path to Store New Video Files
    private String out_fil; // Auto-Entered Filename
    private String shr_dlog_titl;
    private String shr_dlog_pos;
    private String shr_dlog_neg;
    /**
     * Receives params[4] and selects fil_preamble; the value "0" also forces a single piece.
     */
    private String pass_str = "30000";
    /**
     * The three characters that begin every output filename.
     */
    private String fil_preamble = "V00";

    // Uris of Split Files
    private ArrayList<Uri> cut_vid_arr = new ArrayList<>();

    // Handling Dynamic Permissions
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Request code passed to requestPermissions so the activity's permission result can be matched
     * to this request.
     */
    public final int EXTERNAL_REQUEST = 138;

    public status_cut(Context this_context, Dialog this_dilog) {
        this.wait_per = this_dilog;
        this.tv_per    = this.wait_per.findViewById(R.id.tv_wait);
        this.cncl_btn  = this.wait_per.findViewById(R.id.cncl_btn);
        this.context = this_context;
        // Both output folders are built once here from the external storage root, and every piece
        // is written under media_dir.
        home_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoSplitter/";
        media_dir = home_dir + "VideoSplitterMedia/";
        cncl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_cancelled = true;
            }
        });

        this.shr_dlog_titl = this.context.getString(R.string.shr_dlog_complete);
        this.shr_dlog_pos = this.context.getString(R.string.shr_dlog_share);
        this.shr_dlog_neg = this.context.getString(R.string.shr_dlog_cancel);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        flot_prog_stat = 0;
        // Starts the progress at 0 before any piece is cut.
        prog_stat = (int) flot_prog_stat;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // values[0] is the whole percentage passed to publishProgress.
        tv_per.setText(values[0] + "%");
    }

    @Override
    protected Void doInBackground(String... params) {

        // Get Input from Params
        requestForPermission();

        // Param order is input path, start ms, end ms, interval ms or null, target key;
        // Long.valueOf throws NumberFormatException on text that is not a number.
        vid_inp_path = params[0];
        min_val = Long.valueOf(params[1]);
        max_val = Long.valueOf(params[2]);
        sel_time_inter = params[3];
        pass_str = params[4];

        if (sel_time_inter == null) {
            fram_inter = (int)(max_val - min_val);
        } else {
            // Parses params[3], the same value just stored in sel_time_inter.
            fram_inter = Integer.parseInt(params[3]);
        }

        // File prefix by selected interval or target
        switch (pass_str) {
            case "15000":
                fil_preamble = "15S";
                break;
            case "30000":
                fil_preamble = "30S";
                break;
            case "60000":
                fil_preamble = "01M";
                break;
            case "120000":
                fil_preamble = "02M";
                break;
            case "180000":
                fil_preamble = "03M";
                break;
            case "0":
                fil_preamble = "trm";
                // Overrides the parsed interval with the range length, so the check below goes to
                // the single-file branch.
                fram_inter = (int) (max_val - min_val);
                break;
            case "W'a Status":
                fil_preamble = "Wst";
                break;
            case "I'n feed":
                fil_preamble = "Inf";
                break;
            case "I'n story":
                fil_preamble = "Ins";
                break;
            case "W'a Chat":
                fil_preamble = "Wch";
                break;
            case "twitter":
                fil_preamble = "twt";
                break;
            // Any key not listed gets this prefix, and the interval from params[3] stays in
            // effect.
            default:
                fil_preamble = "Naa";
                break;

        }

        // Get Filename
        out_fil = get_filname();

        // Get Video Duration
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_inp_path);
        max_vid_tim = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // release() declares IOException from API 29 on.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The choice between loop and single file compares the range with fram_inter. A range
        // equal to the interval goes to the single-file branch.
        if( (max_val - min_val) > fram_inter ){

            // Initialize for loop
            max_iterations = (int) ((max_val - min_val) / fram_inter);

            // Ceiling division: a range of 70000 with an interval of 30000 gives 2 full pieces
            // plus a remainder of 10000, so 3 pieces.
            if ( ( (max_val - min_val) % fram_inter) != 0 ){
                max_iterations += 1;
            }

            for(int i=0;i<max_iterations;i++)
            {
                // Create Filename, Desired Paths and Timings

                final String new_fil = fil_preamble+out_fil+"_"+String.format("%03d", i)+".mp4";
                // The cast to long happens before the multiply so that i times the interval cannot
                // overflow int; with min 5000, interval 30000 and i 2, the piece starts at 65000.
                long start_val =  min_val+(fram_inter*(long) i);
                long end_val =  (min_val+((long) i*fram_inter))+fram_inter;

                // Clamps the last piece. With max 75000 the third piece ends at 75000 rather than
                // 95000.
                if (end_val > max_val) {
                    end_val = max_val;
                }

                // Computed before the cut but published only after it succeeds; 3 pieces give 33,
                // 66 and 100.
                flot_prog_stat = ((i + 1.0)/max_iterations)*100;
                dest_path = media_dir+new_fil;

                try {
                    //Start the Cutting
                    mux_vid_cut(vid_inp_path,dest_path,(int) start_val,(int) end_val,true,true);
                } catch (IOException e) {
                    // A failed piece is deleted and left out of the share list.
                    e.printStackTrace();
                    new File(dest_path).delete();
                    // Skips the progress update, the share list and the cancel check for this
                    // piece, so a cancel is seen only after a piece succeeds.
                    continue;
                }

                prog_stat = (int) flot_prog_stat;
                publishProgress(prog_stat);

                // Share Uri for the New File
                Uri share_vid;
                // The FileProvider authority must match a provider declared by the app; below N a
                // plain file Uri is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    share_vid = FileProvider.getUriForFile(context, "com.dorvitra.videosplitter.fileProvider", new File(dest_path));
                }
                else {
                    share_vid = Uri.fromFile(new File(dest_path));
                }
                cut_vid_arr.add(share_vid);
                // Lets the media store index the new file so other apps can list it.
                MediaScannerConnection.scanFile(context,new String[]{dest_path},new String[]{"video/mp4"},null);

                // Pieces already written stay in cut_vid_arr, and onPostExecute still offers them
                // for sharing.
                if(is_cancelled){
                    return null;
                }
            }

        } else { // Single File

            // Create Filename, Desired Paths and Timings
            final String new_fil = fil_preamble+out_fil+"_0.mp4";
            // The single piece is named with "_0", unpadded, unlike the "_000" style used in the
            // loop.
            dest_path = media_dir+new_fil;

            try {
                //Start the Cutting
                mux_vid_cut(vid_inp_path,dest_path,(int) min_val,(int) max_val,true,true);
            } catch (IOException e) {
                e.printStackTrace();
                new File(dest_path).delete();
                // Leaves cut_vid_arr empty, so shr_dilog shows the error toast instead of the
                // dialog.
                return null;
            }

            // Share Uri for the New File
            Uri share_vid;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share_vid = FileProvider.getUriForFile(context, "com.dorvitra.videosplitter.fileProvider", new File(dest_path));
            }
            else {
                share_vid = Uri.fromFile(new File(dest_path));
            }
            cut_vid_arr.add(share_vid);
            MediaScannerConnection.scanFile(context,new String[]{dest_path},new String[]{"video/mp4"},null);
        }

        return null;
    }

    // What would happen after the process
    @Override
    protected void onPostExecute(Void Result){
        super.onPostExecute(Result);
        // The wait dialog is closed before the share dialog or the toast appears.
        wait_per.dismiss();
        shr_dilog(context, shr_dlog_titl, shr_dlog_pos, shr_dlog_neg, cut_vid_arr);
    }

    // Share Dialog, also shown by trim_cut
    static void shr_dilog(final Context context, String shr_dlog_titl, String shr_dlog_pos,
                          String shr_dlog_neg, final ArrayList<Uri> cut_vid_arr){

        // No piece was written: the cut failed, so nothing is offered.
        if (cut_vid_arr.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
            return;
        }
        // Not cancelable, so only its two buttons can close it.
        AlertDialog.Builder alrt_bldr = new AlertDialog.Builder(context);
        alrt_bldr.setTitle(shr_dlog_titl);
        alrt_bldr.setCancelable(false);
        alrt_bldr.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns to HomeActivity; the cast throws ClassCastException if context is not a
                // ProcessActivity.
                Intent holla_forward = new Intent(context, HomeActivity.class);
                context.startActivity(holla_forward);
                ((ProcessActivity)context).finish();
            }
        });
        alrt_bldr.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // HomeActivity is started first, then the share intent, then ProcessActivity
                // finishes.
                Intent holla_forward = new Intent(context, HomeActivity.class);
                context.startActivity(holla_forward);

                Intent share_intent = new Intent();
                // Lets the receiving app read the content Uris from FileProvider.
                share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                share_intent.setType("video/*");
                share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, cut_vid_arr);
                context.startActivity(share_intent);
                ((ProcessActivity)context).finish();
            }
        });
        AlertDialog shr_dlg = alrt_bldr.create();
        shr_dlg.show();
    }

    // Get Filename
    private String get_filname(){
        // Milliseconds since the epoch, so two tasks started in the same millisecond would produce
        // the same name.
        return String.valueOf(new Date().getTime());
    }

    // Permission Handling
    // Request For Permission
    public boolean requestForPermission() {
        boolean mPermission = false;

        // requestPermissions only asks for the permission and does not wait; doInBackground
        // ignores the return value and cuts whatever the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //requestPermissions for MarshMallowAndHigher(newer) devices
            if (!canAccessExternalSd()) {
                mPermission = false;
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);

            } else {
                mPermission = true;
            }

        }
        else {
            mPermission = true;
        }

        return mPermission;
    }

    // Permission can be Accessed
    public boolean canAccessExternalSd() {
        // Only the write permission is checked, although both permissions are requested.
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return ( ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
    }

    // END of Permission Handling

    // Video Cutting with MediaExtractor and MediaMuxer
    private  static  void mux_vid_cut(String inpPath, String outpPath,
                            int start, int end, boolean useAudio, boolean useVideo)
            throws IOException {

        // Fallback buffer of 40 KiB, used when no selected track declares a maximum input size.
        final int defValue = 1024*40;

        MediaExtractor extractor = new MediaExtractor();

        extractor.setDataSource(inpPath);

        int trackCount = extractor.getTrackCount();

        // The muxer opens the output path here and throws IOException if the file cannot be
        // created.
        MediaMuxer muxer = new MediaMuxer(outpPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // Maps each source track index to the track index the muxer assigned to it.
        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);

        int bufferSize = -1;

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            boolean selectCurrentTrack = false;

            // Tracks that are neither audio nor video are never selected, so their samples are
            // never read.
            if (mime.startsWith("audio/") && useAudio)
                selectCurrentTrack = true;
            else if (mime.startsWith("video/") && useVideo)
                selectCurrentTrack = true;

            if (selectCurrentTrack) {

                extractor.selectTrack(i);

                int dstIndex = muxer.addTrack(format);

                indexMap.put(i, dstIndex);

                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    // Keeps the largest declared sample size so that one buffer fits a sample from
                    // any selected track.
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }

        if (bufferSize < 0) {
            bufferSize = defValue;
        }

        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        retrieverSrc.setDataSource(inpPath);
        // The rotation is copied as an orientation hint, which must be set before muxer.start().
        String degreesString = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retrieverSrc.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degreesString != null){
            int degrees = Integer.parseInt(degreesString);
            // Only a non-negative rotation is applied; otherwise the output keeps no rotation
            // hint.
            if (degrees >= 0){
                muxer.setOrientationHint(degrees);
            }
        }

        if (start > 0) {
            // The seek lands on a sync sample near the start, so a piece can begin slightly away
            // from the exact start time.
            extractor.seekTo(start * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        // One buffer is reused for every sample, and each read overwrites it from offset 0.
        ByteBuffer dstByteBuffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        try {

            muxer.start();

            // Last timestamp written per track.
            long[] prevTime = new long[trackCount];


            while (true) {
                bufferInfo.offset = 0;
                // A negative size means the extractor has no more samples.
                bufferInfo.size = extractor.readSampleData(dstByteBuffer, 0);

                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    break;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();

                    // end is in ms and sample times are in µs, so 30000 ms stops at the first
                    // sample after 30,000,000 µs; an end of 0 means no limit. Because samples from
                    // all tracks are interleaved, the first late sample of any track ends the
                    // whole piece.
                    if (end > 0 && bufferInfo.presentationTimeUs > (end * 1000L)) {
                        break;
                    } else {

                        // The source index is used both for prevTime and for the indexMap lookup
                        // of the muxer track.
                        int trackIndex = extractor.getSampleTrackIndex();
                        // Keep timestamps increasing
                        if (bufferInfo.presentationTimeUs < prevTime[trackIndex] && !(bufferInfo.size==0)) {
                            // Moves a sample that would go backwards to 1024 µs after the previous
                            // one of its track. Example: previous 500000, current 499000 becomes
                            // 501024.
                            bufferInfo.presentationTimeUs = 1024 + prevTime[trackIndex];
                        }

                        bufferInfo.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(indexMap.get(trackIndex), dstByteBuffer,
                                bufferInfo);

                        // Recorded after any adjustment, so the next sample of this track is
                        // compared with the value that was actually written.
                        prevTime[trackIndex] = bufferInfo.presentationTimeUs;

                        // Moves on to the next interleaved sample from any selected track.
                        extractor.advance();
                        System.gc();
                    }
                }
            }

            // Reached only when the loop ends normally; stop() completes the MP4 file before
            // release.
            muxer.stop();

        } catch (IllegalStateException e) {
            // A malformed source fails the piece like any other error.
            throw new IOException(e);
        } finally {
            // Runs on every path. On the exception, stop() is skipped and only release() runs.
            muxer.release();
            // Releasing the extractor closes the input source.
            extractor.release();
        }

    } // END of Video Cutting

}

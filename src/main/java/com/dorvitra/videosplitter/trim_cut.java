package com.dorvitra.videosplitter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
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
 * Single-trim variant that writes one file for [start, end]. It reports progress from inside the
 * cut and checks the cancel flag after every sample rather than per piece.
 */
public class trim_cut extends AsyncTask<String, Integer, Void> {

    // Declare Variables
    private Context context;
    private Dialog wait_per;

    private String vid_inp_path; // Video Input Path
    private long min_val; // Start Time of Video
    private long max_val; // End Time of Video
    private Long max_vid_siz; //Video File Size in Bytes
    private Long max_vid_tim; //Video Length in Milliseconds

    private Integer max_iterations; // Video Files to create
    private Integer prog_stat; // Progress Bar Int Value
    private double flot_prog_stat; // Progress Bar Double Value
    private volatile Boolean is_cancelled = false; // Cancel Button Click Status
    private Button cncl_btn; // Cancel Button
    private Integer fram_inter = 30000; // Split Interval in Milliseconds

    private String home_dir; // Initial Directory
    private String media_dir; // Output Media Folder

    private String sel_time_inter = "30000";
    private long vid_len = 0;
    private TextView tv_per;

    private String dest_path; // Path to Store New Video Files
    private String out_fil; // Auto-Entered Filename
    private String shr_dlog_titl;
    private String shr_dlog_pos;
    private String shr_dlog_neg;
    private String pass_str = "30000";
    private String fil_preamble = "V00";

    // Uris of Split Files
    private ArrayList<Uri> cut_vid_arr = new ArrayList<>();

    // Handling Dynamic Permissions
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    public final int EXTERNAL_REQUEST = 138;

    public trim_cut(Context this_context, Dialog this_dilog) {
        this.wait_per = this_dilog;
        this.tv_per    = this.wait_per.findViewById(R.id.tv_wait);
        this.cncl_btn  = this.wait_per.findViewById(R.id.cncl_btn);
        this.context = this_context;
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
        prog_stat = (int) flot_prog_stat;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        tv_per.setText(values[0] + "%");
    }

    @Override
    protected Void doInBackground(String... params) {

        // Get Input from Params
        requestForPermission();

        // Only params 0 to 2 are read: path, start ms and end ms.
        vid_inp_path = params[0];
        min_val = Long.valueOf(params[1]);
        max_val = Long.valueOf(params[2]);

        fram_inter = (int)(max_val - min_val);

        fil_preamble = "trm";


        // Get Filename
        out_fil = get_filname();

        // Input File Size in Bytes
        File inp_vid = new File(vid_inp_path);
        // Input size in bytes, used as the denominator of the progress estimate in the cut.
        vid_len = inp_vid.length();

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


            // Create Filename, Desired Paths and Timings
            final String new_fil = fil_preamble+out_fil+"_0.mp4";
            // Always one file, with the "trm" prefix and suffix "_0".
            dest_path = media_dir+new_fil;

            // A failed cut is deleted and nothing is shared.
            try {
                //Start the Cutting
                mux_vid_cut(vid_inp_path,dest_path,(int) min_val,(int) max_val,true,true, vid_len);
            } catch (IOException e) {
                e.printStackTrace();
                new File(dest_path).delete();
                return null;
            }

            // Share Uri for the New File
            Uri share_vid;
            // From API 24 a content Uri is required for sharing; the authority must match the
            // declared provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                share_vid = FileProvider.getUriForFile(context, "com.dorvitra.videosplitter.fileProvider", new File(dest_path));
            }
            else {
                share_vid = Uri.fromFile(new File(dest_path));
            }
            cut_vid_arr.add(share_vid);
            MediaScannerConnection.scanFile(context,new String[]{dest_path},new String[]{"video/mp4"},null);


        return null;
    }

    // What would happen after the process
    @Override
    protected void onPostExecute(Void Result){
        super.onPostExecute(Result);
        wait_per.dismiss();
        status_cut.shr_dilog(context, shr_dlog_titl, shr_dlog_pos, shr_dlog_neg, cut_vid_arr);
    }

    // Get Filename
    private String get_filname(){
        return String.valueOf(new Date().getTime());
    }

    // Permission Handling
    // Request For Permission
    public boolean requestForPermission() {
        // Starts the request without waiting for the answer, and doInBackground ignores the return
        // value.
        boolean mPermission = false;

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
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return ( ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
    }

    // END of Permission Handling

    // Video Cutting with MediaExtractor and MediaMuxer, progress estimated from file size
    private void mux_vid_cut(String inpPath, String outpPath,
                                int start, int end, boolean useAudio, boolean useVideo, long vid_len)
            throws IOException {

        // Same remux as in status_cut, but not static because it publishes progress and reads the
        // cancel flag. 40 KiB is the fallback buffer size.
        final int defValue = 1024*40;

        MediaExtractor extractor = new MediaExtractor();

        extractor.setDataSource(inpPath);

        int trackCount = extractor.getTrackCount();

        MediaMuxer muxer = new MediaMuxer(outpPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);

        int bufferSize = -1;

        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            boolean selectCurrentTrack = false;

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
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }

        if (bufferSize < 0) {
            bufferSize = defValue;
        }

        MediaMetadataRetriever retrieverSrc = new MediaMetadataRetriever();
        retrieverSrc.setDataSource(inpPath);
        String degreesString = retrieverSrc.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retrieverSrc.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degreesString != null){
            int degrees = Integer.parseInt(degreesString);
            if (degrees >= 0){
                muxer.setOrientationHint(degrees);
            }
        }

        if (start > 0) {
            extractor.seekTo(start * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        ByteBuffer dstByteBuffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        try {

            muxer.start();

            // Last timestamp written per track.
            long[] prevTime = new long[trackCount];

            // Estimated bytes copied so far, used only for progress.
            long bytes_sum = 0L;

            while (true) {
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(dstByteBuffer, 0);

                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    break;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();

                    // end is converted from ms to µs; the first sample past it ends the cut for
                    // all tracks.
                    if (end > 0 && bufferInfo.presentationTimeUs > (end * 1000L)) {
                        break;
                    } else {

                        int trackIndex = extractor.getSampleTrackIndex();
                        // Keep timestamps increasing
                        if (bufferInfo.presentationTimeUs < prevTime[trackIndex] && !(bufferInfo.size==0)) {
                            // A backward timestamp is moved to 1024 µs after the previous sample
                            // of its track.
                            bufferInfo.presentationTimeUs = 1024 + prevTime[trackIndex];
                        }

                        bufferInfo.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(indexMap.get(trackIndex), dstByteBuffer,
                                bufferInfo);

                        prevTime[trackIndex] = bufferInfo.presentationTimeUs;

                        extractor.advance();
                        System.gc();

                        // Adds the sample's size. The percent is measured against the whole file,
                        // not the trimmed range, so it can stay low.
                        bytes_sum += bufferInfo.size;

                        // Example: a 4,096,000-byte file reaches 10% after 409,600 bytes of
                        // samples.
                        int cut_prog = (int) (((double) bytes_sum / vid_len) * 100);
                        // Only multiples of 10 are published, and the same value repeats for every
                        // sample that truncates to it.
                        if (cut_prog % 10 == 0){
                            publishProgress(cut_prog);
                        }

                        // On cancel the muxer is stopped so the samples written so far are
                        // finalized; the finally block still runs on this return.
                        if(is_cancelled){
                            muxer.stop();
                            muxer.release();
                            return;
                        }
                    }
                }
            }

            if (!is_cancelled){
                muxer.stop();
            }

        } catch (IllegalStateException e) {
            // A malformed source fails the cut like any other error.
            throw new IOException(e);
        } finally {
            // Runs on every path, including the cancel return and the exception.
            muxer.release();
            extractor.release();
        }

    } // END of Video Cutting

}

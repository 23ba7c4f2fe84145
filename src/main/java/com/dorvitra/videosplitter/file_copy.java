/*
 * Background task that copies the content at a URI (strings[0]) to a file named strings[1] plus an
 * extension taken from the MIME type. It reads the source size first, so the copy loop can report
 * a percentage in the dialog's text view. The output path is saved to shared preferences before
 * copying. If every step succeeds, onPostExecute opens SelectActivity with the URI and path.
 * Errors are shown as toasts, which a main-looper Handler posts from the background thread.
 */
package com.dorvitra.videosplitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class file_copy extends AsyncTask<String, Integer, Void> {

    private Context context;
    private Dialog pls_wait;
    private TextView prog_tv;
    private Handler handler;

    private String inp_path,ext_ion,uri_src;
    private AssetFileDescriptor assetFileDescriptor;
    /**
     * Chunk counts: max_step is the expected total, and prog_step is how many reads have been done
     * so far.
     */
    private Integer max_step = 0, prog_step = 0;
    private long asset_size = 0;
    /**
     * Chunk size in bytes; it also sets the size of the copy buffer.
     */
    private long byt_siz = 40960;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Becomes true only after both streams are closed, and onPostExecute checks it.
     */
    private boolean copy_done = false;

    public file_copy(Context context, Dialog dialog){

        this.context = context;
        pls_wait = dialog;
        // The dialog's layout must contain wait_pls_txt_uptd, or prog_tv is null.
        prog_tv = dialog.findViewById(R.id.wait_pls_txt_uptd);

    }


    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Capped at 100, because a read can return fewer bytes than the buffer holds, so there can
        // be more reads than max_step.
        if(progress[0] > 100 )progress[0] = 100;
        prog_tv.setText(progress[0]+"%");

    }

    /**
     * Rounds the size up to whole chunks. For example, 100000 bytes gives 2 full chunks plus a
     * remainder of 18080, so max_step is 3. A size of 0 gives 0 steps; the percentage then divides
     * by zero, becomes infinite, casts to Integer.MAX_VALUE and is capped at 100.
     */
    private void cal_max_step() {

        long step_value = asset_size / byt_siz;
        max_step = (int) step_value;


        long remain_val = asset_size % byt_siz;
        if(remain_val != 0){
            max_step = max_step+1;
        }


    }

    @Override
    protected Void doInBackground(String... strings) {


        requestForPermission();

        uri_src = strings[0];
        String filepath = strings[1];
        // The Handler is created on the main looper so the toasts run on the UI thread.
        handler = new Handler(context.getMainLooper());
        requestForPermission();

        try{
            // Only the length is needed here. If this fails a toast is shown and asset_size stays
            // 0, but the copy below still runs.
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri_src), "r");
              asset_size = assetFileDescriptor.getLength();
            assetFileDescriptor.close();
            } catch(FileNotFoundException e){
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                    }
                });

            } catch(IOException e){
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
                    }
                });
            }



        cal_max_step();


        // The extension comes from the resolver's MIME type; for example, video/mp4 gives mp4.
        ext_ion =MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(Uri.parse(uri_src)));
        inp_path = filepath+'.'+ext_ion;
        requestForPermission();
        File out_pt = new File(inp_path);

        prefs = context.getSharedPreferences(context.getResources().getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
        editor = prefs.edit();
        // The path is stored before copying, so it is saved even if the copy then fails.
        editor.putString(context.getResources().getString(R.string.prefs_vid_inp_path), inp_path);
        editor.commit();

        try {
            requestForPermission();
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(strings[0]));
            OutputStream out = new FileOutputStream(out_pt);

            byte[] buffer = new byte[(int) byt_siz];
            int read_out = 0;

            while((read_out = in.read(buffer)) != -1){
                out.write(buffer, 0, read_out);
                prog_step = prog_step + 1;
                // Converts reads to a percentage; for example, read 2 of 3 gives 66.66, cast to
                // 66.
                float prog_fl = ((float) prog_step/max_step)*100;
                int prog_prec = (int)prog_fl;
                publishProgress(prog_prec);

            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            copy_done = true;
        } catch(FileNotFoundException e){
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception e){
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }


    public final String[] EXTERNAL_PERMS = {
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;
    /**
     * Returns at once without waiting for the user to answer; below Android M it always returns
     * true.
     */
    public boolean requestForPermission() {

        boolean mRequestWritePermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            if (!canAccessExternalSd()) {
                mRequestWritePermission = false;
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS,
                        EXTERNAL_REQUEST);
            }

            else {
                mRequestWritePermission= true;
            }
        }
        return  mRequestWritePermission;
    }

    public boolean canAccessExternalSd() {

        return (hasPermission(WRITE_EXTERNAL_STORAGE));

    }

    private boolean hasPermission(String perm) {

        return(PackageManager.PERMISSION_GRANTED== ContextCompat.checkSelfPermission(context, perm));

    }
    /**
     * Runs on the main thread after doInBackground. A failed copy, already toasted, only closes the
     * dialog. The context must be an Activity because it is finished here.
     */
    protected void onPostExecute(Void v){
        super.onPostExecute(v);
        if (!copy_done) {
            pls_wait.dismiss();
            return;
        }
        // The extras use the same keys SelectActivity reads in onCreate.
        final Intent job_in = new Intent(context,SelectActivity.class);
        job_in.putExtra("sel_vid_uri",uri_src);
        job_in.putExtra("vid_inp_path",inp_path);
        context.startActivity(job_in);
        pls_wait.dismiss();
        ((Activity)context).finish();

    }
}

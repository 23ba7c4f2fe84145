/*
 * Background task that creates the VideoSplitter folder at the external storage root, its
 * VideoSplitterMedia subfolder and a hidden .extras subfolder. Each folder check first calls
 * requestForPermission. When write access is missing, that call casts the context to
 * AppCompatActivity and asks for both storage permissions without waiting for the answer.
 */
package com.dorvitra.videosplitter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class dload_dir_init extends AsyncTask<Void, Void, Void> {

    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String home_dir,media_dir,extra_dir;
    private String wter_path = extra_dir+"/unnihc.png";
    private Context context;

    /**
     * The context must be an AppCompatActivity, because requestForPermission casts it to one.
     */
    public dload_dir_init(Context main_context){

        context = main_context;
        home_dir = ext_dir+"/VideoSplitter";
        media_dir = home_dir+"/VideoSplitterMedia";
        extra_dir = home_dir +"/.extras";

    }


    @Override
    protected Void doInBackground(Void... voids) {

        dir_checker(home_dir);
        dir_checker(media_dir);
        dir_checker(extra_dir);
        return null;
    }
    private void dir_checker(String dir_path){
        requestForPermission();
        File path = new File(dir_path);
        // The non-short-circuit | evaluates both checks. mkdirs also creates any missing parent
        // folders.
        if(!path.exists() | !path.isDirectory()) {
            requestForPermission();
            path.mkdirs();
        }

    }

    public final String[] EXTERNAL_PERMS = {
            WRITE_EXTERNAL_STORAGE,
            READ_EXTERNAL_STORAGE
    };

    /**
     * Request code given to requestPermissions; the activity sees it again in its permission
     * result.
     */
    public final int EXTERNAL_REQUEST = 138;
    /**
     * Below Android M it always returns true, since storage permissions are granted at install
     * there. On M and later it returns false and asks for both permissions only when write access
     * is not yet granted.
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

    /**
     * Checks only the write permission, not read.
     */
    public boolean canAccessExternalSd() {

        return (hasPermission(WRITE_EXTERNAL_STORAGE));

    }

    private boolean hasPermission(String perm) {

        return(PackageManager.PERMISSION_GRANTED== ContextCompat.checkSelfPermission(context, perm));

    }

}

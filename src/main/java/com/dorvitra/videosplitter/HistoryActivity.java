/*
 * Lists the .mp4 files found directly in the app's media folder on external storage, newest first,
 * in a RecyclerView. onCreate fills comp_list through scanfolder, sorts it by modification time,
 * then hands it to hstry_adapter along with a vertical LinearLayoutManager. Storage permission is
 * asked for before the folder is read, and the back key returns to a fresh HomeActivity.
 */
package com.dorvitra.videosplitter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    private RecyclerView hstry_recycler;
    /**
     * Static, so the storage path is resolved once when the class loads; media_dir keeps its
     * trailing slash.
     */
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoSplitter";
    private static String media_dir = home_dir+"/VideoSplitterMedia/";
    private List<File> comp_list = new ArrayList<>();
    private List<File> reverse_list = new ArrayList<>();
    private hstry_adapter adapter;
    private Context context;
    private LinearLayoutManager linearLayoutManager;
    private ProgressBar progressBar;

    public final String[] EXTERNAL_PERMS = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    public final int EXTERNAL_REQUEST = 138;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        hstry_recycler = findViewById(R.id.recyc_file);


        context = this;

        scanfolder();


        // newest files first
        Collections.sort(comp_list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        Collections.reverse(comp_list);

        adapter = new hstry_adapter(context, comp_list);

        linearLayoutManager = new LinearLayoutManager(context);

        linearLayoutManager.canScrollVertically();
        hstry_recycler.setLayoutManager(linearLayoutManager);


        hstry_recycler.setItemAnimator(new DefaultItemAnimator());
        hstry_recycler.setAdapter(adapter);


    }


    public boolean canAccessExternalSd() {
        // Only the write permission decides access; the read permission is requested alongside it
        // but not tested here.
        return (hasPermission(EXTERNAL_PERMS[0]));

    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }

    public boolean requestForPermission() {

        boolean ret_val=true;

        // Below Android 6.0 permissions come with the install, so true is returned without a
        // request; false means a request was just sent and its answer is still pending.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !(canAccessExternalSd())) {

            ret_val = false;

            requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }

        return ret_val;

    }

    private void scanfolder() {

        // requestPermissions returns at once, so the listing below runs with whatever access is
        // held at this moment.
        requestForPermission();

            File f = new File(media_dir);

            // listFiles gives null when the folder is missing, is not a directory or cannot be
            // read; an empty folder gives an empty array, leaves comp_list empty and shows no
            // toast.
            File[] files = f.listFiles();

        if(files != null) {

            for (File file : files) {

                if (file.isFile()) {

                    String file_path = file.getAbsolutePath();

                    // A name without a dot makes lastIndexOf return -1, so the whole absolute path
                    // is taken; it starts with a slash and never equals mp4.
                    String extension = file_path.substring(file_path.lastIndexOf(".") + 1);

                    if (extension.equalsIgnoreCase("mp4")) {

                        comp_list.add(file);
                    }
                }
            }
        }

        else
        {
           Toast.makeText(context,"! No videos found",Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onBackPressed()
    {
        // HomeActivity finishes itself when it opens this screen, so a new instance is started
        // instead of returning through the back stack.
        startActivity(new Intent(context, HomeActivity.class));
        finish();
    }



}

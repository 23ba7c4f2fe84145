/*
 * Home screen that lets the user pick a video or open the history list, with a banner ad. On start
 * it asks for storage permission, runs dload_dir_init and prepares a non-cancelable wait dialog. A
 * picked video is sized against free external storage; with room, the wait dialog is shown and
 * file_copy is started with the video's URI and the inp_vid_str path, otherwise a storage-full
 * alert ends the activity. Each path here that finishes the activity destroys the banner first.
 */
package com.dorvitra.videosplitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.mopub.mobileads.MoPubView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class HomeActivity extends AppCompatActivity {

    private ConstraintLayout new_lay, hstry_lay;
    private Context context;
    /**
     * Target path handed to file_copy; it sits in the hidden .extras folder that MainActivity and
     * PrivacyActivity create.
     */
    private String inp_vid_str = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VideoSplitter/.extras/porter";
    private static final int SELECT_VIDEO = 100;
    private boolean has_freespace=true;
    private MoPubView home_adview;
    private Dialog pls_wait;

    /**
     * Back-press counter for onBackPressed; it is only ever incremented.
     */
    private int bck_prsd=0;

    public final String[] EXTERNAL_PERMS = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    public final int EXTERNAL_REQUEST = 138;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        new_lay = findViewById(R.id.new_lay);
        hstry_lay = findViewById(R.id.hstry_lay);

        home_adview = findViewById(R.id.home_adView);
        home_adview.setAdUnitId(getString(R.string.mopub_home));
        home_adview.loadAd();

        context=this;



        requestForPermission();


        dload_dir_init dload_obj = new dload_dir_init(context);
        // Runs here and again from onRequestPermissionsResult whenever access is held after a
        // permission answer.
        dload_obj.execute();


        pls_wait = new Dialog(context);
        pls_wait.setCancelable(false);
        // requestFeature has to come before setContentView on the dialog's window; Android rejects
        // it once content is set.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pls_wait.setContentView(getLayoutInflater().inflate(R.layout.wait_pls,null));




        new_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                requestForPermission();

                // The read-URI grant flag travels with the pick intent; the URI returned in
                // onActivityResult is what the later steps open.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setType("video/*");
                intent.setAction(Intent.ACTION_PICK);

                startActivityForResult(Intent.createChooser(intent, getString(R.string.sel_a_vid)), SELECT_VIDEO);

            }
        });

        hstry_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HistoryActivity.class);
                startActivity(intent);

                // The banner is destroyed before finish because this instance is not returned to;
                // HistoryActivity starts a new HomeActivity on back.
                home_adview.destroy();


                finish();
            }
        });

    }


    @Override
    public void onActivityResult(int reqcode, int res_code, Intent data) {
        super.onActivityResult(reqcode, res_code, data);
        // Cancelled picks, other request codes and a null result intent are all ignored.
        if (reqcode == SELECT_VIDEO && res_code == RESULT_OK && data != null) {
            Uri sel_uri = data.getData();

            has_freespace = check_free_space(sel_uri);


            if (has_freespace) {

                // The dialog is shown before the task starts, and the same Dialog object is handed
                // to file_copy.
                pls_wait.show();
                file_copy obj = new file_copy(context,pls_wait);
                obj.execute(sel_uri.toString(), inp_vid_str);


            } else {

                dialog_freespace();
            }


        }
    }

    // needs twice the size of the selected video to be free
    private boolean check_free_space(Uri ur)

    {
        StatFs stat_obj;
        // Free space is measured on the external storage root, the same volume the app folders
        // live under.
        stat_obj = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long avail_size_bytes = stat_obj.getAvailableBytes();
        boolean space_avail = true;
        long sel_vid_len=0;

        try
        {
            // Opening the picked URI through the ContentResolver gives its byte length without
            // reading the content; a failure only shows a toast.
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(ur, "r");
            sel_vid_len = afd.getLength();
            afd.close();
        }
        catch (FileNotFoundException e_nf)
        {
            Toast.makeText(context,"File not found",Toast.LENGTH_LONG).show();
        }
        catch (IOException e_io)
        {
            Toast.makeText(context,"something went wrong",Toast.LENGTH_LONG).show();
        }

        // Example: a 1.5 GB video becomes 3 GB, which fails against 2 GB free. If the size could
        // not be read it stays 0, and an unknown length is reported as -1, which doubles to -2;
        // both pass the check.
        sel_vid_len = 2*sel_vid_len;

        if (sel_vid_len > avail_size_bytes)
            space_avail = false;
        else
            space_avail = true;

        return space_avail;
    }


    private void dialog_freespace()
    {
        AlertDialog.Builder space_alert_bldr = new AlertDialog.Builder(context);
        space_alert_bldr.setTitle("Storage is full !");
        space_alert_bldr.setMessage("Free up some space");
        // OK closes the whole activity, not just the alert, after destroying the banner.
        space_alert_bldr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                home_adview.destroy();

                finish();
            }
        });
        AlertDialog space_alert = space_alert_bldr.create();
        space_alert.setCanceledOnTouchOutside(false);
        space_alert.show();
        // getButton returns the button only after show(), so the colour is set last.
        space_alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));


    }



    public boolean requestForPermission() {

        boolean ret_val=true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !(canAccessExternalSd())) {

            ret_val = false;

            requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }

        return ret_val;

    }



    public boolean canAccessExternalSd() {
        return (hasPermission(EXTERNAL_PERMS[0]));

    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, perm));
    }

    // The folders can only be made once storage access is granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the write permission is tested, whatever requestCode or grantResults hold.
        if (canAccessExternalSd()) {
            new dload_dir_init(context).execute();
        }
    }

    // exits only on the second back press
    @Override
    public void onBackPressed()
    {
        // The first press only raises the count and gives no feedback; since the count never goes
        // down, any later press exits.
        if(bck_prsd >= 1) {

            home_adview.destroy();

            finish();
        }
        else
        {
            bck_prsd += 1;
        }

    }


}

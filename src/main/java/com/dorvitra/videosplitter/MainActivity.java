/*
 * Launch router that picks where the app starts from two boolean flags in shared preferences.
 * Without stored privacy acceptance it hands over to PrivacyActivity; with it, Google Mobile Ads
 * is initialised and check_main_executed runs. On the first such run that method asks for storage
 * permission, creates the app's three folders and stores the first-run flag before opening
 * HomeActivity; later runs initialise the MoPub SDK and go straight to HomeActivity. Every branch
 * finishes this activity after starting the next one.
 */
package com.dorvitra.videosplitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences sts_app_prefs;
    private SharedPreferences.Editor sts_app_pref_editor;
    private String privacy_accepted;

    private String SCAppPrefs;

    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private  String home_dir = ext_dir+"/VideoSplitter";
    private String media_dir = home_dir + "/VideoSplitterMedia";
    private String extra_dir = home_dir + "/.extras";

    private String main_executed;

    public final String[] EXTERNAL_PERMS = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    public final int EXTERNAL_REQUEST = 138;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SCAppPrefs = getResources().getString(R.string.shrd_pref_name);
        sts_app_prefs = getSharedPreferences(SCAppPrefs, Context.MODE_PRIVATE);
        // The stored boolean, false when absent, is turned into the text true or false so the
        // switch can match one of its two cases; no other value can occur.
        privacy_accepted = String.valueOf(sts_app_prefs.getBoolean(getResources().getString(R.string.privacy_accepted),false));

        switch (privacy_accepted)
        {
            case "true" :
                MobileAds.initialize(this);
                check_main_executed();
                break;
            case "false" :
                // PrivacyActivity starts this activity again after acceptance, so the flag is read
                // afresh then.
                Intent privacy_intnt = new Intent(MainActivity.this,PrivacyActivity.class);
                startActivity(privacy_intnt);
                finish();

        }



    }

    private void check_main_executed()
    {
        main_executed = String.valueOf(sts_app_prefs.getBoolean(getResources().getString(R.string.prefs_main_executed),false));

        switch (main_executed)
        {
            // The home banner's ad unit id also serves as the id given to the SDK configuration.
            case "true" : initializeMoPubSDK(getString(R.string.mopub_home));
                            startActivity(new Intent(MainActivity.this,HomeActivity.class));
                            finish();
                            break;
            // requestPermissions returns at once, so the folders below may be attempted before the
            // user has answered.
            case "false" :     requestForPermission();

                                sts_app_pref_editor = sts_app_prefs.edit();

                                //For directory checking or forming


                                //For videosplitter folder
                                dir_checker(home_dir);


                                //For mediafolder for storage
                                dir_checker(media_dir);


                               // For extra folder to arrrange download directory
                                dir_checker(extra_dir);

                                Intent main_intnt = new Intent(MainActivity.this,HomeActivity.class);


                                sts_app_pref_editor.putBoolean(getResources().getString(R.string.prefs_main_executed),true);


                                // apply() queues the write in the background and commit() writes
                                // it synchronously, so the flag is on disk before HomeActivity
                                // starts. It is stored whether or not the folders were made, so
                                // later launches skip dir_checker.
                                sts_app_pref_editor.apply();
                                sts_app_pref_editor.commit();


                                startActivity(main_intnt);



                                finish();
        }

    }



    private void initializeMoPubSDK(String ad_unit_id) {
        SdkConfiguration sdkConfiguration;
        sdkConfiguration = new SdkConfiguration.Builder(ad_unit_id)
                .withLegitimateInterestAllowed(false)
                .build();
        // No completion listener is passed, so nothing here waits for initialisation to finish.
        MoPub.initializeSdk(this, sdkConfiguration, null);
    }

    private void dir_checker(String dir_to_be) {
        requestForPermission();
        File dir_to_check = new File(dir_to_be);
        // The single | evaluates both tests; mkdirs runs when the path is absent or not a
        // directory, also creates missing parents, and its result is not checked.
        if (!dir_to_check.exists() | !dir_to_check.isDirectory())
        {
            requestForPermission();
            dir_to_check.mkdirs();
        }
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
        // Only the write permission decides access; the read permission is requested but not
        // tested.
        return (hasPermission(EXTERNAL_PERMS[0]));

    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm));
    }



}

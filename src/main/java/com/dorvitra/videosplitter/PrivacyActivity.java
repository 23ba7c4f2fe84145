/*
 * Shows a non-cancelable terms dialog whose message carries a tappable privacy policy link. Cancel
 * just closes the activity, leaving the acceptance flag unset, so MainActivity sends the user here
 * again on the next launch. OK stores the flag in the preferences file MainActivity reads, creates
 * the app's three folders under external storage and restarts MainActivity. Storage permission is
 * requested as soon as the dialog is up.
 */
package com.dorvitra.videosplitter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

public class PrivacyActivity extends AppCompatActivity {

    private SharedPreferences prcy_pref;
    private SharedPreferences.Editor prcy_pref_edtr;

    private String terms_dlog_titl = "Terms and conditions",terms_dlog_neg ="Cancel",terms_dlog_pos ="OK";

    private String policy_link = "https://app-developer.example/privacy-policy.html";
    /**
     * Built from policy_link when the object is constructed, so later changes to that field would
     * not alter this text.
     */
    private String policy_msg = "By clicking ok you are accepting to our terms and conditions as mensioned in privacy policy-" + policy_link;

    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private  String home_dir = ext_dir+"/VideoSplitter";
    private String media_dir = home_dir + "/VideoSplitterMedia";
    private String extra_dir = home_dir +"/.extras";

    public final String[] EXTERNAL_PERMS = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    public final int EXTERNAL_REQUEST = 138;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Same preferences file name that MainActivity uses, so the flag written here is the one
        // it reads.
        prcy_pref = getSharedPreferences(getResources().getString(R.string.shrd_pref_name),Context.MODE_PRIVATE);

        terms_dilog();


    }

    private void terms_dilog()
    {
        TextView msg_txtvw = new TextView(this);
        msg_txtvw.setGravity(4);
        final SpannableString link_msg = new SpannableString(policy_msg);

        // Linkify marks the URL in policy_msg. LinkMovementMethod is needed for a tap on it to open
        // it.
        Linkify.addLinks(link_msg,Linkify.WEB_URLS);
        msg_txtvw.setText(link_msg);
        msg_txtvw.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder terms_dlg_bldr = new AlertDialog.Builder(this);
        terms_dlg_bldr.setTitle(terms_dlog_titl);
        terms_dlg_bldr.setView(msg_txtvw);

        // The dialog can only be left through its two buttons; back and outside taps do nothing.
        terms_dlg_bldr.setCancelable(false);

        terms_dlg_bldr.setNegativeButton(terms_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // No flag is written, so the next launch of MainActivity opens this screen again.
                finish();
            }
        });
        terms_dlg_bldr.setPositiveButton(terms_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                prcy_pref_edtr = prcy_pref.edit();

                prcy_pref_edtr.putBoolean(getResources().getString(R.string.privacy_accepted),true);
                // apply() and commit() both save the flag; commit() writes it synchronously before
                // MainActivity is started and reads it.
                prcy_pref_edtr.apply();
                prcy_pref_edtr.commit();

                //For videosplitter folder
                dir_checker(home_dir);


                //For mediafolder for storage
                dir_checker(media_dir);


                // For extra folder to arrrange download directory
                dir_checker(extra_dir);



                // MainActivity now finds privacy_accepted true and goes on to Google Mobile Ads
                // setup and its own first-run check.
                Intent intnt = new Intent(PrivacyActivity.this,MainActivity.class);
                startActivity(intnt);
                finish();

            }
        });


        AlertDialog dlg = terms_dlg_bldr.create();
        dlg.show();

        // Called after show(), so the system permission prompt can appear over the open terms
        // dialog; dir_checker requests again if access is still missing when OK is tapped.
        requestForPermission();




    }

    private void dir_checker(String dir_to_be) {
        requestForPermission();
        File dir_to_check = new File(dir_to_be);
        // The non-short-circuit | checks both conditions; mkdirs also makes parents, so a missing
        // home_dir would be created by the media_dir call too.
        if (!dir_to_check.exists() | !dir_to_check.isDirectory())
        {
            requestForPermission();
            dir_to_check.mkdirs();
        }
    }

    public boolean requestForPermission() {

        boolean ret_val=true;

        // Returns true without asking below Android 6.0 or when write access is held; false means
        // a request has just been sent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !(canAccessExternalSd())) {

            ret_val = false;

            requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
        }

        return ret_val;

    }



    public boolean canAccessExternalSd() {
        // Only the write permission is tested.
        return (hasPermission(EXTERNAL_PERMS[0]));

    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm));
    }


}

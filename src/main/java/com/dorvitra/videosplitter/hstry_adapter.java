/*
 * Lists recorded video files in a RecyclerView, one row per File. Each row shows a category label
 * taken from the first three characters of the file name, a size in whole KB or MB, and the
 * last-modified date and time. onCreateViewHolder builds the row for the type that getItemViewType
 * picks. onBindViewHolder fills the row and attaches a click listener that opens the system share
 * sheet for that file. The list passed to the constructor is held directly and read on every bind
 * and count.
 */
package com.dorvitra.videosplitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class hstry_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private Context context;

    private List<File> flist;
    /**
     * When true, getItemViewType treats the last position as a loading row.
     */
    private boolean isLoadingAdded = false;

    public hstry_adapter(Context context,List<File> flist) {
        this.context = context;
        this.flist = flist;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:
                View v2 = inflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingVH(v2);
                break;
        }

        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final File test_file = flist.get(position);
        // The pattern gives a two-digit year and a 12-hour clock with an AM/PM marker, in the
        // device's default locale.
        String date= new SimpleDateFormat("dd/MM/yy  hh:mm:ss a").format(new Date(test_file.lastModified()));
        // Size is truncated, not rounded. 1,572,864 bytes gives 1536.0 KB, which reaches 1024, so
        // the label becomes 1536/1024 = 1.5, cast to 1 and shown as 1MB. 900,000 bytes gives
        // 878.9, shown as 878KB.
        double size_d = test_file.length()/1024.0;
        String size = String.valueOf((int)size_d)+"KB";
        if(size_d>=1024)
            size = String.valueOf((int)(size_d/1024))+"MB";
        String type = "NA";
        // Requires every file name to have at least three characters, since substring(0,3) throws
        // otherwise. Matching is case-sensitive, and any prefix not listed keeps the label NA.
        switch (test_file.getName().substring(0,3)){
            case "Wch":
                type = "W'a Chat";
                break;
            case "Wst":
                type = "W'a Status";
                break;
            case "twt":
                type = "twitter";
                break;
            case "Ins":
                type = "I'n Story";
                break;
            case "Inf":
                type = "I'n Feed";
                break;
            case "30S":
                type = "30 sec";
                break;
            case "15S":
                type = "15 sec";
                break;
            case "01M":
                type = "1 min";
                break;
            case "02M":
                type = "2 min";
                break;
            case "03M":
                type = "3 min";
                break;
            case "trm":
                type = "Trim";
                break;
        }
        // The date, size and type are computed before this switch, so a loading row still reads
        // the File at its position.
        switch (getItemViewType(position)) {
            case ITEM:
                final MovieVH movieVH = (MovieVH) holder;
                movieVH.txt_typ.setText(type);
                movieVH.txt_siz.setText(size);
                movieVH.txt_dat.setText(date);
                // A new listener is set on every bind and replaces the one from the row's previous
                // position, so each click shares the file captured as test_file for this position.
                holder.itemView.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        Intent shareIntent = new Intent();
                        ArrayList<Uri> uLis = new ArrayList<>();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("video/*");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(context,"com.dorvitra.videosplitter.fileProvider",test_file);
                            uLis.add(uri);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uLis);
                        }
                        else {
                            Uri uri = Uri.fromFile(test_file);
                            uLis.add(uri);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uLis);
                        }
                        // startActivity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
                        // throws, so the context given to the constructor is expected to be an
                        // Activity.
                        context.startActivity(shareIntent);
                    }
                });
                break;
            case LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return flist==null?0:flist.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Only the final position can be LOADING, and only while isLoadingAdded is true.
        return (position == flist.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.sinle_fil_hstry, parent, false);
        viewHolder = new MovieVH(v1);
        return viewHolder;
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }
    /**
     * Holds the three TextViews of the file row so that binding does not look them up again.
     */
    protected class MovieVH extends RecyclerView.ViewHolder {
        private TextView txt_typ;
        private TextView txt_siz;
        private TextView txt_dat;

        public MovieVH(View itemView) {
            super(itemView);
            txt_typ = itemView.findViewById(R.id.type_tv);
            txt_siz = itemView.findViewById(R.id.size_tv);
            txt_dat = itemView.findViewById(R.id.date_tv);
        }
    }
}

/*
 * Draws a video range picker: a strip of thumbnails from the video, two round handles marking the
 * start and end of a selection, an outline joining them, and a playback line. All setup runs in
 * init from the constructor. It reads the video path and a maximum span from SharedPreferences,
 * gets the duration and frames with MediaMetadataRetriever, and places the handles. Touches move
 * one handle or the whole range inside min_x..max_x, and after every touch event any set listener
 * receives the start and end in milliseconds. tim_getter and tim2xval convert between pixels and
 * times through min_x, max_x and max_vid_tm.
 */
package com.dorvitra.videosplitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

public class myslider extends View {

    private slider_lft_arr lft_arr_slider;
    private slider_rht_arr rht_arr_slider;
    private frame_sldr_lsnr slide_lsnr;
    private playback_line lin_playback;
    private Paint inside_arr;
    /**
     * These are the ends of the track in pixels, x_thresh in from each screen edge. Every
     * conversion maps min_x to 0 ms and max_x to the video duration.
     */
    private float min_x;
    private float max_x;
    /**
     * One fifth of the slder_hit dimension. It serves as the edge margin and half the grip zone,
     * and it sets the playback line width and the handle radius.
     */
    private float x_thresh;
    /**
     * Offsets from the touch point to the handles, taken at ACTION_DOWN, so that a dragged handle
     * keeps the same distance from the finger.
     */
    private float Dlx;
    private float Drx;
    private boolean lftDragmode;
    private boolean rhtDragmode;
    private boolean slrDragmode = false;
    private long max_vid_tm;
    public long disp_val;
    /**
     * Current handle positions in pixels. Every move updates these together with the matching
     * handle object.
     */
    private float lft_x;
    private float rht_x;
    private Bitmap mybmp1;
    private Bitmap mybmp2;
    private Bitmap mybmp3;
    private Bitmap mybmp4;
    private Bitmap mybmp5;
    private Bitmap mybmp6;
    private Bitmap scld_bmp;
    private float pxl_wdth;
    private float pxl_hgt;
    private int scr_width;
    private int scr_height;
    /**
     * Used by the grip rectangles. init sets it to 15% of the screen height, and onMeasure then
     * replaces it with slder_hit.
     */
    private int height;
    private MediaMetadataRetriever retriever;
    /**
     * Selection width at the start of a whole-range drag, used to keep both ends inside the track.
     */
    private float dif_x;
    private String vid_path;
    private int lft_arw_clr;
    private int rht_arw_clr;
    private int ply_stk_clr;
    private int inside_arr_clr;
    /**
     * x position that corresponds to def_max_tim; the move checks compare the handle gap against
     * it.
     */
    private float max30 = 0;

    /**
     * Longest selectable span in milliseconds. init replaces it with the stored preference, which
     * falls back to the same value.
     */
    public long def_max_tim = 720000;
    private Context sldr_context;
    private SharedPreferences shrd_prefs;
    private SharedPreferences.Editor pref_editor;

    public myslider(Context context) {
        super(context);
        init(context,null,0);
    }

    public myslider(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context,attrs,0);
    }

    public myslider(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        init(context,attrs,defstyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        scr_width=getMeasuredWidth();
        // Height is fixed by the slder_hit dimension whatever the parent offers, while the width
        // stays as measured.
        this.height=scr_height=getResources().getDimensionPixelOffset(R.dimen.slder_hit);
        this.rht_arr_slider.setRheight(scr_height);
        this.rht_arr_slider.setRwidth(scr_width/6);
        this.lft_arr_slider.setLheight(scr_height);
        this.lft_arr_slider.setLwidth(scr_width/6);
        setMeasuredDimension(getMeasuredWidth(),this.height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing order sets layering: thumbnails first, then the playback line, then the
        // selection outline, and the handles last, on top.
        canvas.drawBitmap(scld_bmp,this.x_thresh,0,null);
        // Outlines the selection between the two handles. The paint is a 10-pixel stroke only, so
        // the thumbnails stay visible inside it.
        Path pth = new Path();
        pth.moveTo(lft_x,0);
        pth.lineTo(lft_x,scr_height);
        pth.lineTo(rht_x,scr_height);
        pth.lineTo(rht_x,0);
        pth.lineTo(lft_x,0);
        pth.close();
        this.lin_playback.draw_playline(canvas);
        canvas.drawPath(pth,inside_arr);
        this.lft_arr_slider.draw_lft_arr(canvas);
        this.rht_arr_slider.draw_rht_arr(canvas);
    }

    private String vidpath_set(){
        String path = shrd_prefs.getString(sldr_context.getResources().getString(R.string.prefs_vid_inp_path),null);
        // def_max_tim is loaded here as a side effect, before init derives max30 from it.
        def_max_tim = shrd_prefs.getLong(sldr_context.getString(R.string.pref_def_val_name),720000L);
        return path;
    }

    private void init(Context context, AttributeSet attr,int def_styl){
        this.sldr_context = context;
        this.shrd_prefs = sldr_context.getSharedPreferences(sldr_context.getResources().getString(R.string.shrd_pref_name),Context.MODE_PRIVATE);
        this.pref_editor = shrd_prefs.edit();
        // Must run before the retriever opens the path below. A path missing from the preferences
        // leaves vid_path null.
        vid_path = vidpath_set();
        TypedArray typedArray = getContext().obtainStyledAttributes(attr,R.styleable.myslider);
        try {
            this.lft_arw_clr = typedArray.getColor(R.styleable.myslider_left_color,getResources().getColor(R.color.lft_rht_arr));
            this.rht_arw_clr = typedArray.getColor(R.styleable.myslider_right_color,getResources().getColor(R.color.lft_rht_arr));
            this.ply_stk_clr = typedArray.getColor(R.styleable.myslider_play_line_color,Color.GREEN);
            this.inside_arr_clr = typedArray.getColor(R.styleable.myslider_inside_color,Color.BLACK);
        }catch (Exception e){
        }finally {
            // Runs even when reading a color throws, so the TypedArray is always returned.
            typedArray.recycle();
        }
        inside_arr = new Paint(Paint.ANTI_ALIAS_FLAG);
        inside_arr.setStyle(Paint.Style.STROKE);
        inside_arr.setStrokeWidth(10);
        inside_arr.setColor(inside_arr_clr);
        // The view must be created with an Activity context, because the next line casts to
        // Activity to read the display size.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        pxl_wdth = metrics.widthPixels;
        pxl_hgt = metrics.heightPixels;
        this.height = (int)pxl_hgt*15/100;
        this.x_thresh = getResources().getDimension(R.dimen.slder_hit)/5;
        // The track is based on the full display width, not on the view's measured width.
        min_x = x_thresh;
        max_x = pxl_wdth-x_thresh;
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_path);
        // Duration arrives as a decimal string of milliseconds.
        max_vid_tm = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        max30 = tim2xval(def_max_tim);
        lft_x = min_x;
        // A video no longer than def_max_tim starts fully selected. A longer one starts with the
        // right handle at max30.
        if(max_vid_tm<=def_max_tim ){
            rht_x = max_x;
        }else{
            rht_x = max30;
        }
        // Frames are taken at 0, 2, 4, 6, 8 and 9 tenths of the duration, each scaled to one fifth
        // of the track width and to the slider height.
        mybmp1 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(0),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        mybmp2 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(2)),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        mybmp3 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(4)),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        mybmp4 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(6)),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        mybmp5 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(8)),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        mybmp6 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(9)),(int)(pxl_wdth-(2*x_thresh))/5,(int)getResources().getDimension(R.dimen.slder_hit),false);
        Bitmap bmpp = comb_bitmap(new Bitmap[]{mybmp1,mybmp2,mybmp3,mybmp4,mybmp5,mybmp6});
        scld_bmp = Bitmap.createScaledBitmap(bmpp,bmpp.getWidth(),(int)getResources().getDimension(R.dimen.slder_hit),false);
        try {
            // Every frame has been extracted by this point, and the retriever is not used again.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lft_arr_slider = new slider_lft_arr(min_x,0);
        if(max_vid_tm<=def_max_tim ) {
            rht_arr_slider = new slider_rht_arr(max_x, 0);
        }else{
            rht_arr_slider = new slider_rht_arr(max30,0);
        }
        lin_playback = new playback_line(min_x);
        // Starts at the time of the right handle, the end of the range first shown.
        disp_val = tim_getter(rht_x);
    }

    // frame time for the n-th tenth of the video, in microseconds
    private long to_micro(int n){
        // For a 60,000 ms video and n = 2 this gives 12,000,000 µs, which is 12 s, two tenths of
        // 60 s.
        return ((max_vid_tm*n)*100);
    }

    private Bitmap comb_bitmap(Bitmap[] bmparray){
        // The canvas is as wide as the track, and bitmap i is drawn at i times one fifth of that
        // width.
        Bitmap sext = Bitmap.createBitmap((int)(pxl_wdth-(2*x_thresh)),(int)getResources().getDimension(R.dimen.slder_hit), Bitmap.Config.ARGB_8888);
        Canvas bigsext = new Canvas(sext);
        float step = (pxl_wdth-(2*x_thresh))/5;
        for(int i=0;i<bmparray.length;i++){
            bigsext.drawBitmap(bmparray[i],i*step,0,null);
        }
        return sext;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The two handle checks run independently, so a touch within reach of both handles
                // arms both drags.
                if(lft_arr_slider.isleftgripped((int)x,(int)event.getY())){
                    setLftDragMode(true);
                    Dlx = x - lft_arr_slider.getx();
                }
                if (this.rht_arr_slider.isrightgripped((int)x, (int)event.getY())) {
                    setRhtDragMode(true);
                    Drx = x - rht_arr_slider.getx();
                }
                // A touch strictly between the handles and on neither grip drags the whole range.
                // The offsets to both handles and the current gap are recorded.
                if(!lft_arr_slider.isleftgripped((int)x,(int)event.getY()) && !rht_arr_slider.isrightgripped((int)x,(int)event.getY())&& x>lft_arr_slider.getx() && x<rht_arr_slider.getx()) {
                    slrDragmode = true;
                    Dlx = x - lft_arr_slider.getx();
                    Drx = x - rht_arr_slider.getx();
                    dif_x = rht_arr_slider.getx() - lft_arr_slider.getx();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The left handle follows the finger only if three things hold: it stays at or
                // right of min_x, the gap to the right handle stays within max30, and the finger
                // is more than 2*x_thresh left of the right handle. Otherwise the event leaves the
                // handle where it is.
                if (lftDragmode && event.getX() - Dlx>=min_x && ((rht_arr_slider.getx()-(event.getX()-Dlx))<=max30) && event.getX()<rht_x-(2*x_thresh)) {
                    lft_x = (event.getX() - Dlx);
                    lft_arr_slider.setx(lft_x);
                }
                // Mirrors the left rule: the handle stays at or left of max_x, the gap stays
                // within max30, and the finger must be more than 2*x_thresh right of the left
                // handle.
                if (rhtDragmode && event.getX() - Drx<=max_x && ((event.getX() - Drx) - lft_arr_slider.getx())<=max30 && event.getX()>lft_x+(2*x_thresh)) {
                    rht_x = (event.getX() - Drx);
                    rht_arr_slider.setx(rht_x);
                }
                if(slrDragmode){
                    // Each end is checked on its own. The left end stays between min_x and max_x
                    // minus the starting gap, and the right end stays above x_thresh plus that
                    // gap.
                    if((event.getX()-Dlx)>=min_x && (event.getX()-Dlx)<=max_x-dif_x && event.getX()<rht_x-(2*x_thresh)) {
                        lft_x = (event.getX() - Dlx);
                        lft_arr_slider.setx(lft_x);
                    }
                    if((event.getX()-Drx)<=max_x && (event.getX()-Drx)>x_thresh+dif_x && event.getX()>lft_x+(2*x_thresh)) {
                        rht_x = (event.getX() - Drx);
                        rht_arr_slider.setx(rht_x);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting or cancelling clears all three drag modes, so later moves do nothing
                // until the next ACTION_DOWN.
                setLftDragMode(false);
                setRhtDragMode(false);
                slrDragmode = false;
                break;
            default:
                break;
        }
        // Runs for every event type, so the listener also hears the range on down and up.
        // Returning true keeps the view receiving the rest of the gesture.
        notifysliderupdate();
        return true;
    }

    private void setLftDragMode(boolean mode) {
        lftDragmode = mode;
    }

    private void setRhtDragMode(boolean mode) {
        rhtDragmode = mode;
    }

    /**
     * Moves the line and sets disp_val to the time at that pixel.
     */
    private void update_playline(int posi){
        this.lin_playback.setPlayback_x(posi);
        this.disp_val = tim_getter(posi);
    }

    public void setListener(myslider.frame_sldr_lsnr frame_sldr_lsnr){
        slide_lsnr = frame_sldr_lsnr;
    }

    private class playback_line {
        private float playback_x;
        private Paint lin_paint;

        public playback_line(float x){
            playback_x = x;
            lin_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lin_paint.setStyle(Paint.Style.STROKE);
            lin_paint.setStrokeWidth(x_thresh/10);
            lin_paint.setColor(ply_stk_clr);
        }

        public float getPlayback_x() {
            return playback_x;
        }

        public void setPlayback_x(float playback_x) {
            this.playback_x = playback_x;
            invalidate();
        }

        public void draw_playline(Canvas c){
            Path pth = new Path();
            pth.moveTo(playback_x,0);
            pth.lineTo(playback_x,getResources().getDimension(R.dimen.slder_hit));
            pth.close();
            c.drawPath(pth,lin_paint);
        }
    }

    private class slider_lft_arr {
        private float lx;
        private float ly;
        private int lwidth;
        private int lheight;
        private Paint lpaint;

        public slider_lft_arr(float lft_x, float lft_y){
            this.lx = lft_x;
            this.ly = lft_y;
            lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lpaint.setStyle(Paint.Style.FILL);
            lpaint.setColor(lft_arw_clr);
        }

        public float getx() {
            return lx;
        }

        public void setx(float new_x) {
            this.lx = new_x;
            invalidate();
        }

        public float gety() {
            return ly;
        }

        public void sety(float new_y) {
            this.ly = new_y;
            invalidate();
        }

        public void setLwidth(int lwidth) {
            this.lwidth = lwidth;
        }

        public void setLheight(int lheight) {
            this.lheight = lheight;
        }

        public boolean isleftgripped(int x,int y){
            // Rect.intersect is true only for strict overlap, so the grip reaches just under
            // 2*x_thresh on either side. With x_thresh = 20 and the handle at 100, the zone
            // 80..120 meets a touch at 135 (115..155) but not one at 140 (120..160).
            Rect mrect = new Rect((int) (lx - x_thresh), 0, (int) (lx + x_thresh), height);
            return mrect.intersect((int) (x - x_thresh), 0, (int) (x + x_thresh), height);
        }

        public void draw_lft_arr(Canvas c){
            // Radius is 9/16 of x_thresh, centred vertically in the height set by onMeasure.
            c.drawCircle(lx,lheight/2,(x_thresh*9/16),lpaint);
        }
    }

    private class slider_rht_arr {

        private float rx;
        private float ry;
        private int rwidth;
        private int rheight;
        private Paint rpaint;


        public slider_rht_arr(float righ_x,float righ_y){
            this.rx = righ_x;
            this.ry = righ_y;
            rpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rpaint.setStyle(Paint.Style.FILL);
            rpaint.setColor(rht_arw_clr);
        }

        public float getx() {
            return rx;
        }

        public void setx(float rrx) {
            this.rx = rrx;
            invalidate();
        }

        public float gety() {
            return ry;
        }

        public void sety(float new_y) {
            this.ry = new_y;
            invalidate();
        }

        public void setRwidth(int rwidth) {
            this.rwidth = rwidth;
        }

        public void setRheight(int rheight) {
            this.rheight = rheight;
        }

        public boolean isrightgripped(int x,int y) {
            Rect mrect = new Rect((int) (rx - x_thresh), 0, (int) (rx + x_thresh), height);
            return mrect.intersect((int) (x - x_thresh), 0, (int) (x + x_thresh), height);
        }

        public void draw_rht_arr(Canvas c){
            c.drawCircle(rx,rheight/2,(x_thresh*9/16),rpaint);
        }

    }

    private long tim_getter(float x){
        // Linear map from pixels to milliseconds, with truncation. With min_x 20, max_x 1060 and
        // 60,000 ms, x = 540 gives 520*60000/1040 = 30000. Positions left of min_x give negative
        // times.
        return (((long)x-(long)min_x)*max_vid_tm)/((long)max_x-(long)min_x);
    }

    public void tim_to_xval(long time_val){
        // Entry point for callers holding a time in milliseconds. It converts the time to pixels
        // and moves the playback line, which also updates disp_val.
        update_playline((int)((((long)max_x-(long)min_x)*time_val)/max_vid_tm+(long)min_x));
    }

    private float tim2xval(long time_val){
        // Inverse of tim_getter. With the same numbers, 30000 ms gives 1040*30000/60000 + 20 =
        // 540.
        return (((long)max_x-(long)min_x)*time_val)/max_vid_tm+(long)min_x;
    }

    private void notifysliderupdate(){
        if (this.slide_lsnr != null) {
            // Index 0 holds the start time and index 1 the end time, both in milliseconds.
            slide_lsnr.onslide(new long[]{tim_getter(lft_x), tim_getter(rht_x)});
        }
    }

    public interface frame_sldr_lsnr {
        void onslide(long[] time_val);
    }

}

/*
 * A pair of strings, tim_nam and tim_val, set by the constructor and read through two getters.
 */
package com.dorvitra.videosplitter;

public class ItemData {
    String tim_nam,tim_val;

    public ItemData(String tim_nam, String tim_val) {
        this.tim_nam = tim_nam;
        this.tim_val = tim_val;
    }

    public String getTim_nam() {
        return tim_nam;
    }



    public String getTim_val() {
        return tim_val;
    }


}

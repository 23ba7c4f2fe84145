/*
 * Backs a spinner of preset durations. The constructor appends seven pairs of a label and a
 * millisecond string to the given list. Every row, closed or dropped down, is a freshly inflated
 * groupid layout that shows the label.
 */
package com.dorvitra.videosplitter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class spinner_adapter extends ArrayAdapter<ItemData>{

    Activity context;
    ArrayList<ItemData> list;
    LayoutInflater inflater;
    int groupid;

    public spinner_adapter(Activity context, int groupid,int id, ArrayList<ItemData> list) {
        super(context, id, list);
        this.list = list;
        // Runs after super and appends to the list object the caller passed, so any items already
        // in that list stay ahead of the presets.
        this.get_list_ready();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupid = groupid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row.
        View itemView = inflater.inflate(groupid, parent, false);
        TextView textView = itemView.findViewById(R.id.single_txt);
        textView.setText(list.get(position).getTim_nam());
        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
    /**
     * Calling this again appends all seven entries a second time.
     */
    public void get_list_ready(){
        list.add(new ItemData("custom","30000"));
        list.add(new ItemData("W'a Chat","60000"));
        list.add(new ItemData("W'a status","30000"));
        list.add(new ItemData("twitter","135000"));
        list.add(new ItemData("I'n feed","120000"));
        list.add(new ItemData("I'n story","15000"));
        list.add(new ItemData("max trim","0"));
    }

}

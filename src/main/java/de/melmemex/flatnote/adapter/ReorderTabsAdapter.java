/*
 * Edits the order of the library tabs stored in settings keys LibTab0 to LibTab3, each holding a
 * tab code 0 to 3 that bindHolder shows as Tracks, Albums, Artists or Directories with a dark or
 * light icon. The constructor loads the four codes and moves code 3 to the end when directories
 * are hidden, so getItemCount can show only the first three. moveTab swaps entries as rows are
 * dragged, and saveTabOrder writes all four back, keeping a hidden directories tab stored last.
 */
package de.melmemex.flatnote.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melmemex.flatnote.MyApplication;
import de.melmemex.flatnote.R;
import de.melmemex.flatnote.art.Settings2;

import java.util.ArrayList;
import java.util.Collections;

public class ReorderTabsAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    private Settings2 settings;
    /**
     * Tab codes by position; always four entries, though only three are shown while
     * ShowDirectories is off.
     */
    private ArrayList<Integer> tabOrder = new ArrayList<>();


    public ReorderTabsAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        settings = ((MyApplication) context.getApplicationContext()).getSettings();

        tabOrder.add(settings.getInteger("LibTab0"));
        tabOrder.add(settings.getInteger("LibTab1"));
        tabOrder.add(settings.getInteger("LibTab2"));
        tabOrder.add(settings.getInteger("LibTab3"));
        // Move the hidden directories tab to the end
        if(!settings.getBoolean("ShowDirectories")){
            for(int i = 0; i < 4; i++){
                // Order [3,0,1,2] becomes [0,1,2,3] at i = 0; the later entries shift left, and a
                // 3 already last is skipped by the size check.
                if(tabOrder.get(i) == 3 && i != tabOrder.size() - 1){
                    tabOrder.remove(i);
                    tabOrder.add(3);
                }
            }
        }
    }

    public TabViewHolder createHolder(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.viewholder_reorder_tabs, parent, false);
        return new TabViewHolder(view);
    }

    /**
     * All four entries are written, including one not shown; changes from moveTab stay in memory
     * until this is called.
     */
    public void saveTabOrder(){
        settings.setInteger("LibTab0", tabOrder.get(0));
        settings.setInteger("LibTab1", tabOrder.get(1));
        settings.setInteger("LibTab2", tabOrder.get(2));
        settings.setInteger("LibTab3", tabOrder.get(3));
    }

    /**
     * A swap matches a move for adjacent positions, as in one drag step, which is what
     * notifyItemMoved reports.
     */
    public void moveTab(int from, int to){
        Collections.swap(tabOrder, from, to);
        // notify the adapter
        notifyItemMoved(from, to);
    }

    /**
     * A code outside 0 to 3 leaves the holder's label and icon as they were.
     */
    public void bindHolder(TabViewHolder holder, int position){
        if(tabOrder.get(position) == 0){
            holder.label.setText(context.getString(R.string.Tracks));
            if(settings.getBoolean("DarkSkinEnabled")) {
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_note_white_48dp));
            } else
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_music_note_black_48dp));
        } else if(tabOrder.get(position) == 1){
            holder.label.setText(context.getString(R.string.Albums));
            if(settings.getBoolean("DarkSkinEnabled")) {
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_album_white_48dp));
            } else
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_album_black_48dp));
        } else if(tabOrder.get(position) == 2){
            holder.label.setText(context.getString(R.string.Artists));
            if(settings.getBoolean("DarkSkinEnabled")) {
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_group_white_48dp));
            } else
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_group_black_48dp));
        } else if(tabOrder.get(position) == 3){
            holder.label.setText(context.getString(R.string.Directories));
            if(settings.getBoolean("DarkSkinEnabled")) {
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_white_48dp));
            } else
                holder.iconButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_black_48dp));
        }
    }

    @Override
    public int getItemCount() {
        // Read on each call, so the visible count follows the current setting.
        if(settings.getBoolean("ShowDirectories"))
            return 4;
        else
            return 3;
    }



    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TabViewHolder) holder, position);
    }

    class TabViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        AppCompatImageButton iconButton;

        public TabViewHolder(View v){
            super(v);
            label = (TextView) v.findViewById(R.id.textView_tabName);
            iconButton = (AppCompatImageButton) v.findViewById(R.id.icon);
        }
    }
}

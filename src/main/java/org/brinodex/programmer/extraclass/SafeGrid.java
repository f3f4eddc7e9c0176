/*
 * Feeds a grid with one cell per entry, where labels[i] is paired with icons[i]. Each getView call
 * builds a new vertical LinearLayout holding the icon and then the centred label.
 */
package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.brinodex.programmer.R;

/**
 * Grid adapter for the safe settings menu: one cell per label, the icon above the label.
 */
public class SafeGrid extends BaseAdapter {
    private Context context;
    private String[] labels;
    private int[] icons;

    /**
     * icons must be at least as long as labels, because getCount uses labels.length and getView
     * indexes icons at the same position.
     */
    public SafeGrid(Context context, String[] labels, int[] icons) {
        this.context = context;
        this.labels = labels;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new cell instead of reusing a recycled
        // one.
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(icons[position]);
        cell.addView(icon);
        TextView text = new TextView(context);
        // Every label gets the same id, so a caller can find the text inside any one cell; the id
        // is not unique across cells.
        text.setId(R.id.grid_text);
        text.setGravity(Gravity.CENTER);
        text.setText(labels[position]);
        cell.addView(text);
        return cell;
    }
}

/*
 * Adapts an array of strings to the platform's select-dialog rows and puts the icon at the same
 * position to the left of each text. When built disabled, it greys every row.
 */
package net.garritec.geoquiz.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Dialog rows of text with an icon on the left. When disabled, text and icon are greyed.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Integer[] images;
    private final boolean disabled;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images, boolean disabled) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        this.images = images;
        this.disabled = disabled;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // images needs an entry for every position of items, each a drawable resource id, or this
        // indexing throws.
        textView.setCompoundDrawablesWithIntrinsicBounds(images[position], 0, 0, 0);
        // Converts 12 dp to pixels; for example, density 3 gives 36 px.
        textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        textView.setEnabled(!disabled);
        // mutate gives this row's drawable its own state, so changing its alpha leaves the same
        // icon elsewhere untouched. An alpha of 90 out of 255 is about 35 percent opacity.
        textView.getCompoundDrawables()[0].mutate().setAlpha(disabled ? 90 : 255);
        return textView;
    }
}

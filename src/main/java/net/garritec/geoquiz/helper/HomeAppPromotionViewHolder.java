/*
 * Holds the header, image, description and button views of one promotion row in a RecyclerView.
 * They are looked up once when the holder is built, so binding code can fill them without
 * searching the layout again.
 */
package net.garritec.geoquiz.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.garritec.geoquiz.R;

public class HomeAppPromotionViewHolder extends RecyclerView.ViewHolder {
    public TextView header;
    public ImageView image;
    public TextView description;
    public Button button;

    public HomeAppPromotionViewHolder(View view) {
        super(view);

        header = view.findViewById(R.id.appPromotionHeader);
        image = view.findViewById(R.id.appPromotionImage);
        description = view.findViewById(R.id.appPromotionText);
        button = view.findViewById(R.id.appPromotionButton);
    }
}

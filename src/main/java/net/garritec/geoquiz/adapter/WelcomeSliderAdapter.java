/*
 * Backs a ViewPager of four welcome slides, pairing an image from slide_image with a heading and
 * an HTML description looked up at the same position. instantiateItem inflates a slide, fills it
 * and adds it to the container. It returns the view itself as the page key, which is why
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package net.garritec.geoquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.GeneralHelper;

public class WelcomeSliderAdapter extends PagerAdapter {

    private Context context;

    public WelcomeSliderAdapter(Context context){
        this.context = context;
    }

    //welcome screen images
    private int[] slide_image = {
            R.drawable.welcome_img_01a,
            R.drawable.welcome_img_02a,
            R.drawable.welcome_img_03a,
            R.drawable.welcome_img_04a
    };

    //welcome screen strings
    private String[] getSlideHeading() {
        // Strings are read from resources on each call, so they follow the context's current
        // configuration. The array order must match slide_image index for index.
        return new String[]{
                context.getString(R.string.welcome_header_01),
                context.getString(R.string.welcome_header_02),
                context.getString(R.string.welcome_header_03),
                context.getString(R.string.welcome_header_04)
        };
    }
    private String[] getSlideDescription() {
        return new String[]{
                context.getString(R.string.welcome_description_01),
                context.getString(R.string.welcome_description_02),
                context.getString(R.string.welcome_description_03),
                context.getString(R.string.welcome_description_04)
        };
    }

    @Override
    public int getCount() {
        // The count comes from the heading array, so slide_image and the description array need at
        // least as many entries, or instantiateItem indexes past their ends.
        return getSlideHeading().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.item_slider_layout, container, false);

        ImageView slideImageView = view.findViewById(R.id.tvImage);
        TextView slideHeading = view.findViewById(R.id.tvHeading);
        TextView slideDescription = view.findViewById(R.id.tvDescription);

        slideImageView.setImageResource(slide_image[position]);
        slideHeading.setText(getSlideHeading()[position]);
        slideDescription.setText(GeneralHelper.fromHtml(getSlideDescription()[position]));

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast expects the item layout's root to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}

/*
 * Supplies a fixed set of three promotion pages to a RecyclerView-backed pager, each inflated from
 * the same layout and filled in by its position. onBindViewHolder picks the header, the
 * HTML-formatted description, the banner and a Play Store package for position 2, for position 1,
 * or for anything else. Both the button and the banner image open that package through
 * PromoHelper, passing the shared FirebaseAnalytics instance. No list backs the adapter: the page
 * count is the constant returned by getItemCount.
 */
package net.garritec.geoquiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.garritec.geoquiz.R;
import net.garritec.geoquiz.helper.GeneralHelper;
import net.garritec.geoquiz.helper.HomeAppPromotionViewHolder;
import net.garritec.geoquiz.helper.PromoHelper;

public class HomeAppPromotionViewPagerAdapter
        extends RecyclerView.Adapter<HomeAppPromotionViewHolder> {

    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    public HomeAppPromotionViewPagerAdapter(Context context, FirebaseAnalytics firebaseAnalytics){
        this.context = context;
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public HomeAppPromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot set to false lets the RecyclerView attach the view itself;
        // parent is passed so that the layout's root parameters are resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.part_fragment_home_app_promotion, parent, false);
        return new HomeAppPromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomeAppPromotionViewHolder holder, final int position) {

        // Positions map to pages as 2, then 1, then everything else. With getItemCount at 3, the
        // final branch serves position 0.
        if(position == 2) {
            holder.header.setText(context.getString(R.string.promotion_btdt_title));
            holder.description.setText(GeneralHelper.fromHtml(context.getString(R.string.promotion_btdt_text)));
            holder.image.setImageResource(R.drawable.banner_btdt);
            // Listeners are set again on every bind, replacing those left from an earlier position
            // when a holder is reused, so a tap opens the package of the page now shown.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.beentheredidthat");
                }
            });
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.beentheredidthat");
                }
            });
        } else {
            if(position == 1) {
                holder.header.setText(context.getString(R.string.promotion_smq_title));
                holder.description.setText(GeneralHelper.fromHtml(context.getString(R.string.promotion_smq_text)));
                holder.image.setImageResource(R.drawable.banner_smq);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.mapquiz");
                    }
                });
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.mapquiz");
                    }
                });
            } else {
                holder.header.setText(context.getString(R.string.promotion_pb_title));
                holder.description.setText(GeneralHelper.fromHtml(context.getString(R.string.promotion_pb_text)));
                holder.image.setImageResource(R.drawable.banner_pb);
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.placesbeen");
                    }
                });
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PromoHelper.openGooglePlay(context, firebaseAnalytics, "net.garritec.placesbeen");
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must stay in step with the branches in onBindViewHolder: raising it without adding a
        // branch repeats the position-0 page at the extra positions.
        return 3;
    }
}

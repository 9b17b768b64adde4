// Stand-in for sequence-layout's SequenceStep: an anchor, a dot that is solid when the step is active, a title and a subtitle.
package com.transferwise.sequencelayout;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SequenceStep extends LinearLayout {

    private final TextView anchor;
    private final TextView dot;
    private final TextView title;
    private final TextView subtitle;

    public SequenceStep(Context context) {
        super(context);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        anchor = new TextView(context);
        dot = new TextView(context);
        dot.setText("\u25CF");
        dot.setPadding(padding, 0, padding, 0);
        title = new TextView(context);
        subtitle = new TextView(context);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.addView(title);
        texts.addView(subtitle);
        addView(anchor, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(dot);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        setActive(false);
        setSubtitle(null);
    }

    public void setAnchor(CharSequence text) {
        anchor.setText(text);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSubtitle(CharSequence text) {
        subtitle.setText(text);
        subtitle.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setActive(boolean active) {
        setActivated(active);
        dot.setAlpha(active ? 1f : 0.3f);
    }

    public void setTitleTextAppearance(int resId) {
        title.setTextAppearance(resId);
    }
}

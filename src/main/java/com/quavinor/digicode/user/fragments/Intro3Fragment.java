/*
 * Shows the third intro page: it keeps the base skip-button wiring, then sets the third icon and
 * text and lights the third of the three page dots.
 */
package com.quavinor.digicode.user.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinor.digicode.user.R;

public class Intro3Fragment extends IntroFragment {
    @Override
    protected void assignImageButtonAndLabels(View view) {
        super.assignImageButtonAndLabels(view);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        if (ivIcon != null) ivIcon.setImageResource(R.drawable.intro_icon3);
        TextView tvIntro = (TextView) view.findViewById(R.id.tvIntro);
        if (tvIntro != null) tvIntro.setText(R.string.intro_3);
        this.setPageNum(view, 3);
    }
}

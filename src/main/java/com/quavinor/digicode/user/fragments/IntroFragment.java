/*
 * Serves as the base for the intro pages. It inflates the shared intro layout and passes it to
 * assignImageButtonAndLabels, which here only wires the skip button. Each page subclass extends
 * that method to add its own icon, text and active dot. Skip opens IntroSettingsActivity and
 * finishes the hosting activity.
 */
package com.quavinor.digicode.user.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quavinor.digicode.user.IntroSettingsActivity;
import com.quavinor.digicode.user.R;

public class IntroFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        this.assignImageButtonAndLabels(rootView);
        return rootView;
    }

    protected void assignImageButtonAndLabels(View view) {
        Button btSkip = (Button) view.findViewById(R.id.btSkip);
        if (btSkip != null) {
            btSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), IntroSettingsActivity.class);
                    startActivity(intent);
                    // Finishing the host removes the intro screens, so pressing Back on the
                    // settings screen does not return here.
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Turns all three dots off, then turns on the one matching pagNum. For example, 2 lights only
     * ivDot2, while any value other than 1, 2 or 3 leaves every dot off. Nothing changes unless
     * all three dots exist in the layout.
     */
    protected void setPageNum(View view, int pagNum) {
        ImageView ivDot1 = (ImageView) view.findViewById(R.id.ivDot1);
        ImageView ivDot2 = (ImageView) view.findViewById(R.id.ivDot2);
        ImageView ivDot3 = (ImageView) view.findViewById(R.id.ivDot3);
        if (ivDot1 != null && ivDot2 != null && ivDot3 != null) {
            ivDot1.setImageResource(R.drawable.intro_dot_off);
            ivDot2.setImageResource(R.drawable.intro_dot_off);
            ivDot3.setImageResource(R.drawable.intro_dot_off);
            if (pagNum == 1) {
                ivDot1.setImageResource(R.drawable.intro_dot_on);
            } else if (pagNum == 2) {
                ivDot2.setImageResource(R.drawable.intro_dot_on);
            } else if (pagNum == 3) {
                ivDot3.setImageResource(R.drawable.intro_dot_on);
            }
        }
    }
}

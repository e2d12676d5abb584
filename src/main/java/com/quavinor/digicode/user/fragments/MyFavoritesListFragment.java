/*
 * Reuses the codes list screen for favorites: initContent marks the list as favorites, swaps the
 * picture and intro text, hides every add button and start hint, docks the button row to the
 * bottom, pads the main layout and sets the contact access type.
 */
package com.quavinor.digicode.user.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.google.android.gms.maps.MapsInitializer;

public class MyFavoritesListFragment extends MyCodesListFragment {

    @Override
    protected void initContent(View view) {
        isFavorites = true;

        ImageView ivVisuel = (ImageView) view.findViewById(R.id.ivVisuel);
        if (ivVisuel != null) {
            ivVisuel.setImageResource(R.drawable.icon_mesfavoris);
        }

        Utils.setTextviewString(view, R.id.tvIntro, R.string.favorites_intro);
        Utils.hideView(view, R.id.ivDownArrow);
        Utils.hideView(view, R.id.tvStart);
        Utils.hideView(view, R.id.btAdd);
        Utils.hideView(view, R.id.btAddList);
        Utils.hideView(view, R.id.btAddDetail);

        LinearLayout llButtons = (LinearLayout) view.findViewById(R.id.llbuttons);
        if (llButtons != null) {
            // The ABOVE rule is removed and the row pinned to the parent's bottom.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llButtons.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            llButtons.setLayoutParams(params);
        }

        RelativeLayout rlMain = (RelativeLayout) view.findViewById(R.id.rlMainBorderedLayout);
        float scale = getResources().getDisplayMetrics().density;
        int padding_in_dp = 10;
        // Converts 10 dp to pixels, rounding to nearest: at density 2.0, 10 × 2.0 + 0.5 = 20.5,
        // cast to 20 px; at 1.5, 15.5 gives 15.
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

        if (rlMain != null) {
            rlMain.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
        }

        accessType = Constants.CDVIUserAccessType.CDVIUserContact;

        // A failed Maps initialization is printed and ignored, so setup still completes.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

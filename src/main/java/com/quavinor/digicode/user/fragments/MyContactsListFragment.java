/*
 * Sets up the contacts version of the inherited list screen. Its initContent override turns
 * favorites off, sets the contacts picture and intro text, sets up the add buttons, marks the
 * access type as contact and initializes Google Maps.
 */
package com.quavinor.digicode.user.fragments;

import android.view.View;
import android.widget.ImageView;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;
import com.quavinor.digicode.user.Utils;
import com.google.android.gms.maps.MapsInitializer;

public class MyContactsListFragment extends MyCodesListFragment {
    @Override
    protected void initContent(View view) {
        // On définit les paramètres
        this.isFavorites = false;
        // On définit le contenu graphique
        ImageView ivVisuel = (ImageView) view.findViewById(R.id.ivVisuel);
        if (ivVisuel != null) ivVisuel.setImageResource(R.drawable.icon_mescontacts);
        Utils.setTextviewString(view, R.id.tvIntro, R.string.my_contacts_intro);
        this.initAddButtons();
        // Autres
        this.accessType = Constants.CDVIUserAccessType.CDVIUserContact;
        // On initialize les maps
        try {
            // A failure to initialize maps is only printed, so the screen still loads.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

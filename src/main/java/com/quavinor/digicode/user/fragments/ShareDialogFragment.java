/*
 * Offers a bottom sheet with two ways to share an access, permanent or temporary. Each option
 * opens ContactShareActivity with the target filename, the access type and the chosen share type
 * as string extras, then dismisses the sheet. The two values come from the setters when the sheet
 * is first built.
 */
package com.quavinor.digicode.user.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.ContactShareActivity;
import com.quavinor.digicode.user.R;

public class ShareDialogFragment extends BottomSheetDialogFragment {
    /**
     * Both fields must be set before the sheet is shown. A null accessType makes either option
     * throw on toString(). They are kept in the saved state, so a recreated sheet has them too.
     */
    private String filename;
    private Constants.CDVIUserAccessType accessType;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setAccessType(Constants.CDVIUserAccessType accessType) {
        this.accessType = accessType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filename", filename);
        // The enum is stored as its toString text and read back with valueOf, so the round trip
        // works only while toString returns the constant's name.
        outState.putString("accessType", accessType.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Values are restored before super.onCreateDialog and only when a saved bundle exists; a
        // first creation keeps whatever the setters supplied.
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString("filename");
            // valueOf throws if the stored text names no constant of CDVIUserAccessType.
            accessType = Constants.CDVIUserAccessType.valueOf(savedInstanceState.getString("accessType"));
        }
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_share_dialog, null);

        // The font is loaded from the app's assets each time the dialog is created, and only the
        // heading uses it.
        final Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/display_ultralight.ttf");
        TextView tvShareYourAccess = (TextView) contentView.findViewById(R.id.tvShareYourAccess);
        tvShareYourAccess.setTypeface(myTypeface);

        // Init buttons
        TextView tvPermanent = (TextView) contentView.findViewById(R.id.tvPermanent);
        // Each option is wired only if the layout contains it. Both options build the same intent
        // and differ only in the shareType extra, permanent here and temporary below.
        if (tvPermanent != null) {
            tvPermanent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactShareActivity.class);
                    intent.putExtra("filename", filename);
                    intent.putExtra("accessType", accessType.toString());
                    intent.putExtra("shareType", Constants.CDVIUserShareType.permanent.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    // The sheet is dismissed after the activity starts, so it does not remain open
                    // behind the share screen.
                    dialog.dismiss();
                }
            });
        }

        TextView tvPTemporary = (TextView) contentView.findViewById(R.id.tvTemporary);
        if (tvPTemporary != null) {
            tvPTemporary.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContactShareActivity.class);
                    intent.putExtra("filename", filename);
                    intent.putExtra("accessType", accessType.toString());
                    intent.putExtra("shareType", Constants.CDVIUserShareType.temporary.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    // Same closing step as the permanent option.
                    dialog.dismiss();
                }
            });
        }

        dialog.setContentView(contentView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheet = (BottomSheetDialog) dialog;
            }
        });
        return dialog;
    }

}

package com.quavinor.digicode.user.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.R;

/**
 * Bottom sheet offering the camera or the gallery as the source of a picture. The choice is
 * started through the activity, so the result reaches the host's onActivityResult with the plain
 * request code (Constants.REQUEST_IMAGE_CAPTURE or REQUEST_PICK_IMAGE).
 */
public class MediaSourceDialogFragment extends BottomSheetDialogFragment {
    /**
     * Set by ContactEditActivity for a sheet already stored; nothing reads it.
     */
    private String filename;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomSheetDialogFragment builds a BottomSheetDialog, which is why this cast holds.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_media_source_dialog, null);

        // The font is read from the assets each time the dialog is built. getActivity() is
        // attached while onCreateDialog runs.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/display_ultralight.ttf");
        TextView tvMediaSource = (TextView) contentView.findViewById(R.id.tvMediaSource);
        tvMediaSource.setTypeface(myTypeface);

        TextView tvCamera = (TextView) contentView.findViewById(R.id.tvCamera);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No EXTRA_OUTPUT: the camera returns its thumbnail in the "data" extra.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Uses the activity's startActivityForResult, not the fragment's, so the request
                // code reaches the host unchanged.
                getActivity().startActivityForResult(intent, Constants.REQUEST_IMAGE_CAPTURE);
                // Dismissed right after starting: the sheet takes no part in the result, which
                // goes to the activity.
                dismiss();
            }
        });

        TextView tvGallery = (TextView) contentView.findViewById(R.id.tvGallery);
        tvGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Restricts the picker to images. The chosen picture comes back as the result
                // intent's data URI.
                intent.setType("image/*");
                getActivity().startActivityForResult(intent, Constants.REQUEST_PICK_IMAGE);
                dismiss();
            }
        });

        dialog.setContentView(contentView);
        return dialog;
    }
}

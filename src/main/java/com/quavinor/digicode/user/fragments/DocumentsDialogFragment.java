/*
 * Builds a bottom-sheet dialog listing four kinds of document. Tapping one opens
 * DocumentEditActivity with that kind passed as the documentType extra, slides it in from the
 * bottom, and closes the sheet. The title gets a font loaded from the app's assets. Each row is
 * wired only if its view exists in the layout, so a layout that lacks some rows still works.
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
import com.quavinor.digicode.user.DocumentEditActivity;
import com.quavinor.digicode.user.R;

public class DocumentsDialogFragment extends BottomSheetDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class creates the dialog, and the cast relies on BottomSheetDialogFragment
        // handing back a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.fragment_document_dialog, null);
        // The font file is read from the assets each time the dialog is built, and only the title
        // uses it.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/display_ultralight.ttf");
        TextView tvTitle1 = (TextView) contentView.findViewById(R.id.tvDocType);
        tvTitle1.setTypeface(myTypeface);

        TextView tvIdCard = (TextView) contentView.findViewById(R.id.tvIdCard);
        if (tvIdCard != null) {
            tvIdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DocumentEditActivity.class);
                    // The extra is the enum constant's toString() text under the key documentType.
                    // The other three rows differ only in the constant they send, so the receiving
                    // activity must read this key as a string.
                    intent.putExtra("documentType", Constants.CDVIUserDocumentType.identity.toString());
                    startActivity(intent);
                    // This must follow startActivity so the new screen slides up from the bottom
                    // while the current one stays in place.
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    // The sheet is dismissed after the launch so it is gone when the user comes
                    // back from the edit screen.
                    dialog.dismiss();
                }
            });
        }

        TextView tvPassport = (TextView) contentView.findViewById(R.id.tvPassport);
        if (tvPassport != null) {
            tvPassport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DocumentEditActivity.class);
                    intent.putExtra("documentType", Constants.CDVIUserDocumentType.passport.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    dialog.dismiss();
                }
            });
        }

        TextView tvDriverLicence = (TextView) contentView.findViewById(R.id.tvDriverLicence);
        if (tvDriverLicence != null) {
            tvDriverLicence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DocumentEditActivity.class);
                    intent.putExtra("documentType", Constants.CDVIUserDocumentType.driver.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    dialog.dismiss();
                }
            });
        }

        TextView tvBankCard = (TextView) contentView.findViewById(R.id.tvBankCard);
        if (tvBankCard != null) {
            tvBankCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DocumentEditActivity.class);
                    intent.putExtra("documentType", Constants.CDVIUserDocumentType.bank.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.bottom_slide_in, R.anim.stay);
                    dialog.dismiss();
                }
            });
        }

        // The content is attached only after every row present has its listener, so the sheet is
        // never shown with rows that do nothing.
        dialog.setContentView(contentView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
            }
        });
        return dialog;
    }
}

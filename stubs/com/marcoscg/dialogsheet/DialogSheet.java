// Stand-in for com.marcoscg.dialogsheet: a bottom-sheet dialog with a title, a message and two buttons.
package com.marcoscg.dialogsheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class DialogSheet {
    public interface OnPositiveClickListener {
        void onClick(View v);
    }

    public interface OnNegativeClickListener {
        void onClick(View v);
    }

    private final BottomSheetDialog dialog;
    private final LinearLayout layout;
    private final TextView titleTextView;
    private final TextView messageTextView;
    private final Button positiveButton;
    private final Button negativeButton;

    public DialogSheet(Context context) {
        dialog = new BottomSheetDialog(context);
        Context c = dialog.getContext();
        int pad = dp(16);
        layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        titleTextView = new TextView(c);
        titleTextView.setTextSize(20);
        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        titleTextView.setVisibility(View.GONE);
        messageTextView = new TextView(c);
        messageTextView.setPadding(0, pad, 0, pad);
        messageTextView.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        negativeButton = new Button(c);
        positiveButton = new Button(c);
        negativeButton.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        layout.addView(titleTextView);
        layout.addView(messageTextView);
        layout.addView(buttons);
        dialog.setContentView(layout);
        setRoundedCorners(true);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public DialogSheet setTitle(CharSequence title) {
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogSheet setMessage(CharSequence message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogSheet setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    /** Rounds the sheet content's top corners, or squares them. */
    public DialogSheet setRoundedCorners(boolean rounded) {
        TypedArray a = dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        GradientDrawable background = new GradientDrawable();
        background.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        float r = rounded ? dp(16) : 0;
        background.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        layout.setBackground(background);
        return this;
    }

    public DialogSheet setPositiveButton(CharSequence text, final OnPositiveClickListener listener) {
        setButton(positiveButton, text, v -> listener.onClick(v));
        return this;
    }

    public DialogSheet setPositiveButton(int textRes, OnPositiveClickListener listener) {
        return setPositiveButton(dialog.getContext().getText(textRes), listener);
    }

    public DialogSheet setNegativeButton(CharSequence text, final OnNegativeClickListener listener) {
        setButton(negativeButton, text, v -> listener.onClick(v));
        return this;
    }

    public void show() {
        dialog.show();
    }

    private void setButton(Button button, CharSequence text, View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            listener.onClick(v);
            dialog.dismiss();
        });
    }

    private int dp(int value) {
        return Math.round(value * dialog.getContext().getResources().getDisplayMetrics().density);
    }
}

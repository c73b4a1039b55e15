/*
 * Builds a transparent, untitled, non-cancelable two-button permission prompt from a layout
 * resource. onCreate looks up the message text, both buttons, the divider and the button
 * background, then attaches click listeners that are each constructed with this dialog. The
 * caller's PermissionDialogListener is stored in the public callback field. The text and colour
 * setters act on views that are assigned only in onCreate, so they must be called after the dialog
 * has been shown.
 */
package com.netease.ntunisdk.modules.permission.ui;

import permission.kit.sdk.dialog.button.listener.NegativeButtonClickListener;
import permission.kit.sdk.dialog.button.listener.PositiveButtonClickListener;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.modules.permission.R;

public class PermissionDialog extends Dialog {


    public PermissionDialogListener callback;
    /**
     * These view references stay null until onCreate runs; setTypeTwoButton checks for null, but
     * the setters below dereference them directly and would throw a NullPointerException if called
     * earlier.
     */
    public TextView positiveButton;
    public TextView negativeButton;
    public View divideLine;
    public TextView messageText;
    public ImageView buttonBg;

    public PermissionDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置背景透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.netease_permissionkit_sdk__dialog_ui);
        // The back key and outside taps cannot close the dialog, so it ends only through its
        // buttons or an explicit dismiss call.
        setCancelable(false);

        RelativeLayout button_rl = (RelativeLayout) findViewById(
                R.id.netease_permissionkit_sdk__dialog_ui_button_rl);
        buttonBg = ((ImageView) findViewById(R.id
                .netease_permissionkit_sdk__dialog_ui_button_bg));
        divideLine = findViewById(R.id.netease_permissionkit_sdk__divide_line);

        messageText = ((TextView) findViewById(R.id.netease_permissionkit_sdk__dialog_ui_content));
        LinearLayout linear = (LinearLayout) findViewById(R.id
                .netease_permissionkit_sdk__dialog_ui_rootview);

        negativeButton = (TextView) findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_negative);
        positiveButton = (TextView) findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_positive);

        buttonBg.setBackgroundResource(R.drawable.netease_permissionkit_sdk__permission_popup_bg);

        setTypeTwoButton();

    }

    public void setTypeTwoButton() {
        if (negativeButton != null && positiveButton != null) {

            // Each listener is given the dialog itself, which exposes the public callback field
            // and the dismiss method.
            negativeButton.setOnClickListener(new NegativeButtonClickListener(this));

            positiveButton.setOnClickListener(new PositiveButtonClickListener(this));
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setCallback(PermissionDialogListener callback) {
        this.callback = callback;
    }

    public void setMessage(String message) {
        // A null or empty message is ignored, leaving whatever text the layout or an earlier call
        // set.
        if (!TextUtils.isEmpty(message)) {
            messageText.setText(message);
        }
    }

    public void setMessageTextColor(int color) {
        messageText.setTextColor(color);
    }

    public void setNegativeButtonText(String text) {
        negativeButton.setText(text);
        // Setting the negative text also makes the negative button and its divider line visible,
        // while the positive button's visibility is never changed here.
        negativeButton.setVisibility(View.VISIBLE);
        divideLine.setVisibility(View.VISIBLE);
    }

    public void setNegativeButtonTextColor(int color) {
        negativeButton.setTextColor(color);
    }

    public void setPositiveButtonText(String text) {
        positiveButton.setText(text);
    }

    public void setPositiveButtonTextColor(int color) {
        positiveButton.setTextColor(color);
    }
}

/*
 * Builds the non-cancelable update dialog. On creation it looks up its result code in DocUtil,
 * asks the DialogHandler for the message text, and labels or hides the two buttons. Any click
 * first dismisses the dialog and then goes to the handler's positive or negative callback.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixriza.sdk.component.updater.R;
import com.ixriza.sdk.component.updater.internal.widget.callback.DialogHandler;
import com.ixriza.sdk.core.widget.dialog.BaseDialog;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Result code used as the DocUtil lookup key.
     */
    private int resKey;
    private Button btn_negative;
    private Button btn_positive;
    private TextView tv_content;
    private DialogHandler dialogClickListener;

    UpdateDialog(Activity activity, int status, DialogHandler dialogClickListener) {
        super(activity);
        this.resKey = status;
        this.dialogClickListener = dialogClickListener;
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.dialog_update;
    }

    @Override
    protected void onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Back presses and outside taps are ignored, so the dialog can only be left through a
        // button.
        setCancelable(false);
        btn_negative = findViewById(R.id.btn_negative);
        btn_positive = findViewById(R.id.btn_positive);
        tv_content = findViewById(R.id.tv_content);

        btn_negative.setOnClickListener(this);
        btn_positive.setOnClickListener(this);

        // A null lookup skips all three setters, leaving the layout's own texts and both buttons
        // visible.
        DocUtil.Resources res = DocUtil.getStringRes(resKey);
        if (res != null) {
            setContent(res);
            setPositiveButton(res);
            setNegativeButton(res);
        }

        // This check runs after setNegativeButton, so it hides the negative button even if the
        // table gave it a label.
        if (dialogClickListener != null) {
            if (dialogClickListener instanceof RetryHandler) {
                btn_negative.setVisibility(View.GONE);
            }
        }
    }

    private void setContent(DocUtil.Resources res) {
        // The text comes from the handler so each prompt type can supply its own, such as
        // formatted sizes or cached content.
        String content = dialogClickListener.getContent(res);
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        } else {
            tv_content.setText("");
        }
    }

    private void setPositiveButton(DocUtil.Resources res) {
        // An id of 0 hides the button. An id whose string is empty keeps the layout's label.
        if (res.positiveId > 0) {
            String string = activity.getString(res.positiveId);
            if (!TextUtils.isEmpty(string)) {
                btn_positive.setText(string);
            }
        } else {
            btn_positive.setVisibility(View.GONE);
        }
    }

    private void setNegativeButton(DocUtil.Resources res) {
        if (res.negativeId > 0) {
            String string = activity.getString(res.negativeId);
            if (!TextUtils.isEmpty(string)) {
                btn_negative.setText(string);
            }
        } else {
            btn_negative.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismissing first ensures the dialog is gone before the handler exits the app, resumes,
        // or opens another screen.
        dismiss();
        // Any view other than the negative button counts as the positive one.
        if (v == btn_negative) {
            if (dialogClickListener != null) {
                dialogClickListener.onNegativeClicked();
            }
        } else {
            if (dialogClickListener != null) {
                dialogClickListener.onPositiveClicked();
            }
        }
    }
}

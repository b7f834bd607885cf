/*
 * Builder collects the message, button text, listener and cancelable flag, and build() creates the
 * dialog from sdk_im_dialog_warn_tip, filling tv_message and btn_positive; the constructor is
 * private, so Builder is the only way to obtain one.
 */
package com.ixriza.im.chat.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixriza.chat.R;

/**
 * A message with one button.
 */
public class WarnTipDialog extends Dialog {

    private WarnTipDialog(Activity activity) {
        super(activity);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private CharSequence positiveText;
        private View.OnClickListener positiveListener;
        /**
         * Dialogs start cancelable; setCancelable(false) keeps the back key from closing the
         * dialog, leaving the button as the way out.
         */
        private boolean cancelable = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * The button dismisses the dialog, then runs its listener.
         */
        public WarnTipDialog build() {
            final WarnTipDialog dialog = new WarnTipDialog(activity);
            // The no-title feature has to be requested before setContentView, because Android
            // rejects feature requests once content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.sdk_im_dialog_warn_tip);
            dialog.setCancelable(cancelable);
            ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
            Button button = dialog.findViewById(R.id.btn_positive);
            button.setText(positiveText);
            button.setOnClickListener(v -> {
                dialog.dismiss();
                // Without a listener the button only dismisses; the listener receives the button
                // view and runs with the dialog already dismissed.
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                }
            });
            return dialog;
        }
    }
}

/*
 * Stand-in for the vendor's dialog: its Builder hands on to android.app.AlertDialog.Builder.
 */
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;

public class HtcAlertDialog {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }
    }
}

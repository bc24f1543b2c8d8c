/*
 * Collects message, colours, duration and action in a chained Builder, then show makes a Material
 * Snackbar on the anchor view. A text colour is applied only when its resource id is non-zero. The
 * action appears only when both its text and its listener are set, and its colour only then. Each
 * show call builds and shows a new Snackbar from the current fields.
 */
package wetc.mylibrary.snackbar;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** A Snackbar built step by step, with colours given as resource ids. */
public class AppSnackbar {
    public interface OnActionClickListener {
        void onActionClick(Parcelable token);
    }

    public static class Builder {
        private final Context context;
        private final View anchor;
        private String message = "";
        /**
         * 0 keeps the Snackbar's default text colour.
         */
        private int color;
        private int duration = Snackbar.LENGTH_SHORT;
        private String actionText;
        private int actionColor;
        private OnActionClickListener listener;

        public Builder(Context context, View anchor) {
            this.context = context;
            this.anchor = anchor;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** Colour resource of the message text. */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /** Milliseconds the snackbar stays. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setActionText(String actionText) {
            this.actionText = actionText;
            return this;
        }

        /** Colour resource of the action text. */
        public Builder setActionColor(int actionColor) {
            this.actionColor = actionColor;
            return this;
        }

        public Builder setOnActionClickListener(OnActionClickListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            Snackbar snackbar = Snackbar.make(anchor, message, duration);
            if (color != 0) {
                snackbar.setTextColor(context.getColor(color));
            }
            if (actionText != null && listener != null) {
                snackbar.setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener always receives null as the token.
                        listener.onActionClick(null);
                    }
                });
                if (actionColor != 0) {
                    snackbar.setActionTextColor(context.getColor(actionColor));
                }
            }
            snackbar.show();
        }
    }
}

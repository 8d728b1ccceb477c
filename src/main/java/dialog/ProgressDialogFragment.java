/*
 * Shows a progress dialog built from argument values: Builder stores an optional title, message,
 * negative button text and extra bundle as arguments, and onCreateDialog reads back only the keys
 * present. The message goes into the textprogress view of progress_dialog_layout, which
 * MessageDownloadReceiver later rewrites with counts. Negative button clicks and cancels are
 * passed to a ProgressCallback, looked up each time with the target fragment preferred over the
 * activity, together with the tag and the extra bundle.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import jp.norvemex.mb.amcn.R;
import app.log.Logger;
import app.log.LoggerFactory;

public class ProgressDialogFragment extends DialogFragment {
    public static Logger logger = LoggerFactory.getLogger(ProgressDialogFragment.class, "ProgressDialogFragment");

    public ProgressDialogFragment() {
        super();
    }

    /**
     * Runs when the dialog is cancelled, for example by back; an outside touch does not cancel it.
     * The extra bundle passed on is null when the builder set none.
     */
    public void onCancel(DialogInterface dialog) {
        ProgressCallback cb = null;

        super.onCancel(dialog);
        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof ProgressCallback) {
            cb = (ProgressCallback) this.getTargetFragment();
        } else if (this.getActivity() instanceof ProgressCallback) {
            cb = (ProgressCallback) this.getActivity();
        }

        if (cb != null) {
            cb.onProgressCancelled(this.getTag(), this.getArguments().getBundle("param_extra_param"));
        }
    }

    /**
     * Each argument is optional: with no title key there is no title, and with no negative text
     * there is no button, so the dialog can only be cancelled.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = null;
        Bundle b = this.getArguments();

        // The callback is looked up at click time rather than creation time, so it follows
        // whichever activity currently hosts the fragment.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ProgressCallback cb = null;

                if (ProgressDialogFragment.this.getTargetFragment() != null && ProgressDialogFragment.this.getTargetFragment() instanceof ProgressCallback) {
                    cb = (ProgressCallback) ProgressDialogFragment.this.getTargetFragment();
                } else if (ProgressDialogFragment.this.getActivity() instanceof ProgressCallback) {
                    ProgressDialogFragment.logger.error("Activity Callback setting");
                    cb = (ProgressCallback) ProgressDialogFragment.this.getActivity();
                }

                // Only the negative button is forwarded; clicks from any other button are ignored.
                if (cb != null && which == DialogInterface.BUTTON_NEGATIVE) {
                    cb.onNegativeClick(ProgressDialogFragment.this.getTag(), ProgressDialogFragment.this.getArguments().getBundle("param_extra_param"));
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        if (b.containsKey("param_title")) {
            builder.setTitle(b.getString("param_title"));
        }

        v = this.getActivity().getLayoutInflater().inflate(R.layout.progress_dialog_layout, null);

        if (b.containsKey("param_message")) {
            ((TextView) v.findViewById(R.id.textprogress)).setText(b.getString("param_message"));
        }

        builder.setView(v);
        if (b.containsKey("param_negative_text")) {
            builder.setNegativeButton(b.getString("param_negative_text"), listener);
        }

        Dialog d = builder.create();
        // Outside touches are ignored so progress is not dismissed by accident; back still cancels
        // and reaches onCancel.
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    /**
     * Implemented by the target fragment or host activity; tag tells which dialog fired.
     */
    public interface ProgressCallback {
        void onNegativeClick(String tag, Bundle extras);

        void onProgressCancelled(String tag, Bundle extras);
    }

    /**
     * Fields left null are omitted from the arguments, which is what the key checks in
     * onCreateDialog rely on.
     */
    public static class Builder {
        private Bundle extraBundle;
        private String message;
        private String negativeText;
        private int requestCode;
        private Fragment targetFragment;
        private String title;

        public Builder() {
            super();
        }

        /**
         * Creates a new fragment on every call; a target is set only when targetFragment is
         * non-null.
         */
        public ProgressDialogFragment build() {
            ProgressDialogFragment dialog = new ProgressDialogFragment();

            if (this.targetFragment != null) {
                dialog.setTargetFragment(this.targetFragment, this.requestCode);
            }

            Bundle b = new Bundle();

            if (this.title != null) {
                b.putString("param_title", this.title);
            }

            if (this.message != null) {
                b.putString("param_message", this.message);
            }

            if (this.negativeText != null) {
                b.putString("param_negative_text", this.negativeText);
            }

            if (this.extraBundle != null) {
                b.putBundle("param_extra_param", this.extraBundle);
            }

            dialog.setArguments(b);
            return dialog;
        }

        public Builder setExtraBundle(Bundle extraParam) {
            this.extraBundle = extraParam;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

}

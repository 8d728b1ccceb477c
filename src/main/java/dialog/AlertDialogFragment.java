/*
 * Builds an AlertDialog whose content depends on the "param_tag" argument; every setting arrives
 * in the arguments Bundle that the nested Builder writes. When param_is_custom_layout is true,
 * onCreateDialog inflates one of several layouts for a recognized tag: terms pages in a WebView, a
 * download prompt with a checkbox, or two message layouts. Otherwise it shows param_message as
 * plain text. Button presses and cancels go to a DialogCallback, looked up at each event as the
 * target fragment if it implements the interface, else the hosting activity, and receive the
 * fragment tag plus the param_extra_param Bundle. The terms_of_use_stt and terms_of_use_full tags
 * use buttons inside their layout instead of the builder's.
 */
package dialog;

import app.config.ResourceConfig;
import app.log.Logger;
import app.log.LoggerFactory;
import app.telephony.ui.NetworkSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import androidx.window.layout.WindowMetricsCalculator;

import jp.norvemex.mb.amcn.R;

public class AlertDialogFragment extends DialogFragment {

    public static Logger log = LoggerFactory.getLogger(AlertDialogFragment.class, "AlertDialogFragment");

    /**
     * Holds the dialog made by onCreateDialog so the layout buttons' listeners can dismiss it.
     * Local Views also named dialog shadow it inside onCreateDialog, so the listeners reach it
     * through AlertDialogFragment.this.
     */
    private Dialog dialog;
    /**
     * Assigned only in the download_global layout branch. The positive-button listener reads it to
     * report whether the box is checked.
     */
    private CheckBox checkBox;
    /**
     * Suffix that the terms WebView appends to the loaded URL. It is reset at the start of every
     * onCreateDialog, so a recreated dialog does not carry over an older value.
     */
    private String footerText = "";

    /**
     * ダイアログのコールバックメソッドを宣言したリスナーインターフェース
     */
    public interface DialogCallback {
        /**
         * The tag is the fragment tag. extraParams is param_extra_param, which is null when none
         * was set. For download_global it is instead a new Bundle holding param_extra_checked.
         */
        void onPositiveClick(String tag, Bundle extraParams);
        void onDialogNegativeClick(String tag, Bundle extraParams);
        /**
         * Called from onCancel only. Button presses end with dismiss, which does not go through
         * cancel, so they never reach this method.
         */
        void onDialogCancelled(String tag, Bundle extraParams);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Uses the same lookup as the buttons: the target fragment first, then the activity. If
        // neither implements DialogCallback, the cancel is not reported.
        AlertDialogFragment.DialogCallback callback = null;
        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof AlertDialogFragment.DialogCallback) {
            callback = (AlertDialogFragment.DialogCallback) this.getTargetFragment();
        } else if (this.getActivity() instanceof AlertDialogFragment.DialogCallback) {
            callback = (AlertDialogFragment.DialogCallback) this.getActivity();
        }
        if (callback != null) {
            // getArguments is non-null when the fragment came from Builder.build, which always
            // sets a Bundle.
            callback.onDialogCancelled(this.getTag(), this.getArguments().getBundle("param_extra_param"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Used only to pick which Html.fromHtml overload the terms_of_use_stt buttons use.
        NetworkSettings networkSettings = NetworkSettings.getInstance();

        ResourceConfig resourceConfig = ResourceConfig.getInstance();

        Bundle args = getArguments();

        footerText = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey("param_title")) {
            builder.setTitle(args.getString("param_title"));
        }

        // When custom layout is on and the tag is not recognized, neither a view nor param_message
        // is set, so only the title and any builder buttons appear.
        if (args.getBoolean("param_is_custom_layout")) { // ダイアログのレイアウトカスタム対応
            // These three tags share the list layout: the terms page in a WebView with an optional
            // footer text below it.
            if ("terms_of_use".equals(args.getString("param_tag")) ||
                    "confirm_terms_of_use_dl".equals(args.getString("param_tag")) ||
                    "confirm_terms_of_use_stt".equals(args.getString("param_tag"))) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialog = inflater.inflate(R.layout.dialog_list_view, null);

                TextView footerMessageTextView = (TextView) dialog.findViewById(R.id.dialog_list_view_footer);

                WebView webView = (WebView) dialog.findViewById(R.id.dialog_list_view_web);
                // キャッシュクリア
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setDefaultTextEncodingName(StandardCharsets.UTF_8.toString());
                // See getTextZoom: 100 on wide windows, 270 otherwise.
                webSettings.setTextZoom(getTextZoom(getActivity()));
                // タグの幅に合せる
                webSettings.setUseWideViewPort(true);
                // 画面サイズに合せる
                webSettings.setLoadWithOverviewMode(true);

                webView.setScrollbarFadingEnabled(false);

                // Only confirm_terms_of_use_dl gets a URL suffix. The other two tags load the bare
                // terms page.
                if("confirm_terms_of_use_dl".equals(args.getString("param_tag"))) {
                    footerText = resourceConfig.getString(getActivity().getApplicationContext(), R.string.const_term_of_service_confirm_dl_url);
                } else {
                    footerText = "";
                }
                // When the base page finishes loading, the same URL is loaded again with
                // footerText appended. The contains check stops the next finish from appending
                // once more. With base U and suffix S, the loads go U, then U+S, then stop. An
                // empty footerText means no reload.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (!footerText.isEmpty() && !url.contains(footerText)){
                            view.loadUrl(url + footerText);
                        }
                    }
                });

                webView.loadUrl(resourceConfig.getString(getActivity().getApplicationContext(), R.string.const_term_of_service_url));

                // When extra params exist, the footer shows param_footer_message if present and
                // otherwise keeps its inflated text. When there are no extra params, the footer is
                // hidden.
                if (args.containsKey("param_extra_param")) {
                    Bundle bundle = args.getBundle("param_extra_param");
                    if (bundle != null && bundle.containsKey("param_footer_message")) {
                        footerMessageTextView.setText(bundle.getString("param_footer_message"));
                    }
                } else {
                    footerMessageTextView.setVisibility(View.GONE);
                }
                builder.setView(dialog);

            } else if ("terms_of_use_stt".equals(args.getString("param_tag")) ||
                    "terms_of_use_full".equals(args.getString("param_tag"))) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialog = inflater.inflate(R.layout.dialog_terms_of_use, null);

                WebView webView = (WebView) dialog.findViewById(R.id.dialog_list_view_web);
                // キャッシュクリア
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setDefaultTextEncodingName(StandardCharsets.UTF_8.toString());
                webSettings.setTextZoom(getTextZoom(getActivity()));
                // タグの幅に合せる
                webSettings.setUseWideViewPort(true);
                // 画面サイズに合せる
                webSettings.setLoadWithOverviewMode(true);

                Button positiveButton = (Button) dialog.findViewById(R.id.button_positive);
                Button negativeButton = (Button) dialog.findViewById(R.id.button_negative2);

                Resources resources = getActivity().getResources();

                String tosUrl = resourceConfig.getString(getActivity().getApplicationContext(), R.string.const_term_of_service_url);

                if ("terms_of_use_stt".equals(args.getString("param_tag"))) {

                    webView.setScrollbarFadingEnabled(false);
                    webView.loadUrl(tosUrl);

                    Spanned btnPositiveText;
                    Spanned btnNegativeText;

                    // The flagged fromHtml overload is used when isNougatOrLater is true, and the
                    // one-argument form otherwise. Both turn the agree and not-agree strings into
                    // styled text.
                    if (networkSettings.isNougatOrLater()) {
                        btnPositiveText = Html.fromHtml(resources.getString(R.string.dialog_text_agree), Html.FROM_HTML_MODE_LEGACY);
                        btnNegativeText = Html.fromHtml(resources.getString(R.string.dialog_text_not_agree), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        btnPositiveText = Html.fromHtml(resources.getString(R.string.dialog_text_agree));
                        btnNegativeText = Html.fromHtml(resources.getString(R.string.dialog_text_not_agree));
                    }

                    positiveButton.setText(btnPositiveText);
                    negativeButton.setText(btnNegativeText);

                } else if ("terms_of_use_full".equals(args.getString("param_tag"))) {

                    webView.setScrollbarFadingEnabled(false);
                    webView.loadUrl(tosUrl);

                    positiveButton.setText(resources.getString(R.string.txt_agree));
                    negativeButton.setText(resources.getString(R.string.txt_cancel));

                }

                // Reports the press, then dismisses through the field. No onDialogCancelled
                // follows.
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogCallback callback = null;
                        if (getTargetFragment() != null && getTargetFragment() instanceof DialogCallback) {
                            callback = (DialogCallback) getTargetFragment();
                        } else if (getActivity() instanceof DialogCallback) {
                            callback = (DialogCallback) getActivity();
                        }
                        if (callback != null) {
                            callback.onPositiveClick(getTag(), getArguments().getBundle("param_extra_param"));
                        }
                        AlertDialogFragment.this.dialog.dismiss();
                    }
                });
                // Mirrors the positive button but calls onDialogNegativeClick.
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogCallback callback = null;
                        if (getTargetFragment() != null && getTargetFragment() instanceof DialogCallback) {
                            callback = (DialogCallback) getTargetFragment();
                        } else if (getActivity() instanceof DialogCallback) {
                            callback = (DialogCallback) getActivity();
                        }
                        if (callback != null) {
                            callback.onDialogNegativeClick(getTag(), getArguments().getBundle("param_extra_param"));
                        }
                        AlertDialogFragment.this.dialog.dismiss();
                    }
                });

                builder.setView(dialog);

            } else if ("download_global".equals(args.getString("param_tag"))) {

                // set layout
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialog = inflater.inflate(R.layout.dialog_download, null);

                TextView dialogTextView = (TextView) dialog.findViewById(R.id.dialog_text);

                checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);

                Resources resources = getActivity().getApplicationContext().getResources();
                dialogTextView.setText(resources.getString(R.string.dialog_text_download));
                checkBox.setText(resources.getString(R.string.text_next_time));

                builder.setView(dialog);

            } else if ("get_message_error_ups".equals(args.getString("param_tag"))) {

                // set layout
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialog = inflater.inflate(R.layout.dialog_get_message_error_ups, null);

                TextView dialogTextView = (TextView) dialog.findViewById(R.id.dialog_text);

                dialogTextView.setText(args.getString("param_message"));

                builder.setView(dialog);

            } else if ("auto_revoke_invalid".equals(args.getString("param_tag"))) {

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialog = inflater.inflate(R.layout.dialog_auto_revoke_permission, null);

                TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_title);

                titleTextView.setText(args.getString("param_message"));

                builder.setView(dialog);

            }

        } else if (args.containsKey("param_message")) {
            builder.setMessage(args.getString("param_message"));
        }

        // Shared by the positive and negative builder buttons; which tells them apart. The
        // callback is looked up again on each click, so a target or activity replaced since
        // creation is still reached.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogCallback callback = null;
                if (getTargetFragment() != null && getTargetFragment() instanceof DialogCallback) {
                    callback = (DialogCallback) getTargetFragment();
                } else if (getActivity() instanceof DialogCallback) {
                    log.info("Activity Callback setting");
                    callback = (DialogCallback) getActivity();
                }
                if (callback != null) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Compares the fragment tag given at show time, while checkBox is
                            // assigned in a branch keyed on param_tag. Reading it therefore
                            // assumes both tags are download_global.
                            if ("download_global".equals(getTag())) {
                                Bundle bundle = new Bundle();
                                boolean checked = checkBox.isChecked();
                                bundle.putBoolean("param_extra_checked", checked);
                                callback.onPositiveClick(getTag(), bundle);
                            } else {
                                callback.onPositiveClick(getTag(), getArguments().getBundle("param_extra_param"));
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            callback.onDialogNegativeClick(getTag(), getArguments().getBundle("param_extra_param"));
                            break;
                    }
                }
            }
        };

        // Outside the two self-buttoned tags, each builder button appears only if its text was
        // given. With neither text, the dialog has no builder buttons.
        if (!"terms_of_use_stt".equals(args.getString("param_tag")) &&
                !"terms_of_use_full".equals(args.getString("param_tag"))) {

            if (args.containsKey("param_positive_text")) {
                builder.setPositiveButton(args.getString("param_positive_text"), listener);
            }

            if (args.containsKey("param_negative_text")) {
                builder.setNegativeButton(args.getString("param_negative_text"), listener);
            }
        }

        dialog = builder.create();

        // Only app_update can be cancelled by touching outside the dialog. Every other tag turns
        // that off.
        if ("app_update".equals(args.getString("param_tag"))) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;

    }

    /**
     * Returns 100 when the window's shorter side is at least 600dp, and 270 otherwise. Density
     * converts dp to the pixel units of bounds. At density 2.0, bounds of 1080x2340 px give a
     * minimum of 1080 < 1200, so 270. Bounds of 1600x2560 give 1600 ≥ 1200, so 100.
     */
    private static int getTextZoom(Activity activity) {

        float density = activity.getResources().getDisplayMetrics().density;
        Rect bounds = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).getBounds();

        // 短辺が 600dp 以上なら等倍表示
        if (Float.compare(Math.min(bounds.height(), bounds.width()), density * 600) >= 0) {
            return 100;
        }

        return 270;
    }

    /**
     * Collects settings and writes them into the arguments Bundle in build. Empty strings are
     * skipped like null, so each string key exists only for a non-empty value.
     */
    public static class Builder {

        private Fragment targetFragment;
        private int requestCode;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private Bundle extraParams;
        private boolean customLayout;
        private String tag;

        public AlertDialogFragment build() {
            AlertDialogFragment instance = new AlertDialogFragment();

            // The request code is stored only together with a target fragment. Without one,
            // callbacks fall back to the activity.
            if (targetFragment != null) {
                instance.setTargetFragment(targetFragment, requestCode);
            }

            Bundle args = new Bundle();
            if (!TextUtils.isEmpty(title)) {
                args.putString("param_title", title);
            }

            if (!TextUtils.isEmpty(message)) {
                args.putString("param_message", message);
            }

            if (!TextUtils.isEmpty(positiveText)) {
                args.putString("param_positive_text", positiveText);
            }

            if (!TextUtils.isEmpty(negativeText)) {
                args.putString("param_negative_text", negativeText);
            }

            if (extraParams != null) {
                args.putBundle("param_extra_param", extraParams);
            }

            // Always written, so it is false unless setCustomLayout(true) was called.
            args.putBoolean("param_is_custom_layout", customLayout);

            // Becomes param_tag, which selects the layout. The fragment tag passed to the
            // callbacks is set separately when the dialog is shown.
            if (!TextUtils.isEmpty(tag)) {
                args.putString("param_tag", tag);
            }
            instance.setArguments(args);

            return instance;

        }

        /**
         * The same Bundle is passed back unchanged in every callback except the download_global
         * positive press.
         */
        public Builder setExtraParams(Bundle extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public Builder setCustomLayout(boolean customLayout) {
            this.customLayout = customLayout;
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

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Stored here and applied in build only when the fragment is non-null.
         */
        public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
            this.targetFragment = targetFragment;
            this.requestCode = requestCode;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

    }

}

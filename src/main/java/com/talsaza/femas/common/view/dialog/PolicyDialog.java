/*
 * Shows a privacy-consent dialog that cannot be dismissed without a button press, turns each 《…》
 * pair in its header and content into a tappable link, and records the user's choice. The nested
 * Builder copies the listener and link map onto the dialog before show runs onCreate, which builds
 * the link spans. Agreeing stores a boolean preference flag and notifies the listener, while
 * declining asks the base API to kill the app. The static checkPolicyRule and resetPolicyRule read
 * and clear that same flag, so they share state with onPositiveClick.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.talsaza.femas.common.R;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.util.Map;

/**
 * 隐私政策弹窗
 */
public class PolicyDialog extends FmConfirmDialog {
    /**
     * Receives link clicks that have no mapped address, as well as the agree callback; when null,
     * those actions do nothing beyond storing the flag.
     */
    private IFmPolicyRuleListener policyRuleListener;
    /**
     * Maps the link text found between the brackets, without the brackets, to an address; it stays
     * null in both static show methods because neither sets it.
     */
    private Map<String, String> linkMap;

    private PolicyDialog(@NonNull Context context) {
        super(context, R.style.FemasPolicyTheme);
    }

    /**
     * Example: in 阅读《用户协议》 the '《' at index 2 finds '》' at 7. linkText is then substring(3, 7),
     * the spans cover 2 to 8 with both brackets, and the scan resumes after index 7.
     */
    private void setupClickableLinks(TextView tv) {
        final String text = String.valueOf(tv.getText());
        // With no text there is nothing to link, so the view keeps its existing movement method
        // and highlight colour.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final Context context = getContext();
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();
        spannableBuilder.append(text);
        for (int i = 0, length = text.length(), index; i < length; i++) {
            if (text.charAt(i) == '《') {
                // The search starts at the opening bracket; a '《' with no later '》' gives -1 and
                // stays plain text.
                index = text.indexOf('》', i);
                if (index > i) {
                    final String linkText = text.substring(i + 1, index);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The map is read at click time rather than when the spans are built,
                            // and a missing or empty address falls through to the listener branch.
                            String href = linkMap != null ? linkMap.get(linkText) : null;
                            if (FmStringUtil.isNotEmpty(href)) {
                                // 先检查H5链接是否存在
                                if (href.startsWith("http") || href.startsWith("www.")) { // 进入远程H5页面
                                    FmPageManager.openRemoteH5(widget.getContext(), href, "{\"title\":\"" + linkText + "\"}");
                                } else { // 进入本地H5页面
                                    FmPageManager.openH5(widget.getContext(), href, null, "{\"title\":\"" + linkText + "\"}");
                                }
                            } else {
                                // Without an address, the link text picks the callback, and 协议 is
                                // tested first, so text containing both words opens the user
                                // agreement; text containing neither does nothing.
                                if (linkText.contains("协议")) { // 使用默认用户协议链接
                                    if (policyRuleListener != null) {
                                        // This passes the context captured when the spans were
                                        // built, not the clicked widget's context.
                                        policyRuleListener.onUserAgreementClick(context);
                                    }
                                } else if (linkText.contains("政策")) { // 使用默认隐私政策链接
                                    if (policyRuleListener != null) {
                                        policyRuleListener.onPrivacyPolicyClick(context);
                                    }
                                }
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            // The super call applies the paint's link styling; the underline is
                            // then removed so only the colour marks the link.
                            ds.setUnderlineText(false);
                        }
                    };
                    // Both spans end at index + 1 so the closing bracket is included, and
                    // EXCLUSIVE_EXCLUSIVE keeps them from growing when text is inserted at their
                    // edges.
                    spannableBuilder.setSpan(clickableSpan, i, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorFemasPrimary)), i, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Jumping to the closing bracket means a '《' inside a link never starts
                    // another link.
                    i = index;
                }
            }
        }
        // A transparent highlight hides the tap flash, and LinkMovementMethod is what lets
        // ClickableSpan receive touches at all.
        tv.setHighlightColor(ContextCompat.getColor(context, android.R.color.transparent));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableBuilder);
    }

    public static class Builder extends FmConfirmDialog.Builder<PolicyDialog> {
        private IFmPolicyRuleListener ruleListener;
        private Map<String, String> linkMap;

        public Builder(@NonNull Context context) {
            super(context);
        }

        public Builder linkMap(Map<String, String> linkMap) {
            this.linkMap = linkMap;
            return this;
        }

        @Override
        protected PolicyDialog newDialog() {
            // The dialog constructor is private, so dialogs come only from here; the listener and
            // map are set before show triggers onCreate.
            PolicyDialog policyDialog = new PolicyDialog(context);
            policyDialog.policyRuleListener = this.ruleListener;
            policyDialog.linkMap = this.linkMap;
            return policyDialog;
        }

        public Builder ruleListener(IFmPolicyRuleListener ruleListener) {
            this.ruleListener = ruleListener;
            return this;
        }
    }

    /**
     * Returns true only after the agree button was pressed and the flag was not reset since; the
     * default of false covers a first launch.
     */
    public static boolean checkPolicyRule(Context context) {
        return FmStorageManager.getFmSharedPreferences(context).getBoolean("hasShowRule", false);
    }

    /**
     * After the key is removed, checkPolicyRule reports false again.
     */
    public static void resetPolicyRule(Context context) {
        FmStorageManager.getFmSharedPreferences(context).edit().remove("hasShowRule").apply();
    }

    /**
     * Uses the bundled header and content strings with no title and no link map, so every link
     * click goes to the listener.
     */
    public static void show(Context context, IFmPolicyRuleListener listener) {
        PolicyDialog dialog = new Builder(context)
                .ruleListener(listener)
                .setHeader(context.getString(R.string.femas_privacy_header))
                .setContent(context.getString(R.string.femas_privacy_content))
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意").build();
        dialog.show();
    }

    public static void show(Context context, String title, String header, String content, IFmPolicyRuleListener listener) {
        PolicyDialog dialog = new Builder(context)
                .ruleListener(listener)
                .setTitle(title)
                .setHeader(header)
                .setContent(content)
                .setNegativeButton("不同意并退出")
                .setPositiveButton("同意").build();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither the back key nor an outside touch closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setupClickableLinks(tvHeader);
        setupClickableLinks(tvContent);
    }

    @Override
    protected void onNegativeClick(View v) {
        super.onNegativeClick(v);
        // Declining ends the app after the base handler runs; onPolicyRuleCallBack is never called
        // on this path.
        FemasBaseApi.getInstance().killApp();
    }

    @Override
    protected void onPositiveClick(View v) {
        // Drops rapid repeated taps so the flag write and the callback do not run twice.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        super.onPositiveClick(v);
        // apply writes to disk asynchronously, but the in-memory preferences already hold true, so
        // an immediate checkPolicyRule sees it.
        FmStorageManager.getFmSharedPreferences(getContext()).edit().putBoolean("hasShowRule", true).apply();
        if (policyRuleListener != null) {
            policyRuleListener.onPolicyRuleCallBack(true);
        }
    }
}

/*
 * Shows a non-cancelable privacy notice dialog, four fifths of the screen wide, whose text turns
 * its first 《…》 stretch into a link to the privacy policy page. setContentView supplies the
 * layout, and initViews builds the link through setPrivacySpan and wires the close control.
 * Closing stores false under KEY_LOGIN_PRIVACY_DIALOG in AppConfig before the dialog is dismissed.
 */
package com.mirito.shopmall.user.login.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vellalix.common.base.BaseWebViewActivity;
import com.vellalix.common.model.WebModel;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.widgets.BaseDialog;
import com.alvovo.tools.utils.AppConfig;
import com.mirito.shopmall.user.login.R;

public class PrivacyDialog extends BaseDialog {
    /**
     * Preference key that this class only ever writes, with false, when the dialog is closed.
     */
    public static final String KEY_LOGIN_PRIVACY_DIALOG = "key_login_privacy_dialog";

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected int setContentView() {
        return R.layout.login_dialog_privacy;
    }

    @Override
    protected void initViews(Window window) {
        // Both cancel paths are turned off, which leaves the close control to dismiss the dialog.
        setCanCanceled(false);
        setCanceledOnTouchOutside(false);
        TextView contentView = window.findViewById(R.id.tv_content);
        setPrivacySpan(contentView);
        window.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().putBoolean(KEY_LOGIN_PRIVACY_DIALOG, false);
                dissMiss();
            }
        });
    }

    @Override
    protected int setDialogWidth() {
        // Integer math that multiplies first: for a width of 1080, 1080 * 4 = 4320 and 4320 / 5 =
        // 864 pixels.
        return SCREEN_WIDTH * 4 / 5;
    }

    private void setPrivacySpan(TextView textView) {
        String contentStr = textView.getResources().getString(R.string.login_privacy_content);
        // The string must contain 《 before 》, or the span bounds become invalid. The end is one
        // past 》, so both brackets are linked; for example, 《 at 10 and 》 at 15 gives the range 10
        // to 16.
        int start = contentStr.indexOf("《"), end = contentStr.indexOf("》") + 1;
        SpannableString ss = new SpannableString(contentStr);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0094fE"));
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(@NonNull View widget) {
                // The model travels under the extra name web_data. getClass() here is the
                // anonymous span class, so its name is what source carries.
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                WebModel model = new WebModel();
                model.setTitle("示例商城隐私政策");
                model.setUrl(ApiUrls.隐私政策.getPrivacyPolicyUrl());
                model.setSource(getClass().getName());
                intent.putExtra("web_data", model);
                context.startActivity(intent);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        // Without LinkMovementMethod the span is still drawn, but taps on it never reach onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}

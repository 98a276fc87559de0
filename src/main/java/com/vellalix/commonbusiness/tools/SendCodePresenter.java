/*
 * Sends an SMS or voice verification code and then locks both buttons for a countdown. getCode
 * posts the mobile number and a codeType. On success it stores the returned id for getCodeId,
 * starts the timer and notifies the listener. The tick Runnable, posted on the main looper,
 * rewrites the SMS button text each second. When the count reaches zero, stopTimer restores the
 * saved label and re-enables both buttons. The counting flag is shared by getCode, startTimer,
 * stopTimer and canSend. It blocks new sends and keeps the original label from being overwritten.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.R;
import com.vellalix.commonbusiness.businessmodel.base.RQData;

import java.util.HashMap;
import java.util.Map;

/**
 * 发送短信/语音验证码，成功后 60 秒内不能再发
 */
public class SendCodePresenter {
    private Context context;
    private TextView smsButton;
    private TextView voiceButton;
    private CharSequence smsText;
    /**
     * Null until the first successful send; it keeps its value after the countdown ends.
     */
    private String codeId;
    /**
     * True from startTimer until stopTimer; while it is set, getCode does nothing and canSend
     * returns false.
     */
    private boolean counting;
    private int seconds;
    private OnSendCodeSuccessListener listener;
    /**
     * Bound to the main looper, so every tick updates the buttons on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            // With seconds = 60 the button shows "60s后重发", then 59 and so on down to "1s后重发", one
            // per second. The next run finds 0 and stops, so the lock lasts about 60 seconds.
            if (seconds == 0) {
                stopTimer();
            } else {
                smsButton.setText(seconds + "s后重发");
                seconds--;
                handler.postDelayed(this, 1000);
            }
        }
    };

    public SendCodePresenter(Context context, TextView smsButton, TextView voiceButton) {
        this.context = context;
        this.smsButton = smsButton;
        this.voiceButton = voiceButton;
    }

    public void setOnSendCodeSuccessListener(OnSendCodeSuccessListener listener) {
        this.listener = listener;
    }

    /**
     * @param sms true 短信(codeType 0)，false 语音(codeType 1)
     */
    public void getCode(boolean sms, String mobile) {
        // A request during the countdown is dropped with no toast and no callback.
        if (counting) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("mobileNo", mobile);
        // 0 requests an SMS code, 1 a voice code.
        data.put("codeType", sms ? 0 : 1);
        ApiUtils.postNoToken(context, ApiUrls.发送验证码.getUrl(context), new RQData(context, data),
                new BaseModelCallback<RSBaseData<String>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        codeId = ((RSBaseData<String>) rsBase).data;
                        startTimer();
                        listener.onSuccess();
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        // errType 1 is shown as a network error. Otherwise a non-empty server
                        // message is shown, and if there is none, the generic service error.
                        if (errType == 1) {
                            ToastUtils.show(context, R.string.business_no_network);
                        } else if (rsBase != null && !StringUtil.isEmpty(rsBase.message)) {
                            ToastUtils.show(context, rsBase.message);
                        } else {
                            ToastUtils.show(context, R.string.business_service_error);
                        }
                    }
                });
    }

    private void startTimer() {
        // The label is saved only when no countdown is running; otherwise a restart would save
        // "Ns后重发" as the original text.
        if (!counting) {
            smsText = smsButton.getText();
        }
        counting = true;
        seconds = 60;
        smsButton.setEnabled(false);
        voiceButton.setEnabled(false);
        // Pending ticks are removed before the immediate run so that two chains never count down
        // at once, which would subtract two per second.
        handler.removeCallbacks(tick);
        tick.run();
    }

    /**
     * 停止倒计时，按钮复原
     */
    public void stopTimer() {
        // Callbacks are always removed, but the buttons are restored only while counting, so a
        // second call, or a call before any send, leaves them as they are.
        handler.removeCallbacks(tick);
        if (counting) {
            counting = false;
            smsButton.setText(smsText);
            smsButton.setEnabled(true);
            voiceButton.setEnabled(true);
        }
    }

    public boolean canSend() {
        return !counting;
    }

    public String getCodeId() {
        return codeId;
    }

    public interface OnSendCodeSuccessListener {
        void onSuccess();
    }
}

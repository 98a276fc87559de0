/*
 * Asks the server whether a newer version exists for the given type. If needUpdate is set, it
 * shows a dialog that can only be closed by choosing one of its two buttons. The listener gets
 * true only when the user picks update and the download URL is opened through a view Intent. It
 * gets false after a failed request, when there is no newer version, or when the user picks the
 * later option. dismissUpdateDialog closes the most recent dialog.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.dialog.DefaultNoticeDialog;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.businessmodel.base.RQData;

/**
 * 检查更新，有新版本时让用户选择是否更新
 */
public class UpdateAppPresenter {
    private Context context;
    /**
     * Only the last dialog shown is kept; each showUpdateDialog call replaces it.
     */
    private DefaultNoticeDialog updateDialog;

    public UpdateAppPresenter(Context context) {
        this.context = context;
    }

    /**
     * type is sent as the request data; UpdateType.登录 supplies 1.
     */
    public void update(int type, final OnUpdateEndListener listener) {
        ApiUtils.postNoToken(context, ApiUrls.检查更新.getUrl(context), new RQData(context, type),
                new BaseModelCallback<RSBaseData<AppVersion>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        AppVersion version = ((RSBaseData<AppVersion>) rsBase).data;
                        // Null data and needUpdate false both finish with false and show no UI.
                        if (version != null && version.needUpdate) {
                            showUpdateDialog(version, listener);
                        } else {
                            listener.onUpdateEnd(false);
                        }
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        listener.onUpdateEnd(false);
                    }
                });
    }

    private void showUpdateDialog(final AppVersion version, final OnUpdateEndListener listener) {
        updateDialog = new DefaultNoticeDialog(context);
        updateDialog.setTitle("发现新版本 " + version.versionName);
        updateDialog.setContent(version.description);
        // 必须选一个按钮，登录流程才能继续
        updateDialog.setCancelable(false);
        updateDialog.setCancelClick("以后再说", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUpdateEnd(false);
            }
        });
        updateDialog.setSureClick("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW hands the URL to whichever app handles it. The listener is told true
                // as soon as the Intent is started, not after any install.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.downloadUrl)));
                listener.onUpdateEnd(true);
            }
        });
        updateDialog.show();
    }

    /**
     * The isShowing check means a call with no dialog, or after it was closed, does nothing.
     */
    public void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
    }

    /**
     * 检查更新的结果
     */
    static class AppVersion {
        boolean needUpdate;
        String versionName;
        String downloadUrl;
        String description;
    }

    /**
     * Each constant's type value is meant for the type argument of update.
     */
    public enum UpdateType {
        登录(1);

        public int type;

        UpdateType(int type) {
            this.type = type;
        }
    }

    public interface OnUpdateEndListener {
        void onUpdateEnd(boolean updated);
    }
}

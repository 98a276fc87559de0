/*
 * A common base for screens. onCreate registers the activity with ExitApplication, then calls
 * onSubCreate as the subclass setup hook, where subclasses typically call init for the title bar
 * after setting their layout. The class lazily creates a progress dialog, and a no-data overlay
 * that hides itself and calls the subclass's reload when tapped. onDestroy unregisters the
 * activity and dismisses the dialog before the platform teardown.
 */
package com.vellalix.common.base;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvovo.tools.utils.ExitApplication;
import com.vellalix.common.R;

public abstract class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this in onCreate, before onSubCreate runs.
     */
    protected BaseActivity mContext;
    /**
     * Stays null until init is called.
     */
    public BaseViewModel baseViewModel;
    private Dialog progressDialog;
    private View noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Registered before onSubCreate, so the activity is already in ExitApplication's list
        // while subclass setup runs.
        ExitApplication.getInstance().add(this);
        onSubCreate(savedInstanceState);
    }

    protected abstract void onSubCreate(Bundle savedInstanceState);

    /**
     * 重新加载（无数据页点击时调用）
     */
    public abstract void reload();

    /**
     * 初始化标题栏，须在setContentView之后调用
     */
    public void init(String title) {
        // Looks up the title bar views in the current content. Before setContentView, these
        // lookups return null and setTitle would throw.
        baseViewModel = new BaseViewModel(this);
        baseViewModel.setTitle(title);
        // A layout without a back view simply gets no back handling.
        if (baseViewModel.layout_back != null) {
            baseViewModel.layout_back.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Subclasses that override onClick replace this back handling unless they call super.
        if (v.getId() == R.id.layout_back) {
            onBackPressed();
        }
    }

    /**
     * Defaults to the simple class name, for example "BaseWebViewActivity".
     */
    protected String getPageId() {
        return getClass().getSimpleName();
    }

    protected String setPageName() {
        return "";
    }

    /**
     * Builds the dialog once and reuses it: no title, a bare ProgressBar on a transparent
     * background, and touches outside do not cancel it. Hiding before the dialog was ever created
     * does nothing.
     */
    public void setProgersssDialogVisible(boolean visible) {
        if (visible) {
            if (progressDialog == null) {
                progressDialog = new Dialog(this);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setContentView(new ProgressBar(this));
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示无数据页，code为1（无网络）时提示网络异常；点击后隐藏并reload()
     */
    public void setNoDataViewShow(int code, String msg, int imageRes) {
        if (noDataView == null) {
            ViewGroup content = findViewById(android.R.id.content);
            // Inflated against android.R.id.content without attaching, then added as the last
            // child so it draws above the page layout.
            noDataView = getLayoutInflater().inflate(R.layout.common_no_data, content, false);
            noDataView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoDataViewVisible(false);
                    reload();
                }
            });
            content.addView(noDataView);
        }
        if (msg == null) {
            // A null msg picks a default text by code: 1 gives the network text, and any other
            // code gives the empty-data text.
            msg = code == 1 ? "网络异常，点击重新加载" : "暂无数据";
        }
        ((TextView) noDataView.findViewById(R.id.common_no_data_text)).setText(msg);
        ImageView image = noDataView.findViewById(R.id.common_no_data_image);
        // An imageRes of 0 hides the image instead of leaving a previous picture visible.
        if (imageRes != 0) {
            image.setImageResource(imageRes);
        }
        image.setVisibility(imageRes != 0 ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    public void setNoDataViewVisible(boolean visible) {
        if (noDataView != null) {
            // Calling this before setNoDataViewShow has created the view does nothing.
            noDataView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideInputWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().remove(this);
        // Dismisses the dialog so it does not outlive the activity's window.
        setProgersssDialogVisible(false);
        super.onDestroy();
    }
}

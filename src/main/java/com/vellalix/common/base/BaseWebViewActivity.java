/*
 * Shows a web page described by a WebModel extra. Its title fills the title bar, and its url is
 * loaded in onSubCreate and again each time reload runs.
 */
package com.vellalix.common.base;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellalix.common.R;
import com.vellalix.common.model.WebModel;

/**
 * 网页，extra "web_data"为WebModel
 */
public class BaseWebViewActivity extends BaseActivity {
    private WebView webView;
    private WebModel webModel;

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.common_activity_web_view);
        // The extra is required; without it, getTitle throws on null.
        webModel = (WebModel) getIntent().getSerializableExtra("web_data");
        init(webModel.getTitle());
        webView = findViewById(R.id.common_web_view);
        // 页内链接留在本页打开
        webView.setWebViewClient(new WebViewClient());
        reload();
    }

    @Override
    public void reload() {
        webView.loadUrl(webModel.getUrl());
    }
}

/*
 * A developer screen that lists auth-center environments from the string array develop_auth_urls,
 * each entry written as name|url. Tapping an entry builds an AuthUrlVo. If the screen was started
 * for a result, the AuthUrlVo is returned in the auth_url_vo extra for
 * DevelopModel.onActivityResult. Otherwise it goes straight to DevelopModel's listener. Either way
 * the screen closes.
 */
package com.mirito.component.developmodel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirito.component.developmodel.DevelopModel;
import com.mirito.component.developmodel.R;
import com.mirito.component.developmodel.datavo.AuthUrlVo;
import com.vellalix.common.base.BaseActivity;

/**
 * 列出 develop_auth_urls 里的环境，选中一个后交回并关闭
 */
public class SwitchAuthUrlActivity extends BaseActivity {

    @Override
    protected void onSubCreate(Bundle savedInstanceState) {
        setContentView(R.layout.develop_activity_switch_auth_url);
        init("切换环境");
        final String[] items = getResources().getStringArray(R.array.develop_auth_urls);
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Puts the name and url on separate lines in the list, so "a|b" is shown as "a" above
            // "b".
            labels[i] = items[i].replace("|", "\n");
        }
        ListView listView = findViewById(R.id.develop_env_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The limit of 2 splits at the first bar only, so a url containing "|" stays
                // whole. Each entry needs a bar so that item[1] exists.
                String[] item = items[position].split("\\|", 2);
                AuthUrlVo vo = new AuthUrlVo(item[0], item[1]);
                // getCallingActivity() is non-null only when the screen was launched with
                // startActivityForResult.
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK, new Intent().putExtra("auth_url_vo", vo));
                } else if (DevelopModel.authUrlSwitchListener != null) {
                    DevelopModel.authUrlSwitchListener.onAuthUrlSwitched(vo);
                }
                finish();
            }
        });
    }

    /**
     * There is nothing to reload, because the list comes from resources.
     */
    @Override
    public void reload() {
    }
}

// Stand-in for the host app's map picker (not part of the login bundle): shows the given address and returns it as picked.
package com.vellalix.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvovo.tools.utils.GsonTools;
import com.alvovo.tools.utils.StringUtil;
import com.lantarix.location.vo.LocationResultVo;
import com.mirito.shopmall.user.login.R;

public class MapPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_stub_map);
        final LocationResultVo location = GsonTools.a(getIntent().getStringExtra("location"), LocationResultVo.class);
        TextView address = findViewById(R.id.app_stub_address);
        address.setText(StringUtil.a(location.getProvince()) + StringUtil.a(location.getCity())
                + StringUtil.a(location.getDistrict()) + StringUtil.a(location.getStreet())
                + StringUtil.a(location.getDetailAddress()));
        findViewById(R.id.app_stub_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("select_address_result", location));
                finish();
            }
        });
    }
}

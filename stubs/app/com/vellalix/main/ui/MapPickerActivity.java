// Stand-in for the host app's map picker (not part of the login bundle): the place is typed into fields, filled from the given location, and returned as picked.
package com.vellalix.main.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alvovo.tools.utils.GsonTools;
import com.lantarix.location.vo.LocationResultVo;
import com.mirito.shopmall.user.login.R;

public class MapPickerActivity extends Activity {
    private EditText province, city, district, street, detailAddress, latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_stub_map);
        province = findViewById(R.id.app_stub_province);
        city = findViewById(R.id.app_stub_city);
        district = findViewById(R.id.app_stub_district);
        street = findViewById(R.id.app_stub_street);
        detailAddress = findViewById(R.id.app_stub_detail_address);
        latitude = findViewById(R.id.app_stub_latitude);
        longitude = findViewById(R.id.app_stub_longitude);
        // registration sends "null" before anything is picked
        LocationResultVo location = GsonTools.fromJson(getIntent().getStringExtra("location"), LocationResultVo.class);
        if (location != null) {
            province.setText(location.getProvince());
            city.setText(location.getCity());
            district.setText(location.getDistrict());
            street.setText(location.getStreet());
            detailAddress.setText(location.getDetailAddress());
            latitude.setText(String.valueOf(location.getLatitude()));
            longitude.setText(String.valueOf(location.getLongitude()));
        }
        findViewById(R.id.app_stub_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("select_address_result", picked()));
                finish();
            }
        });
    }

    /** The place in the fields; a coordinate that isn't a number is 0. */
    private LocationResultVo picked() {
        LocationResultVo location = new LocationResultVo();
        location.setProvince(province.getText().toString().trim());
        location.setCity(city.getText().toString().trim());
        location.setDistrict(district.getText().toString().trim());
        location.setStreet(street.getText().toString().trim());
        location.setDetailAddress(detailAddress.getText().toString().trim());
        location.setLatitude(number(latitude));
        location.setLongitude(number(longitude));
        location.setFromLocation(true);
        return location;
    }

    private static double number(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * A base activity that gates entry to the app on the external-storage write permission.
 * checkStoragePermission calls enterApp directly when the permission is already granted; otherwise
 * it asks the user. onRequestPermissionsResult then calls enterApp for request code 100.
 */
package com.vellalix.common.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.vellalix.common.base.BaseActivity;

/**
 * 进入应用前检查存储权限
 */
public abstract class CheckPermissionBaseActivity extends BaseActivity {
    private static final int REQUEST_CODE_STORAGE = 100;

    public void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            enterApp();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_STORAGE) {
            // grantResults is not checked, so enterApp runs whether the user granted or denied the
            // permission. Subclasses can therefore be entered without storage access.
            enterApp();
        }
    }

    public abstract void enterApp();
}

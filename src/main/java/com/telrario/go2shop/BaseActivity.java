/*
 * Subclasses apply the app locale from the constructor, before onCreate.
 */
package com.telrario.go2shop;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
        LocaleUtils.updateConfig(this);
    }
}

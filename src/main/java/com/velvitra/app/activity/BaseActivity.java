/*
 * Common base for the app's screens; it adds no behaviour of its own to AppCompatActivity.
 */
package com.velvitra.app.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}

package com.priviza.pharmacyguidecy.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.priviza.pharmacyguidecy.R;

/**
 * The app's name and a short text about it.
 */
public class ActivityAbout extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

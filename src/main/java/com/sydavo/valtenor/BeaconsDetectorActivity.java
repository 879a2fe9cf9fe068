package com.sydavo.valtenor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's main screen: starts BeaconsDetectorService, which ranges beacons while the app runs.
 */
public class BeaconsDetectorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, BeaconsDetectorService.class));
    }
}

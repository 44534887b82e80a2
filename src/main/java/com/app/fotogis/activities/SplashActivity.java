/*
 * Reads the launch extras and starts HomeActivity with either a measurement id and line id or an
 * external id, then finishes itself so Back does not return here.
 */
package com.app.fotogis.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Blank activity that forwards the launch extras to HomeActivity.
 */

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 0, and 0 sends control to the external-id branch.
        Long measurementId = getIntent().getLongExtra("measurementId", 0);

        String localLineId = getIntent().getStringExtra("localLineId");
        String externalIdMeasurement = getIntent().getStringExtra("externalID");

        Intent intent = new Intent(this, HomeActivity.class);
        if(measurementId != 0) {
            // The id is forwarded as a String rather than a long, and localLineId travels under
            // the key "lineId".
            intent.putExtra("measurementId", Long.toString(measurementId));
            intent.putExtra("lineId", localLineId);
        } else if(externalIdMeasurement != null){
            intent.putExtra("externalID", externalIdMeasurement);
        }
        startActivity(intent);
        finish();
    }
}

/*
 * Shows the device's Android ID and the stored push player ID as two formatted text lines; the
 * player ID is the one Global keeps after a successful post to the server, or empty before that.
 */
package com.zenvolor.parisdolmusu;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvolor.parisdolmusu.utils.Global;

public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.txtDeviceID)).setText(getString(R.string.cihazID, Global.getAndroidID(getApplicationContext())));
        ((TextView) findViewById(R.id.txtPlayerID)).setText(getString(R.string.bildirimID, Global.getDevicePlayerID(getApplicationContext())));
    }
}

// Stand-in for the account-opening SDK's activity (com.cfmmc.app.cfmmckh), which cannot be had:
// shows the broker and the account-opening address it was given, from the Kaihuyun plugin's
// extras (brokerId, cfmmcUrl, isIPV6) or the splash's "params" ({"brokerId": ...}).
package com.cfmmc.app.cfmmckh.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CfmmcMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String brokerId = getIntent().getStringExtra("brokerId");
        String params = getIntent().getStringExtra("params");
        if (brokerId == null && params != null) {
            try {
                brokerId = new JSONObject(params).optString("brokerId");
            } catch (JSONException ignored) {
            }
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("期货公司: " + brokerId + "\n开户地址: " + getIntent().getStringExtra("cfmmcUrl")
                + "\nIPv6: " + getIntent().getStringExtra("isIPV6"));
        setContentView(text);
    }
}

/*
 * Shows a device-administrator screen and returns RESULT_OK with the incoming Intent when done is
 * pressed. The layout and the listener are set again on creation and on each configuration change.
 */
package com.solbevo.horizon.client.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class DeviceAdminPrompt extends BaseActivity implements View.OnClickListener {
	
	private void initViews() {
	    setContentView(R.layout.device_admin_prompt);
	    getToolbar();

	    Button done = (Button) findViewById(R.id.button_done);
	    done.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Both results send the activity's own Intent back to the caller.
		switch (view.getId()) {
		case R.id.button_done: {
			setResult(RESULT_OK, getIntent());
			finish();
			break;
		}
		case R.id.button_cancel: {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		}
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }
}

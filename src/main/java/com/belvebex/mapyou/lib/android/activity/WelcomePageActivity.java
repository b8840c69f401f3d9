package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

/**
 * First page for a user without an account. Its button leads to the registration screen.
 */
public class WelcomePageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page);

		findViewById(R.id.welcome_page_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomePageActivity.this, MapyouAndroidConstants.registerStep1Activity));
				finish();
			}
		});
	}
}

/*
 * Shows the user's profile screen. Tapping the head image opens ProfileDetailActivity, and tapping
 * the settings image shows the AppUtils2 info dialog. Pause and resume are reported to
 * MobclickAgent analytics.
 */
package com.evrinex.homestyler.myhome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evrinex.homestyler.ProfileDetailActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppUtils2;
import com.umeng.analytics.MobclickAgent;

public class MyProfileActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		// Both listener setups look up views, so they must run after setContentView; before it,
		// findViewById returns null.
		openProfileDetail();
		openSettings();
	}
	
	private void openProfileDetail(){
		ImageView  profileView = (ImageView) findViewById(R.id.icon_profile_head);
		profileView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyProfileActivity.this, ProfileDetailActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void openSettings(){
		ImageView  settingsView = (ImageView) findViewById(R.id.icon_setting);
		settingsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils2.showInfoDialog(MyProfileActivity.this);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume are reported in pairs so the analytics can measure time spent on
		// this screen.
		MobclickAgent.onPause(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}

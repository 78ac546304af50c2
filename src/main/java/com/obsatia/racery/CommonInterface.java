package com.obsatia.racery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class CommonInterface {

	Context context;

	// Instantiate the interface and set the context
	CommonInterface(Context c) {

		this.context = c;

	}

	// toast message in the current screen
	@JavascriptInterface
	public Boolean showToast(String toast) {

		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

		return true;

	}

	@JavascriptInterface
	public String appVersion() {
		String v="?";
		try {
			PackageInfo p = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			v=p.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	@JavascriptInterface
	public int appBuild() {
		int v=0;
		try {
			PackageInfo p = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				v=(int)p.getLongVersionCode();
			else
				v=p.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}

	@JavascriptInterface
	public Boolean showRunTracker(String hostname, String user_cookie, int race_id, int submit_interval, int route_distance, int remaining_distance, boolean upload_points, int activity_id, String activity_name) {

		Intent intent = new Intent(context, RunTrackerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle b = new Bundle();
		b.putString("hostname", hostname); //Host name
		b.putString("user_cookie", user_cookie); //User cookie
		b.putInt("race_id", race_id); //Race id
		b.putInt("submit_interval", submit_interval); //Interval
		b.putInt("route_distance", route_distance); //Route distance
		b.putInt("remaining_distance", remaining_distance); //Remaining distance
		b.putBoolean("upload_points", upload_points); //Upload points and allow race completion after finish
		b.putInt("activity_id", activity_id); //Activity id
		b.putString("activity_name", activity_name); //Activity name
		b.putBoolean("debug", BuildConfig.DEBUG); //Debug mode

		intent.putExtras(b); //Pass the parameters to the tracker

		context.startActivity(intent);

		return true;

	}

	@JavascriptInterface
	public Boolean debugRunTracker(String hostname, String user_cookie, int race_id, int submit_interval, int route_distance, int remaining_distance, boolean upload_points, int activity_id, String activity_name) {

		Intent intent = new Intent(context, RunTrackerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle b = new Bundle();
		b.putString("hostname", hostname); //Host name
		b.putString("user_cookie", user_cookie); //User cookie
		b.putInt("race_id", race_id); //Race id
		b.putInt("submit_interval", submit_interval); //Interval
		b.putInt("route_distance", route_distance); //Route distance
		b.putInt("remaining_distance", remaining_distance); //Remaining distance
		b.putBoolean("upload_points", upload_points); //Upload points and allow race completion after finish
		b.putInt("activity_id", activity_id); //Activity id
		b.putString("activity_name", activity_name); //Activity name
		b.putBoolean("debug", true); // debug mode always enabled

		intent.putExtras(b); //Pass the parameters to the tracker

		context.startActivity(intent);

		return true;

	}

}

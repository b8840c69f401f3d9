/*
 * Launcher entry activity that routes the user to a screen and then closes itself. On first
 * creation it installs a home-screen shortcut once, recording that in a shared preferences flag.
 * Each onResume checks the stored account key: with none it opens the welcome page; with one it
 * opens the phone book for building a "Default Group" on first launch, otherwise the group
 * location screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.List;

public class MainActivity extends Activity {
    final Context context = this;
    protected SharedPreferences sharedPref;
    protected SharedPreferences.Editor editor;

    /**
     * One of the lifecycle method to create activity.
     *
     * @param savedInstanceState the bundle Object to restore data from saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file is read again in onResume for the routing flags.
        sharedPref = this.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // The flag keeps the shortcut broadcast and toast to a single occurrence; it is set only
        // after addShortCut runs.
        if (!sharedPref.getBoolean("IS_SHORTCUT_ICON_CREATED", false)){
            addShortCut();
            editor.putBoolean("IS_SHORTCUT_ICON_CREATED", true);
            // apply writes the flag asynchronously without blocking onCreate.
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        // The default 0L stands for "no account saved", so an absent key and a stored 0 both lead
        // to the welcome page.
        if (sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L) != 0L) {

            // my personal info already set up
            boolean isFirstStart = sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", true);
            if (isFirstStart) {
                //go to another activity, get user to create group and add the first member into the default group
                Intent phoneBookList = new Intent(context, PhoneBookListForNewLocationGroupActivity.class);
                phoneBookList.putExtra("KEY_GROUP_NAME", "Default Group");
                startActivity(phoneBookList);
            } else {
                Intent groupLocationIntentActivity = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
                // CLEAR_TOP with NEW_TASK brings the group location screen up as the top of its
                // task, removing activities above it.
                groupLocationIntentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                groupLocationIntentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(groupLocationIntentActivity);
            }
        } else {
            Intent welcomePageIntent = new Intent(context, WelcomePageActivity.class);
            startActivity(welcomePageIntent);
        }
        // Called after every branch so this routing activity is not left in the back stack.
        finish();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Scans up to 1024 running tasks; the first one whose base activity belongs to this package
     * decides, returning true only if it holds exactly one activity (a task with 3 gives false).
     * It returns true when no such task is found.
     */
    private boolean needStartApp() {
        ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1024);
        if (!tasksInfo.isEmpty()) {
            String ourAppPackageName = getPackageName();
            int count = tasksInfo.size();
            for (int i = 0; i < count; i++) {
                ActivityManager.RunningTaskInfo runningTaskInfo = tasksInfo.get(i);
                String appPackageName = runningTaskInfo.baseActivity.getPackageName();
                if (ourAppPackageName.equals(appPackageName)) {
                    if (runningTaskInfo.numActivities == 1) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void addShortCut() {
        // The shortcut relaunches the app through SplashScreenActivity with ACTION_MAIN.
        Intent shortcutIntent = new Intent(getApplicationContext(),
                SplashScreenActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(getApplicationContext(), R.drawable.mapyou_ic_launcher));
        // Asks the launcher not to add another icon if one with this name already exists.
        addIntent.putExtra("duplicate", false);
        // Sent as a broadcast with the launcher's install-shortcut action rather than started as
        // an activity.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
        Toast.makeText(this, getString(R.string.shortcut_is_created), Toast.LENGTH_SHORT).show();
    }
}

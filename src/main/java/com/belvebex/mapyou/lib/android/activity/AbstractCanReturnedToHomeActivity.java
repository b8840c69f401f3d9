/*
 * Activity base that, before closing through the up button or the back key, stores
 * GO_BACK_FROM_INTERNAL_PAGE as true in the shared preferences; everything else behaves as in the
 * base activity.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;

public abstract class AbstractCanReturnedToHomeActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
                editor.apply(); // Go back from an internal activity
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key sets the flag; the superclass still handles every key, which for back
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
            editor.apply();
        }

        return super.onKeyDown(keyCode, event);
    }
}

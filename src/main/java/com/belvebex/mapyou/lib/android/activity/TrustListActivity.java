/*
 * Shows the trust list screen and runs a selection mode for deleting records from it. Two public
 * methods take a long-pressed row and its record id. They keep the ids in a shared list, tint the
 * row, and switch the action bar between its normal look and a red delete look. The remove menu
 * item passes a copy of that list to DeleteTrustedListRecordsAsyncTask. That task's handler
 * restores the normal look and rebuilds the screen through onResume. Back and any other menu item
 * first leave delete mode when a selection exists.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.DeleteTrustedListRecordsAsyncTask;

import java.util.LinkedList;
import java.util.List;

public class TrustListActivity extends AbstractBaseActivity {

  MenuItem addRecordMenuItem;
  MenuItem removeRecordMenuItem;
  /**
   * Holds the record ids chosen for deletion. A non-empty list is what marks the screen as being
   * in delete mode. Each id appears at most once, because
   * setupItemBackgroundAndActionBarAppearance removes an id that is already present instead of
   * adding it again.
   */
  List<Long> trustListRecordIdsForDelete = new LinkedList<Long>();
  ListView listView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setTitle(R.string.trust_list);
    // The layout is set again on every resume, so listView is looked up afresh here. The delete
    // handler calls onResume to rebuild the list after records are removed.
    setContentView(R.layout.trust_list);
    listView = (ListView) findViewById(android.R.id.list);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.trust_list_menu, menu);

    // Both items are kept so the appearance methods can toggle their visibility. Those methods
    // therefore need this menu to have been created before they run.
    addRecordMenuItem = menu.findItem(R.id.add_record);
    removeRecordMenuItem = menu.findItem(R.id.remove_record);

    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem selectedMenuItem) {

    if (selectedMenuItem.equals(addRecordMenuItem)) {
      Intent intent = new Intent(this, PhoneBookListForTrustListActivity.class);
      startActivity(intent);

    } else if (selectedMenuItem.equals(removeRecordMenuItem)) {

      // This runs only after the delete task has finished. The task gets its own copy of the
      // selection, so Back or a new selection meanwhile does not change what it deletes.
      Handler handler = new Handler() {
        // The Handler is created on the UI thread, so this runs there. The selection and row tints
        // are cleared before onResume replaces the content view with a fresh list.
        public void handleMessage(Message msg) {
          // Revert back to previous background
          restoreScreenToViewPage();
          onResume();
        }
      };
      new DeleteTrustedListRecordsAsyncTask(handler, new LinkedList<Long>(trustListRecordIdsForDelete)).execute();

    } else {
      // Any other item, such as the home button, is consumed if rows are selected, and its only
      // effect is to leave delete mode. With nothing selected it falls through to the superclass.
      if (checkIfInDeletePageMode()) {
        return true;
      }
    }
    return super.onOptionsItemSelected(selectedMenuItem);
  }

  /**
   * Clears the selection, resets the background of every touchable view in the list to
   * transparent, and restores the normal action bar.
   */
  private void restoreScreenToViewPage() {
    trustListRecordIdsForDelete.clear();
    for (View v : listView.getTouchables()) {
      v.setBackgroundResource(android.R.color.transparent);
    }
    changeAppearanceToViewPage();
  }

  /**
   * Returns true only when a selection existed, and in that case the selection has already been
   * cleared. Callers use true to swallow the event that triggered it.
   */
  private boolean checkIfInDeletePageMode() {
    boolean revertScreenToViewPage = false;
    if (!trustListRecordIdsForDelete.isEmpty()) {
      restoreScreenToViewPage();
      revertScreenToViewPage = true;
    }
    return revertScreenToViewPage;
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (checkIfInDeletePageMode()) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void setupItemBackgroundAndActionBarAppearance(View rowViewFiredByLongPress,
      Long trustListRecordIdLongPressEvent) {
    // Toggles the id. For a selection of {5, 9}, a long press on record 9 removes it, clears that
    // row's tint and sets the title with a count of 1. Emptying the list instead returns the bar
    // to its normal look.
    if (trustListRecordIdsForDelete.contains(trustListRecordIdLongPressEvent)) {
      trustListRecordIdsForDelete.remove(trustListRecordIdLongPressEvent);
      rowViewFiredByLongPress.setBackgroundResource(android.R.color.transparent);
    } else {
      trustListRecordIdsForDelete.add(trustListRecordIdLongPressEvent);
      rowViewFiredByLongPress.setBackgroundResource(R.drawable.item_checked);
    }
    if (trustListRecordIdsForDelete.isEmpty()) {
      changeAppearanceToViewPage();
    } else {
      getSupportActionBar().setTitle(
          getString(R.string.selected_record, trustListRecordIdsForDelete.size()));
    }
  }

  private void changeAppearanceToViewPage() {
    getSupportActionBar().setTitle(getString(R.string.trust_list));
    addRecordMenuItem.setVisible(true);
    removeRecordMenuItem.setVisible(false);
    getSupportActionBar().setBackgroundDrawable(
        getResources().getDrawable(R.color.banner_header));

    // abTitle is inherited and may be null, so its colour is set only when it is present.
    if (abTitle != null) {
      abTitle.setTextColor(getResources().getColor(R.color.accent_23));
    }
  }

  /**
   * Returns the live field, so callers share and change the same selection this activity uses.
   */
  public List<Long> getTrustListRecordIdsForDelete() {
    return trustListRecordIdsForDelete;
  }

  public void changeAppearanceToDeletePage(View rowViewFiredByLongPress) {
    // Only changes appearance, with the count fixed at 1; it does not add anything to
    // trustListRecordIdsForDelete.
    rowViewFiredByLongPress.setBackgroundResource(R.drawable.item_checked);

    getSupportActionBar().setTitle(getString(R.string.selected_record, 1));
    getSupportActionBar().setBackgroundDrawable(
        getResources().getDrawable(R.color.holo_red_light));
    addRecordMenuItem.setVisible(false);
    removeRecordMenuItem.setVisible(true);

    if (abTitle != null) {
      abTitle.setTextColor(getResources().getColor(android.R.color.white));
    }
  }
}

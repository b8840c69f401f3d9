/*
 * Shows the list of location groups and lets the user pick one group to edit or delete. The picked
 * id is held in locationGroupIdForEditOrDelete, and a non-null value means edit/delete mode: the
 * action bar turns green, the add item is hidden and the remove and edit items are shown. Pressing
 * Back, or choosing any other menu item, clears the pick and restores the normal view. Deleting
 * runs in a background task that finds the group locally, posts its server id to the server, then
 * removes the local record and on success reloads the screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GroupListActivity extends AbstractBaseActivity {
	
	MenuItem addRecordMenuItem;
	MenuItem removeRecordMenuItem;
	MenuItem editRecordMenuItem;
	ListView listView;
	Long locationGroupIdForEditOrDelete;
	Context context = this;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getString(R.string.all_groups));
		// Re-setting the layout in onResume rebuilds the screen each time the activity comes back
		// to the front, so listView must be looked up again afterwards or it would point at the
		// discarded view.
		setContentView(R.layout.group_list);
		listView = (ListView)findViewById(android.R.id.list);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.manage_group_list_menu, menu);
        // The menu item references are kept so that the menu handler and the appearance methods
        // can compare and toggle them; those methods need onCreateOptionsMenu to have run first.
        addRecordMenuItem = menu.findItem(R.id.add_record);
        removeRecordMenuItem = menu.findItem(R.id.remove_record);
        editRecordMenuItem = menu.findItem(R.id.edit_record);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched against the references stored in onCreateOptionsMenu, so any other
		// item (such as the home button) falls through to the last branch.
		if(item.equals(addRecordMenuItem)) {
			Intent intent=new Intent(this, AddNewGroupActivity.class);
			startActivity(intent);
		} else if(item.equals(removeRecordMenuItem)) {
			new DeleteLocationGroupRecordAsyncTask(locationGroupIdForEditOrDelete).execute();
		} else if(item.equals(editRecordMenuItem)) {
			Intent intent=new Intent(this, EditLocationGroupActivity.class);
			intent.putExtra("GROUP_ID", locationGroupIdForEditOrDelete);
			startActivity(intent);
		} else if(checkIfInEditOrDeletePageMode()){
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
	
	private void restoreScreenToViewPage() {
		locationGroupIdForEditOrDelete = null;
		// Every touchable row gets a transparent background, which removes the highlight from
		// whichever row was marked without needing to know its position.
		for (View view : listView.getTouchables()) {
			view.setBackgroundResource(android.R.color.transparent);
		}
		changeAppearanceToViewPage ();
	}
	
	/**
	 * Both checks and leaves the mode as a side effect; returns true only when a selection
	 * existed, so callers can consume the event.
	 */
	private boolean checkIfInEditOrDeletePageMode() {
		boolean inEditOrDeletePageMode = false;
		if(locationGroupIdForEditOrDelete != null) {
			restoreScreenToViewPage();
			inEditOrDeletePageMode = true;
		}
		return inEditOrDeletePageMode;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && checkIfInEditOrDeletePageMode()) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Toggles a single selection: tapping the selected row again clears it and restores the normal
	 * view, while tapping another row makes its id the only selection and highlights it.
	 */
	public void setupItemBackgroundAndActionBarAppearance(View rowView, Long groupId) {
		if(locationGroupIdForEditOrDelete != null && locationGroupIdForEditOrDelete.equals(groupId)) {
			rowView.setBackgroundResource(android.R.color.transparent);
			locationGroupIdForEditOrDelete = null;
			changeAppearanceToViewPage ();
		} else {
			locationGroupIdForEditOrDelete = groupId;
			rowView.setBackgroundResource(R.drawable.item_checked);
		}
	}
	
	private void changeAppearanceToViewPage () {
		getSupportActionBar().setTitle(getString(R.string.all_groups));
		addRecordMenuItem.setVisible(true);
		removeRecordMenuItem.setVisible(false);
		editRecordMenuItem.setVisible(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
		// abTitle comes from the base activity and may be null, so its colour is changed only when
		// it exists.
		if(abTitle != null) {
			abTitle.setTextColor(getResources().getColor(R.color.accent_23));
		}
	}
	
	public Long getLocationGroupIdForEditOrDelete() {
		return locationGroupIdForEditOrDelete;
	}
	
	/**
	 * Only changes the look; the selected id must be set separately through
	 * setupItemBackgroundAndActionBarAppearance.
	 */
	public void changeAppearanceToEditOrDeletePage(View rowView) {
		rowView.setBackgroundResource(R.drawable.item_checked);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_green_light));
		if(abTitle != null) {
			abTitle.setTextColor (getResources().getColor (android.R.color.white) );
		}
		addRecordMenuItem.setVisible(false);
		removeRecordMenuItem.setVisible(true);
		editRecordMenuItem.setVisible(true);
	}
	
	/**
	 * Inner class, so it uses the activity's context, strings and screen-reset methods directly.
	 */
	class DeleteLocationGroupRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {
		GroupLocationService groupLocationService = GroupLocationService.getInstance();
		Long locationGroupId;
		private ProgressDialog progressDialog;
		
		public DeleteLocationGroupRecordAsyncTask(Long locationGroupId) {
			this.locationGroupId = locationGroupId;
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    progressDialog = ProgressDialog.show(context, getString(R.string.please_wait), getString(R.string.deleting_group), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays true unless the group is missing locally or the request or local delete
			// throws.
			Boolean deleteSuccessful = true;
			LocationGroup locationGroup = groupLocationService.getGroupById(locationGroupIdForEditOrDelete);
			
			if(locationGroup == null) {
				deleteSuccessful = false;
			} else {
				MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
				// The server knows the group by its server id, not the local id, so that id is
				// sent as the form field groupId.
				urlVariables.add("groupId", locationGroup.groupIdOnServer.toString());
				MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				try {
					ResponseEntity<String> response = restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/group_location/deleteGroup"), HttpMethod.POST, 
							restTemplate.getHttpEntity(urlVariables, MediaType.APPLICATION_FORM_URLENCODED), String.class);
					// If the request throws, this line and the local delete are skipped, so the
					// local record is only removed after the server call returns.
					response.getBody();
					//delete it in local sqlite database
					groupLocationService.deleteGroupById(locationGroupId);
				} catch(Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class DeleteLocationGroupRecordAsyncTask, method doInBackground: ", e);
					deleteSuccessful = false;
				}
			}
			return deleteSuccessful;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread, so the dialog can be closed and the screen updated here.
			progressDialog.dismiss();
			if(result) {
				Toast.makeText(context, getString(R.string.delete_group_successfully), Toast.LENGTH_SHORT).show();
				restoreScreenToViewPage();
				// Calling onResume rebuilds the layout so the list is shown again after the
				// deletion.
				onResume();
			} else {
				Toast.makeText(context, getString(R.string.could_not_reach_server), Toast.LENGTH_SHORT).show();
			}
		}
			
	}

}

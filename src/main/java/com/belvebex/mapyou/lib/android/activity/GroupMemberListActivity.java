/*
 * Shows the members of one group and lets the user mark several of them for deletion. The group id
 * arrives as the GROUP_ID intent extra and is passed on when adding members from the phone book
 * list. Marked local record ids are kept in groupMemberListRecordIdsForDelete, and a non-empty
 * list means delete mode: the action bar turns red, its title shows the count, and the remove item
 * replaces the add item. The delete task maps the marked ids to server ids, posts them as JSON,
 * then deletes the local records, and on success clears the marks and reloads the screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class GroupMemberListActivity extends AbstractBaseActivity {

	MenuItem addRecordMenuItem;
	MenuItem removeRecordMenuItem;
	ListView listView;
	/**
	 * Shared by the selection toggle, the mode checks and the delete task; emptying it is what
	 * ends delete mode.
	 */
	List<Long> groupMemberListRecordIdsForDelete = new LinkedList<Long>();
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	setTitle(R.string.group_members);
		// Re-setting the layout in onResume rebuilds the screen on each return, so listView is
		// looked up again afterwards.
		setContentView(R.layout.group_member_list);
		listView = (ListView)findViewById(android.R.id.list);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.group_member_list_menu, menu);
        addRecordMenuItem = menu.findItem(R.id.add_record);
        removeRecordMenuItem = menu.findItem(R.id.remove_record);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(item.equals(addRecordMenuItem)) {
			Intent intent=new Intent(this, PhoneBookListForGroupMemberListActivity.class); 
			// getExtras() must be non-null, so the activity has to be started with extras; getLong
			// gives 0 if GROUP_ID is not among them.
			intent.putExtra("GROUP_ID", getIntent().getExtras().getLong("GROUP_ID"));
			startActivity(intent);
		} else if(item.equals(removeRecordMenuItem)) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					restoreScreenToViewPage();
					onResume();
				}
			};
			
			
			// The task reads groupMemberListRecordIdsForDelete when it runs, so the marks must not
			// be cleared before it finishes.
			new DeleteGroupMemberListRecordsAsyncTask().execute();
		} else if(checkIfInDeletePageMode()){
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
	
	private void restoreScreenToViewPage() {
		groupMemberListRecordIdsForDelete .clear();
		// Clearing the background of every touchable row removes all highlights at once, whichever
		// rows were marked.
		for (View view : listView .getTouchables()) {
			view .setBackgroundResource(android.R.color.transparent);
		}
		changeAppearanceToViewPage ();
	}
	
	/**
	 * Leaves delete mode as a side effect and returns true only if rows were marked, so Back and
	 * other menu items are consumed.
	 */
	private boolean checkIfInDeletePageMode() {
		boolean inDeletePageMode = false;
		if( !groupMemberListRecordIdsForDelete .isEmpty() ) {
			restoreScreenToViewPage();
			inDeletePageMode = true;
		}
		return inDeletePageMode;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && checkIfInDeletePageMode()) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Toggles one row in a multi-selection. Because groupMemberId is a Long, remove takes the
	 * List.remove(Object) overload and drops that value, not an index.
	 */
	public void setupItemBackgroundAndActionBarAppearance(View rowView, Long groupMemberId) {
		if(groupMemberListRecordIdsForDelete .contains(groupMemberId)) {
			groupMemberListRecordIdsForDelete .remove(groupMemberId);
			rowView .setBackgroundResource(android.R.color.transparent);
		} else {
			groupMemberListRecordIdsForDelete .add(groupMemberId);
			rowView .setBackgroundResource(R.drawable.item_checked);
		}
		
		// Example: marking three rows sets the title to selected_record formatted with 3;
		// unmarking the last one returns to the normal view.
		if( groupMemberListRecordIdsForDelete .isEmpty() ) {
			changeAppearanceToViewPage ();
		} else {
			getSupportActionBar().setTitle(getString(R.string.selected_record, groupMemberListRecordIdsForDelete .size()) );
		}
	}
	
	private void changeAppearanceToViewPage () {
		getSupportActionBar().setTitle(getString(R.string.group_members));
		addRecordMenuItem.setVisible(true);
		removeRecordMenuItem.setVisible(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
		if(abTitle != null) {
			abTitle.setTextColor (getResources().getColor (R.color.accent_23) );
		}
	}
	
	public List<Long> getGroupMemberListRecordIdsForDelete() {
		return groupMemberListRecordIdsForDelete;
	}
	
	/**
	 * Used for the first marked row, so the title count is fixed at 1.
	 */
	public void changeAppearanceToDeletePage(View rowView) {
		rowView.setBackgroundResource(R.drawable.item_checked);
		getSupportActionBar().setTitle(getString(R.string.selected_record, 1) );
		// Red marks delete mode, where GroupListActivity uses green for its edit/delete mode.
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_red_light) );
		addRecordMenuItem.setVisible(false);
		removeRecordMenuItem.setVisible(true);
		if(abTitle != null) {
			abTitle.setTextColor (getResources().getColor (android.R.color.white) );
		}
	}
	
	class DeleteGroupMemberListRecordsAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    progressDialog = ProgressDialog.show(context, getString(R.string.please_wait), getString(R.string.deleting_group_member), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean deleteSuccessful = true;
			// Local ids are turned into server ids before sending; ids with no local member are
			// skipped, so marking [4, 7] with 7 missing sends only member 4's server id.
			List<Long> groupMemberIdsOnServerForDelete = getGroupMemberIdsOnServerForDeleteByIdList (groupMemberListRecordIdsForDelete);
			MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
			// Gson writes the id list as a JSON array, for example [12,15], sent as the single
			// form field groupMemberIdListJson.
			urlVariables.add("groupMemberIdListJson", new Gson().toJson(groupMemberIdsOnServerForDelete));
			MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
			try {
				ResponseEntity<String> response = restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/group_location/deleteGroupMember"), HttpMethod.POST, 
						restTemplate.getHttpEntity(urlVariables, MediaType.APPLICATION_FORM_URLENCODED), String.class);
				response.getBody();
				//delete it in local sqlite database
				groupLocationService .deleteGroupMemberAsPerIdList(groupMemberListRecordIdsForDelete);
			} catch(Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in class DeleteGroupMemberListRecordsAsyncTask, method doInBackground: ", e);
				deleteSuccessful = false;
			}
			return deleteSuccessful;
		}
		
		/**
		 * Returns null for null input and otherwise a new list with one server id for each local
		 * record found.
		 */
		protected List<Long> getGroupMemberIdsOnServerForDeleteByIdList (List<Long> groupMemberListRecordIdsForDelete) {
			List<Long> groupMemberIdsOnServerForDelete = null;
			if(groupMemberListRecordIdsForDelete == null) {
				return null;
			} else {
				groupMemberIdsOnServerForDelete = new ArrayList<Long>();
			}
			for(Long groupMemberListRecordId : groupMemberListRecordIdsForDelete) {
				GroupMember groupMember = groupLocationService .getGroupMemberById (groupMemberListRecordId);
				if(groupMember != null) {
					groupMemberIdsOnServerForDelete.add(groupMember.groupMemberIdOnServer);
				}
			}
			return groupMemberIdsOnServerForDelete;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread, so the dialog is closed here; on success the marks are
			// cleared and onResume rebuilds the list, otherwise the marks stay in place.
			progressDialog.dismiss();
			if(result) {
				Toast.makeText(context, getString(R.string.delete_group_member_successfully), Toast.LENGTH_SHORT).show();
				restoreScreenToViewPage();
				onResume();
			} else {
				Toast.makeText(context, getString(R.string.could_not_reach_server), Toast.LENGTH_SHORT).show();
			}
		}
			
	}

}

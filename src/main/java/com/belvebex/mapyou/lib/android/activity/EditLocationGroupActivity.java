/*
 * Lets the user rename an existing location group. onCreate takes the local group id from the
 * intent and loads the group in the background to fill in the name. The save button sends the new
 * name, with the group's server id, as a form POST to the update endpoint; on success it stores
 * the name on the loaded group locally and closes the screen. A failure at any step shows a
 * could-not-reach-server toast and keeps the screen open.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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

public class EditLocationGroupActivity extends AbstractBaseActivity {
	EditText groupNameEditText;
	Button saveEditGroupButton;
	/**
	 * Local group id from the GROUP_ID extra; getLong yields 0 when that key is absent.
	 */
	Long groupId;
	/**
	 * Filled by GetLocationGroupByIdAsyncTask; the save task writes the new name onto this same
	 * instance.
	 */
	LocationGroup managedLocationGroup;
	GroupLocationService groupLocationService = GroupLocationService
			.getInstance();
	Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		getSupportActionBar().setTitle(R.string.edit_group_name);

		setContentView(R.layout.edit_location_group);

		this.groupNameEditText = (EditText) findViewById(R.id.group_name);
		this.groupId = this.getIntent().getExtras().getLong("GROUP_ID");

		// The load is asynchronous, so the edit text may be filled only after the screen is
		// already visible.
		new GetLocationGroupByIdAsyncTask().execute();

		this.saveEditGroupButton = (Button) findViewById(R.id.save_edit_group);

		saveEditGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new EditLocationGroupRecordAsyncTask().execute();
			}

		});
	}

	class EditLocationGroupRecordAsyncTask extends
			AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.progressDialog = ProgressDialog.show(context,
					context.getString(R.string.please_wait),
					context.getString(R.string.updating_group_name), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String updatedGroupName = EditLocationGroupActivity.this.groupNameEditText
					.getText().toString();

			MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();

			LocationGroup locationGroup = EditLocationGroupActivity.this.groupLocationService
					.getGroupById(EditLocationGroupActivity.this.groupId);

			// Stays false when the group is not found or any step of the request or local save
			// throws; onPostExecute turns false into the error toast.
			Boolean updateDone = false;

			if (locationGroup != null) {
				// The server is addressed by the group's server-side id, not by the local id from
				// the intent.
				variables.add("groupId", locationGroup.groupIdOnServer
						.toString());
				variables.add("groupName", updatedGroupName);
				MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				try {
					String url = MapyouAndroidCommonUtils.GetFullURL(context,
							"/webservice/group_location/updateGroupName");
					ResponseEntity<String> responseEntity = restTemplate
							.exchange(
									url,
									HttpMethod.POST,
									restTemplate
											.getHttpEntity(
													variables,
													MediaType.APPLICATION_FORM_URLENCODED),
									String.class);
					// The body is read but not inspected, so any response that raises no exception
					// counts as success.
					responseEntity.getBody();

					// The local name changes only after the server call returns, so a failed
					// request leaves the stored name as it was.
					EditLocationGroupActivity.this.managedLocationGroup.groupName = updatedGroupName;

					EditLocationGroupActivity.this.managedLocationGroup.save();

					updateDone = true;
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID",
							"Error in class EditLocationGroupRecordAsyncTask, method doInBackground: ",
							e);
				}
			}
			return updateDone;
		}

		@Override
		protected void onPostExecute(Boolean updateDone) {
			// The dialog is dismissed on both outcomes, before the toast is chosen.
			progressDialog.dismiss();
			if (updateDone) {
				Toast.makeText(context,
						context.getString(R.string.update_group_successfully),
						Toast.LENGTH_SHORT).show();
				EditLocationGroupActivity.this.finish();
			} else {
				Toast.makeText(context,
						context.getString(R.string.could_not_reach_server),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	class GetLocationGroupByIdAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The database lookup runs here, off the main thread; the result is applied to the
				// view in onPostExecute.
				EditLocationGroupActivity.this.managedLocationGroup = EditLocationGroupActivity.this.groupLocationService
						.getGroupById(EditLocationGroupActivity.this.groupId);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Error in class DeleteLocationGroupRecordAsyncTask, method doInBackground: ",
						e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// the lookup may have failed or found no group
			if (EditLocationGroupActivity.this.managedLocationGroup != null) {
				EditLocationGroupActivity.this.groupNameEditText
						.setText(EditLocationGroupActivity.this.managedLocationGroup.groupName);
			}
		}
	}

}

/*
 * Deletes group members on the server and then locally, behind a progress dialog, and notifies a
 * handler when done. Local record ids are first mapped to server ids through GroupLocationService
 * and posted as a JSON list. Only after that request returns are the local records removed by
 * their local ids. The result shown to the user is true only when both the request and the local
 * delete finish without an exception.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class DeleteGroupMemberListRecordsAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private Context context;
  private GroupLocationService groupLocationService = GroupLocationService.getInstance();
  private List<Long> groupMemberListRecordIdsForDelete;
  private Handler handler;
  private ProgressDialog progressDialog;

  public DeleteGroupMemberListRecordsAsyncTask(Context context,
      List<Long> groupMemberListRecordIdsForDelete, Handler handler) {
    this.context = context;
    this.groupMemberListRecordIdsForDelete = groupMemberListRecordIdsForDelete;
    this.handler = handler;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog =
        ProgressDialog.show(context, context.getString(R.string.please_wait),
            context.getString(R.string.deleting_group_member), true);
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    Boolean isDeletedSucceedOnServer = false;

    List<Long> groupMemberIdsOnServerForDelete =
        getGroupMemberIdsOnServerForDeleteByIdList(groupMemberListRecordIdsForDelete);

    MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
    variables
        .add(
            "groupMemberIdListJson",
            new Gson().toJson(groupMemberIdsOnServerForDelete));

    MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
    try {
      // An exception here skips the local delete, so members are removed locally only after the
      // request has returned.
      ResponseEntity<String> responseEntity = restTemplate.exchange(MapyouAndroidCommonUtils
          .GetFullURL(context, "/webservice/group_location/deleteGroupMember"),
          HttpMethod.POST,
          restTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED),
          String.class);

      responseEntity.getBody();

      // Deleting locally
      groupLocationService.deleteGroupMemberAsPerIdList(groupMemberListRecordIdsForDelete);

      isDeletedSucceedOnServer = true;

    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID",
          "Error in class DeleteGroupMemberListRecordsAsyncTask, method doInBackground: ", e);

    }
    return isDeletedSucceedOnServer;
  }


  /**
   * Ids with no local member are skipped. For ids [3, 7] where only 3 is found, the server list
   * holds just member 3's server id, while the local delete still receives [3, 7]. A null input
   * yields null.
   */
  protected List<Long> getGroupMemberIdsOnServerForDeleteByIdList(
      List<Long> groupMemberListRecordIdsForDelete) {
    List<Long> groupMemberIdsOnServerForDelete;
    if (groupMemberListRecordIdsForDelete == null) {
      groupMemberIdsOnServerForDelete = null;
    } else {
      groupMemberIdsOnServerForDelete = new ArrayList<Long>();
      for (Long groupMemberId : groupMemberListRecordIdsForDelete) {
        GroupMember groupMemberOnServerForDelete = groupLocationService
            .getGroupMemberById(groupMemberId);
        if (groupMemberOnServerForDelete != null) {
          groupMemberIdsOnServerForDelete.add(groupMemberOnServerForDelete.groupMemberIdOnServer);
        }
      }
    }
    return groupMemberIdsOnServerForDelete;
  }

  @Override
  protected void onPostExecute(Boolean isDeletedSucceedOnServer) {
    progressDialog.dismiss();
    // The handler is notified with what 0 whether or not the delete succeeded; only the toast text
    // differs.
    if (isDeletedSucceedOnServer) {
      Toast.makeText(context, context.getString(R.string.delete_group_member_successfully),
          Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(context, context.getString(R.string.could_not_reach_server),
          Toast.LENGTH_SHORT).show();
    }
    handler.sendEmptyMessage(0);
  }
}

/*
 * Creates a group on the server from a name and a list of phone numbers, stores the returned group
 * locally, and hands its members to a handler. onPreExecute shows a progress dialog.
 * doInBackground builds the request and calls sentAddGroupOperationToServerAndSaveLocalGroup.
 * onPostExecute dismisses the dialog and reports the outcome. The fields isSucceed and
 * groupMemberList carry the result from the worker thread to onPostExecute, which AsyncTask runs
 * afterwards on the UI thread.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.GroupObjectSentToServer;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class CreateNewGroupOnServerAsyncTask extends AsyncTask<Void, Void, Void> {
  private ProgressDialog progressDialog;
  Handler handler;

  private final SharedPreferences sharedPref;
  private final SharedPreferences.Editor editor;

  private final String groupName;
  /**
   * Starts true and is set false only when the server call or the local save throws inside
   * sentAddGroupOperationToServerAndSaveLocalGroup.
   */
  private boolean isSucceed = true;
  List<String> phoneNumbersForInsertion;
  List<GroupMember> groupMemberList;
  Context context;
  private GroupLocationService groupLocationService = GroupLocationService.getInstance();

  public CreateNewGroupOnServerAsyncTask(Context context, Handler handler,
      List<String> phoneNumbersForInsertion, String groupName) {
    this.context = context;
    this.handler = handler;
    this.phoneNumbersForInsertion = phoneNumbersForInsertion;
    this.groupName = groupName;
    // The preferences and their editor are opened on the calling thread. The editor is then used
    // both from the worker thread and from onPostExecute.
    sharedPref = context.getSharedPreferences(
        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    editor = sharedPref.edit();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    progressDialog =
        ProgressDialog.show(context, context.getString(R.string.please_wait),
            context.getString(R.string.setting_up_map_messenger_friends), true);
  }

  @Override
  protected Void doInBackground(Void... arg) {
    try {
      GroupObjectSentToServer groupObjectSentToServer = new GroupObjectSentToServer();
      // Falls back to 0 when no account key has been stored.
      groupObjectSentToServer.setUserIdOnServer(sharedPref.getLong(
          "SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L));
      groupObjectSentToServer.setGroupName(groupName);
      groupObjectSentToServer.setPhoneNumberList(phoneNumbersForInsertion);
      sentAddGroupOperationToServerAndSaveLocalGroup(groupObjectSentToServer);
    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID",
          "Error in class InsertTrustedListRecordsAsyncTask, method doInBackground: ", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    progressDialog.dismiss();

    if (isSucceed) {
      // On success the first-launch flag is cleared. The member list is sent to the handler as a
      // Serializable under KEY_GROUP_MEMBER_LIST.
      editor.putBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", false).apply();
      Bundle b = new Bundle();
      b.putSerializable("KEY_GROUP_MEMBER_LIST",
          (Serializable) groupMemberList);
      Message message = handler.obtainMessage();
      message.setData(b);
      handler.sendMessage(message);
    } else {
      // On failure only a toast is shown, and the handler gets no message.
      Toast.makeText(context, R.string.could_not_reach_server, Toast.LENGTH_LONG).show();
    }

  }


  protected void sentAddGroupOperationToServerAndSaveLocalGroup(
      GroupObjectSentToServer groupObjectSentToServer) {
    // Gson serialises the whole request object into one form field. It is posted form-urlencoded
    // with the long read timeout.
    MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
    variables.add("groupObjectSentToServerJsonString",
        new Gson().toJson(groupObjectSentToServer));

    MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);

    try {
      ResponseEntity<WsLocationGroupResponse> responseEntity = restTemplate.exchange(
          MapyouAndroidCommonUtils.GetFullURL(context,
              "/webservice/group_location/add_new_group"), HttpMethod.POST,
          restTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED),
          WsLocationGroupResponse.class);

      WsLocationGroupResponse wsLocationGroupResponse = responseEntity.getBody();

      // The service saves the group from the response and returns its members. When at least one
      // member comes back, the first member's groupId is stored as the selected group.
      groupMemberList =
          groupLocationService
              .insertNewGroupByResponseReturnedFromServer(wsLocationGroupResponse);
      
      if (groupMemberList!=null && groupMemberList.size()>0) {
        editor.putLong("SELECTED_GROUP_ID",
            groupMemberList.get(0).groupId);
        editor.apply();
      }
     
    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying "
          + "to send add new group operation to server!", e);
      isSucceed = false;
    }
  }

}

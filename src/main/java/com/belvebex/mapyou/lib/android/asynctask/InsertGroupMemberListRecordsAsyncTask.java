/*
 * Adds phone numbers as members of a local group. While a progress dialog is shown, doInBackground
 * posts the numbers as JSON together with the group's server id and reads back a map from phone
 * number to server member id. It then stores the members locally and keeps the resulting list for
 * onPostExecute. A failed request returns false: the dialog is dismissed, a failure toast is shown
 * and the Handler gets no message. The local lookup before the request and the local insert after
 * it are outside the try, so their exceptions are not turned into false.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class InsertGroupMemberListRecordsAsyncTask extends AsyncTask<Void, Void, Boolean> {
    Context context;
    List<String> selectedPhoneNumbersInPhoneBook;
    Long groupId;
    Handler handler;
    private ProgressDialog progressDialog;
    private GroupLocationService groupLocationService = GroupLocationService.getInstance();
    ArrayList<GroupMember> groupMemberList;

    public InsertGroupMemberListRecordsAsyncTask(Context context, Long groupId, List<String> selectedPhoneNumbersInPhoneBook, Handler handler) {
        this.context = context;
        this.groupId = groupId;
        this.selectedPhoneNumbersInPhoneBook = selectedPhoneNumbersInPhoneBook;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Kept in a field so onPostExecute can dismiss it on both the success and the failure
        // path; it needs a context that can show a dialog.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.add_group_member), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
        // The server id comes from the local group row, so the group must already exist locally
        // with groupIdOnServer set before this task runs.
        LocationGroup locationGroup = groupLocationService.getGroupById(groupId);
        Gson gson = new Gson();
        // The whole list travels as one JSON array string in a single form field, for example
        // ["123","456"].
        variables.add("phoneNumberListForGroupMemberAddJson", gson.toJson(selectedPhoneNumbersInPhoneBook));
        variables.add("groupId", locationGroup.groupIdOnServer.toString());
        MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
        ResponseEntity<Map> responseEntity;
        // Holds the response body, assigned unchecked from the raw Map; it is passed unchanged to
        // the local insert below.
        Map<String, Double> mapPhoneNumberGroupMemberServerId;
        try {
            responseEntity = restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/group_location/addGroupMember"), HttpMethod.POST, restTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED), Map.class);
            mapPhoneNumberGroupMemberServerId = responseEntity.getBody();
        } catch (Exception ex) {
            Log.e("MAPYOU_ANDROID", "Error in class InsertGroupMemberListRecordsAsyncTask, method doInBackground: ", ex);
            return false;
        }

        // Reached only after a successful request; the returned list is kept in a field because
        // onPostExecute sends it to the Handler.
        groupMemberList = groupLocationService.insertGroupMembersByPhoneNumberList(mapPhoneNumberGroupMemberServerId, groupId);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // The unboxed result selects the path: true sends the member list, false only shows a
        // toast.
        if (result) {
            Toast.makeText(context, context.getString(R.string.add_group_member_successfully), Toast.LENGTH_SHORT).show();
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY_GROUP_MEMBER_LIST", groupMemberList);
            message.setData(bundle);
            handler.sendMessage(message);
        } else {
            Toast.makeText(context, context.getString(R.string.could_not_reach_server), Toast.LENGTH_SHORT).show();
        }
    }

}

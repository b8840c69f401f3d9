package com.belvebex.testsupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.belvebex.mapyou.lib.android.asynctask.CreateNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;

/**
 * Another phone with the app: a user registered on the server replacement with a push token, that
 * reads its pushes from the server's pull endpoint and sends as its app does, over HTTP.
 */
public class OtherPhone {

	public final String number;
	public final long id;
	final String token;
	/** Whether what it sends carries its location. */
	public boolean sendsLocation = true;

	public OtherPhone(String number) throws Exception {
		this.number = number;
		this.id = register(number);
		this.token = "token" + id;
		call("/webservice/xgpush/register/" + id + "/" + token, null);
	}

	/** Registers the number on the server and makes it the app's own account. */
	public static long registerAsMe(String number) throws Exception {
		long id = register(number);
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", id)
				.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", number).commit();
		return id;
	}

	static long register(String number) throws Exception {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("phoneNumber", number);
		return new JSONObject(call("/webservice/user/registerUser", form)).getLong("id");
	}

	/** Puts this phone's number in a new group of the app's, through the app's own group creation, and answers its member row. */
	public GroupMember joinMyGroup() throws Exception {
		new CreateNewGroupOnServerAsyncTask(App.context(), new Handler(Looper.getMainLooper()), Arrays.asList(number), "Default Group").execute();
		final GroupMember[] member = new GroupMember[1];
		Paused.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (member[0] = new Select().from(GroupMember.class).executeSingle()) != null;
			}
		});
		return member[0];
	}

	/** The pushes the server has queued for this phone since the last call. */
	public List<JSONObject> pushes() throws Exception {
		JSONArray contents = new JSONArray(call("/xgpush/pull/" + token, null));
		List<JSONObject> pushes = new ArrayList<JSONObject>();
		for (int i = 0; i < contents.length(); i++) {
			pushes.add(new JSONObject(contents.getString(i)));
		}
		return pushes;
	}

	/**
	 * Sends a "Message", "Photo" or "Voice" with a location to that number, through a group of this
	 * phone's own; the files go up as the app uploads them (name_large.jpg and name_small.jpg, name.3gp).
	 */
	public void send(String kind, String to, String message, File... files) throws Exception {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("groupObjectSentToServerJsonString", "{\"userIdOnServer\":" + id + ",\"phoneNumberList\":[\"" + to + "\"]}");
		JSONObject group = new JSONObject(call("/webservice/group_location/add_new_group", form));
		form.clear();
		form.add("userId", String.valueOf(id));
		form.add("groupMemberId", group.getJSONObject("groupMemberMap").keys().next());
		form.add("message", message);
		if (sendsLocation) {
			form.add("lat", "39.91");
			form.add("lng", "116.39");
			form.add("radius", "30.0");
			form.add("enumLocationType", "NETWORK");
		}
		for (File file : files) {
			form.add("uploaded", new FileSystemResource(file));
		}
		call("/webservice/messaging/send" + kind, form);
	}

	/** Posts the form when there is one, else gets; answers the body. */
	public static String call(String path, MultiValueMap<String, Object> form) {
		String url = "http://127.0.0.1:" + App.PORT + path;
		RestTemplate rest = new RestTemplate();
		rest.getMessageConverters().add(new StringHttpMessageConverter());
		rest.getMessageConverters().add(new FormHttpMessageConverter());
		return form == null ? rest.getForObject(url, String.class) : rest.postForObject(url, form, String.class);
	}
}

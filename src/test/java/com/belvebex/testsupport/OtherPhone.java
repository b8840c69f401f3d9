package com.belvebex.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Another phone with the app: a user of its own on the server replacement, registered under its number and bound
 * to a push token of its own. It makes the app's calls over HTTP and reads the pushes the server sends it.
 */
public class OtherPhone {

	public final long id;
	private final String token;

	public OtherPhone(String number) throws Exception {
		this.id = registerUser(number);
		this.token = "phone" + number;
		get("/webservice/xgpush/register/" + id + "/" + token);
	}

	/** The pushes sent to this phone since the last call, each as its key/value content. */
	public List<Map<String, String>> pushes() throws Exception {
		List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
		for (String content : new Gson().<List<String>>fromJson(get("/xgpush/pull/" + token), new TypeToken<List<String>>() {}.getType())) {
			pushes.add(new Gson().<Map<String, String>>fromJson(content, new TypeToken<Map<String, String>>() {}.getType()));
		}
		return pushes;
	}

	/** Registers a user under this number on the server; its id. */
	public static long registerUser(String number) throws Exception {
		return ((Number) map(post("/webservice/user/registerUser", "phoneNumber", number)).get("id")).longValue();
	}

	/** Makes a group of that user's on the server with these numbers; the server's answer. */
	public static String addGroup(long ownerId, String... numbers) throws Exception {
		return post("/webservice/group_location/add_new_group", "groupObjectSentToServerJsonString",
				"{\"userIdOnServer\":" + ownerId + ",\"groupName\":\"Family\",\"phoneNumberList\":[\"" + String.join("\",\"", numbers) + "\"]}");
	}

	/**
	 * Sends a "Message", "Photo" or "Voice" to that number, through a group of this phone's own, with a
	 * location when lat is given; the files go up as the app uploads them (name_large.jpg and name_small.jpg, or
	 * name.3gp).
	 */
	@SuppressWarnings("unchecked")
	public void send(String kind, String to, String message, String lat, File... files) throws Exception {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("userId", String.valueOf(id));
		form.add("groupMemberId", ((Map<String, Object>) map(addGroup(id, to)).get("groupMemberMap")).keySet().iterator().next());
		form.add("message", message);
		form.add("lat", lat == null ? "" : lat);
		form.add("lng", lat == null ? "" : "116.39");
		form.add("radius", lat == null ? "" : "30.0");
		form.add("enumLocationType", lat == null ? "" : "NETWORK");
		for (File file : files) {
			form.add("uploaded", new FileSystemResource(file));
		}
		RestTemplate rest = new RestTemplate();
		rest.getMessageConverters().add(new StringHttpMessageConverter());
		rest.getMessageConverters().add(new FormHttpMessageConverter());
		rest.postForObject("http://127.0.0.1:" + App.PORT + "/webservice/messaging/send" + kind, form, String.class);
	}

	public static String get(String path) throws Exception {
		return call(path, null);
	}

	/** A form POST of name/value pairs. */
	public static String post(String path, String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		return call(path, form.toString());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(String json) {
		return new Gson().fromJson(json, Map.class);
	}

	private static String call(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + App.PORT + path).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}

// Stand-in for the app's backend server: the "/webservice/..." calls the app makes and the pushes the
// backend sends it (queued here and fetched by the push stand-in with GET /xgpush/pull/{token}).
// All state is in memory; uploaded files go to the folder named by the system property
// "stubserver.files", or to a new temp folder. Run: java stubserver.MapyouServer <port>
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MapyouServer {

	/** The same words as the app string sms_template (src/main/res), which SmsReceiver cuts off the SMS body to leave the code. */
	static final String SMS_TEMPLATE = "Verification code:";

	/** A text message whose push content is bigger than this goes as GCM_MESSAGE_LARGE_MESSAGING (the push size limit). */
	static final int MAX_PUSH_BYTES = 3000;

	/** The two sides of one call are the two records made within this time of each other. */
	static final long CALL_PAIRING_MILLIS = 2 * 60 * 1000L;

	static final Gson GSON = new Gson();

	static class User {
		long id;
		String phoneNumber;
		boolean registered;
		String fullName;
		String mobileInfo;
		String token;
		List<String> contacts = new ArrayList<String>();
	}

	static class Group {
		long id;
		long ownerId;
		String name;
		long createdDate;
	}

	static class Member {
		long id;
		long groupId;
		long userId;
		String phoneNumber;
	}

	static class LocationRequest {
		long id;
		long groupMemberId;
		long requesterId;
		String locationType;
	}

	static class CallRecord {
		long id;
		long ownerId;
		String otherKey;
		boolean incoming;
		long createdAt;
		Double lat;
		Double lng;
		String address;
		Float radius;
	}

	/** The form field groupObjectSentToServerJsonString of add_new_group. */
	static class GroupObjectSentToServer {
		Long userIdOnServer;
		String groupName;
		List<String> phoneNumberList;
	}

	final Random random = new Random();
	long nextId = 1;
	final Map<Long, User> users = new HashMap<Long, User>();
	final Map<String, User> usersByKey = new HashMap<String, User>();
	final Map<String, String> smsCodes = new HashMap<String, String>();
	final Map<Long, Group> groups = new HashMap<Long, Group>();
	final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
	final Map<Long, LocationRequest> locationRequests = new HashMap<Long, LocationRequest>();
	final Map<Long, String> messages = new HashMap<Long, String>();
	final Map<Long, CallRecord> callRecords = new HashMap<Long, CallRecord>();
	/** Pushes waiting for each user id, handed out to whoever pulls with that user's token. */
	final Map<Long, List<String>> pushes = new HashMap<Long, List<String>>();
	File fileFolder;
	HttpServer httpServer;
	ExecutorService executor;

	public static void main(String[] args) throws IOException {
		MapyouServer server = new MapyouServer();
		server.start(Integer.parseInt(args[0]));
		System.out.println("Server stand-in listening on port " + args[0] + ", files in " + server.fileFolder);
	}

	public void start(int port) throws IOException {
		String folder = System.getProperty("stubserver.files");
		fileFolder = folder != null ? new File(folder) : Files.createTempDirectory("stubserver-files").toFile();
		fileFolder.mkdirs();
		executor = Executors.newCachedThreadPool();
		httpServer = HttpServer.create(new InetSocketAddress(port), 0);
		httpServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		httpServer.setExecutor(executor);
		httpServer.start();
	}

	public void stop() {
		httpServer.stop(0);
		executor.shutdownNow();
	}

	/** The code in the last SMS sent to this number and not yet used. */
	public synchronized String getLastSmsCode(String phoneNumber) {
		return smsCodes.get(Key(phoneNumber));
	}

	void serve(HttpExchange exchange) throws IOException {
		try {
			HttpCall call = new HttpCall(exchange);
			synchronized (this) {
				dispatch(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (exchange.getResponseCode() < 0) {
				exchange.sendResponseHeaders(500, -1);
			}
		} finally {
			exchange.close();
		}
	}

	void dispatch(HttpCall call) throws IOException {
		String route = call.route;
		if ("user/smsAuthRequest".equals(route)) {
			smsAuthRequest(call);
		} else if ("user/validateSmsAuthCode".equals(route)) {
			validateSmsAuthCode(call);
		} else if ("user/registerUser".equals(route)) {
			registerUser(call);
		} else if ("user/uploadPhoneNumberList".equals(route)) {
			uploadPhoneNumberList(call);
		} else if ("xgpush/register".equals(route)) {
			registerPushToken(call);
		} else if ("xgpush/pull".equals(route)) {
			pullPushes(call);
		} else if ("group_location/add_new_group".equals(route)) {
			addNewGroup(call);
		} else if ("group_location/addGroupMember".equals(route)) {
			addGroupMember(call);
		} else if ("group_location/deleteGroupMember".equals(route)) {
			deleteGroupMember(call);
		} else if ("group_location/deleteGroup".equals(route)) {
			deleteGroup(call);
		} else if ("group_location/updateGroupName".equals(route)) {
			updateGroupName(call);
		} else if ("group_location/update_individual_location_in_group_request".equals(route)) {
			requestMemberLocation(call);
		} else if ("group_location/uploadLocInfoForGroup".equals(route)) {
			uploadLocationInfo(call);
		} else if ("group_location/locationTimeout".equals(route)) {
			locationTimeout(call);
		} else if ("messaging/sendMessage".equals(route) || "messaging/sendGroupMessage".equals(route)) {
			sendMessage(call, "MESSAGE");
		} else if ("messaging/sendPhoto".equals(route) || "messaging/sendGroupPhoto".equals(route)) {
			sendMessage(call, "IMAGE");
		} else if ("messaging/sendVoice".equals(route) || "messaging/sendGroupVoice".equals(route)) {
			sendMessage(call, "VOICE");
		} else if ("messaging/requestFile".equals(route)) {
			requestFile(call);
		} else if ("messaging/getLargeMessage".equals(route)) {
			getLargeMessage(call);
		} else if ("user/callMakingEvent".equals(route)) {
			callMakingEvent(call);
		} else if ("call_record/updateLatLng".equals(route)) {
			updateLatLng(call);
		} else if ("call_record/getTheOtherSideCallRecord".equals(route)) {
			getTheOtherSideCallRecord(call);
		} else {
			call.replyStatus(404);
		}
	}

	// ---- users

	/** Answers 0 and sends a code by "SMS" (printed), or the account id of an already validated number. */
	void smsAuthRequest(HttpCall call) throws IOException {
		String phoneNumber = call.param("phoneNumber");
		User user = getOrCreateUser(phoneNumber);
		user.mobileInfo = call.param("mobileInfo");
		if (user.registered) {
			call.replyText(String.valueOf(user.id));
			return;
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(Key(phoneNumber), code);
		System.out.println("SMS to " + phoneNumber + ": " + SMS_TEMPLATE + " " + code);
		call.replyText("0");
	}

	/** A wrong code is answered with an empty body, which the app reads as null. */
	void validateSmsAuthCode(HttpCall call) throws IOException {
		String phoneNumber = call.arg(0);
		String code = smsCodes.get(Key(phoneNumber));
		if (code == null || !code.equals(call.arg(1).trim())) {
			call.replyStatus(200);
			return;
		}
		smsCodes.remove(Key(phoneNumber));
		User user = getOrCreateUser(phoneNumber);
		user.phoneNumber = phoneNumber;
		markRegistered(user);
		call.replyJson(WsUser(user, phoneNumber));
	}

	void registerUser(HttpCall call) throws IOException {
		String phoneNumber = call.param("phoneNumber");
		User user = getOrCreateUser(phoneNumber);
		user.phoneNumber = phoneNumber;
		user.fullName = call.param("fullName");
		user.mobileInfo = call.param("mobileInfo");
		markRegistered(user);
		call.replyJson(WsUser(user, phoneNumber));
	}

	/** Keeps the uploader's contacts and answers those of them (as uploaded) that are registered. */
	void uploadPhoneNumberList(HttpCall call) throws IOException {
		List<String> phoneNumbers = ParseList(call.param("allPhoneNumberListJsonString"), String.class);
		User owner = users.get(call.longParam("userId"));
		if (owner != null) {
			owner.contacts = phoneNumbers;
		}
		List<String> registeredPhoneNumbers = new ArrayList<String>();
		for (String phoneNumber : phoneNumbers) {
			User user = usersByKey.get(Key(phoneNumber));
			if (user != null && user.registered && user != owner) {
				registeredPhoneNumbers.add(phoneNumber);
			}
		}
		call.replyJson(registeredPhoneNumbers);
	}

	/** /xgpush/register/{userId}/{token}; an empty token unbinds the user. */
	void registerPushToken(HttpCall call) throws IOException {
		User user = users.get(Long.parseLong(call.arg(0)));
		String token = call.arg(1);
		if (user != null) {
			for (User other : users.values()) {
				if (token.equals(other.token)) {
					other.token = null;
				}
			}
			user.token = token.isEmpty() ? null : token;
		}
		call.replyText("OK");
	}

	/** /xgpush/pull/{token}: the push stand-in's poll; answers the queued contents and forgets them. */
	void pullPushes(HttpCall call) throws IOException {
		List<String> contents = new ArrayList<String>();
		for (User user : users.values()) {
			if (call.arg(0).equals(user.token) && pushes.containsKey(user.id)) {
				contents.addAll(pushes.remove(user.id));
			}
		}
		call.replyJson(contents);
	}

	void markRegistered(User user) {
		if (user.registered) {
			return;
		}
		user.registered = true;
		for (User owner : users.values()) {
			for (String contact : owner.contacts) {
				if (owner != user && Key(contact).equals(Key(user.phoneNumber))) {
					push(owner, Content("GCM_NEW_USER_REGISTRATION", "GCM_NEW_REGISTERED_USER_PHONE_NUMBER", contact));
					break;
				}
			}
		}
	}

	User getOrCreateUser(String phoneNumber) {
		User user = usersByKey.get(Key(phoneNumber));
		if (user == null) {
			user = new User();
			user.id = nextId++;
			user.phoneNumber = phoneNumber;
			users.put(user.id, user);
			usersByKey.put(Key(phoneNumber), user);
		}
		return user;
	}

	// ---- groups

	void addNewGroup(HttpCall call) throws IOException {
		GroupObjectSentToServer sent = GSON.fromJson(call.param("groupObjectSentToServerJsonString"), GroupObjectSentToServer.class);
		Group group = new Group();
		group.id = nextId++;
		group.ownerId = sent.userIdOnServer == null ? 0 : sent.userIdOnServer;
		group.name = sent.groupName;
		group.createdDate = System.currentTimeMillis();
		groups.put(group.id, group);
		User owner = users.get(group.ownerId);
		Map<Long, String> groupMemberMap = new LinkedHashMap<Long, String>();
		if (sent.phoneNumberList != null) {
			for (String phoneNumber : sent.phoneNumberList) {
				if (owner == null || !Key(phoneNumber).equals(Key(owner.phoneNumber))) {
					Member member = getOrAddMember(group, phoneNumber);
					groupMemberMap.put(member.id, member.phoneNumber);
				}
			}
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("groupIdOnServer", group.id);
		response.put("groupName", group.name);
		response.put("groupMemberMap", groupMemberMap);
		response.put("createdDate", group.createdDate);
		call.replyJson(response);
	}

	/** Answers each number as sent with its member id (a JSON number). */
	void addGroupMember(HttpCall call) throws IOException {
		Group group = groups.get(call.longParam("groupId"));
		if (group == null) {
			call.replyStatus(404);
			return;
		}
		Map<String, Long> memberIds = new LinkedHashMap<String, Long>();
		for (String phoneNumber : ParseList(call.param("phoneNumberListForGroupMemberAddJson"), String.class)) {
			memberIds.put(phoneNumber, getOrAddMember(group, phoneNumber).id);
		}
		call.replyJson(memberIds);
	}

	void deleteGroupMember(HttpCall call) throws IOException {
		for (Long memberId : ParseList(call.param("groupMemberIdListJson"), Long.class)) {
			members.remove(memberId);
		}
		call.replyText("OK");
	}

	void deleteGroup(HttpCall call) throws IOException {
		long groupId = call.longParam("groupId");
		groups.remove(groupId);
		for (Iterator<Member> i = members.values().iterator(); i.hasNext();) {
			if (i.next().groupId == groupId) {
				i.remove();
			}
		}
		call.replyText("OK");
	}

	void updateGroupName(HttpCall call) throws IOException {
		Group group = groups.get(call.longParam("groupId"));
		if (group == null) {
			call.replyStatus(404);
			return;
		}
		group.name = call.param("groupName");
		call.replyText("OK");
	}

	Member getOrAddMember(Group group, String phoneNumber) {
		User user = getOrCreateUser(phoneNumber);
		for (Member member : members.values()) {
			if (member.groupId == group.id && member.userId == user.id) {
				return member;
			}
		}
		Member member = new Member();
		member.id = nextId++;
		member.groupId = group.id;
		member.userId = user.id;
		member.phoneNumber = phoneNumber;
		members.put(member.id, member);
		return member;
	}

	// ---- location requests

	/** /update_individual_location_in_group_request/{groupMemberId}/{GPS|NETWORK}: true when the member is registered. */
	void requestMemberLocation(HttpCall call) throws IOException {
		Member member = members.get(Long.parseLong(call.arg(0)));
		if (member == null) {
			call.replyStatus(404);
			return;
		}
		User requestee = users.get(member.userId);
		if (!requestee.registered) {
			call.replyJson(false);
			return;
		}
		LocationRequest request = new LocationRequest();
		request.id = nextId++;
		request.groupMemberId = member.id;
		request.requesterId = groups.get(member.groupId).ownerId;
		request.locationType = call.arg(1);
		locationRequests.put(request.id, request);
		push(requestee, Content("GCM_REQUEST_GROUP_LOCATION_TYPE",
				"REQUESTER_PHONE_NUMBER", KnownAs(requestee, users.get(request.requesterId)),
				"GROUP_MEMBER_LOCATION_ID", request.id,
				"GROUP_LOCATION_TYPE", request.locationType));
		call.replyJson(true);
	}

	void uploadLocationInfo(HttpCall call) throws IOException {
		LocationRequest request = locationRequests.get(call.longParam("GROUP_MEMBER_LOCATION_ID"));
		if (request == null) {
			call.replyStatus(404);
			return;
		}
		push(users.get(request.requesterId), Content("GCM_RECEIVE_GROUP_LOCATION_TYPE",
				"GROUP_MEMBER_ID", request.groupMemberId,
				"UPLOAD_LOC_INFO_LAT", call.paramOrEmpty("UPLOAD_LOC_INFO_LAT"),
				"UPLOAD_LOC_INFO_LNG", call.paramOrEmpty("UPLOAD_LOC_INFO_LNG"),
				"UPLOAD_LOC_INFO_ADDRESS", call.paramOrEmpty("UPLOAD_LOC_INFO_ADDRESS"),
				"UPLOAD_LOC_INFO_RADIUS", call.paramOrEmpty("UPLOAD_LOC_INFO_RADIUS"),
				"UPLOAD_LOC_INFO_LOCATION_TYPE", request.locationType,
				"UPLOAD_LOC_INFO_RECEIVED_TIME", System.currentTimeMillis()));
		call.replyText("OK");
	}

	void locationTimeout(HttpCall call) throws IOException {
		LocationRequest request = locationRequests.get(Long.parseLong(call.arg(0)));
		if (request == null) {
			call.replyStatus(404);
			return;
		}
		push(users.get(request.requesterId), Content("GCM_GROUP_LOCATION_TIMEOUT_TYPE",
				"GROUP_MEMBER_ID", request.groupMemberId,
				"UPLOAD_LOC_INFO_LOCATION_TYPE", request.locationType));
		call.replyText("OK");
	}

	// ---- messages

	/**
	 * Text, photo or voice (kind MESSAGE, IMAGE or VOICE) to one member (groupMemberId) or to a
	 * group's members other than the sender (groupId). Files are kept under their upload names
	 * before the pushes go out; the answer lists each recipient as the client named it.
	 */
	void sendMessage(HttpCall call, String kind) throws IOException {
		User sender = users.get(call.longParam("userId"));
		if (sender == null) {
			call.replyStatus(400);
			return;
		}
		boolean toGroup = call.route.startsWith("messaging/sendGroup");
		List<Member> recipients = new ArrayList<Member>();
		if (toGroup) {
			long groupId = call.longParam("groupId");
			for (Member member : members.values()) {
				if (member.groupId == groupId && member.userId != sender.id) {
					recipients.add(member);
				}
			}
		} else if (members.containsKey(call.longParam("groupMemberId"))) {
			recipients.add(members.get(call.longParam("groupMemberId")));
		}
		String fileName = "";
		for (HttpCall.Upload upload : call.uploads) {
			OutputStream out = new FileOutputStream(new File(fileFolder, upload.fileName));
			out.write(upload.bytes);
			out.close();
			fileName = BaseFileName(upload.fileName);
		}
		long messageId = nextId++;
		String text = call.paramOrEmpty("message");
		if ("MESSAGE".equals(kind)) {
			messages.put(messageId, text);
		}
		long receivedTime = System.currentTimeMillis();

		List<Map<String, String>> responseList = new ArrayList<Map<String, String>>();
		for (Member member : recipients) {
			User recipient = users.get(member.userId);
			if (recipient.registered) {
				Map<String, String> content = Content("GCM_" + kind + "_MESSAGING",
						"MESSAGING_SENDER_PHONE_NUMBER", KnownAs(recipient, sender),
						"MESSAGING_LOC_INFO_MESSAGE", text,
						"MESSAGING_LOC_INFO_FILE_NAME", fileName,
						"MESSAGING_LOC_INFO_LAT", call.paramOrEmpty("lat"),
						"MESSAGING_LOC_INFO_LNG", call.paramOrEmpty("lng"),
						"MESSAGING_LOC_INFO_ADDRESS", call.paramOrEmpty("address"),
						"MESSAGING_LOC_INFO_RADIUS", call.paramOrEmpty("radius"),
						"MESSAGING_LOC_INFO_TYPE", call.paramOrEmpty("enumLocationType"),
						"MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE", (toGroup ? "GROUP_" : "") + kind,
						"MESSAGING_LOC_INFO_RECEIVED_TIME", receivedTime);
				if ("MESSAGE".equals(kind) && GSON.toJson(content).getBytes(HttpCall.UTF_8).length > MAX_PUSH_BYTES) {
					content.put("GCM_RECEIVED_MESSAGE_TYPE", "GCM_MESSAGE_LARGE_MESSAGING");
					content.put("MESSAGING_LOC_INFO_MESSAGE", String.valueOf(messageId));
				}
				push(recipient, content);
			}
			Map<String, String> response = new LinkedHashMap<String, String>();
			response.put("phoneNumber", member.phoneNumber);
			response.put("registeredEnum", recipient.registered ? "REGISTERED" : "UNREGISTERED");
			responseList.add(response);
		}
		call.replyJson(Collections.singletonMap("sendMessageResponseList", responseList));
	}

	/** /requestFile/{fileName}: the bytes of an uploaded file. */
	void requestFile(HttpCall call) throws IOException {
		String fileName = call.arg(0);
		File file = new File(fileFolder, fileName);
		if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..") || !file.isFile()) {
			call.replyStatus(404);
			return;
		}
		call.replyBytes(Files.readAllBytes(file.toPath()));
	}

	/** /getLargeMessage/{messageId}: the full text of a message pushed as GCM_MESSAGE_LARGE_MESSAGING. */
	void getLargeMessage(HttpCall call) throws IOException {
		String text = messages.get(Long.parseLong(call.arg(0)));
		if (text == null) {
			call.replyStatus(404);
			return;
		}
		call.replyText(text);
	}

	// ---- calls

	/** /callMakingEvent/{myUserId}/{otherPhoneNumber}/{IN|OUT}/{networkType}, sent by both phones of a call. */
	void callMakingEvent(HttpCall call) throws IOException {
		User me = users.get(Long.parseLong(call.arg(0)));
		if (me == null) {
			call.replyStatus(404);
			return;
		}
		String otherPhoneNumber = call.arg(1);
		User other = getOrCreateUser(otherPhoneNumber);
		CallRecord record = new CallRecord();
		record.id = nextId++;
		record.ownerId = me.id;
		record.otherKey = Key(otherPhoneNumber);
		record.incoming = "IN".equals(call.arg(2));
		record.createdAt = System.currentTimeMillis();
		callRecords.put(record.id, record);
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("myCallRecordId", record.id);
		response.put("theOtherSideUser", WsUser(other, otherPhoneNumber));
		response.put("markCategoryCountList", new ArrayList<Object>());
		call.replyJson(response);
	}

	void updateLatLng(HttpCall call) throws IOException {
		CallRecord record = callRecords.get(call.longParam("callRecordId"));
		if (record == null) {
			call.replyStatus(404);
			return;
		}
		record.lat = Double.valueOf(call.param("lat"));
		record.lng = Double.valueOf(call.param("lng"));
		record.address = call.param("address");
		record.radius = Float.valueOf(call.param("radius"));
		call.replyText("OK");
	}

	/** /getTheOtherSideCallRecord/{myCallRecordId}: the other phone's location for the same call, if it sent one. */
	void getTheOtherSideCallRecord(HttpCall call) throws IOException {
		CallRecord mine = callRecords.get(Long.parseLong(call.arg(0)));
		CallRecord theirs = null;
		User other = mine == null ? null : usersByKey.get(mine.otherKey);
		if (other != null) {
			String myKey = Key(users.get(mine.ownerId).phoneNumber);
			for (CallRecord record : callRecords.values()) {
				if (record.ownerId == other.id && record.otherKey.equals(myKey) && record.incoming != mine.incoming
						&& Math.abs(record.createdAt - mine.createdAt) <= CALL_PAIRING_MILLIS
						&& (theirs == null || record.createdAt >= theirs.createdAt)) {
					theirs = record;
				}
			}
		}
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		if (theirs != null && theirs.lat != null) {
			response.put("lat", theirs.lat);
			response.put("lng", theirs.lng);
			response.put("address", theirs.address);
			response.put("radius", theirs.radius);
		}
		call.replyJson(response);
	}

	// ---- helpers

	void push(User to, Map<String, String> content) {
		if (to == null) {
			return;
		}
		if (!pushes.containsKey(to.id)) {
			pushes.put(to.id, new ArrayList<String>());
		}
		pushes.get(to.id).add(GSON.toJson(content));
	}

	/** The other user's number as the viewer knows it: from the viewer's contacts or groups, else as registered. */
	String KnownAs(User viewer, User other) {
		if (other == null) {
			return "";
		}
		for (String contact : viewer.contacts) {
			if (Key(contact).equals(Key(other.phoneNumber))) {
				return contact;
			}
		}
		for (Member member : members.values()) {
			if (member.userId == other.id && groups.get(member.groupId).ownerId == viewer.id) {
				return member.phoneNumber;
			}
		}
		return other.phoneNumber;
	}

	/** A push content: its type, then key/value pairs, every value a string ("" for none). */
	static Map<String, String> Content(String type, Object... keysAndValues) {
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("GCM_RECEIVED_MESSAGE_TYPE", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			content.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? "" : String.valueOf(keysAndValues[i + 1]));
		}
		return content;
	}

	/**
	 * What the app reads into WsUser, with the other side's number as the client sent it. Both
	 * namings of the two flags are sent, so either field naming of that class gets them.
	 */
	static Map<String, Object> WsUser(User user, String phoneNumber) {
		Map<String, Object> wsUser = new LinkedHashMap<String, Object>();
		wsUser.put("id", user.id);
		wsUser.put("phoneNumber", phoneNumber);
		wsUser.put("fullName", user.fullName);
		wsUser.put("isAutoCreate", !user.registered);
		wsUser.put("autoCreate", !user.registered);
		wsUser.put("isCompany", false);
		wsUser.put("company", false);
		return wsUser;
	}

	/** A JSON array field; an absent field or JSON null gives an empty list. Null elements are dropped. */
	static <T> List<T> ParseList(String json, Class<T> elementType) {
		List<T> list = json == null ? null : GSON.<List<T>>fromJson(json, TypeToken.getParameterized(List.class, elementType).getType());
		List<T> result = new ArrayList<T>();
		if (list != null) {
			for (T element : list) {
				if (element != null) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * Numbers are compared by their digits, as the app does after removing their special
	 * characters, and by the last 11 of them, so that a country prefix such as +86 does not count.
	 */
	static String Key(String phoneNumber) {
		String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
		return digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
	}

	/** "123_large.jpg", "123_small.jpg" and "123.3gp" all give "123". */
	static String BaseFileName(String fileName) {
		for (String suffix : new String[] {"_large.jpg", "_small.jpg", ".3gp"}) {
			if (fileName.endsWith(suffix)) {
				return fileName.substring(0, fileName.length() - suffix.length());
			}
		}
		return fileName;
	}
}

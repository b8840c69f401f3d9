/*
 * Gathers the shared constants of the Android client: intent, bundle, handler and marker keys,
 * stored-preference keys with their default values, relative server endpoint paths and request
 * field names, timing and polling values, and map and image layout numbers. Most key strings are
 * equal to their own identifier. The request field names are short literals such as "lat" or
 * "phoneNumber". Besides the final values, several public static fields hold Class references and
 * LocationClient instances that start out null. Those fields are process-wide mutable state: every
 * reader sees whatever was last assigned, or null before any assignment.
 */
package com.belvebex.mapyou.lib.android.common;

import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkTypeForMapThumbnailDownload;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;
import com.belvebex.mapyou.lib.android.listener.LocationClient;

/**
 * Every member is static and is read through the class name. Because final constants of primitive
 * or String type are compile-time constants, Java copies them into the classes that use them;
 * after changing one, recompile those users as well.
 */
public class MapyouAndroidConstants {  
	
	public static final String MAPYOU_PACKAGE_NAME = "com.belvebex.mapmessaging.android";
	public static final String LAT_FROM_GROUP_LOCATION_FOR_FORGROUND = "LAT_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final String LNG_FROM_GROUP_LOCATION_FOR_FORGROUND = "LNG_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final String LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND = "LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final String GROUP_MEMBER_ID_FOR_NOTIFICATION = "GROUP_MEMBER_ID_FOR_NOTIFICATION";
	public static final String GROUP_ID_FOR_NOTIFICATION = "GROUP_ID_FOR_NOTIFICATION";
	/**
	 * 1 * 60 * 2000 = 120000; read as milliseconds, this is the two minutes the trailing note
	 * gives, although the factors are written differently from the 60 * 1000 style used elsewhere.
	 */
	public static final int TIME_WAIT_FOR_SMS_RECEIVING = 1 * 60 * 2000;// 2 minutes
	public static final String LAT_FROM_GROUP_LOCATION_NOTIFICATION = "LAT_FROM_GROUP_LOCATION_NOTIFICATION";
	public static final String LNG_FROM_GROUP_LOCATION_NOTIFICATION = "LNG_FROM_GROUP_LOCATION_NOTIFICATION";
	public static final String LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION = "LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION";
	
	/**
	 * If these strings are used as stored preference keys, changing a value orphans anything
	 * already saved under the old string.
	 */
	public static final String SHARED_PREFERRENCE_FIRST_GPS_POSITIONING = "SHARED_PREFERRENCE_FIRST_GPS_POSITIONING";
	public static final String SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO = "SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO";
	public static final String SHARED_PREFERRENCE_FIRST_GET_FRIENDS_LOCATION_INFO = "SHARED_PREFERRENCE_FIRST_GET_FRIENDS_LOCATION_INFO";
	public static final String SHARED_PREFERRENCE_MESSAGE_DRAFTS = "SHARED_PREFERRENCE_MESSAGE_DRAFTS";
	
	/**
	 * Starts as null and has no final modifier, so it stays null until some code assigns it. Any
	 * reader, such as code that builds an intent from it, has to cope with null before that
	 * assignment.
	 */
	public static Class locationMapDetailActivity = null;	
	/**
	 * Two separate process-wide LocationClient slots, both null at first; assigning one does not
	 * affect the other.
	 */
	public static LocationClient myLocationClient = null;
	public static LocationClient theOtherLocationClient = null;

	
	/**
	 * A fraction in the 0 to 1 range, not a percentage out of 100: 0.2f means one fifth of the
	 * screen height.
	 */
	public static final float DEFAULT_RINGING_SCREEN_VERTICAL_PERCENTAGE = 0.2f;
	/**
	 * Anchor pairs are {x, y} fractions of the marker icon. {0.5f, 0.9f} centres the icon
	 * horizontally and puts the anchor 90% of the way down, near the bottom tip, whereas the
	 * centre anchor below uses the icon's midpoint.
	 */
	public static final float[] MAP_MARKER_ANCHOR = {0.5f,0.9f};
	public static final float[] MAP_MARKER_CENTER_ANCHOR = {0.5f,0.5f};
	public static final String GET_MY_LOCATION_DATA = "GET_MY_LOCATION_DATA";
	public static final String KEY_FROM_GROUP_LOCATION_ACTIVITY = "KEY_FROM_GROUP_LOCATION_ACTIVITY";
	public static final String FROM_MY_LOCATION_ACTIVITY = "FROM_MY_LOCATION_ACTIVITY";
	
	/** Broadcast Receiver **/
	public static final String MAPYOU_BROADCAST_RECEIVER_INTENT = "MAPYOU_BROADCAST_RECEIVER_INTENT";
	/**
	 * Holds the name of the extra that carries the broadcast type, while the intent action string
	 * is in the line above.
	 */
	public static final String KEY_TYPE_BROADCAST_RECEIVER = "KEY_TYPE_BROADCAST_RECEIVER";
	public static final String KEY_SMS_RECEIVED = "KEY_SMS_RECEIVED";
	
	public static final String KEY_POLLING_TIMES = "KEY_POLLING_TIMES";
	
	/**
	 * A plain int threshold. The code shown gives it no unit.
	 */
	public static final int SMALL_SCREEN_WIDTH = 350;
	/**
	 * Together with the timing values below, this sets how location fixes are waited for.
	 */
	public static final int NUMBER_OF_CHECKING_LOCATION = 1;
	/**
	 * 60 * 1000 = 60000; as milliseconds this is one minute. Polled every
	 * LOCATION_TIMEOUT_CHECK_INTERVAL of 2 * 1000 = 2000, this allows at most 60000 / 2000 = 30
	 * checks before the timeout is reached.
	 */
	public static final long GET_LOCATION_TIMEOUT = 60 * 1000;
	public static final long LOCATION_TIMEOUT_CHECK_INTERVAL = 2 * 1000;
	/**
	 * 5 * 1000 = 5000, a pause between attempts to connect.
	 */
	public static final long SLEEP_TIME_FOR_ANOTHER_TRY_CONNECT_INTERNET = 5 * 1000;
	/**
	 * 30 * 1000 = 30000, so as milliseconds this is a 30 second refresh on that page.
	 */
	public static final long CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE = 30 * 1000;
	/**
	 * 180000 = 3 * 60 * 1000, written as a literal unlike its neighbours; as milliseconds this is
	 * three minutes.
	 */
	public static final int TIME_TO_REFRESH_GROUP_LOCATION_ACTIVITY = 180000;

	
	/**
	 * The read timeouts differ by a factor of ten, 5000 against 50000. They are declared as int
	 * rather than long, unlike the location timings above.
	 */
	public static final int SHORT_TIME_OUT_FOR_SERVER_READ_DATA = 5000;
	public static final int LONG_TIME_OUT_FOR_SERVER_READ_DATA = 50000;
	public static final int TIME_OUT_FOR_SERVER_CONNECTION = 50000;

	/**
	 * This base ends in "?", so the first query parameter added to it must not begin with "&".
	 */
	public static final String BAIDU_STATIC_MAP_URI = "http://api.map.baidu.com/staticimage?";
	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
	/**
	 * Built at compile time by concatenation and ending with the key parameter, so any further
	 * parameters appended to it must begin with "&".
	 */
	public static final String GOOGLE_STATIC_MAP_URL = "http://maps.googleapis.com/maps/api/staticmap?maptype=roadmap&sensor=true&key=" + GOOGLE_API_KEY;
	/**
	 * A width adjustment for the static map image. Its sign and unit are not fixed here.
	 */
	public static final int ADJUST_WIDTH_FOR_STATIC_MAP = 20;
	/**
	 * An int request code. It only has to differ from any other request code that the same screen
	 * compares against in its result callback.
	 */
	public static final int CAMERA_REQUEST = 1888; 
    public static final String FILE_NAME_FOR_MAP = "FILE_NAME_FOR_MAP";
    public static final String IMAGE_FILE_PREFIX = "cooldian_";
    public static final String KEY_CAMERA_PHOTO_ABSOLUTE_PATH = "KEY_CAMERA_PHOTO_ABSOLUTE_PATH";
    public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
    public static final String KEY_CONTACT_NAME = "KEY_CONTACT_NAME";
    public static final String KEY_IS_REMOTE_USER_CHANGED = "KEY_IS_REMOTE_USER_CHANGED";
    public static final String KEY_PHOTO_THUMBNAIL_BITMAP = "KEY_PHOTO_THUMBNAIL_BITMAP";
    public static final String KEY_STATIC_MAP_IMAGE_BITMAP = "KEY_STATIC_MAP_IMAGE_BITMAP";
    public static final String KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF = "KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF";
    public static final String KEY_THE_OTHER_SIDE_USER = "KEY_THE_OTHER_SIDE_USER";
    public static final String KEY_THE_OTHER_SIDE_LAT = "KEY_THE_OTHER_SIDE_LAT";
    public static final String KEY_THE_OTHER_SIDE_LNG = "KEY_THE_OTHER_SIDE_LNG";
    public static final String KEY_THE_OTHER_USER_CONTACT_NAME = "KEY_THE_OTHER_USER_CONTACT_NAME";
    public static final String KEY_THE_OTHER_USER_PHONE_NUMBER_IN_PHONE_BOOK = "KEY_THE_OTHER_USER_PHONE_NUMBER_IN_PHONE_BOOK";
    public static final String KEY_WS_THE_OTHER_SIDE_USER = "KEY_WS_THE_OTHER_SIDE_USER";
    public static final String KEY_WS_MY_CALL_RECORD_ID = "KEY_WS_MY_CALL_RECORD_ID";
    public static final String KEY_CALL_RECORD = "KEY_CALL_RECORD";
    public static final String KEY_CALL_RECORD_ID = "KEY_CALL_RECORD_ID";
    /**
     * The default zoom of 15 lies below the maximum of 19 declared next.
     */
    public static final int MAP_ZOOM_LEVEL = 15;
    public static final int MAP_MAX_ZOOM_LEVEL = 19;   
    public static final String COOL_DIAN_SHARED_PREFERRENCES = "COOL_DIAN_SHARED_PREFERRENCES";
    public static final String SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR = "SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR";
    public static final String SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY = "SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY";
    public static final String SHARED_PREFERRENCE_USER_PHONE_NUMBER = "SHARED_PREFERRENCE_USER_PHONE_NUMBER";
    /**
     * Declared as a boxed Boolean. It reads as false and unboxes without error because it is never
     * null.
     */
    public static final Boolean DEFAULT_DEBUG_ENABLED = false;
    
    /**
     * Both prefixes end in an underscore. Appending a call record id gives, for example, the
     * prefix followed by "42", and the large and small images for one record differ only in the
     * prefix.
     */
    public static final String STATIC_MAP_LARGE_IMAGE_FILE_NAME_PREFIX = "cooldian_static_map_large_call_record_id_";
    public static final String STATIC_MAP_SMALL_IMAGE_FILE_NAME_PREFIX = "cooldian_static_map_small_call_record_id_";
    
    
	/**
	 * These two preference keys hold separate vertical values for incoming and outgoing calls.
	 * DEFAULT_RINGING_SCREEN_VERTICAL_PERCENTAGE is the obvious fallback when nothing is stored.
	 */
	public static final String SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL = "SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL";
	public static final String SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL = "SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL";
    /** webservice URL  **/
    public static final String SERVER_WS_URL = "/webservice";
    /**
     * This is the only relative path here outside "/webservice". The endpoint paths below spell
     * the prefix out literally rather than building it from SERVER_WS_URL.
     */
    public static final String SERVER_IMAGE_URL = "/images";
    /**
     * All the endpoint paths from here to DELETE_GROUP_MEMBER are relative and begin with "/", so
     * a host and scheme have to be added before use.
     */
    public static final String REGISTER_USER_URL = "/webservice/user/registerUser";
    public static final String CALL_MAKING_EVENT_URL = "/webservice/user/callMakingEvent";
    public static final String UPLOAD_PHONE_NUMBER_LIST = "/webservice/user/uploadPhoneNumberList";
    public static final String UPDATE_LAT_LNG_URL = "/webservice/call_record/updateLatLng";
    public static final String GET_THE_OTHER_SIDE_CALL_RECORD = "/webservice/call_record/getTheOtherSideCallRecord";
    public static final String SENDING_MESSAGE = "/webservice/messaging/sendMessage";
    public static final String SENDING_PHOTO = "/webservice/messaging/sendPhoto";
    public static final String REQUEST_FILE = "/webservice/messaging/requestFile";
    public static final String GET_LARGE_MESSAGE = "/webservice/messaging/getLargeMessage";
    public static final String SENDING_VOICE = "/webservice/messaging/sendVoice";
    /**
     * The group_location paths mix snake_case and camelCase segments, for example add_new_group
     * beside deleteGroup. Each string has to be kept exactly as written.
     */
    public static final String ADD_NEW_LOCATION_GROUP = "/webservice/group_location/add_new_group";
    public static final String DELETE_GROUP = "/webservice/group_location/deleteGroup";
    public static final String SENDING_GROUP_MESSAGE = "/webservice/messaging/sendGroupMessage";
    public static final String SENDING_GROUP_PHOTO = "/webservice/messaging/sendGroupPhoto";
    public static final String SENDING_GROUP_VOICE = "/webservice/messaging/sendGroupVoice";
    public static final String UPLOAD_LOCATION_INFO_FOR_GROUP_URL = "/webservice/group_location/uploadLocInfoForGroup";
    public static final String UPDATE_GROUP_LOCATION_REQUEST = "/webservice/group_location/update_location_group_request";
    public static final String UPDATE_INDIVIDUAL_LOCATION_IN_GROUP_REQUEST = "/webservice/group_location/update_individual_location_in_group_request";
    public static final String UPDATE_GROUP_NAME = "/webservice/group_location/updateGroupName";
    public static final String ADD_GROUP_MEMBER = "/webservice/group_location/addGroupMember";
    public static final String GROUP_LOCATION_TIME_OUT = "/webservice/group_location/locationTimeout";
    public static final String DELETE_GROUP_MEMBER = "/webservice/group_location/deleteGroupMember";
  
    
    
    /**
     * This push registration path also sits under the "/webservice" prefix.
     */
    public static final String XG_SERVER_PUSH_REGISTRATION_URL = "/webservice/xgpush/register";
    
    public static final int MEMBER_WITHOUT_LOCATION_PHOTO_ICON_BORDER_SIZE = 7;
	/****************************************************************/
	/******************** Register Constant Fields*****************/
	/****************************************************************/
    public static final String REGISTER_FULL_NAME_FIELD_NAME      = "fullName";
    public static final String REGISTER_PHONE_NUMBER_FIELD_NAME   = "phoneNumber";
    /**
     * This endpoint path sits among the register field names rather than with the other paths
     * above.
     */
    public static final String SMS_AUTH_REQUEST_URL = "/webservice/user/smsAuthRequest";
	/****************************************************************/
	/******************Location Constant Fields*******************/
	/****************************************************************/
    public static final String UPDATE_LAT_LNG_CALL_RECORD_ID = "callRecordId";
    public static final String UPDATE_LAT_LNG_LAT = "lat";
    public static final String UPDATE_LAT_LNG_LNG = "lng";
    public static final String UPDATE_LAT_LNG_RADIUS = "radius";
    public static final String UPDATE_LAT_LNG_ADDRESS = "address";
    public static final String SENDING_MESSAGE_USER_ID = "userId";
    public static final String SENDING_MESSAGE_LAT = "lat";
    public static final String SENDING_MESSAGE_LNG = "lng";
    public static final String SENDING_MESSAGE_RADIUS = "radius";
    public static final String SENDING_MESSAGE_MESSAGE_CONTENT = "message";
    public static final String SENDING_MESSAGE_ENUM_LOCATION_TYPE = "enumLocationType";
    public static final String SENDING_MESSAGE_ADDRESS = "address";
    /**
     * The large and small image fields have distinct names, so both files can travel in one
     * request.
     */
    public static final String SENDING_MESSAGE_IMAGE_FILE_NAME_LARGE = "uploadedImageLarge";
    public static final String SENDING_MESSAGE_IMAGE_FILE_NAME_SMALL = "uploadedImageSmall";
    public static final String SENDING_MESSAGE_VOICE = "uploadedVoice";
    public static final String SENDING_MESSAGE_GROUP_MEMBER_ID = "groupMemberId";
    public static final String SENDING_MESSAGE_GROUP_ID = "groupId";
    /**
     * The UPLOAD_LOC_INFO_* values follow the uppercase self-named style rather than the short
     * literal style of the field names above them.
     */
    public static final String UPLOAD_LOC_INFO_LAT = "UPLOAD_LOC_INFO_LAT";
    public static final String UPLOAD_LOC_INFO_LNG = "UPLOAD_LOC_INFO_LNG";
    public static final String UPLOAD_LOC_INFO_RADIUS = "UPLOAD_LOC_INFO_RADIUS";
    public static final String UPLOAD_LOC_INFO_ADDRESS = "UPLOAD_LOC_INFO_ADDRESS";
    public static final String UPLOAD_LOC_INFO_LOCATION_TYPE = "UPLOAD_LOC_INFO_LOCATION_TYPE";
    public static final String UPLOAD_LOC_INFO_RECEIVED_TIME = "UPLOAD_LOC_INFO_RECEIVED_TIME";
    
    /****************************************************************/
	/******************call making broadcast Receivier************/
	/****************************************************************/
    public static final String CALL_STATUS_KEY = "CALL_STATUS_KEY";
    public static final String INCOMING_FLAG_KEY = "INCOMING_FLAG_KEY";
    
	/**
	 * A literal run of six commas and five periods. If it is passed to String.split, which takes a
	 * regular expression, each period matches any character. String.indexOf, contains and replace
	 * match it literally.
	 */
	public static final String MOBILE_INFO_DELIMITER = ",,,,,,.....";
	
	public static final String MOBILE_INFO = "mobileInfo";
		
	/****************************************************************/
	/******************* special Phone Number **********************/
	/****************************************************************/
	public static final String MYSELF_PHONE_NUMBER_INDICATOR = "000000000";
	
    /**
     * Two separate integer ratios, 7 for the stored small photo and 5 for display, so the two
     * outputs are sized differently.
     */
    public static final int RESIZE_PHOTO_TO_SMALL_RATIO = 7;
    public static final int RESIZE_PHOTO_TO_SMALL_RATIO_FOR_DISPLAY = 5;
    
    /**
     * Each suffix begins with a dot, so a file name is formed by plain concatenation, for example
     * a prefix, a timestamp and ".jpg".
     */
    public static final String JPG_FILE_SUFFIX = ".jpg";
    public static final String THREEGP_SUFFIX = ".3gp";
    /**
     * 2000 bytes, slightly below 2 KiB, which is 2048 bytes.
     */
    public static final long MINIMUM_THUMBNAIL_FILE_SIZE = 2000;//2K
    
    /**
     * An int upper bound of 1000 entries.
     */
    public static final int MAX_NUMBER_OF_CALL_HISTORIES = 1000;
    public static final String KEY_INDICATOR_FROM_PHONE_BOOK_LIST = "KEY_INDICATOR_FROM_PHONE_BOOK_LIST";
    public static final String LOG_MAPYOU_ANDROID_TAG = "MAPYOU_ANDROID";
    public static final double LOCATION_GROUP_TOGETHER_DISTANCE_THRESHOLD = 100;
    public static final String KEY_TRUST_LIST_STRING = "KEY_TRUST_LIST_STRING";
    public static final String MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING = "MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING";
    public static final String MY_OWN_IMAGE_FILE_NAME = "cooldian_my_own_image.jpg";
    public static final String GROUP_MEMBER_PHONE_NUMBER = "GROUP_MEMBER_PHONE_NUMBER";
    public static final String GROUP_MEMBER_LOCATION_ID = "GROUP_MEMBER_LOCATION_ID";
    public static final String LOCATION_TYPE_FOR_MAP = "LOCATION_TYPE_FOR_MAP";
    
    public static final String MESSAGE_TYPE_FOR_MAP = "MESSAGE_TYPE_FOR_MAP";
    
    public static final String GROUP_LOCATION_TYPE = "GROUP_LOCATION_TYPE";
    
    public static final String INTENT_KEY_PHONE_NUMBER = "INTENT_KEY_PHONE_NUMBER";
    public static final String INTENT_KEY_CONTACT_NAME = "INTENT_KEY_CONTACT_NAME";
    public static final String INTENT_KEY_GROUP_MEMBER_ID = "INTENT_KEY_GROUP_MEMBER_ID";
    public static final String INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL = "INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL";
    /**
     * Unlike the keys around it, this is a display name and not a lookup key.
     */
    public static final String DEFAULT_GROUP_NAME = "Default Group";
    
    public static final String SELECTED_GROUP_ID = "SELECTED_GROUP_ID";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_MEMBER_ID = "GROUP_MEMBER_ID";
    /**
     * Used as a suffix, so a base name "x" becomes "x_small" or "x_large".
     */
    public static final String PHOTO_FILE_SMALL = "_small";
    public static final String PHOTO_FILE_LARGE = "_large";
    /**
     * A SimpleDateFormat pattern: MM is the month and mm the minute, and HH is the 24-hour hour.
     * Every output has 15 characters, eight digits, an underscore and six digits, and sorts
     * chronologically as plain text.
     */
    public static final String TIME_STAMP_FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";
    /**
     * 5 * 60 * 1000 = 300000, declared as long.
     */
    public final static long GROUP_INTERVAL_BETWEEN_CALL_HISTORY = 5 * 60 * 1000;// 5 minutes
    
    /**
     * This is the only endpoint built from SERVER_WS_URL. It resolves at compile time to
     * "/webservice/user/validateSmsAuthCode", so changing SERVER_WS_URL moves it and no other
     * path.
     */
    public static final String SMS_AUTH_CODE_URL = SERVER_WS_URL + "/user/validateSmsAuthCode";
    public static final String KEY_INDICATOR_IS_GROUP_MESSAGING = "KEY_INDICATOR_IS_GROUP_MESSAGING";
    public static final String KEY_PHOTO_FILE_NAME = "KEY_INDICATOR_IS_GROUP_MESSAGING";
    public static final String CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY = "CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY";
    public static final String SHARED_PREFERRENCE_LOCATION_VISIBILITY_MAP_CALL = "SHARED_PREFERRENCE_LOCATION_VISIBILITY_MAP_CALL";
    public static final String SHARED_PREFERRENCE_SHOW_ADDRESS_AS = "SHARED_PREFERRENCE_SHOW_ADDRESS_AS";
    public static final String SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION = "SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION";
    public static final String SHARED_PREFERRENCE_NETWORK_TYPE = "SHARED_PREFERRENCE_NETWORK_TYPE";
    public static final String SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE = "SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE";
    public static final String SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP = "SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP";
    public static final String SHARED_PREFERRENCE_DEBUG_ENABLED = "SHARED_PREFERRENCE_DEBUG_ENABLED";
    
    public static final String KEY_LOCATION_TIME_OUT_INDICATOR = "KEY_LOCATION_TIME_OUT_INDICATOR";
    public static final String KEY_NO_GROUP_INDICATOR = "KEY_NO_GROUP_INDICATOR";
    public static final String KEY_NEW_GROUP_MEMBER_INDICATOR = "KEY_NEW_GROUP_MEMBER_INDICATOR";
    
    public static final String KEY_GROUP_MEMBER_LIST = "KEY_GROUP_MEMBER_LIST";
    public static final String KEY_GROUP_NAME = "KEY_GROUP_NAME";
    public static final String KEY_VIEW_ID_IN_GROUP_MEMBER_LIST = "KEY_VIEW_ID_IN_GROUP_MEMBER_LIST";
    
    
    /**
     * Default enum values for the preference keys above. When you add a preference, declaring its
     * default next to these keeps the pairing visible.
     */
    public static final EnumLocationVisibility DEFAULT_VALUE_LOCATION_VISIBILITY = EnumLocationVisibility.PHONE_BOOK;
    public static final EnumShowAddressAs DEFAULT_VALUE_SHOW_ADDRESS_AS = EnumShowAddressAs.MAP_AND_TEXT;
    public static final EnumNetworkTypeForMapThumbnailDownload DEFAULT_VALUE_NETWORK_TYPE = EnumNetworkTypeForMapThumbnailDownload.WIFI_AND_3G;
    public static final EnumYesNo DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE = EnumYesNo.YES;
    public static final EnumYesNo DEFAULT_VALUE_GET_MY_LOCATION_WHEN_STARTUP_INDICATOR = EnumYesNo.NO;
    public static final int MIN_DIST_DISP_CONTACT_NAME = 50;
    public static final double MIN_DIST_DIS_VALUE = 20;
    /**
     * Written as 3.0/17.0 so that floating-point division is used. In int arithmetic 3/17 would be
     * 0. The value is about 0.176, so a 1700 pixel height gives 300 pixels.
     */
    public static final double STATIC_MAP_PORTION_OF_HEIGHT = 3.0/17.0;
    /**
     * An int distance of 500. The name gives it as metres.
     */
    public static final int METERS_BETW_CUR_LOC_AND_DIST_NUMBER = 500;
    public static final int SCREEN_PHOTO_THUMBNAIL_SIZE = 200;

    public static final String REGISTERED_PHONE_NUMBER_SET_ON_SERVER = "REGISTERED_PHONE_NUMBER_SET_ON_SERVER";
    public static final String IS_PHONE_NUMBER_REGISTERED_ON_SERVER_INDICATOR = "IS_PHONE_NUMBER_REGISTERED_ON_SERVER_INDICATOR";

    public static final String ACCESS_GUIDE_1_GUID_2 = "ACCESS_GUIDE_1_GUID_2";
    public static final String IS_SHORTCUT_ICON_CREATED = "IS_SHORTCUT_ICON_CREATED";

    public static final String XG_PUSH_SERVICE_TOKEN = "XG_PUSH_SERVICE_TOKEN";
    
    public static final String KEY_GROUP_MEMBER_LOCATION = "KEY_GROUP_MEMBER_LOCATION";
    public static final String KEY_GROUP_MEMBER_LOCATION_IN_MARKER = "KEY_GROUP_MEMBER_LOCATION_IN_MARKER";
    public static final String KEY_GROUP_MEMBER_ID_IN_MARKER = "KEY_GROUP_MEMBER_ID_IN_MARKER";
    public static final String KEY_CONTACT_NAME_IN_MARKER = "KEY_CONTACT_NAME_IN_MARKER";
    public static final String KEY_PHONE_NUMBER_IN_MARKER = "KEY_PHONE_NUMBER_IN_MARKER";
    public static final String KEY_RADIUS_IN_MARKER = "KEY_RADIUS_IN_MARKER";
    public static final String KEY_USER_ID_IN_MARKER = "KEY_USER_ID_IN_MARKER";
    public static final String KEY_MARKER_IN_BUNCH = "KEY_MARKER_IN_BUNCH";
    public static final String KEY_INFO_GROUP_MEMBER_ID = "KEY_INFO_GROUP_MEMBER_ID";
    public static final String KEY_INFO_WINDOW_USER_ID = "KEY_INFO_WINDOW_USER_ID";
    public static final String KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER = "KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER";

    
    public static final String INTENT_FINISH_RECEIVE_GROUP_LOCATION = "INTENT_FILTER_FINISH_MESSAGE_RECEIVER";
    public static final String HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE = "HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE";
    public static final String HANDLER_KEY_CALL_RECORD = "HANDLER_KEY_CALL_RECORD";
    public static final String HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP = "HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP";
    public static final String HANDLER_KEY_BITMAP_PHOTO_PREVIEW = "HANDLER_KEY_BITMAP_PHOTO_PREVIEW";
    public static final String KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY = "KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY";
    public static final String KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY = "KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY";
    public static final String KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY = "KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY";
    
    public static final String INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY = "INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY";
    /**
     * "_id" is the column name Android's CursorAdapter requires in any cursor it binds.
     */
    public static final String PRIMARY_ID = "_id";

    public static final String KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER = "KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER";
    public static final String KEY_INDICATOR_FROM_GET_LOCATION_PLUGIN = "KEY_INDICATOR_FROM_GET_LOCATION_PLUGIN";
    public static final String KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED =  "KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED";
    public static final String GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY = "GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY";
    
    
    public static final String GO_BACK_FROM_INTERNAL_PAGE = "GO_BACK_FROM_INTERNAL_PAGE";
    public static final String MESSAGING_SENDER_PHONE_NUMBER = "MESSAGING_SENDER_PHONE_NUMBER";
    public static final String MESSAGING_LOC_INFO_TYPE = "MESSAGING_LOC_INFO_TYPE";
    public static final String MESSAGING_LOC_INFO_LAT = "MESSAGING_LOC_INFO_LAT";
    public static final String MESSAGING_LOC_INFO_LNG = "MESSAGING_LOC_INFO_LNG";
    public static final String MESSAGING_LOC_INFO_RADIUS = "MESSAGING_LOC_INFO_RADIUS";
    public static final String MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE = "MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE";
    public static final String MESSAGING_LOC_INFO_ADDRESS = "MESSAGING_LOC_INFO_ADDRESS";
    public static final String MESSAGING_LOC_INFO_MESSAGE = "MESSAGING_LOC_INFO_MESSAGE";
    public static final String MESSAGING_LOC_INFO_RECEIVED_TIME = "MESSAGING_LOC_INFO_RECEIVED_TIME";
    public static final String MESSAGING_LOC_INFO_FILE_NAME = "MESSAGING_LOC_INFO_FILE_NAME";
    public static final String RINGING_PHONE_NUMBER_KEY = "RINGING_PHONE_NUMBER_KEY";        
    /* callMonitor related */
    public static Class callMonitorSystemService = null;
    public static Class profileDetailFragment = null;
    
    /**
     * The GCM_* values are distinct strings. A receiver that branches on a message type can
     * therefore tell each of them apart by exact string comparison.
     */
    public static final String GCM_GROUP_LOCATION_TIMEOUT_TYPE = "GCM_GROUP_LOCATION_TIMEOUT_TYPE";
    public static final String GCM_GROUP_LOCATION_TIMEOUT_INDICATOR = "GCM_GROUP_LOCATION_TIMEOUT_INDICATOR";
    public static final String FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY = "FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY";
    public static final String GCM_RECEIVED_MESSAGE_TYPE = "GCM_RECEIVED_MESSAGE_TYPE";
    public static final String GCM_NEW_USER_REGISTRATION = "GCM_NEW_USER_REGISTRATION";
    public static final String GCM_NEW_REGISTERED_USER_PHONE_NUMBER = "GCM_NEW_REGISTERED_USER_PHONE_NUMBER";
    public static final String GCM_RECEIVE_GROUP_LOCATION_TYPE = "GCM_RECEIVE_GROUP_LOCATION_TYPE";
    public static final String GCM_REQUEST_GROUP_LOCATION_TYPE = "GCM_REQUEST_GROUP_LOCATION_TYPE";
    public static final String GCM_MESSAGE_MESSAGING = "GCM_MESSAGE_MESSAGING";
    public static final String GCM_MESSAGE_LARGE_MESSAGING = "GCM_MESSAGE_LARGE_MESSAGING";
    public static final String GCM_IMAGE_MESSAGING = "GCM_IMAGE_MESSAGING";
    public static final String GCM_VOICE_MESSAGING = "GCM_VOICE_MESSAGING";
    public static final String INDIVIDUAL_LOCATION_TYPE_KEY = "INDIVIDUAL_LOCATION_TYPE_KEY";
    public static final String INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY = "INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY";
    public static final String INTENT_FILTER_FINISH_MESSAGE_RECEIVER = "INTENT_FILTER_FINISH_MESSAGE_RECEIVER";
    public static final String GET_FRIENDS_LOCATION_PLUGIN_REQUESTER_PHONE_NUMBER = "GET_FRIENDS_LOCATION_PLUGIN_REQUESTER_PHONE_NUMBER";
    public static final String GET_FRIENDS_LOCATION_PLUGIN_ENUM_LOCATION_TYPE = "GET_FRIENDS_LOCATION_PLUGIN_ENUM_LOCATION_TYPE";
    /**
     * A primitive false that serves as the starting state of this plugin.
     */
    public static final boolean GET_FRIENDS_LOCATION_PLUGIN_INITIAL = false;
    public static final String GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY = "GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY";
    public static final String GET_FRIENDS_LOCATION_PLUGIN_GROUPMEMBER_LOCATION_ID = "GET_FRIENDS_LOCATION_PLUGIN_GROUPMEMBER_LOCATION_ID";
    public static final String REQUESTER_PHONE_NUMBER = "REQUESTER_PHONE_NUMBER";
    public static Class baidumapOfflineDownloadActivity = null;
    public static final boolean CALL_LOCATION_SHARING_PLUGIN_INITIAL = false;
    
    /**
     * Three sleep steps each, in seconds: 12 + 10 + 10 = 32 for calls out and 5 + 10 + 10 = 25 for
     * calls in. Any index taken from a poll count, such as the value stored under
     * KEY_POLLING_TIMES, must stay within 0 to 2.
     */
    public static final int[] POLL_SLEEP_SECONDS_CALL_OUT = new int[]{ 12,  10, 10};
    public static final int[] POLL_SLEEP_SECONDS_CALL_IN = new int[]{ 5,  10, 10};

    /**
     * These start as null. Code that uses them to build an intent needs each one assigned first,
     * otherwise it is working with null.
     */
    public static Class mapActivity = null;
    public static Class groupLocationActivity = null;
    public static Class myLocationMapActivity = null;
    public static Class callHistoryListActivity = null;
    public static Class callHistoryListFragment = null;
    public static Class registerStep1Activity = null;
    
    public static final String GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED = "GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED";
    public static final String FROM_MESSAGE_HISTORY_LIST_ACTIVITY = "FROM_MESSAGE_HISTORY_LIST_ACTIVITY";
    
    /**
     * Declared as boxed Integer values. They unbox to 50 and 400 in arithmetic and never throw,
     * since they are never null.
     */
    public static final Integer NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET = 50;
    /**
     * 400; read as milliseconds, this is a minimum display time for loading.
     */
    public static final Integer LOADING_MIN_TIME_MILLIS = 400;
    
    
}

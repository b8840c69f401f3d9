package com.belvebex.mapyou.lib.android.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.EnumAlign;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.Time;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.tencent.android.tpush.XGPushManager;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Static helpers shared by the whole app: server address, network state, phone numbers, the one
 * app media folder, bitmaps, dialogs, dates, system services and addresses.
 */
public final class MapyouAndroidCommonUtils {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final String NOTIFICATION_CHANNEL_ID = "mapyou_messages";

	/** Colours of the round initial avatars, picked by the phone number. */
	private static final String[] AVATAR_COLORS = {"#E57373", "#F06292", "#BA68C8", "#7986CB",
			"#4FC3F7", "#4DB6AC", "#81C784", "#FFB74D", "#A1887F", "#90A4AE"};

	/** The process-wide wake lock taken when a push arrives and released by the component that ends the work. */
	private static PowerManager.WakeLock wakeLock;

	private static final Random RANDOM = new Random();

	private MapyouAndroidCommonUtils() {
	}

	/* ******************** Server / network / configuration ******************** */

	/**
	 * The server's base address (manifest meta-data server_url) followed by the given path.
	 */
	public static String GetFullURL(Context context, String path) {
		return GetMetaValue(context, "server_url") + path;
	}

	/**
	 * The application's manifest meta-data value of that name as text, or "" when it is missing.
	 */
	public static String GetMetaValue(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? "" : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean IsWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.isConnected();
	}

	/**
	 * True when any network is connected or connecting.
	 */
	public static boolean IsOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
		return activeInfo != null && activeInfo.isConnectedOrConnecting();
	}

	public static boolean IsNetworkAvailable(Context context) {
		return IsOnline(context);
	}

	/**
	 * Manufacturer, model, Android release and network operator, joined with MOBILE_INFO_DELIMITER.
	 */
	public static String GetMobileInfo(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
		String delimiter = MapyouAndroidConstants.MOBILE_INFO_DELIMITER;
		return Build.MANUFACTURER + delimiter + Build.MODEL + delimiter + Build.VERSION.RELEASE + delimiter + operator;
	}

	/**
	 * Registers with the push service; the token arrives in XGPushMessageReceiver.onRegisterResult.
	 */
	public static void RegisterXGPush(Context context) {
		XGPushManager.registerPush(context.getApplicationContext());
	}

	/* ******************** Phone numbers ******************** */

	/**
	 * The stored and compared form of a number: without spaces, '-', '(' and ')'. Null stays null.
	 */
	public static String RemoveSpecialCharactersForPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return null;
		}
		return phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
	}

	/**
	 * A self-contained where clause: the column, without the characters that
	 * RemoveSpecialCharactersForPhoneNumber drops, equals the quoted number.
	 */
	public static String GeneratePhoneNumberWhereClauseForDB(String normalizedPhoneNumber, String columnName) {
		String column = GetReplacedStringForSqlite(columnName, " ", "");
		column = GetReplacedStringForSqlite(column, "-", "");
		column = GetReplacedStringForSqlite(column, "(", "");
		column = GetReplacedStringForSqlite(column, ")", "");
		if (normalizedPhoneNumber == null) {
			return column + " IS NULL";
		}
		return column + " = " + DatabaseUtils.sqlEscapeString(normalizedPhoneNumber);
	}

	/**
	 * The SQLite expression replace(expression,'from','to').
	 */
	public static String GetReplacedStringForSqlite(String columnOrSqlExpression, String from, String to) {
		return "replace(" + columnOrSqlExpression + "," + DatabaseUtils.sqlEscapeString(from) + ","
				+ DatabaseUtils.sqlEscapeString(to) + ")";
	}

	public static boolean IsPhoneNumberEqual(String a, String b) {
		String normalizedA = RemoveSpecialCharactersForPhoneNumber(a);
		String normalizedB = RemoveSpecialCharactersForPhoneNumber(b);
		return normalizedA != null && normalizedA.equals(normalizedB);
	}

	public static boolean IsPhoneNumberRegisteredOnServer(String phoneNumber, Set<String> registeredPhoneNumbers) {
		if (phoneNumber == null || registeredPhoneNumbers == null) {
			return false;
		}
		return registeredPhoneNumbers.contains(RemoveSpecialCharactersForPhoneNumber(phoneNumber));
	}

	/**
	 * True for a withheld or unknown caller: no number, the call log's negative placeholders, or
	 * a text without any digit such as "unknown" or "private".
	 */
	public static boolean IsPhoneNumberUnknown(String phoneNumber) {
		String number = RemoveSpecialCharactersForPhoneNumber(phoneNumber);
		return number == null || number.length() == 0 || phoneNumber.trim().startsWith("-") || !number.matches(".*[0-9].*");
	}

	/**
	 * The device's own number in the stored form, or null when the phone does not tell it.
	 */
	public static String GetMyPhoneNumber(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = RemoveSpecialCharactersForPhoneNumber(telephonyManager.getLine1Number());
			return number == null || number.length() == 0 ? null : number;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * "#RRGGBB" from a fixed palette; the same number always gives the same colour.
	 */
	public static String GetColorStringByPhoneNumber(String phoneNumber) {
		String number = RemoveSpecialCharactersForPhoneNumber(phoneNumber);
		int hash = number == null ? 0 : number.hashCode() & 0x7fffffff;
		return AVATAR_COLORS[hash % AVATAR_COLORS.length];
	}

	/**
	 * The first non-blank character of the name, upper-cased; "" for a blank name.
	 */
	public static String GetAppropriateFirstCharacterOfContactName(String contactName) {
		String name = contactName == null ? "" : contactName.trim();
		if (name.length() == 0) {
			return "";
		}
		return new String(Character.toChars(name.codePointAt(0))).toUpperCase(Locale.getDefault());
	}

	/* ******************** Files: all in the one app media folder ******************** */

	/**
	 * The app's media folder: its own folder on external storage, or its internal files folder
	 * when external storage is not mounted.
	 */
	private static File getMediaDirectory(Context context) {
		File directory = context.getExternalFilesDir(null);
		if (directory == null) {
			directory = context.getFilesDir();
		}
		directory.mkdirs();
		return directory;
	}

	public static String GetExternalFilePath(Context context, String fileName) {
		return GetFileByFileName(context, fileName).getAbsolutePath();
	}

	/**
	 * The file of that name in the media folder; it need not exist.
	 */
	public static File GetFileByFileName(Context context, String fileName) {
		return new File(getMediaDirectory(context), fileName);
	}

	/**
	 * The name without its extension: "1428.3gp" gives "1428".
	 */
	public static String GetFileNameByFullName(String fileNameWithExtension) {
		if (fileNameWithExtension == null) {
			return null;
		}
		int dot = fileNameWithExtension.lastIndexOf('.');
		return dot > 0 ? fileNameWithExtension.substring(0, dot) : fileNameWithExtension;
	}

	/**
	 * Writes the bitmap as JPEG into the media folder; returns the file, or null on failure.
	 */
	public static File WriteImageToFile(Context context, Bitmap bitmap, String fileNameWithExtension) {
		File file = GetFileByFileName(context, fileNameWithExtension);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				return null;
			}
			return file;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Can not write image " + fileNameWithExtension, e);
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	public static void RemoveFiles(Context context, String... fileNames) {
		for (String fileName : fileNames) {
			if (fileName != null) {
				File file = GetFileByFileName(context, fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * The decoded image, or null for a null, missing or undecodable file.
	 */
	public static Bitmap GetBitmapFromImageFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Decodes a stored photo (a path, or a name in the media folder). A given width or height
	 * alone scales it keeping its aspect ratio; both null keep its size. Null when unavailable.
	 */
	public static Bitmap GetPhotoBitmap(Context context, String photoPath, Integer targetWidth, Integer targetHeight) {
		if (photoPath == null || photoPath.length() == 0) {
			return null;
		}
		File file = new File(photoPath);
		if (!file.isAbsolute()) {
			file = GetFileByFileName(context, photoPath);
		}
		Bitmap photo = GetBitmapFromImageFile(file);
		if (photo == null || (targetWidth == null && targetHeight == null)) {
			return photo;
		}
		Bitmap scaled;
		if (targetWidth != null && targetHeight != null) {
			scaled = ResizeImageForImageView(photo, targetWidth, targetHeight);
		} else if (targetWidth != null) {
			scaled = Bitmap.createScaledBitmap(photo, targetWidth,
					Math.max(1, Math.round((float) photo.getHeight() * targetWidth / photo.getWidth())), true);
		} else {
			scaled = Bitmap.createScaledBitmap(photo,
					Math.max(1, Math.round((float) photo.getWidth() * targetHeight / photo.getHeight())), targetHeight, true);
		}
		if (scaled != photo) {
			photo.recycle();
		}
		return scaled;
	}

	/**
	 * Downloads a message file from the server's requestFile endpoint into the media folder. It
	 * stops when the task is cancelled, throws on any failure and leaves no partial file.
	 */
	public static void DownloadFileFromServer(Context context, final String fileNameWithExtension,
			final AsyncTask<?, ?, ?> task) throws Exception {
		final File file = GetFileByFileName(context, fileNameWithExtension);
		final File partFile = new File(file.getParentFile(), fileNameWithExtension + ".part");
		String url = GetFullURL(context, MapyouAndroidConstants.REQUEST_FILE) + "/" + fileNameWithExtension;
		try {
			new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA).execute(url, HttpMethod.GET, null,
					new ResponseExtractor<Void>() {
						public Void extractData(ClientHttpResponse response) throws IOException {
							InputStream in = response.getBody();
							OutputStream out = new FileOutputStream(partFile);
							try {
								byte[] buffer = new byte[8192];
								int read;
								while ((read = in.read(buffer)) != -1) {
									if (task != null && task.isCancelled()) {
										throw new InterruptedIOException("Download of " + fileNameWithExtension + " cancelled");
									}
									out.write(buffer, 0, read);
								}
							} finally {
								out.close();
								in.close();
							}
							if (!partFile.renameTo(file)) {
								throw new IOException("Can not store " + file);
							}
							return null;
						}
					});
		} finally {
			partFile.delete();
		}
	}

	/**
	 * Saves a copy of the photo in the gallery; throws on failure.
	 */
	public static void SavePublishImageToExtStore(Context context, Bitmap bitmap, String fileName) throws Exception {
		if (bitmap == null) {
			throw new IOException("No photo to save");
		}
		String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, fileName);
		if (uri == null) {
			throw new IOException("The gallery did not take " + fileName);
		}
	}

	/* ******************** Bitmaps and drawing ******************** */

	/**
	 * A new bitmap scaled to fit inside the box, keeping the aspect ratio. The source is left as
	 * it is, and the result is never the source itself.
	 */
	public static Bitmap ResizeImageForImageView(Bitmap source, int maxWidthPx, int maxHeightPx) {
		float scale = Math.min((float) maxWidthPx / source.getWidth(), (float) maxHeightPx / source.getHeight());
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap resized = Bitmap.createScaledBitmap(source, width, height, true);
		if (resized == source) {
			resized = source.copy(Bitmap.Config.ARGB_8888, true);
		}
		return resized;
	}

	/**
	 * Draws a detached view at its own measured size.
	 */
	public static Bitmap GetBitmapFromView(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A new bitmap with a border of the given size and colour on each side of the source.
	 */
	public static Bitmap AddBorder(Bitmap source, int borderSizePx, int color) {
		Bitmap bordered = Bitmap.createBitmap(source.getWidth() + 2 * borderSizePx,
				source.getHeight() + 2 * borderSizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bordered);
		canvas.drawColor(color);
		canvas.drawBitmap(source, borderSizePx, borderSizePx, null);
		return bordered;
	}

	/**
	 * The foot of a map marker: a white triangle pointing down over a small ground oval, centred.
	 */
	public static Bitmap DrawTriangleAndOval(Context context, int triangleWidthPx, int triangleHeightPx,
			int ovalWidthPx, int ovalHeightPx) {
		int width = Math.max(1, Math.max(triangleWidthPx, ovalWidthPx));
		int height = Math.max(1, triangleHeightPx + ovalHeightPx);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float centre = width / 2f;

		Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trianglePaint.setColor(Color.WHITE);
		Path triangle = new Path();
		triangle.moveTo(centre - triangleWidthPx / 2f, 0);
		triangle.lineTo(centre + triangleWidthPx / 2f, 0);
		triangle.lineTo(centre, triangleHeightPx);
		triangle.close();
		canvas.drawPath(triangle, trianglePaint);

		canvas.drawOval(new RectF(centre - ovalWidthPx / 2f, triangleHeightPx, centre + ovalWidthPx / 2f,
				triangleHeightPx + ovalHeightPx), getOvalPaint());
		return bitmap;
	}

	/**
	 * A filled ground oval of the given size.
	 */
	public static Bitmap DrawOval(Context context, int widthPx, int heightPx) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawOval(new RectF(0, 0, widthPx, heightPx), getOvalPaint());
		return bitmap;
	}

	private static Paint getOvalPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(160, 51, 51, 51));
		return paint;
	}

	/**
	 * A label: the text on the background colour, with a padding of a quarter of the text size.
	 */
	public static Bitmap DrawText(String text, int textSizePx, int textColor, int backgroundColor) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSizePx);
		paint.setColor(textColor);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int padding = textSizePx / 4;
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text)) + 2 * padding);
		int height = Math.max(1, (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2 * padding);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		canvas.drawText(text, padding, padding - fontMetrics.ascent, paint);
		return bitmap;
	}

	/**
	 * A new bitmap with top above bottom; the narrower one is aligned left, right or centred.
	 */
	public static Bitmap CombineImages(Bitmap top, Bitmap bottom, EnumAlign align) {
		int width = Math.max(top.getWidth(), bottom.getWidth());
		Bitmap combined = Bitmap.createBitmap(width, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		canvas.drawBitmap(top, getAlignedLeft(width, top.getWidth(), align), 0, null);
		canvas.drawBitmap(bottom, getAlignedLeft(width, bottom.getWidth(), align), top.getHeight(), null);
		return combined;
	}

	private static float getAlignedLeft(int totalWidth, int width, EnumAlign align) {
		if (align == EnumAlign.RIGHT) {
			return totalWidth - width;
		} else if (align == EnumAlign.CENTER) {
			return (totalWidth - width) / 2f;
		}
		return 0;
	}

	/**
	 * Draws the red point onto the combined icon at the top-right corner of the time label, which
	 * sits at the icon's top left.
	 */
	public static Bitmap CombineImagesWithRedpoit(Bitmap redpoint, Bitmap timeLabel, Bitmap combinedIcon) {
		Bitmap result = combinedIcon.isMutable() ? combinedIcon : combinedIcon.copy(Bitmap.Config.ARGB_8888, true);
		int left = Math.max(0, Math.min(timeLabel.getWidth(), result.getWidth()) - redpoint.getWidth());
		new Canvas(result).drawBitmap(redpoint, left, 0, null);
		return result;
	}

	/* ******************** UI ******************** */

	/**
	 * An info dialog, not yet shown, with a button that closes it. A given info icon shows it when
	 * clicked.
	 */
	public static AlertDialog GetAndSetupInfoDialog(Context context, View infoIconOrNull, int titleResId, int messageResId) {
		return GetAndSetupInfoDialog(context, infoIconOrNull, context.getString(titleResId), context.getString(messageResId));
	}

	public static AlertDialog GetAndSetupInfoDialog(Context context, View infoIconOrNull, String title, String message) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.common_utils_info_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				}).create();
		if (infoIconOrNull != null) {
			infoIconOrNull.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.show();
				}
			});
		}
		return dialog;
	}

	/**
	 * Shows a toast for the given time. Call it on the main thread.
	 */
	public static void ShowToast(Context context, String text, int durationMillis) {
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				toast.cancel();
			}
		}, durationMillis);
	}

	public static void HideSoftKeyboard(Activity activity, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public static int GetStatusBarHeight(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public static int[] GetPhoneScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * True when the screen is narrower than SMALL_SCREEN_WIDTH dp.
	 */
	public static boolean IsSmallScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels / metrics.density < MapyouAndroidConstants.SMALL_SCREEN_WIDTH;
	}

	public static String GetWholeHtmlByContent(String bodyHtml) {
		return "<html><head><meta name='viewport' content='width=device-width'/></head>"
				+ "<body style='margin:0;padding:0;background:transparent'>" + bodyHtml + "</body></html>";
	}

	/**
	 * A size in bytes as "12.3MB", "512KB" or "80B".
	 */
	public static String FormatDataSize(int sizeInBytes) {
		if (sizeInBytes >= 1024 * 1024) {
			return String.format(Locale.getDefault(), "%.1fMB", sizeInBytes / (1024f * 1024f));
		} else if (sizeInBytes >= 1024) {
			return sizeInBytes / 1024 + "KB";
		}
		return sizeInBytes + "B";
	}

	/**
	 * The recorder's amplitude (0..32767) as a level from 0 to 3.
	 */
	public static int GetVoiceStrengthByMaxAmplitude(int maxAmplitude) {
		if (maxAmplitude < 1500) {
			return 0;
		} else if (maxAmplitude < 6000) {
			return 1;
		} else if (maxAmplitude < 15000) {
			return 2;
		}
		return 3;
	}

	/**
	 * Digits only: the current time followed by a random number, for new file names.
	 */
	public static String GetRandomLongString() {
		return String.valueOf(System.currentTimeMillis()) + (RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/* ******************** Date / time ******************** */

	/**
	 * to - from, split into days, hours, minutes and seconds.
	 */
	public static Time GetTimeDifferenceByDates(Date from, Date to) {
		long seconds = (to.getTime() - from.getTime()) / 1000;
		return new Time((int) (seconds / 86400), (int) (seconds % 86400 / 3600), (int) (seconds % 3600 / 60),
				(int) (seconds % 60));
	}

	/**
	 * The largest unit that is not zero, such as "3 d", "2 h", "5 min" or "10 s".
	 */
	public static String GetRoughTimeTextByTime(Context context, Time time) {
		if (time.getDay() > 0) {
			return context.getString(R.string.common_utils_rough_time_days, time.getDay());
		} else if (time.getHour() > 0) {
			return context.getString(R.string.common_utils_rough_time_hours, time.getHour());
		} else if (time.getMinute() > 0) {
			return context.getString(R.string.common_utils_rough_time_minutes, time.getMinute());
		}
		return context.getString(R.string.common_utils_rough_time_seconds, Math.max(0, time.getSecond()));
	}

	public static String GetFormatedDisplayDateByPattern(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * The day of the time as a label relative to today: today, yesterday, the weekday within the
	 * last week, otherwise the date.
	 */
	public static String GetFormatDateTime(Context context, long timeMillis, Date today) {
		Calendar day = startOfDay(timeMillis);
		Calendar todayStart = startOfDay(today.getTime());
		long daysAgo = Math.round((todayStart.getTimeInMillis() - day.getTimeInMillis()) / 86400000d);
		Date date = new Date(timeMillis);
		if (daysAgo == 0) {
			return context.getString(R.string.common_utils_today);
		} else if (daysAgo == 1) {
			return context.getString(R.string.common_utils_yesterday);
		} else if (daysAgo > 1 && daysAgo < 7) {
			return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
		}
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	private static Calendar startOfDay(long timeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * True when both times fall on the same local day; a negative time never does.
	 */
	public static boolean IsSameDay(long millis1, long millis2) {
		if (millis1 < 0 || millis2 < 0) {
			return false;
		}
		return startOfDay(millis1).getTimeInMillis() == startOfDay(millis2).getTimeInMillis();
	}

	/**
	 * True when both times fall in the same minute; a negative time never does.
	 */
	public static boolean IsSameMinute(long millis1, long millis2) {
		if (millis1 < 0 || millis2 < 0) {
			return false;
		}
		return millis1 / 60000 == millis2 / 60000;
	}

	/* ******************** Encoding ******************** */

	public static String EncodeBase64(String text) {
		return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
	}

	public static String DecodeBase64(String base64) {
		return new String(Base64.decode(base64, Base64.DEFAULT), UTF_8);
	}

	/* ******************** System services ******************** */

	/**
	 * Takes the process-wide partial wake lock; taking it again while held changes nothing.
	 */
	public static synchronized void AcquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mapyou:push");
			wakeLock.setReferenceCounted(false);
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Releases the process-wide wake lock if it is held; otherwise does nothing.
	 */
	public static synchronized void ReleaseWakeLock(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public static boolean IsScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}

	/**
	 * True when the top activity of the foreground task has this class name.
	 */
	public static boolean IsActivityForeground(Context context, String activityCanonicalName) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
					&& tasks.get(0).topActivity.getClassName().equals(activityCanonicalName);
		} catch (SecurityException e) {
			return false;
		}
	}

	public static void Vibrate(Context context, int millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(millis);
		}
	}

	/**
	 * Plays the default notification sound once.
	 */
	public static void PlayNotificationAlarm(Context context) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/**
	 * Posts a status-bar notification with sound and vibration that closes when tapped. With flag
	 * false it takes id 0, which is cancelled when the user opens that group member or group; with
	 * flag true it takes an id of its own for the phone number.
	 */
	public static void DisplayNotification(Context context, String title, String message, PendingIntent contentIntent,
			String phoneNumber, boolean flag) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					context.getString(R.string.common_utils_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.mapyou_ic_launcher).setContentTitle(title).setContentText(message)
				.setContentIntent(contentIntent).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		int id = 0;
		if (flag) {
			String number = RemoveSpecialCharactersForPhoneNumber(phoneNumber);
			id = number == null || number.hashCode() == 0 ? 1 : number.hashCode();
		}
		notificationManager.notify(id, builder.build());
	}

	/* ******************** Location / address ******************** */

	/**
	 * The address already in the location, else the address the Geocoder finds for its
	 * coordinates; null when there is none. Runs off the main thread.
	 */
	public static String GetAddressByLocation(Context context, LocationData location) {
		if (location.getAddress() != null && location.getAddress().trim().length() > 0) {
			return location.getAddress();
		}
		if (location.getLatitude() == null || location.getLongitude() == null) {
			return null;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(address.getAddressLine(i));
			}
			return sb.length() == 0 ? null : sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The address trimmed for display and storage, or null when it is empty.
	 */
	public static String GetAddressStringByAddrStr(Context context, String addrStr) {
		if (addrStr == null || addrStr.trim().length() == 0) {
			return null;
		}
		return addrStr.trim();
	}

	/**
	 * The address, or "unknown address" when there is none.
	 */
	public static String getAddressText(Context context, String address) {
		if (address == null || address.trim().length() == 0) {
			return context.getString(R.string.common_utils_unknown_address);
		}
		return address;
	}

	/**
	 * A mock network fix within about 500 m of a fixed point, for meta-data mock_location=yes.
	 */
	public static LocationData GetRandomFakeLocation() {
		double latitude = 39.987112 + (RANDOM.nextDouble() - 0.5) * 0.01;
		double longitude = 116.318526 + (RANDOM.nextDouble() - 0.5) * 0.01;
		float accuracy = 20 + RANDOM.nextInt(80);
		return new LocationData(latitude, longitude, "Haidian District, Beijing", accuracy, "China", EnumLocationType.NETWORK);
	}

	/**
	 * The distance in metres.
	 */
	public static Double GetDistanceBetweenTwoLocations(Double lat1, Double lng1, Double lat2, Double lng2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, results);
		return Double.valueOf(results[0]);
	}

	/**
	 * "850 m" below a kilometre, else "1.2 km"; a negative distance shows as 0 m.
	 */
	public static String GetDistanceStringByValue(Context context, double metres) {
		double distance = Math.max(0, metres);
		if (distance < 1000) {
			return context.getString(R.string.common_utils_distance_in_metres, Math.round(distance));
		}
		return context.getString(R.string.common_utils_distance_in_kilometres, distance / 1000);
	}

	private static void closeQuietly(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}

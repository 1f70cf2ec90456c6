/*
 * Static helpers with no shared state. They cover rounding and date text, province and
 * service-number names, sending an SMS from a chosen SIM and recording the outcome in preferences,
 * files in private storage, and device checks with system app pages. Sending goes from
 * sendOrderSms to sendSms to smsManagerFor, which picks the SIM's manager or falls back to the
 * default.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shared helpers: number and date formats, province and operator names, SMS sending, files in the
 * app's private storage, device checks and the system's app pages.
 */
public class AppUtils {

	/** Rounds half up to the given number of decimals: 1.25 to 1 decimal gives 1.3. */
	public static float getFloatFormate(float value, int digits) {
		// Going through Float.toString keeps the decimal the float prints as. With new
		// BigDecimal(float), 1.15 would carry its binary error and round down to 1.1 instead of up
		// to 1.2.
		return new BigDecimal(Float.toString(value)).setScale(digits, RoundingMode.HALF_UP).floatValue();
	}

	/** The day of the month today. */
	public static int getCurrentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Any other code, including null, gives an empty string, because the constants are on the left
	 * of equals.
	 */
	public static String getProvinceNameByCode(String code) {
		if ("079".equals(code)) {
			return "江西";
		} else if ("022".equals(code)) {
			return "天津";
		}
		return "";
	}

	public static String getOperatorsNameByCode(String code) {
		// Compares against the service-number constants; unknown codes and null give an empty
		// string.
		if (AppConstants.SERVICE_NUMBER_10086.equals(code)) {
			return AppConstants.CARRIER_NAME_1;
		} else if (AppConstants.SERVICE_NUMBER_10010.equals(code)) {
			return AppConstants.CARRIER_NAME_2;
		} else if (AppConstants.SERVICE_NUMBER_10001.equals(code)) {
			return AppConstants.CARRIER_NAME_3;
		}
		return "";
	}

	/** Milliseconds as text to "yyyy-MM-dd HH:mm:ss". */
	public static String getDateTimeByMillisecond(String millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Throws NumberFormatException when the text is not a whole number; the time is shown in
		// the device's default time zone.
		return format.format(new Date(Long.parseLong(millis)));
	}

	/**
	 * Sends the command to the target from the given SIM (0 or 1; the default SIM when that one
	 * is not found), showing showMsg as a toast when needShow. Whether the carrier took it is
	 * noted in the "isSendPackOK" preferences ("target,发送成功!" or "target,发送失败!").
	 */
	public static void sendSms(final Context context, String target, String command, boolean needShow,
			final String showMsg, int simId) {
		String status = ",发送成功!";
		try {
			// The status only reflects whether handing the text to the SMS manager threw. No sent
			// or delivery intents are passed, so the network's answer is never observed.
			smsManagerFor(context, simId).sendTextMessage(target, null, command, null, null);
		} catch (Exception e) {
			DebugLog.printThrowable(e);
			status = ",发送失败!";
		}
		// commit writes synchronously, so the flag is stored before the method returns; each send
		// overwrites the previous flag.
		context.getSharedPreferences("isSendPackOK", Context.MODE_PRIVATE).edit().putString("SEND_SMS_FLAG", target + status).commit();
		if (needShow) {
			// The toast is posted to the main looper, so sendSms may be called from any thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, showMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** sendSms from the SIM the app shows. */
	public static void sendOrderSms(Context context, String target, String command, boolean needShow, String msg) {
		sendSms(context, target, command, needShow, msg, UserConfig.getInstance(context).getCurrentSim());
	}

	private static SmsManager smsManagerFor(Context context, int simId) {
		// Per-SIM managers need API 22. On older systems, when the slot has no active
		// subscription, or when reading subscriptions is refused, the default SIM's manager is
		// used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				SubscriptionInfo sub = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(simId);
				if (sub != null) {
					return SmsManager.getSmsManagerForSubscriptionId(sub.getSubscriptionId());
				}
			} catch (SecurityException e) {
				DebugLog.printThrowable(e);
			}
		}
		return SmsManager.getDefault();
	}

	/** Serialises the object to the file; failures are logged. */
	public static void putObjectToFile(Context context, Object object, String name) {
		try {
			// MODE_PRIVATE replaces any earlier file. The object and everything it refers to must
			// be Serializable, or writeObject throws; the exception is then logged and the file
			// may be left incomplete.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
	}

	/** The object in the file, null when there is none or it cannot be read. */
	public static Object getObjectFromFile(Context context, String name) {
		// A missing file returns null straight away, without going through the exception path.
		if (!context.getFileStreamPath(name).exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			DebugLog.printThrowable(e);
			return null;
		}
	}

	/**
	 * Replaces the file's content with the given bytes; any error is left to the caller.
	 */
	public static void writeData2Project(Context context, String name, byte[] data) throws Exception {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(data);
		out.close();
	}

	/** The file's bytes; throws when it is absent. */
	public static byte[] readData2Project(Context context, String name) throws Exception {
		File file = context.getFileStreamPath(name);
		// The buffer is sized from the file length up front. A missing file has length 0, and
		// FileInputStream then throws.
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		int read = 0;
		// read may return fewer bytes than asked, so the loop keeps reading until the buffer is
		// full. If the file shrinks meanwhile, the loop stops at end of stream and the remaining
		// bytes stay zero.
		while (read < data.length) {
			int n = in.read(data, read, data.length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		in.close();
		return data;
	}

	public static void deleteWithProject(Context context, String name) {
		context.deleteFile(name);
	}

	public static boolean isTablet(Context context) {
		// Masks the size bits of screenLayout, so both large and xlarge screens count as tablets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Whether this app's process is the one in the foreground. */
	public static boolean isRunningForeground(Context context) {
		// The process whose name equals the package name decides the answer; if the system lists
		// no such process, the app counts as not in the foreground.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (context.getPackageName().equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static void showInstalledAppDetails(Context context, String packageName) {
		// Addresses the package through a package: URI, the form the settings page expects.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}

	public static void showDeleteAppUI(Context context, String packageName) {
		// Asks the system to uninstall the package; the user confirms in the system's own dialog.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
		context.startActivity(intent);
	}
}

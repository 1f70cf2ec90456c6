/*
 * Central constant table: byte and time unit sizes with their display labels, broadcast action
 * names, intent extra keys, dotted API method names, server and user setting keys, and on/off
 * value strings for toggled features. Every field of an interface is implicitly public, static and
 * final, so the written static modifiers add nothing and no field can be reassigned. Most fields
 * are compile-time constants, so javac copies their values into each class that reads them; a
 * changed value only takes effect in those classes once they are recompiled.
 */
package unnamed;

public interface AppConstants {

    /**
     * Size of one byte; dividing a byte count by this or by one of the BYTES_PER_ values below
     * scales it to that unit.
     */
    static long UNIT_BYTE = 1;

    /**
     * Binary multiples built in long arithmetic, each step multiplying by 1024: KB is 1,024, MB is
     * 1,048,576 and GB is 1,073,741,824.
     */
    static long BYTES_PER_KB = 1024;
    static long BYTES_PER_MB = BYTES_PER_KB * 1024;
    static long BYTES_PER_GB = BYTES_PER_MB * 1024;

    /**
     * Labels B, KB, MB and GB match the BYTES_PER_ scale; UNIT_LABEL_MB_DUP holds the same text as
     * UNIT_LABEL_MB, so either yields "MB".
     */
    static String UNIT_LABEL_MB = "MB";
    static String UNIT_LABEL_B = "B";
    static String UNIT_LABEL_KB = "KB";
    static String UNIT_LABEL_MB_DUP = "MB";
    static String UNIT_LABEL_GB = "GB";

    /**
     * These products are evaluated in int and only then widened to long. For a day, 1000*60*60*24
     * gives 86,400,000, well below the int limit of 2,147,483,647. A span of 25 days
     * (2,160,000,000) would wrap unless one factor carries an L suffix.
     */
    static long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    static long MILLIS_PER_HOUR = 1000 * 60 * 60;
    static long MILLIS_PER_MINUTE = 1000 * 60;

    /**
     * Broadcast action text; a sender and a receiver must use the identical string for an intent
     * filter to match.
     */
    static String ACTION_INTEGRAL_BROADCAST = "com.sjb.action.Bolton_Integral_Broadcast";

    static String INTEGRAL_UPDATE_ERROR_ACTION = "Bolton_Integral_Update_Error";

    /**
     * Intent extra keys; a value put under one of these keys is read back only by the exact same
     * key text.
     */
    static String EXTRA_START_PAGE = "intent_name_startpage";

    static String EXTRA_FROM = "intent_name_from";
    static String FROM_NOTIFICATION_VALUE = "intent_value_from_notif";
    static String EXTRA_NOTIFICATION_ACTION = "intent_name_notification_action";
    static String EXTRA_NOTIFICATION_PROMPT_APP = "intent_name_notification_action_prompt_app";
    static String EXTRA_NOTIFICATION_PROMPT_APP_USED = "intent_name_notification_action_prompt_app_used";

    static String EXTRA_NOTIFICATION_PROMPT_APP_PACKAGE = "intent_name_notification_action_prompt_app_package";
    static String EXTRA_NOTIFICATION_PROMPT_USED_VALUE = "intent_name_notification_action_prompt_used_value";
    static String EXTRA_NOTIFICATION_PROMPT_RESIDUE_VALUE = "intent_name_notification_action_prompt_residue_value";
    static String EXTRA_NOTIFICATION_PROMPT_AUTOORDER_PRODUCT = "intent_name_notification_action_prompt_autoorder_product";
    static int FLAG_ONE_DEFAULT = 1;

    /**
     * Declared public final explicitly, which has the same effect as the implicit modifiers on the
     * other fields.
     */
    public final static String VERSION_NAME = "0.0.1";

    //========================================================//
    //                    API                                 //
    //========================================================//

    static String API_QUERY_CDR = "user.boss.querycdr";

    static String API_USER_SVC_PWD = "user.boss.usersvcpwd";

    static String API_POINTS_EXCHANGE = "user.boss.pointsexchg";

    static String API_TRAFFIC_REPORTS = "user.boss.trafficreports";

    //========================================================//
    //                 ADDREST                                //
    //========================================================//

    static String API_MAPP_GENERAL_SERVER_ADDR = "mapp.general.server.addr";

    static String API_MAPP_BOSS_SERVER_ADDR = "mapp.boss.server.addr";

    //========================================================//
    //                      PUSH                               //
    //========================================================//

    static String PUSH_SERVER_IP = "push.server.ip";

    /**
     * The value is the dotted text "push.server.port", a String rather than a number, so any
     * actual port has to be looked up using it.
     */
    static String PUSH_SERVER_PORT = "push.server.port";

    static String USER_OPERATORS = "user.operators";

    static String USER_PROVINCE = "user.province";

    static String USER_NICKNAME = "user.nickname";

    static String USER_ICON = "user.icon";

    static String USER_PERSONALITY = "user.personality";

    static String USER_MDN = "user.mdn";

    /**
     * Non-ASCII text, as are the carrier names below; the source must be compiled with an encoding
     * that reads these characters, or the strings come out garbled.
     */
    static String USER_DEFAULT_NAME = "匿名";

    //========================================================//
    //                      SMS RECEIVER                      //
    //========================================================//

    static String ACTION_INCOMING_SMS = "action_broadcast_incoming_sms";
    static String EXTRA_SMS_DATA = "intent_data_sms";
    static String EXTRA_TIME = "intent_data_time";
    static String EXTRA_ADDRESS = "intent_data_address";

    //========================================================//
    //                      DISCONNECT ON OFF                 //
    //========================================================//

    static String PROTECT_AUTO_DISCONNECT = "PROTECT_AUTO_DISCONNECT";
    /**
     * Each setting key is followed by its ON and OFF value strings. Strings built at run time are
     * not interned, so compare them against these constants with equals rather than ==.
     */
    static String AUTO_DISCONNECT_ON = "AUTO_DISCONNECT_ON";
    static String AUTO_DISCONNECT_OFF = "AUTO_DISCONNECT_OFF";

    static String PROTECT_TIMED_DISCONNECT = "PROTECT_TIMED_DISCONNECT";
    static String TIMED_DISCONNECT_ON = "TIMED_DISCONNECT_ON";
    static String TIMED_DISCONNECT_OFF = "TIMED_DISCONNECT_OFF";

    static String PROTECT_ALERT = "PROTECT_ALERT";

    /**
     * Each MODE_ value equals its numeral: 2 to 9 here, 10 after CARRIER_NOTIFY_SMS_ACTION, and 0
     * and 1 after EXTRA_NOTIFY_CONTENT.
     */
    static int MODE_2 = 2;
    static int MODE_3 = 3;
    static int MODE_4 = 4;
    static int MODE_5 = 5;
    static int MODE_6 = 6;
    static int MODE_7 = 7;
    static int MODE_8 = 8;
    static int MODE_9 = 9;

    static String CARRIER_NOTIFY_SMS_ACTION = "CARRIER_NOTIFY_SMS";
    static int MODE_10 = 10;

    static String EXTRA_NOTIFY_CONTENT = "NOTIFY_CONTENT";
    static int MODE_0 = 0;
    static int MODE_1 = 1;

    static int STATE_2 = 2;

    static String INFO_TYPE_KEY = "infoType";

    static String KEY_ID = "id";

    static String KEY_DETAIL = "detail";

    /**
     * A String "12", not an int, so it matches only text compared with equals.
     */
    static String CODE_12 = "12";

    static String CONFIG_VERSION_KEY = "CONFIG_VERSION";

    static String API_ORDER = "user.boss.order";

    static String API_CORRECT_DATA = "user.boss.correctdata";

    static String API_BIND_CARRIER = "user.boss.bindcarrier";

    static String API_QUERY_CARRIER_POINTS = "user.boss.querycarrierpoints";

    static String API_SEND_CHECK_CODE = "user.boss.sendcheckcode";

    static String API_QUERY_ACC_STAT = "user.boss.queryaccstat";

    static String API_QUERY_TRAFFIC = "user.boss.querytraffic";

    static int STATE_ONE = 1;

    /*############请 求 码#################*/

    static int REQUEST_CODE_A = 1000;

    /**
     * REQUEST_CODE_A and REQUEST_CODE_B are 1000 and 1001, so the two stay distinct from each
     * other.
     */
    static int REQUEST_CODE_B = 1001;

    static String SERVICE_NUMBER_JX = "10086079";
    static String PACKAGE_JX = "COM.EXAMPLE.ANDROID.SJBJX";
    static String SERVICE_NUMBER_TJ = "10086022";
    static String PACKAGE_TJ = "COM.EXAMPLE.ANDROID.SJBTJ";

    static String ALERT_ON_VALUE = "ALERT_ON";
    static String ALERT_OFF_VALUE = "ALERT_OFF";

    static String FLOW_ERASER = "FLOW_ERASER";
    static String ERASER_ON = "ERASER_ON";
    static String ERASER_OFF = "ERASER_OFF";

    static String ADVANCED_FLOW_DETAIL = "ADVANCED_FLOW_DETAIL";
    static String ADVANCED_FLOW_DETAIL_ON = "ADVANCED_FLOW_DETAIL_ON";
    static String ADVANCED_FLOW_DETAIL_OFF = "ADVANCED_FLOW_DETAIL_OFF";

    /**
     * 自动定位运营商
     */
    static String CARRIER_DETECT = "CARRIER_DETECT";
    static String CARRIER_DETECT_ON = "CARRIER_DETECT_ON";
    static String CARRIER_DETECT_OFF = "CARRIER_DETECT_OFF";

    //========================================================//
    //                      FREE SMS CHECK                   //
    //========================================================//

    static String FREE_SMS_CHECK = "FREE_SMS_CHECK";
    static String FREE_SMS_CHECK_ON = "FREE_SMS_CHECK_ON";
    static String FREE_SMS_CHECK_OFF = "FREE_SMS_CHECK_OFF";

    //========================================================//
    //          AUTO ORDER BOLTON SETTINGS                    //
    //========================================================//

    static String AUTO_ORDER_BOLTON = "AUTO_ORDER_BOLTON";
    static String AUTO_ORDER_BOLTON_ON = "AUTO_ORDER_BOLTON_ON";
    static String AUTO_ORDER_BOLTON_OFF = "AUTO_ORDER_BOLTON_OFF";

    //========================================================//
    //          Disconnect when exceed flow                   //
    //========================================================//

    static String DISCONNECT_WHEN_EXCEED = "DISCONNECT_WHEN_EXCEED";
    static String DISCONNECT_WHEN_EXCEED_ON = "DISCONNECT_WHEN_EXCEED_ON";
    static String DISCONNECT_WHEN_EXCEED_OFF = "DISCONNECT_WHEN_EXCEED_OFF";

    /**
     * 功能码
     */
    static String SERVICE_CODE = "SERVICE_CODE";
    static String SERVICE_CODE_ON = "SERVICE_CODE_ON";
    static String SERVICE_CODE_OFF = "SERVICE_CODE_OFF";

    static String SMS_CALIBRATE = "SMS_CALIBRATE";
    static String SMS_CALIBRATE_ON = "SMS_CALIBRATE_ON";
    static String SMS_CALIBRATE_OFF = "SMS_CALIBRATE_OFF";

    static String SERVICE_NUMBER_POLICE = "110";

    static String CARRIER_NAME_1 = "中国移动";
    static String CARRIER_NAME_2 = "中国联通";
    static String CARRIER_NAME_3 = "中国电信";

    static String SERVICE_NUMBER_10086 = "10086";
    static String SERVICE_NUMBER_10010 = "10010";
    static String SERVICE_NUMBER_10001 = "10001";

    static String VALID_CARRIER_PROVINCE = "VALID_CARRIER_PROVINCE";

    /**
     * 短信更新界面的mode及value
     */
    static String SMS_UPDATEUI_MODE_KEY = "SMS_UPDATEUI_MODE";
    static String SMS_UPDATEUI_VALUE_KEY = "SMS_UPDATEUI_VALUE";

    /**
     * CODE_ZERO is written as hex 0x00 and CODE_ZERO_ALT as decimal 0; both equal 0. The following
     * codes run from -1 to 3.
     */
    static int CODE_ZERO = 0x00;
    static int CODE_ZERO_ALT = 0;
    static int CODE_MINUS_ONE = -1;
    static int CODE_ONE = 1;
    static int CODE_TWO = 2;
    static int CODE_THREE = 3;
    static String CARRIER_SMS_NOTIFY = "CARRIER_SMS_NOTIFY";
    static String CARRIER_SMS_NOTIFY_ON = "CARRIER_SMS_NOTIFY_ON";
    static String CARRIER_SMS_NOTIFY_OFF = "CARRIER_SMS_NOTIFY_OFF";
    static String PROVINCE_ROAMING = "PROVINCE_ROAMING";
    static String PROVINCE_ROAMING_ON = "PROVINCE_ROAMING_ON";
    static String PROVINCE_ROAMING_OFF = "PROVINCE_ROAMING_OFF";
    static String DOMOB = "DOMOB";
    static String DOMOB_ON = "DOMOB_ON";
    static String DOMOB_OFF = "DOMOB_OFF";

    /**
     * 积分Action
     */
    static String ACTION_POINTS = "action.points";
    /**
     * 0
     */
    static String ZERO_STRING = "0";

    /**
     * Action matching is case sensitive, so the upper-case and lower-case styles of these two
     * strings must be copied exactly by any receiver.
     */
    static String SHOW_NOTIFICATION_UPDATEUI_ACTION = "com.smack.sjb.SHOW_NOTIFICATION_UPDATEUI";
    static String SHOW_NOTIFICATION_UPDATEUI_FAIL_ACTION = "com.smack.sjb.show_notification_updateui.fail";

    /**
     * 收到广播并显示通知的action
     */
    static String SMS_RECEIVE_NOTIFICATION_ACTION = "com.smack.sjb.ACTION_SMS_RECEIVE_NOTIFICATION";

    static String SETTINGS_FLOW_PROMPT_BROADCAST = "SETTINGS_FLOW_PROMPT_BROADCAST";

    static String EVENT_APP_FLOW_LIMIT = "event_app_flow_limit";

    static String PERIOD_DAY = "DAY";
    static String PERIOD_MONTH = "MONTH";

    /**
     * Same values as BYTES_PER_GB, BYTES_PER_MB and BYTES_PER_KB, but computed in int.
     * 1024*1024*1024 is 1,073,741,824, which fits; doubling it in int would overflow.
     */
    static long FLOW_CAP_GB = 1024 * 1024 * 1024;
    static long FLOW_CAP_MB = 1024 * 1024;
    static long FLOW_CAP_KB = 1024;


    /**
     * Holds null and is not a compile-time constant, so it is read at run time instead of being
     * copied into callers; any reader gets null.
     */
    static String NULL_VALUE = null;

}

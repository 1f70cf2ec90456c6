/*
 * Fetches and updates the user's profile attributes and points through BusinessHandler requests,
 * caching the results in UserConfig and DataCache. Each public update or fetch is asynchronous:
 * the result arrives as a Message on the caller's Handler, with what naming the operation and arg1
 * holding one of the RESULT codes, even when building the request throws. Each request is
 * addressed to the app user id stored for the current SIM. Attribute refreshes are throttled by a
 * static timestamp shared by all instances.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UserInfoManager {

	public static final int MSG_NICKNAME = 11;
	public static final int MSG_PORTRAIT = 20;

	public static final int RESULT_SUCCESS = 10;
	public static final int RESULT_FAILURE = -1;
	public static final int RESULT_EXCEPTION = -2;
	public static final int RESULT_LIMIT_EXCEEDED = -3;
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes between network attribute refreshes.
	 */
	private static long CACHE_INTERVAL = 10 * 60 * 1000;
	private static Long lastRefreshTime = 0L;
	private Context context;
	private UserConfig cache;

	public UserInfoManager(Context context) {
		this.context = context;
		cache = UserConfig.getInstance(this.context);
	}


	public void getUserAttribute(final Handler handler) {
		synchronized (lastRefreshTime) {
			// With the last refresh at time T, a call at T plus 5 minutes gives 300000 < 600000,
			// so success is reported from the cache with no request sent.
			if (CACHE_INTERVAL > System.currentTimeMillis() - lastRefreshTime) {
				Message msg = handler.obtainMessage(MSG_USER_ATTRIBUTE);
				msg.arg1 = RESULT_SUCCESS;

				handler.sendMessage(msg);
				return;
			}
			// The timestamp is set before the request is sent, so a refresh that fails or throws
			// still blocks the next one for the full interval.
			lastRefreshTime = System.currentTimeMillis();
		}
		try {
			// Adds zero points first, which refreshes the cached points total and posts a separate
			// MSG_POINTS message to the same handler, independent of the attribute result.
			addPoints(handler, 0);
			int simId = cache.getCurrentSim();
			String currentAppUserId = cache.readAppUserId(simId);
			ConfigRequest req = new ConfigRequest();
			req.setUid(currentAppUserId);
			req.setType(2);
			BusinessHandler.getInstance().callMapp(req,
					new ResponseCallback() {
				@Override
				public void before() {
				}

				@Override
				public void after(BaseResponse result) {
					try {
						if (ApiConstants.CODE_SUCCESS == result.getErrorCode()) {
							ConfigResponse res = (ConfigResponse) result;
							// Only keys present in the response overwrite the cache; any attribute
							// that is missing keeps its previous cached value.
							HashMap<String, String> map = res.getConfigList();
							if (map.containsKey("user.nickname")) {
								String nickName = map.get("user.nickname");
								cache.setUserNickName(nickName);
							}

							if (map.containsKey("user.icon")) {
								// The portrait comes from the response object, not the map; the
								// icon key only gates whether it is read, and a null bitmap leaves
								// the cached portrait unchanged.
								Bitmap bitmap = (Bitmap)res.portrait;
								
								if (null != bitmap){
									DataCache dataCache = DataCache.getInstance(context);
									dataCache.setPortrait(bitmap);
								}
							}

							if (map.containsKey("user.personality")) {
								String characters = map.get("user.personality");
								cache.setUserCharacters(characters);
							}

							Message msg = handler
									.obtainMessage(MSG_USER_ATTRIBUTE);
							msg.arg1 = RESULT_SUCCESS;

							handler.sendMessage(msg);
						} else {
							Message msg = handler
									.obtainMessage(MSG_USER_ATTRIBUTE);
							msg.arg1 = RESULT_FAILURE;

							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						DebugLog.printThrowable(e);

						Message msg = handler.obtainMessage(MSG_USER_ATTRIBUTE);
						msg.arg1 = RESULT_EXCEPTION;

						handler.sendMessage(msg);
					}
				}
			});
		} catch (Exception e) {
			DebugLog.printThrowable(e);

			Message msg = handler.obtainMessage(MSG_USER_ATTRIBUTE);
			msg.arg1 = RESULT_EXCEPTION;

			handler.sendMessage(msg);
		}
	}



	public static final int MSG_USER_ATTRIBUTE = 40;

	public String getNickName() {
		return cache.getUserNickName();
	}

	public void setNickName(final String nickName, final Handler handler) {
		try {
			int simId = cache.getCurrentSim();
			String currentAppUserId = cache.readAppUserId(simId);
			UpdateUserAttrRequest req = new UpdateUserAttrRequest();
			req.setUid(currentAppUserId);
			HashMap<String, String> attribute = new HashMap<String, String>();
			attribute.put("user.nickname", nickName);
			req.setAttribute(attribute);
			BusinessHandler.getInstance().callMapp(req,
					new ResponseCallback() {
				@Override
				public void before() {
				}

				@Override
				public void after(BaseResponse result) {
					try {
						// Error code 800001 is reported as RESULT_LIMIT_EXCEEDED, and any other
						// non-success code as RESULT_FAILURE.
						if (ApiConstants.CODE_SUCCESS == result.getErrorCode()) {
							Message msg = handler.obtainMessage(MSG_NICKNAME);
							msg.arg1 = RESULT_SUCCESS;
							handler.sendMessage(msg);

							// The nickname is cached only after the server accepts it, so a
							// failure leaves the old name in place.
							cache.setUserNickName(nickName);
						} else if (800001L == result
								.getErrorCode()) {
							Message msg = handler.obtainMessage(MSG_NICKNAME);
							msg.arg1 = RESULT_LIMIT_EXCEEDED;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage(MSG_NICKNAME);
							msg.arg1 = RESULT_FAILURE;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						DebugLog.printThrowable(e);
						Message msg = handler.obtainMessage(MSG_NICKNAME);
						msg.arg1 = RESULT_EXCEPTION;
						handler.sendMessage(msg);
					}
				}
			});
		} catch (Exception e) {
			DebugLog.printThrowable(e);

			Message msg = handler.obtainMessage(MSG_NICKNAME);
			msg.arg1 = RESULT_EXCEPTION;
			handler.sendMessage(msg);
		}
	}

	public Bitmap getPortrait() {
		return DataCache.getInstance(context).getPortrait();
	}

	/**
	 * Same value as MSG_PORTRAIT, which is the code setPortrait posts.
	 */
	public static final int MSG_PORTRAIT_SET = 20;

	public void setPortrait(final Bitmap portrait, final Handler handler) {
		try {
			int simId = cache.getCurrentSim();
			String currentAppUserId = cache.readAppUserId(simId);
			UpdateUserAttrRequest req = new UpdateUserAttrRequest();
			req.setUid(currentAppUserId);
			// The bitmap travels as the extra parameter of callMappWithParam, not as a request
			// attribute; on success it replaces the cached portrait.
			BusinessHandler.getInstance().callMappWithParam(req,
					new ResponseCallback() {
				@Override
				public void before() {
				}

				@Override
				public void after(BaseResponse result) {
					try {
						if (ApiConstants.CODE_SUCCESS == result.getErrorCode()) {
							Message msg = handler.obtainMessage(MSG_PORTRAIT);
							msg.arg1 = RESULT_SUCCESS;
							handler.sendMessage(msg);

							DataCache dataCache = DataCache.getInstance(context);
							dataCache.setPortrait(portrait);
						} else {
							Message msg = handler.obtainMessage(MSG_PORTRAIT);
							msg.arg1 = RESULT_FAILURE;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						DebugLog.printThrowable(e);
						Message msg = handler.obtainMessage(MSG_PORTRAIT);
						msg.arg1 = RESULT_EXCEPTION;
						handler.sendMessage(msg);
					}
				}
			}, portrait);
		} catch (Exception e) {
			DebugLog.printThrowable(e);

			Message msg = handler.obtainMessage(MSG_PORTRAIT);
			msg.arg1 = RESULT_EXCEPTION;
			handler.sendMessage(msg);
		}
	}

	public List<String> getCharacter() {
		List<String> characterList = new ArrayList<String>();
		try {

			String characters = cache.getUserCharacters();
			// An empty stored string splits into a list with one empty element. If reading or
			// splitting throws, the error is logged and an empty list is returned.
			String[] characterArray = characters.split(",");
			Collections.addAll(characterList, characterArray);
		} catch (Exception e) {
			DebugLog.printThrowable(e);
		}
		return characterList;
	}


	public String getPoints() {
		return cache.getUserPoints();
	}


	public static final int MSG_POINTS = 22;

	/**
	 * Adds the given points for the current SIM's user and reports the server's new total;
	 * getUserAttribute calls it with 0 to refresh the cached total.
	 */
	public void addPoints(final Handler handler, final long points) {
		try {
			int simId = cache.getCurrentSim();
			String uid = cache.readAppUserId(simId);

			AddPointsRequest req = new AddPointsRequest();
			req.setUid(uid);
			req.setPoints(points);

			BusinessHandler.getInstance().callMappWithParam(req,
					new ResponseCallback() {
				@Override
				public void before() {
				}

				@Override
				public void after(BaseResponse result) {
					try {
						if (ApiConstants.CODE_SUCCESS == result.getErrorCode()) {
							AddPointsResponse res = (AddPointsResponse) result;

							long total = res.getPoints();

							Message msg = handler.obtainMessage(MSG_POINTS);
							// The new total is in obj as a Long.
							msg.arg1 = RESULT_SUCCESS;
							msg.obj = total;
							// The total is cached as a string before the message is posted, so a
							// handler that calls getPoints on receipt sees the new value.
							cache.setUserPoints(String.valueOf(total));
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage(MSG_POINTS);
							msg.arg1 = RESULT_FAILURE;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						DebugLog.printThrowable(e);
						Message msg = handler.obtainMessage(MSG_POINTS);
						msg.arg1 = RESULT_EXCEPTION;
						handler.sendMessage(msg);
					}
				}
			}, null);
		} catch (Exception e) {
			DebugLog.printThrowable(e);

			Message msg = handler.obtainMessage(MSG_POINTS);
			msg.arg1 = RESULT_EXCEPTION;
			handler.sendMessage(msg);
		}
	}

}

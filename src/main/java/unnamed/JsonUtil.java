/*
 * One shared Gson instance turns request objects into JSON text and parses reply text into a given
 * class. Gson instances are thread-safe, so the static field can be shared.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * JSON on Gson: request bodies and logged results out, replies in.
 */
public class JsonUtil
{
    private static final Gson GSON = new Gson();

    public static String requestMessage(Object object)
    {
        return GSON.toJson(object);
    }

    public static <T> T responseMessage(String json, Class<T> type)
    {
        return GSON.fromJson(json, type);
    }
}

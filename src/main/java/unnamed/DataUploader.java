/*
 * Process-wide singleton that reads a batch of stored SMS check logs, sends them in one request
 * through BusinessHandler, and on a success code removes them from the database. Nothing is
 * retried here: a batch that fails stays stored and is read again on a later call.
 */
package unnamed;

import android.content.Context;

import com.valvalio.android.sjbtj.db.TrafficDatabase;

import java.util.List;

/**
 * Sends the SMS check logs that TrafficChecker stores to the server, and deletes them once the
 * server has taken them.
 */
public class DataUploader
{
    private static DataUploader instance;

    private Context context;

    public static synchronized DataUploader getInstance(Context context)
    {
        if (null == instance)
            instance = new DataUploader(context.getApplicationContext());
        return instance;
    }

    private DataUploader(Context context)
    {
        this.context = context;
    }

    /**
     * Sends at most max of the oldest stored logs.
     */
    public void sendPickData2Server(int max)
    {
        final List<LogSms> logs = TrafficDatabase.getLogSmsItems(context, max);
        // No logs means no request is sent at all.
        if (logs.isEmpty())
            return;
        UploadRequest request = new UploadRequest();
        // The logs are written as the request body's field.
        request.logs = logs;
        BusinessHandler.getInstance().callMapp(request, new ResponseCallback()
        {
            @Override
            public void before()
            {
            }

            @Override
            public void after(BaseResponse response)
            {
                // A null reply (no network or no answer) or any other code leaves the logs stored.
                if (null != response && ApiConstants.CODE_SUCCESS == response.getErrorCode())
                    TrafficDatabase.deleteLogSmsItems(context, logs.get(logs.size() - 1).getId());
            }
        });
    }

    /**
     * Request type used only here; Gson writes its logs list as the body.
     */
    static class UploadRequest extends BaseRequest
    {
        List<LogSms> logs;

        @Override
        public String getMethod()
        {
            return "uploadSmsLogs";
        }
    }
}

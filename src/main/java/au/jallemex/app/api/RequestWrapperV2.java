/*
 * Sends visit-break start and end events and batches of tracking points to the v2 API. Each call
 * goes through the shared OkHttp client in MainApplication and blocks the calling thread until the
 * server replies. Every method first needs a logged-in user with an access token and returns null
 * without one. It then builds a request that carries that token, passes the raw reply to
 * RequestWrapper.sendWebServiceError, and parses the reply with the shared Gson instance.
 * Exceptions are caught inside each method, which then returns null instead of throwing.
 */
package au.jallemex.app.api;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.GeneralResponse;
import au.jallemex.app.api.respone.bookingDetails.BreakResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestWrapperV2 {

    public static String PROTOCOL = System.getProperty("jallemex.api.protocol", "https");
    public static String PROTOCOL_PATH = PROTOCOL + "://";
    public static String NEW_SITE = System.getProperty("jallemex.api.site", "api.provider.example");
    public static String NEW_FULL_PATH = PROTOCOL + "://" + NEW_SITE + "/" + "api/v2" + "/";
    public static final String NEW_PATH = "api/v2";
    public static final String TAG = "RequestWrapper";


    /**
     * Returns the parsed BreakResponse, or null when there is no session, the call fails or the
     * reply is empty or unparseable; the last two cases also show the server-down message.
     */
    public static BreakResponse startBreak(int bookingId, boolean isBase, int visitId, String startTime) {
        String response = "";
        BreakResponse resulBreakResponse = null;
        // The token and user id go into the form, so both user and token are checked before any
        // request is built.
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null) {
            return null;
        }
        try {
            String url = NEW_FULL_PATH + "visit-break/start";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("return_merged_visits", "1")
                    .add("start_time", startTime)
                    .add("booking_id", bookingId + "")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("worker_id", MainApplication.getLoginUser().getUser_id() + "");
            // A base break ignores visitId: for example, isBase true with visitId 12 still sends
            // is_base=1 and visit_id=0.
            if (isBase) {
                formBuilder.add("is_base", "1");
                formBuilder.add("visit_id", "0");
            } else {
                formBuilder.add("is_base", "0");
                formBuilder.add("visit_id", "" + visitId);
            }
            FormBody formBody = formBuilder.build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            String requestString = request.toString();
            Log.i(TAG, "Request: " + requestString);
            // A network failure, or a missing body (whose dereference throws), is swallowed here
            // and leaves response as "", which the emptiness check below turns into the
            // server-down message.
            try {
                Response responseSick = MainApplication.client.newCall(request).execute();
                response = responseSick.body().string();
                // The reply is reported in its raw form, before fixResponseObjects rewrites it for
                // parsing.
                RequestWrapper.sendWebServiceError(response, RequestWrapper.requestBodyToString(request), url);
            } catch (Exception e) {
            }
            Log.i(TAG, " response: startBreak " + response);
            // The cleanup runs before parsing, and the null check below also covers a null result
            // from it.
            response = Utils.fixResponseObjects(response);
            try {
                if (response != null && !response.isEmpty()) {
                    resulBreakResponse = MainApplication.gson.fromJson(response, BreakResponse.class);
                    // Gson returns null for a blank document, so a whitespace-only reply also
                    // reaches the server-down message.
                    if (resulBreakResponse == null)
                        RequestWrapper.ShowErrorMessageServerDown();
                } else
                    RequestWrapper.ShowErrorMessageServerDown();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return resulBreakResponse;
    }


    /**
     * Works like startBreak but also sends break_id and end_time, and is sent as PUT rather than
     * POST.
     */
    public static BreakResponse endBreak(int breakId, int bookingId, boolean isBase, int visitId, String endTime) {
        String response = "";
        BreakResponse resulBreakResponse = null;
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null) {
            return null;
        }
        try {
            String url = NEW_FULL_PATH + "visit-break/end";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("access_token", MainApplication.getLoginUser().getAccess_token())
                    .add("os", "android")
                    .add("return_merged_visits", "1")
                    .add("end_time", endTime)
                    .add("break_id", breakId + "")
                    .add("booking_id", bookingId + "")
                    .add("company_id", Constants.COMPANY_ID)
                    .add("worker_id", MainApplication.getLoginUser().getUser_id() + "");
            if (isBase) {
                formBuilder.add("is_base", "1");
                formBuilder.add("visit_id", "0");
            } else {
                formBuilder.add("is_base", "0");
                formBuilder.add("visit_id", "" + visitId);
            }
            FormBody formBody = formBuilder.build();
            // PUT is used here, while startBreak uses POST on the sibling visit-break path.
            Request request = new Request.Builder().url(url).put(formBody).build();
            String requestString = request.toString();
            Log.i(TAG, "Request: " + requestString);
            try {
                Response responseSick = MainApplication.client.newCall(request).execute();
                response = responseSick.body().string();
                RequestWrapper.sendWebServiceError(response, RequestWrapper.requestBodyToString(request), url);
            } catch (Exception e) {
            }
            Log.i(TAG, " response: endBreak " + response);
            response = Utils.fixResponseObjects(response);
            try {
                if (response != null && !response.isEmpty()) {
                    resulBreakResponse = MainApplication.gson.fromJson(response, BreakResponse.class);
                    if (resulBreakResponse == null)
                        RequestWrapper.ShowErrorMessageServerDown();
                } else
                    RequestWrapper.ShowErrorMessageServerDown();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return resulBreakResponse;
    }

    /**
     * Posts the points as a JSON body instead of a form and omits company and worker ids; unlike
     * the break calls, it neither runs fixResponseObjects nor shows the server-down message.
     */
    public static GeneralResponse saveTrackingPoints(JSONArray points) {
        String response = "";
        GeneralResponse resulResponse = null;
        if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getAccess_token() == null) {
            return null;
        }
        try {
            String url = NEW_FULL_PATH + "save-tracking-points";
            String requestString;

            JSONObject jsonparam = new JSONObject();
            // If a put throws, the body is still sent, lacking every field from that put onward.
            try {
                jsonparam.put("points", points);
                jsonparam.put("access_token", MainApplication.getLoginUser().getAccess_token());
                jsonparam.put("os", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody body = RequestBody.create(jsonparam.toString(), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder().url(url).post(body).build();
            try {
                requestString = request.toString();
                Log.i(TAG, "Request: " + requestString);
                Response responseSick = MainApplication.client.newCall(request).execute();
                response = "";
                // The body is null-checked here, so a body-less reply is still reported with an
                // empty string.
                if (responseSick.body() != null)
                    response = responseSick.body().string();
                RequestWrapper.sendWebServiceError(response, RequestWrapper.requestBodyToString(request), url);
            } catch (Exception e) {
            }
            Log.i(TAG, "responseString: save-tracking-points " + response);
            // When the call failed, response is still "", for which Gson returns null, so the
            // caller gets null without an exception.
            resulResponse = MainApplication.gson.fromJson(response, GeneralResponse.class);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return resulResponse;
    }

}

/*
 * Calls RequestWrapper and RequestWrapperV2 directly against the test backend, whose store records
 * each request under its call name, so tests compare counts taken before and after a call. The
 * tests cover the guard that sends nothing while nobody is logged in, the fields a logged-in call
 * sends, how the reply is parsed, a login the server refuses, and an empty reply. logIn copies the
 * token and user id from a real login reply into MainApplication's login user, where the later
 * calls read them.
 */
package au.jallemex.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.GeneralResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.backend.Store;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The rules every API call rests on, against the backend stand-in (calls run on the test thread). */
public class RequestWrapperTest extends AppTestCase {

    /**
     * The store is shared with every other test, so counts are always taken relative to the value
     * before the call.
     */
    private final Store store = TestBackend.start().store();

    private static JSONArray onePoint() throws Exception {
        // One tracking point for booking 101, in the JSON array form that saveTrackingPoints
        // takes.
        return new JSONArray().put(new JSONObject().put("lat", -33.87).put("lon", 151.21).put("booking_id", 101)
                .put("visit_id", 0).put("is_base", "1"));
    }

    /** Logs in through the API and keeps the token and id as the log-in screen does. */
    private static void logIn() {
        LoginResponse reply = RequestWrapper.getLogin(TestLogin.CONTRACTOR, TestLogin.PASSWORD, "device", 1, "Fieldworker");
        User user = new User();
        user.setAccess_token(reply.getResultObject().getAccess_token());
        user.setUser_id(reply.getResultObject().getUser_id());
        // Only the token and id are set on the login user; that is all the calls below need from
        // it.
        MainApplication.setLoginUser(user);
    }

    @Test
    public void nobodyLoggedInSendsNothingAndGetsNull() throws Exception {
        // Counts are read first, because the store keeps requests from earlier tests.
        int calls = store.recorded("post-contractor-location-to-customer").size();
        int points = store.trackingPoints().size();
        // With no login user both calls return null, and the unchanged counts below show that no
        // request reached the server.
        assertNull(RequestWrapper.postContractorLocationToCustomer(101, "on the way", "10", 0, true, 0));
        assertNull(RequestWrapperV2.saveTrackingPoints(onePoint()));
        assertEquals(calls, store.recorded("post-contractor-location-to-customer").size());
        assertEquals(points, store.trackingPoints().size());
    }

    @Test
    public void loggedInCallsSendTokenAndIdsAndParseTheReply() throws Exception {
        logIn();
        MsgResponse reply = RequestWrapper.postContractorLocationToCustomer(101, "on the way", "10", 0, true, 0);
        assertTrue(reply.getSms().startsWith("Your worker is on the way for booking"));
        List<JsonObject> calls = store.recorded("post-contractor-location-to-customer");
        JsonObject sent = calls.get(calls.size() - 1);
        // worker_id is the logged-in user's id, 11 for the seeded contractor, the same id the
        // saved tracking point carries below.
        assertEquals("11", sent.get("worker_id").getAsString());
        assertEquals("1", sent.get("company_id").getAsString());
        assertEquals("android", sent.get("os").getAsString());
        assertEquals("0", sent.get("visit_id").getAsString());

        // The JSON-body call: the points reach the server's store under the caller's id.
        GeneralResponse saved = RequestWrapperV2.saveTrackingPoints(onePoint());
        assertEquals(Utils.MessageType.success, saved.getStatus());
        List<JsonObject> points = store.trackingPoints();
        JsonObject point = points.get(points.size() - 1);
        assertEquals(11, point.get("user_id").getAsInt());
        assertEquals(-33.87, point.get("lat").getAsDouble(), 0);

        // A token the server does not know gets its error reply through the same parsing.
        MainApplication.getLoginUser().setAccess_token("stale");
        // The error reply is parsed into the same MsgResponse, so the message is read from getMsg.
        assertEquals("Invalid access token, please log in again",
                RequestWrapper.postContractorLocationToCustomer(101, "on the way", "10", 0, true, 0).getMsg());
    }

    @Test
    public void wrongPasswordGetsTheServersErrorAndReportsIt() {
        int reports = store.recorded("send-web-service-error").size();
        LoginResponse reply = RequestWrapper.getLogin(TestLogin.CONTRACTOR, "wrong", "device", 1, "Fieldworker");
        // A refused login parses as not authorised, an error type with the server's message, and
        // no result object.
        assertFalse(reply.getAuthrezed());
        assertEquals(Utils.MessageType.error, reply.getType());
        assertEquals("The user name or password is wrong", reply.getMsg());
        assertNull(reply.getResultObject());
        // The error report is sent in the background, so the test waits for the count to grow
        // instead of checking it at once.
        TestLogin.waitFor(() -> store.recorded("send-web-service-error").size() > reports);
    }

    @Test
    public void emptyReplyTakesTheServerDownPath() {
        // An activity is started so the server-down dialog has a window to show on.
        TestLogin.launch();
        // FULL_PATH is static, so it is put back in finally; without that, later tests would send
        // their calls to the probe address.
        String fullPath = RequestWrapper.FULL_PATH;
        // The stand-in's probe address answers 204 with no body: an empty reply to a call sent there.
        RequestWrapper.FULL_PATH = TestBackend.start().baseUrl() + "generate_204?call=";
        try {
            // An empty body gives a null result and takes the server-down path, which shows the
            // dialog checked below.
            assertNull(RequestWrapper.checkVerificationCode("123456"));
        } finally {
            RequestWrapper.FULL_PATH = fullPath;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(MainApplication.getContext().getString(R.string.msg_server_errors),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}

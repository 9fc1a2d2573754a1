/*
 * STAND-IN for the company's server: log-in and the field worker's endpoints of the backend stand-in.
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static au.jallemex.backend.Endpoints.*;

final class Contractor {

    // Keys of the booking rows (the app's Booking / BookingMultipleDays JSON names).
    static final String VISITS = "bookingMultipleDays";
    static final String BREAKS = "breaks";

    private Contractor() {
    }

    static void register(Endpoints api, Store store) {
        // ---- log-in ----
        api.on("get-login", false, r -> logIn(store, r, r.get("role")));
        api.on("get-check-user-in-multi-companies", false, r -> logIn(store, r, null));
        api.on("multiple-roles-in-same-company", false, r -> {
            JsonObject o = (JsonObject) logIn(store, r, null);
            JsonObject u = store.userByLogin(r.get("username"), r.get("password"));
            // the roles to pick from, when the user holds more than one in this company
            if (u.has("account_types")) o.add("account_types", u.get("account_types").deepCopy());
            return o;
        });
        api.on("un-registration-gcm", true, r -> {
            store.record("un-registration-gcm", r.paramsObject());
            return ok("Device unregistered");
        });
        api.on("get-twilio-access-token", true, r -> Reply.text("text/plain; charset=utf-8",
                "there is no twilio account for this company"));
        api.on("send-web-service-error", false, r -> {
            store.record("send-web-service-error", r.paramsObject());
            return ok("Saved");
        });
        api.on("reset-password-by-verification", false, r -> {
            JsonObject u = byEmail(store, r.get("email"));
            if (u == null) throw new Fail(200, false, "No account uses this email or user name");
            String code = String.valueOf(100000 + (int) (Math.random() * 900000));
            u.addProperty("verification_code", code);
            System.out.println("[backend stand-in] verification code for " + strOf(u, "username") + ": " + code);
            JsonObject o = ok("A verification code was sent to your email");
            o.addProperty("universal_login", 0);
            return o;
        });
        api.on("check-verification-code", false, r -> {
            if (byCode(store, r.get("verification_code")) == null) throw new Fail(200, true, "The verification code is not valid");
            JsonObject o = ok("The code is valid");
            o.addProperty("universal_login", 0);
            return o;
        });
        api.on("change-password", false, r -> {
            JsonObject u = byCode(store, r.get("verification_code"));
            if (u == null) throw new Fail(200, false, "The verification code is not valid");
            String pass = r.get("new_password", "");
            if (pass.isEmpty()) throw new Fail(200, false, "The password is required");
            u.addProperty("password", pass);
            u.remove("verification_code");
            return ok("Your password has been changed");
        });

        // ---- bookings ----
        api.on("get-bookings-by-count", true, r -> {
            int size = store.object("settings") != null ? intOf(store.object("settings"), "page_size") : 4;
            List<JsonObject> mine = bookingsOf(store, r.user);
            int count = Math.max(1, r.num("count"));
            List<JsonObject> page = page(mine, count, size);
            JsonObject o = ok("Bookings page " + count);
            o.addProperty("is_last_request", count * size >= mine.size() ? 1 : 0);
            o.add("result", bookingsObject(page));
            return o;
        });
        api.on("post-update-sync", true, r -> {
            store.record("post-update-sync", r.paramsObject());
            JsonElement ids = r.jsonParam("booking_ids");
            if (ids.isJsonArray()) {
                for (JsonElement id : ids.getAsJsonArray()) store.markSynced(intOf(r.user, "id"), id.getAsInt());
            }
            return ok("Synced");
        });
        api.on("get-updated-bookings", true, r -> {
            List<JsonObject> changed = new ArrayList<>();
            for (JsonObject b : bookingsOf(store, r.user)) {
                if (!store.isSynced(intOf(r.user, "id"), intOf(b, "id"))) changed.add(b);
            }
            JsonObject o = ok("Updated bookings");
            o.addProperty("is_last_request", 1);
            o.add("result", bookingsObject(changed));
            return o;
        });
        api.on("save-image-tags", true, r -> {
            JsonObject o = ok("Image tags");
            o.add("image_tags", store.table("image_tags").deepCopy());
            return o;
        });
        api.on("get-today-scheduled-visit-job-status", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject visit = visit(b, r);
            // change_job_status 0 (running late after setting off) keeps the visit's status.
            int status = "0".equals(r.get("change_job_status")) ? intOf(visit, "scheduled_visit_job_status") : r.num("job_status");
            String time = time(r.get("job_status_time"));
            if (time == null) time = now();
            visit.addProperty("scheduled_visit_job_status", status);
            visit.addProperty("job_status_time", time);
            if (r.get("estimated_time") != null) visit.addProperty("estimate_time_to_arrive", r.get("estimated_time"));
            visit.addProperty("visit_latitude", r.dbl("lat"));
            visit.addProperty("visit_longitude", r.dbl("lon"));
            if (r.flag("is_base")) {
                b.addProperty("scheduled_visit_job_status", status);
                b.addProperty("job_status_time", time);
                if (r.get("estimated_time") != null) b.addProperty("estimate_time_to_arrive", r.get("estimated_time"));
            }
            if (status == 5) visit.addProperty("is_visited", 1);
            JsonElement answers = r.jsonParam("answers");
            if (answers.isJsonArray() && answers.getAsJsonArray().size() > 0) b.add("updateBookingAnswers", answers(b, answers.getAsJsonArray()));
            JsonObject o = ok("Job status updated");
            JsonObject res = new JsonObject();
            res.add("result", single(b));
            o.add("booking", res);
            return o;
        });
        api.on("post-contractor-location-to-customer", true, r -> {
            JsonObject b = ownBooking(store, r);
            store.record("post-contractor-location-to-customer", r.paramsObject());
            JsonObject c = b.has("customer") ? b.getAsJsonObject("customer") : new JsonObject();
            // "success" tells the app that the customer was notified (the message is kept above).
            JsonObject o = ok("success");
            o.addProperty("sms", "Your worker is " + r.get("case_name", "") + " for booking " + strOf(b, "booking_num"));
            o.addProperty("mobile1_formatted", strOf(c, "mobile1"));
            return o;
        });
        api.on("save-activity-log", true, r -> {
            store.record("save-activity-log", r.paramsObject());
            return ok("Saved");
        });
        api.on("post-check-in", true, r -> checkInOut(store, r, "check_in"));
        api.on("post-check-out", true, r -> checkInOut(store, r, "check_out"));
        api.on("get-travel-charge", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject o = ok("Travel charges");
            o.add("travel_charges", travel(b, r.num("visit_id")).deepCopy());
            return o;
        });
        api.on("update-travel-charges", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject t = travel(b, r.num("visit_id"));
            double tracked = r.dbl("tracked_distance"), free = r.dbl("free_radius"), rate = r.dbl("per_unit_rate"),
                    max = r.dbl("max_distance");
            double charged = Math.max(0, (max > 0 ? Math.min(tracked, max) : tracked) - free);
            t.addProperty("tracked_distance", tracked);
            t.addProperty("free_radius", free);
            t.addProperty("per_unit_rate", rate);
            t.addProperty("max_distance", max);
            t.addProperty("charge_amount", Math.round(charged * rate * 100) / 100.0);
            JsonObject o = ok("Travel charges updated");
            o.add("travel_charges", t.deepCopy());
            // The app stores the booking the reply carries.
            JsonObject res = new JsonObject();
            res.add("result", single(b));
            o.add("booking", res);
            return o;
        });
        api.on("answer-reject-questions", true, r -> {
            JsonObject b = ownBooking(store, r);
            store.record("answer-reject-questions", r.paramsObject());
            return ok("Answers saved for booking " + intOf(b, "id"));
        });
        api.on("accept-or-reject-visits", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonElement st = r.jsonParam("visits_status");
            if (st.isJsonObject()) {
                for (var e : st.getAsJsonObject().entrySet()) {
                    JsonObject v = findIn(arr(b, VISITS), "id", Integer.parseInt(e.getKey()));
                    if (v == null) throw notFound("Visit " + e.getKey());
                    v.addProperty("visit_status", e.getValue().getAsString());
                }
            }
            return withResultObject(ok("Visits updated"), b);
        });
        api.on("get-accept-booking-not-assign", true, r -> {
            JsonObject b = ownBooking(store, r);
            boolean accept = r.num("accept") == 1;
            b.addProperty("accept_status", accept ? 1 : 2);
            b.addProperty("job_request", false);
            for (JsonElement e : arr(b, VISITS)) e.getAsJsonObject().addProperty("visit_status", accept ? "accepted" : "declined");
            store.record("get-accept-booking-not-assign", r.paramsObject());
            if (!accept) {
                b.addProperty("declined_by", intOf(r.user, "id"));
                b.addProperty("contractor_id", 0);
            }
            // A declined job is no longer the contractor's: no booking comes back, so the app drops it.
            if (!accept) return withResultObject(ok("The job was declined"), new JsonArray());
            return withResultObject(ok("The job was accepted"), b);
        });
        api.on("decline-scheduled-visit", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject v = visit(b, r);
            v.addProperty("visit_status", "declined");
            v.addProperty("is_visited", r.num("is_visited"));
            store.record("decline-scheduled-visit", r.paramsObject());
            JsonObject o = ok("The visit was declined");
            o.add("result", bookingsObject(single(b)));
            return o;
        });
        api.on("get-rating-details-for-booking", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject o = ok("Rating");
            JsonArray rates = new JsonArray();
            if (b.has("rating")) {
                JsonObject rate = b.getAsJsonObject("rating");
                o.addProperty("rating_comment", strOf(rate, "comment"));
                rates.add(rate.deepCopy());
            }
            o.add("result", rates);
            return o;
        });
        api.on("get-edit-invoice-num", true, r -> {
            int id = r.num("invoice_id");
            for (JsonObject b : bookingsOf(store, r.user)) {
                JsonObject inv = invoice(b);
                if (inv != null && intOf(inv, "id") == id) {
                    inv.addProperty("invoice_number", r.get("invoice_number"));
                    JsonObject o = ok("Invoice number updated");
                    o.add("result", bookingsObject(single(b)));
                    return o;
                }
            }
            throw notFound("Invoice " + id);
        });
        api.on("remove-payments", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject inv = invoice(b);
            JsonArray pays = inv == null ? new JsonArray() : arr(inv, "payments");
            JsonObject p = findIn(pays, "id", r.num("payment_id"));
            if (p == null) throw notFound("Payment " + r.num("payment_id"));
            pays.remove(p);
            Fieldworker.addPaid(b, -p.get("amount").getAsDouble());
            return ok("The payment was removed");
        });
        api.on("get-email-content", true, r -> {
            JsonObject b = null;
            for (JsonObject x : bookingsOf(store, r.user)) {
                if (invoice(x) != null && intOf(invoice(x), "id") == r.num("id")) b = x;
            }
            if (b == null) throw notFound(r.get("type", "Item") + " " + r.num("id"));
            JsonObject c = b.has("customer") ? b.getAsJsonObject("customer") : new JsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("to", strOf(c, "email1"));
            res.addProperty("cc", "");
            res.addProperty("subject", r.get("type", "receipt") + " for booking " + strOf(b, "booking_num"));
            res.addProperty("body", "Dear " + strOf(c, "first_name1") + ", please find your " + r.get("type", "receipt") + " attached.");
            res.addProperty("attachment", r.get("type", "receipt") + "-" + r.num("id") + ".pdf");
            res.addProperty("attachment_full_path", "files/" + r.get("type", "receipt") + "-" + r.num("id") + ".pdf");
            // No msg on success: the app shows any msg of this reply as an error.
            JsonObject o = ok("Email content");
            o.remove("msg");
            o.add("result", res);
            return o;
        });
        api.on("post-save-booking-android", true, r -> {
            JsonObject b = null;
            for (JsonObject x : bookingsOf(store, r.user)) if (intOf(x, "id") == r.num("booking_id")) b = x;
            JsonElement in = r.jsonParam("obj");
            if (b == null || !in.isJsonObject()) {
                JsonObject o = error("The booking was not saved");
                JsonObject m = new JsonObject();
                m.addProperty(b == null ? "booking_id" : "obj", b == null ? "Booking " + r.num("booking_id") + " not found" : "obj is missing");
                o.add("msg", m);
                return o;
            }
            JsonArray products = saveBooking(store, b, in.getAsJsonObject());
            JsonObject o = ok("The booking was saved");
            o.addProperty("isSuccess", true);
            JsonObject res = new JsonObject();
            res.add("bookings", single(b));
            o.add("result", res);
            o.add("service_products", products);
            return o;
        });

        // ---- company lists and flags (downloaded after log-in) ----
        api.on("get-flags", true, r -> {
            JsonObject o = ok("Flags");
            o.addProperty("is_contractor_agreement_changed", r.user.has("is_contractor_agreement_changed")
                    && r.user.get("is_contractor_agreement_changed").getAsBoolean());
            return o;
        });
        api.on("get-booking-status", true, r -> list("Booking statuses", store.table("booking_statuses")));
        api.on("get-allowed-booking-status", true, r -> list("Allowed booking statuses", store.table("allowed_booking_statuses")));
        api.on("get-update-booking-questions", true, r -> list("Question forms", store.table("question_forms")));
        api.on("get-payment-type", true, r -> list("Payment types", store.table("payment_types")));
        api.on("get-complaint-types", true, r -> list("Complaint types", store.table("complaint_types")));
        api.on("get-all-reject-questions", true, r -> list("Reject questions", store.table("reject_questions")));
        api.on("get-all-notification", true, r -> list("Notifications", arr(r.user, "notifications")));
        api.on("get-unavailable", true, r -> list("Unavailable times", arr(r.user, "unavailable")));
        api.on("get-contractor-services", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject s : store.rows("services")) {
                if (!offers(r.user, intOf(s, "id"))) continue;
                JsonObject c = serviceRow(s);
                c.addProperty("user_id", intOf(r.user, "id"));
                out.add(c);
            }
            return list("Contractor services", out);
        });
        api.on("get-service-availability-data", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonObject s : store.rows("services")) {
                JsonObject c = new JsonObject();
                c.addProperty("id", intOf(s, "id"));
                c.addProperty("name", strOf(s, "name"));
                c.addProperty("is_contractor_service", offers(r.user, intOf(s, "id")));
                out.add(c);
            }
            return list("Service availability", out);
        });

        // ---- breaks (v2) ----
        api.on("visit-break/start", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject v = visit(b, r);
            for (JsonElement e : arr(v, BREAKS)) {
                if (strOf(e.getAsJsonObject(), "end_time") == null) throw new Fail(200, true, "A break is already running");
            }
            JsonObject br = new JsonObject();
            int id = store.newId();
            br.addProperty("id", id);
            br.addProperty("break_id", id);
            br.addProperty("booking_id", intOf(b, "id"));
            br.addProperty("visit_id", r.num("visit_id"));
            String start = time(r.get("start_time"));
            br.addProperty("start_time", start == null ? now() : start);
            br.add("end_time", null);
            arr(v, BREAKS).add(br);
            JsonObject o = ok("Break started");
            o.add("break", br.deepCopy());
            return o;
        });
        api.on("visit-break/end", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject v = visit(b, r);
            JsonObject br = findIn(arr(v, BREAKS), "break_id", r.num("break_id"));
            if (br == null) throw notFound("Break " + r.num("break_id"));
            String end = time(r.get("end_time"));
            br.addProperty("end_time", end == null ? now() : end);
            JsonObject o = ok("Break ended");
            o.add("break", br.deepCopy());
            return o;
        });
        api.on("save-tracking-points", true, r -> {
            JsonArray pts = r.json != null && r.json.has("points") ? r.json.getAsJsonArray("points") : new JsonArray();
            for (JsonElement e : pts) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("user_id", intOf(r.user, "id"));
                store.addTrackingPoint(p);
            }
            return ok(pts.size() + " points saved");
        });

        // ---- profile ----
        api.on("change-user-time-zone", true, r -> {
            r.user.getAsJsonObject("profile").addProperty("timezone", r.get("time_zone"));
            return ok("Your time zone was changed to " + r.get("time_zone"));
        });
        api.on("update-contractor-signature", true, r -> {
            String html = strOf(store.object("settings"), "contractor_agreement");
            return Reply.text("text/html; charset=utf-8", html == null ? "" : html);
        });
        api.on("edit-address-and-contact", true, r -> {
            JsonObject p = r.user.getAsJsonObject("profile");
            JsonObject changed = r.paramsObject();
            changed.remove("os");
            for (var e : changed.entrySet()) p.add(e.getKey(), e.getValue());
            JsonObject o = ok("Your contact details were saved");
            o.addProperty("profile_completeness", 100);
            o.add("contact_numbers", new JsonObject());
            return o;
        });
        api.on("add-edit-social-networks", true, r -> {
            JsonArray list = arr(r.user, "social_networks");
            JsonObject s = findIn(list, "social_id", r.num("social_id"));
            if (s == null && r.num("social_id") != 0) throw notFound("Social network " + r.num("social_id"));
            // The app sends no id: a network name the contractor already has is edited.
            for (int i = 0; s == null && i < list.size(); i++) {
                if (r.get("social_name", "").equalsIgnoreCase(strOf(list.get(i).getAsJsonObject(), "social_name"))) {
                    s = list.get(i).getAsJsonObject();
                }
            }
            if (s == null) {
                s = new JsonObject();
                s.addProperty("social_id", store.newId());
                list.add(s);
            }
            s.addProperty("social_name", r.get("social_name"));
            s.addProperty("social_link", r.get("url"));
            JsonObject o = ok("Saved");
            o.add("social_network", s.deepCopy());
            return o;
        });
        api.on("delete-social-networks", true, r -> {
            JsonArray list = arr(r.user, "social_networks");
            JsonObject s = findIn(list, "social_id", r.num("social_id"));
            if (s == null) throw notFound("Social network " + r.num("social_id"));
            list.remove(s);
            return ok("Deleted");
        });
        api.on("add-working-hours", true, r -> {
            JsonElement sent = r.jsonParam("working_hours_multi");
            if (!sent.isJsonObject()) throw new Fail(200, true, "working_hours_multi is missing");
            String day = strOf(sent.getAsJsonObject(), "day");
            JsonArray days = arr(r.user, "working_hours");
            for (int i = days.size() - 1; i >= 0; i--) {
                if (days.get(i).getAsJsonObject().get("day").getAsString().equalsIgnoreCase(day)) days.remove(i);
            }
            JsonArray periods = new JsonArray();
            for (JsonElement e : arr(sent.getAsJsonObject(), "period")) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                if (intOf(p, "working_hours_id") == 0) p.addProperty("working_hours_id", store.newId());
                for (String k : new String[]{"start_time", "end_time"}) p.addProperty(k, clock(strOf(p, k)));
                String ids = strOf(p, "business_address_ids");
                p.add("business_address_ids", ids == null ? new JsonArray() : JsonParser.parseString(ids));
                periods.add(p);
            }
            JsonObject d = new JsonObject();
            d.addProperty("day", day);
            d.add("working_hours", periods);
            days.add(d);
            JsonObject o = ok("Working hours saved");
            o.addProperty("profile_completeness", 100);
            o.add("result", days.deepCopy());
            return o;
        });
        api.on("add-edit-fieldworker-fixed-location", true, r -> {
            JsonArray list = arr(r.user.getAsJsonObject("profile"), "business_addresses");
            int id = r.num("business_address_id");
            JsonObject a = id == 0 ? null : findIn(list, "id", id);
            if (a == null && id != 0) throw notFound("Address " + id);
            if (a == null) {
                a = new JsonObject();
                a.addProperty("id", store.newId());
                list.add(a);
            }
            for (String k : new String[]{"address", "unit_lot_number", "postcode", "state", "street_address", "street_number", "suburb"}) {
                a.addProperty(k, r.get(k));
            }
            a.addProperty("lat", r.dbl("lat"));
            a.addProperty("lon", r.dbl("lon"));
            JsonObject o = ok("The address was saved");
            o.addProperty("business_address_id", intOf(a, "id"));
            return o;
        });
        api.on("delete-fieldworker-fixed-location", true, r -> {
            JsonArray list = arr(r.user.getAsJsonObject("profile"), "business_addresses");
            JsonObject a = findIn(list, "id", r.num("business_address_id"));
            if (a == null) throw notFound("Address " + r.num("business_address_id"));
            list.remove(a);
            return ok("The address was deleted");
        });
        api.on("post-contractor-services", true, r -> setService(store, r, false));
        api.on("send-availability-data", true, r -> setService(store, r, true));
        api.on("get-all-property-type", true, r -> {
            JsonObject o = ok("Property types");
            o.add("all_property_types", store.table("property_types").deepCopy());
            return o;
        });
    }

    // ---- log-in ----

    private static Object logIn(Store store, Req r, String role) {
        JsonObject u = store.userByLogin(r.get("username"), r.get("password"));
        if (u == null) throw new Fail(200, false, "The user name or password is wrong");
        boolean picked = role != null && !role.isEmpty();
        if (picked && !role.equalsIgnoreCase(strOf(u, "role_name"))
                && !(u.has("account_types") && arr(u, "account_types").contains(new JsonPrimitive(role)))) {
            throw new Fail(200, false, "This account has no " + role + " role");
        }
        String token = store.issueToken(u);
        JsonObject o = ok("Logged in");
        JsonObject company = store.object("company");
        o.addProperty("user_role", picked ? role : strOf(u, "role_name"));
        o.addProperty("twilio_token", "");
        o.addProperty("has_another_user_role", 0);
        o.addProperty("universal_login", 0);
        o.addProperty("workers_name_singular", strOf(company, "workers_name_singular"));
        if (picked ? role.equalsIgnoreCase("office_user") : "office_user".equals(strOf(u, "role"))) {
            o.addProperty("url", "office?access_token=" + token + "&mobile_id=" + intOf(u, "id"));
            o.add("result", null);
            return o;
        }
        JsonObject res = u.getAsJsonObject("profile").deepCopy();
        res.addProperty("user_id", intOf(u, "id"));
        res.addProperty("access_token", token);
        res.add("company", company.deepCopy());
        res.add("currency", store.object("currency").deepCopy());
        res.add("date_time_format", store.object("dateTime_format").deepCopy());
        o.add("result", res);
        return o;
    }

    private static JsonObject byEmail(Store store, String email) {
        for (JsonObject u : store.users()) {
            if (email != null && (email.equalsIgnoreCase(strOf(u, "username"))
                    || email.equalsIgnoreCase(strOf(u.getAsJsonObject("profile"), "email")))) return u;
        }
        return null;
    }

    private static JsonObject byCode(Store store, String code) {
        for (JsonObject u : store.users()) {
            if (code != null && code.equals(strOf(u, "verification_code"))) return u;
        }
        return null;
    }

    // ---- bookings ----

    static List<JsonObject> bookingsOf(Store store, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        String key = "customer".equals(strOf(user, "role")) ? "customer_id" : "contractor_id";
        for (JsonObject b : store.bookings()) if (intOf(b, key) == intOf(user, "id")) out.add(b);
        return sortedById(out);
    }

    /** The booking named by booking_id, if it is the caller's; else the "not found" error. */
    static JsonObject ownBooking(Store store, Req r) {
        int id = r.num("booking_id");
        for (JsonObject b : bookingsOf(store, r.user)) if (intOf(b, "id") == id) return b;
        throw notFound("Booking " + id);
    }

    /** The visit named by is_base / visit_id; a base visit is the booking's visit flagged is_base. */
    static JsonObject visit(JsonObject b, Req r) {
        boolean base = r.flag("is_base");
        for (JsonElement e : arr(b, VISITS)) {
            JsonObject v = e.getAsJsonObject();
            boolean vBase = v.has("is_base") && v.get("is_base").getAsBoolean();
            if (base ? vBase : !vBase && intOf(v, "id") == r.num("visit_id")) return v;
        }
        throw notFound("Visit " + r.num("visit_id"));
    }

    private static final String[] BOOKING_FIELDS = {"street_address", "street_number", "suburb", "unit_lot_number", "postcode",
            "state", "po_box", "booking_address", "description", "onsite_client_name", "why", "is_visited", "gst", "sub_total",
            "total_discount", "call_out_fee", "cancellation_fee", "qoute", "timezone", "estimate_time_to_arrive", "estimate_time_to_finish"};
    private static final String[] TIME_FIELDS = {"booking_start", "booking_end", "job_start_time", "job_finish_time"};

    /**
     * Applies the booking the finish-job screen sends (obj) to the stored booking: its own fields, status and property
     * type sent as ids, the visits under BookingDates, the services with their quantities and products. Returns the
     * service_products reply: each product sent gets a server copy id.
     */
    private static JsonArray saveBooking(Store store, JsonObject b, JsonObject in) {
        for (String k : BOOKING_FIELDS) if (in.has(k)) b.add(k, in.get(k).deepCopy());
        JsonObject base = null;
        for (JsonElement e : arr(b, VISITS)) if (e.getAsJsonObject().get("is_base").getAsBoolean()) base = e.getAsJsonObject();
        // the booking's own is_visited is its base visit's (a finished base visit is visited)
        if (base != null && in.has("is_visited")) base.add("is_visited", in.get("is_visited").deepCopy());
        for (String k : TIME_FIELDS) {
            String t = in.has(k) ? time(in.get(k).getAsString()) : null;
            if (t == null) continue;
            b.addProperty(k, t);
            if (base != null) base.addProperty(k, t);
        }
        if (in.has("extra_comment")) b.add("job_extra_comments", in.get("extra_comment"));
        if (in.has("gst_percentage")) b.add("vat_percentage", in.get("gst_percentage"));
        if (in.has("is_free")) b.addProperty("is_free", in.get("is_free").getAsString().equals("true") || in.get("is_free").getAsString().equals("1"));
        JsonObject st = in.has("status") ? byId(store, "booking_statuses", in.get("status")) : null;
        if (st != null) b.add("status", st.get("bookingStatus"));
        JsonObject pt = in.has("property_type") ? byId(store, "property_types", in.get("property_type")) : null;
        if (pt != null) b.add("property_type", pt.get("propertyType"));
        if (in.has("BookingDates")) {
            for (JsonElement e : in.getAsJsonArray("BookingDates")) {
                JsonObject d = e.getAsJsonObject();
                JsonObject v = findIn(arr(b, VISITS), "id", intOf(d, "id"));
                if (v == null || v.get("is_base").getAsBoolean()) continue;
                if (d.has("is_deleted") && d.get("is_deleted").getAsBoolean()) {
                    arr(b, VISITS).remove(v);
                    continue;
                }
                for (String k : new String[]{"is_visited", "onsite_client_name", "extra_comments", "service_id", "clone"}) {
                    if (d.has(k)) v.add(k, d.get(k).deepCopy());
                }
                for (String k : TIME_FIELDS) {
                    String t = d.has(k) ? time(d.get(k).getAsString()) : null;
                    if (t != null) v.addProperty(k, t);
                }
            }
        }
        JsonArray products = new JsonArray();
        if (in.has("services")) {
            for (JsonElement e : in.getAsJsonArray("services")) {
                JsonObject sv = e.getAsJsonObject();
                JsonObject row = findIn(arr(b, "bookingService"), "id", intOf(sv, "id"));
                if (row != null) {
                    if (sv.has("quantity")) row.addProperty("quantity", sv.get("quantity").getAsString());
                    for (String k : new String[]{"total", "unit_price", "min_price", "service_time"}) if (sv.has(k)) row.add(k, sv.get(k));
                }
                JsonArray copies = new JsonArray(), kept = new JsonArray();
                for (JsonElement pe : arr(sv, "products")) {
                    JsonObject p = pe.getAsJsonObject();
                    JsonObject copy = new JsonObject();
                    int id = store.newId();
                    copy.addProperty("id", id);
                    copy.addProperty("copy_id", id);
                    copy.add("product_id", p.get("product_id"));
                    copies.add(copy);
                    kept.add(product(row, p, id));
                }
                // the products are kept as sent (the quantity comes as ltr)
                if (row != null) row.add("bookingServiceProducts", kept);
                if (copies.size() > 0) {
                    JsonObject sp = new JsonObject();
                    sp.addProperty("service_id", intOf(sv, "service_id"));
                    sp.add("products", copies);
                    products.add(sp);
                }
            }
        }
        return products;
    }

    /** A product row of a booking service, in the booking's keys, from a product the finish-job screen sends. */
    private static JsonObject product(JsonObject row, JsonObject p, int id) {
        JsonObject old = row == null ? null : findIn(arr(row, "bookingServiceProducts"), "productID", intOf(p, "product_id"));
        JsonObject product = new JsonObject();
        product.addProperty("id", id);
        product.addProperty("product", p.has("product") ? strOf(p, "product") : old != null ? strOf(old, "product") : null);
        String[][] keys = {{"product_id", "productID"}, {"product_cost", "productCost"}, {"ltr", "quantity"}, {"sale_price", "sale_price"},
                {"sub_total", "subTotal"}, {"discount", "discount"}, {"discount_type", "discountType"}, {"markup", "markup"},
                {"markup_type", "markup_type"}, {"is_custom", "is_custom"}, {"tax_rate_id", "tax_rate_id"}, {"tax_rate", "tax_rate_value"}};
        for (String[] k : keys) if (p.has(k[0])) product.add(k[1], p.get(k[0]).deepCopy());
        return product;
    }

    /**
     * A working-hours time: the app sends "HH:mm:ss" and reads dates back as "yyyy-MM-dd HH:mm:ss", so a
     * bare time is kept on today's date.
     */
    private static String clock(String t) {
        if (t != null && t.trim().matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            String[] hms = (t.trim() + ":00").split(":");
            return String.format("%s %02d:%s:%s", LocalDate.now(Store.zone), Integer.parseInt(hms[0]), hms[1], hms[2]);
        }
        return time(t);
    }

    /** The row of a lookup table whose id the app sent, or null. */
    private static JsonObject byId(Store store, String table, JsonElement id) {
        try {
            return store.find(table, "id", Integer.parseInt(id.getAsString().trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The answers sent with a job status, kept as the app's UpdateBookingAnswer rows (answers as text). */
    static JsonArray answers(JsonObject b, JsonArray sent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sent) {
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject(), row = new JsonObject();
            row.addProperty("id", intOf(b, "id") + "-" + intOf(a, "question_id") + "-" + out.size());
            for (String k : new String[]{"question_id", "service_id", "mandatory", "require_photos", "answer_text", "answers", "signature_url"}) {
                JsonElement v = a.get(k);
                if (v == null || v.isJsonNull()) continue;
                if (k.equals("mandatory") || k.equals("require_photos")) row.addProperty(k, v.getAsString().equals("1") || v.getAsString().equals("true"));
                else if (v.isJsonPrimitive()) row.add(k, v);
                else row.addProperty(k, v.toString());
            }
            out.add(row);
        }
        return out;
    }

    /** The booking's invoice (the app's Booking.invoices is one Invoice holding its payments), or null. */
    static JsonObject invoice(JsonObject b) {
        return b.has("invoices") && b.get("invoices").isJsonObject() ? b.getAsJsonObject("invoices") : null;
    }

    static JsonArray single(JsonObject b) {
        JsonArray a = new JsonArray();
        a.add(b.deepCopy());
        return a;
    }

    static JsonObject bookingsObject(List<JsonObject> list) {
        JsonObject o = new JsonObject();
        o.add("bookings", toArray(list));
        return o;
    }

    static JsonObject bookingsObject(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("bookings", list);
        return o;
    }

    private static JsonObject withResultObject(JsonObject o, JsonObject b) {
        return withResultObject(o, single(b));
    }

    private static JsonObject withResultObject(JsonObject o, JsonArray bookings) {
        o.add("result", bookingsObject(bookings));
        return o;
    }

    private static JsonObject travel(JsonObject b, int visitId) {
        JsonObject all = b.has("travel_charges") ? b.getAsJsonObject("travel_charges") : new JsonObject();
        b.add("travel_charges", all);
        String k = String.valueOf(visitId);
        if (!all.has(k)) {
            JsonObject t = new JsonObject();
            t.addProperty("charge_amount", 0.0);
            t.addProperty("free_radius", 0.0);
            t.addProperty("per_unit_rate", 0.0);
            t.addProperty("max_distance", 0.0);
            t.addProperty("tracked_distance", 0.0);
            all.add(k, t);
        }
        return all.getAsJsonObject(k);
    }

    private static Object checkInOut(Store store, Req r, String what) {
        JsonObject b = ownBooking(store, r);
        JsonObject row = r.paramsObject();
        row.addProperty("case", what);
        arr(b, "attendances").add(row);
        double lat = r.dbl("lat"), lon = r.dbl("lon");
        double distance = lat == 0 && lon == 0 ? 0 : metres(lat, lon, b.get("lat").getAsDouble(), b.get("lon").getAsDouble());
        JsonObject o = ok(what.equals("check_in") ? "Checked in" : "Checked out");
        JsonObject res = new JsonObject();
        res.addProperty("visit_distance", Math.round(distance * 100) / 100.0);
        o.add("result", res);
        return o;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A company service as the app's ContractorServices reads it, with its rates. */
    static JsonObject serviceRow(JsonObject s) {
        JsonObject c = new JsonObject();
        c.addProperty("id", intOf(s, "id"));
        c.addProperty("service_name", strOf(s, "name"));
        c.add("charge_by", s.get("charge_by"));
        c.add("serviceRates", arr(s, "serviceRates").deepCopy());
        return c;
    }

    /** A reply holding a copy of the rows under result. */
    static JsonObject list(String msg, JsonArray rows) {
        JsonObject o = ok(msg);
        o.add("result", rows.deepCopy());
        return o;
    }

    /** Whether the user offers the company service (the service id is in the user's services). */
    private static boolean offers(JsonObject user, int serviceId) {
        for (JsonElement e : arr(user, "services")) if (e.getAsInt() == serviceId) return true;
        return false;
    }

    /** Enables (send-availability-data) or disables (post-contractor-services) a company service for the caller. */
    private static Object setService(Store store, Req r, boolean enable) {
        int id = r.num("service_id");
        if (store.find("services", "id", id) == null) throw notFound("Service " + id);
        JsonArray mine = arr(r.user, "services");
        for (int i = 0; i < mine.size(); i++) {
            if (mine.get(i).getAsInt() == id) {
                mine.remove(i);
                break;
            }
        }
        if (enable) mine.add(id);
        JsonObject o = ok(enable ? "The service was enabled" : "The service was disabled");
        o.addProperty("profile_completeness", 100);
        return o;
    }
}

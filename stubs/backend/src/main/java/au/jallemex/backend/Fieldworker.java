/*
 * STAND-IN for the company's server: the field worker's booking actions (status, schedule, visits,
 * payments, photos), new bookings with their priced service attributes, the profile and the
 * calendar's unavailable times.
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static au.jallemex.backend.Contractor.VISITS;
import static au.jallemex.backend.Contractor.invoice;
import static au.jallemex.backend.Contractor.ownBooking;
import static au.jallemex.backend.Contractor.single;
import static au.jallemex.backend.Contractor.visit;
import static au.jallemex.backend.Endpoints.*;

final class Fieldworker {

    private static final Set<String> LIST_TYPES = Set.of("Enum", "dropdown", "set", "multiselect");

    private Fieldworker() {
    }

    static void register(Endpoints api, Store store) {
        // ---- booking details ----
        api.on("change-booking-status", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject status = null;
            for (JsonObject s : store.rows("booking_statuses")) {
                if (r.get("status", "").equalsIgnoreCase(strOf(s, "bookingStatus"))) status = s;
            }
            if (status == null) throw new Fail(200, true, "Unknown booking status " + r.get("status"));
            b.addProperty("status", strOf(status, "bookingStatus"));
            JsonElement answers = r.jsonParam("answers_v2");
            if (answers.isJsonArray() && answers.getAsJsonArray().size() > 0) {
                b.add("updateBookingAnswers", Contractor.answers(b, answers.getAsJsonArray()));
            }
            return withBooking("The status was changed to " + strOf(status, "bookingStatus"), b);
        });
        api.on("add-suggested-appointments", true, r -> {
            // Also for a job the contractor has just declined: the times go with the decline.
            JsonObject b = store.booking(r.num("booking_id"));
            if (b == null || intOf(b, "declined_by") != intOf(r.user, "id")) b = ownBooking(store, r);
            JsonElement sent = r.jsonParam("time_suggestions");
            if (!sent.isJsonArray() || sent.getAsJsonArray().size() == 0) throw new Fail(200, true, "No times were suggested");
            JsonArray added = new JsonArray();
            for (JsonElement e : sent.getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                String start = time(strOf(s, "start_time")), end = time(strOf(s, "end_time"));
                if (start == null || end == null || end.compareTo(start) <= 0) throw new Fail(200, true, "A suggested time is not a valid period");
                JsonObject row = new JsonObject();
                row.addProperty("id", store.newId());
                row.addProperty("start_time", start);
                row.addProperty("end_time", end);
                added.add(row);
            }
            Endpoints.arr(b, "timeSuggestions").addAll(added);
            return withBooking("The suggested times were sent to the customer", b);
        });
        api.on("add-next-schedule-visit", true, r -> {
            JsonObject b = ownBooking(store, r);
            String[] period = period(r);
            JsonObject base = null;
            for (JsonElement e : arr(b, VISITS)) if (e.getAsJsonObject().get("is_base").getAsBoolean()) base = e.getAsJsonObject();
            JsonObject v = new JsonObject();
            v.addProperty("id", store.newId());
            v.addProperty("is_base", false);
            v.addProperty("booking_start", period[0]);
            v.addProperty("booking_end", period[1]);
            v.addProperty("scheduled_visit_job_status", 1);
            v.addProperty("is_visited", 0);
            v.addProperty("visit_status", "accepted");
            v.addProperty("need_visit_location", base == null ? 1 : intOf(base, "need_visit_location"));
            v.addProperty("contractor_id", intOf(b, "contractor_id"));
            v.addProperty("subworker_id", 0);
            v.addProperty("service_id", intOf(b, "service_id"));
            v.addProperty("clone", 0);
            v.add(Contractor.BREAKS, new JsonArray());
            arr(b, VISITS).add(v);
            return withBooking("The visit was added", b);
        });
        api.on("change-date-time-schedule", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject v = visit(b, r);
            String[] period = period(r);
            v.addProperty("booking_start", period[0]);
            v.addProperty("booking_end", period[1]);
            if (r.flag("is_base")) {
                b.addProperty("booking_start", period[0]);
                b.addProperty("booking_end", period[1]);
            }
            return withBooking("The schedule was changed", b);
        });
        api.on("collect-payment", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject inv = ownInvoice(b, r);
            double amount = r.dbl("amount");
            if (amount <= 0) throw new Fail(200, true, "The amount must be more than 0");
            JsonObject p = new JsonObject();
            p.addProperty("id", store.newId());
            p.addProperty("booking_id", intOf(b, "id"));
            p.addProperty("amount", amount);
            p.addProperty("payment_type", r.get("payment_type", "cash"));
            p.addProperty("description", "Collected by the field worker");
            p.addProperty("received_date", now());
            p.addProperty("reference", "");
            p.addProperty("is_approved", true);
            p.addProperty("surcharge_amount", 0.0);
            p.addProperty("tip_amount", 0.0);
            p.addProperty("pre_auth_status", 0);
            p.addProperty("is_pre_auth", false);
            arr(inv, "payments").add(p);
            addPaid(b, amount);
            return withBooking("The payment was saved", b);
        });
        api.on("repeat-booking", true, r -> {
            JsonObject b = ownBooking(store, r);
            String type = r.get("repeat_type", "");
            int times = r.num("repeat_times");
            if (!List.of("daily", "weekly", "fortnightly", "monthly").contains(type)) throw new Fail(200, true, "Unknown repeat type " + type);
            if (times < 1) throw new Fail(200, true, "Repeat at least once");
            JsonArray copies = new JsonArray();
            for (int k = 1; k <= times; k++) {
                JsonObject c = repeatCopy(store, b, type, k);
                store.table("bookings").add(c);
                copies.add(c.deepCopy());
            }
            JsonObject o = ok("The booking was repeated " + times + " times");
            o.add("repeated_bookings", copies);
            return o;
        });
        api.on("upload-image", true, r -> {
            JsonObject b = ownBooking(store, r);
            byte[] data;
            try {
                data = Base64.getDecoder().decode(r.get("image", ""));
            } catch (IllegalArgumentException e) {
                throw new Fail(200, true, "The image is not base64 text");
            }
            if (data.length == 0) throw new Fail(200, true, "The image is empty");
            int id = store.newId();
            String name = "booking-" + intOf(b, "id") + "-" + id + "-" + r.get("file_name", "image.jpg").replaceAll("[^A-Za-z0-9._-]", "_");
            store.putFile(name, data);
            String url = r.base + "files/" + name;
            JsonObject o = ok("The image was uploaded");
            o.addProperty("url", url);
            if (r.num("upload_image_location") == 10) {
                JsonObject att = new JsonObject();
                att.addProperty("attachment_id", id);
                att.addProperty("question_id", r.num("question_id"));
                att.addProperty("answer_id", 0);
                att.addProperty("compressed_file", url);
                arr(b, "answer_attachments").add(att);
                o.add("answer_attachment", att.deepCopy());
            } else {
                JsonObject img = new JsonObject();
                img.addProperty("id", id);
                img.addProperty("booking_id", intOf(b, "id"));
                img.addProperty("image", url);
                arr(b, "images").add(img);
            }
            return o;
        });

        // ---- payments and emails ----
        api.on("request-access", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject row = r.paramsObject();
            row.addProperty("time", now());
            arr(b, "access_requests").add(row);
            return ok(r.num("is_refund") == 1 ? "Your request to refund was sent to the office" : "Your request to edit payments was sent to the office");
        });
        api.on("send-email", true, r -> {
            if (r.get("to", "").isBlank()) throw new Fail(200, true, "The email address is required");
            store.record("send-email", r.paramsObject());
            return ok("The email was sent to " + r.get("to"));
        });
        api.on("edit-payments", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject inv = ownInvoice(b, r);
            JsonObject p = findIn(arr(inv, "payments"), "id", r.num("payment_id"));
            if (p == null) throw notFound("Payment " + r.num("payment_id"));
            double amount = r.dbl("amount");
            if (amount <= 0) throw new Fail(200, true, "The amount must be more than 0");
            addPaid(b, amount - p.get("amount").getAsDouble());
            p.addProperty("amount", amount);
            p.addProperty("reference", r.get("reference", ""));
            p.addProperty("description", r.get("description", ""));
            return ok("The payment was saved");
        });
        api.on("add-refund", true, r -> {
            JsonObject b = ownBooking(store, r);
            JsonObject inv = ownInvoice(b, r);
            double amount = r.dbl("amount");
            if (amount <= 0) throw new Fail(200, true, "The amount must be more than 0");
            double paid = b.has("paid_amount") ? b.get("paid_amount").getAsDouble() : 0;
            if (amount > paid) throw new Fail(200, true, "The refund is more than was paid");
            JsonObject refund = new JsonObject();
            refund.addProperty("id", store.newId());
            refund.addProperty("booking_id", intOf(b, "id"));
            refund.addProperty("amount", amount);
            refund.addProperty("description", r.get("description", ""));
            refund.addProperty("refund_date", now());
            arr(inv, "refunds").add(refund);
            addPaid(b, -amount);
            return ok("The refund was saved");
        });

        // ---- new booking ----
        api.on("get-service-attributes", true, r -> {
            int id = r.num("service_id");
            if (store.find("services", "id", id) == null) throw notFound("Service " + id);
            JsonObject o = ok("Service attributes");
            o.add("result", toArray(attributesOf(store, id)));
            return o;
        });
        api.on("get-attributes-prices", true, r -> attributesPrices(store, r));
        api.on("save-new-booking-by-fieldworker", true, r -> {
            JsonElement in = r.jsonParam("booking");
            if (!in.isJsonObject()) throw new Fail(200, true, "The booking is missing");
            JsonObject b = newBooking(store, r.user, in.getAsJsonObject());
            store.table("bookings").add(b);
            JsonObject o = ok("The booking " + strOf(b, "booking_num") + " was saved");
            o.addProperty("booking_id", intOf(b, "id"));
            return o;
        });

        // ---- profile and calendar ----
        api.on("get-profile", true, r -> {
            JsonObject p = r.user.getAsJsonObject("profile").deepCopy();
            if (!p.has("email1")) p.addProperty("email1", strOf(p, "email"));
            p.addProperty("profile_completeness", 100);
            JsonObject info = new JsonObject();
            info.addProperty("id", intOf(r.user, "id"));
            JsonObject o = ok("Profile");
            o.add("user_profile", p);
            o.add("contractor_info", info);
            o.add("social_networks", arr(r.user, "social_networks").deepCopy());
            o.add("working_hours", arr(r.user, "working_hours").deepCopy());
            o.addProperty("is_general_fieldworker", flag(r.user, "is_general_fieldworker"));
            o.addProperty("allow_fieldworker_edit_services", flag(r.user, "allow_fieldworker_edit_services"));
            return o;
        });
        api.on("delete-unavailable", true, r -> {
            JsonArray list = arr(r.user, "unavailable");
            JsonObject u = findIn(list, "id", r.num("unavailable_id"));
            if (u == null) throw notFound("Unavailable time " + r.num("unavailable_id"));
            list.remove(u);
            return ok("The unavailable time was deleted");
        });
    }

    /** The reply of the booking actions: success and the changed booking under booking.result. */
    private static JsonObject withBooking(String msg, JsonObject b) {
        JsonObject o = ok(msg);
        JsonObject res = new JsonObject();
        res.add("result", single(b));
        o.add("booking", res);
        return o;
    }

    /** The booking's invoice named by invoice_id; else the "not found" error. */
    private static JsonObject ownInvoice(JsonObject b, Req r) {
        JsonObject inv = invoice(b);
        if (inv == null || intOf(inv, "id") != r.num("invoice_id")) throw notFound("Invoice " + r.num("invoice_id"));
        return inv;
    }

    static void addPaid(JsonObject b, double amount) {
        double paid = b.has("paid_amount") ? b.get("paid_amount").getAsDouble() : 0;
        b.addProperty("paid_amount", Math.round((paid + amount) * 100) / 100.0);
    }

    private static boolean flag(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    /** start_date and end_date as stored times; the error reply when unreadable or not in order. */
    private static String[] period(Req r) {
        String start = time(r.get("start_date")), end = time(r.get("end_date"));
        if (start == null || end == null) throw new Fail(200, true, "The dates are not readable");
        if (end.compareTo(start) <= 0) throw new Fail(200, true, "The end must be after the start");
        return new String[]{start, end};
    }

    private static String shift(String t, String type, int k) {
        if (t == null) return null;
        LocalDateTime d = LocalDateTime.parse(t, Store.DATE_TIME);
        switch (type) {
            case "daily":
                d = d.plusDays(k);
                break;
            case "weekly":
                d = d.plusWeeks(k);
                break;
            case "fortnightly":
                d = d.plusWeeks(2L * k);
                break;
            default:
                d = d.plusMonths(k);
        }
        return d.format(Store.DATE_TIME);
    }

    /** The k-th copy of a booking, moved by k periods: new ids, parent_id the original, not started, nothing paid. */
    private static JsonObject repeatCopy(Store store, JsonObject b, String type, int k) {
        JsonObject c = b.deepCopy();
        int id = store.newId();
        c.addProperty("id", id);
        c.addProperty("booking_num", "JX-" + id);
        c.addProperty("parent_id", intOf(b, "id"));
        c.addProperty("status", "To Do");
        c.addProperty("created", now());
        c.addProperty("is_visited", 0);
        c.addProperty("scheduled_visit_job_status", 1);
        c.addProperty("paid_amount", 0.0);
        c.add("invoices", JsonNull.INSTANCE);
        c.add("images", new JsonArray());
        for (String key : new String[]{"rating", "updateBookingAnswers", "attendances", "travel_charges", "timeSuggestions",
                "answer_attachments", "job_start_time", "job_finish_time", "job_status_time"}) {
            c.remove(key);
        }
        for (String key : new String[]{"booking_start", "booking_end"}) c.addProperty(key, shift(strOf(b, key), type, k));
        for (JsonElement e : arr(c, VISITS)) {
            JsonObject v = e.getAsJsonObject();
            v.addProperty("id", v.get("is_base").getAsBoolean() ? id : store.newId());
            for (String key : new String[]{"booking_start", "booking_end"}) v.addProperty(key, shift(strOf(v, key), type, k));
            for (String key : new String[]{"job_start_time", "job_finish_time", "job_status_time"}) v.remove(key);
            v.addProperty("is_visited", 0);
            v.addProperty("scheduled_visit_job_status", 1);
            v.add(Contractor.BREAKS, new JsonArray());
        }
        for (JsonElement e : arr(c, "bookingService")) e.getAsJsonObject().addProperty("id", store.newId());
        for (JsonElement e : arr(c, "addresses")) e.getAsJsonObject().addProperty("id", store.newId());
        return c;
    }

    static List<JsonObject> attributesOf(Store store, int serviceId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : store.rows("service_attributes")) if (intOf(a, "service_id") == serviceId) out.add(a);
        out.sort(Comparator.comparingInt(a -> intOf(a, "order")));
        return out;
    }

    private static double number(String s) {
        try {
            return s == null || s.isBlank() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Prices the answers sent: quantity times the chosen rate's price (or the "price" answer when no
     * rate is chosen), other number and size answers times their cost, each chosen list value's cost,
     * and a checkbox answered "1" at its cost.
     */
    static JsonObject attributesPrices(Store store, Req r) {
        JsonObject service = store.find("services", "id", r.num("service_id"));
        if (service == null) throw notFound("Service " + r.num("service_id"));
        Double ratePrice = null;
        if (r.num("service_rate_id") != 0) {
            JsonObject rate = findIn(arr(service, "serviceRates"), "id", r.num("service_rate_id"));
            if (rate == null) throw notFound("Service rate " + r.num("service_rate_id"));
            ratePrice = rate.get("price").getAsDouble();
        }
        Map<Integer, JsonObject> answers = new HashMap<>();
        JsonElement sent = r.jsonParam("attributes");
        if (sent.isJsonArray()) {
            for (JsonElement e : sent.getAsJsonArray()) answers.put(intOf(e.getAsJsonObject(), "attribute_id"), e.getAsJsonObject());
        }
        List<JsonObject> attributes = attributesOf(store, intOf(service, "id"));
        // Hours (quantity) are priced with the rate sent, else a "price" answer, else the service's own unit price.
        double price = service.get("unit_price").getAsDouble();
        for (JsonObject a : attributes) {
            JsonObject answer = answers.get(intOf(a, "attribute_id"));
            if (answer != null && "price".equals(strOf(a, "contractor_attribute_variable_name"))) price = number(strOf(answer, "value"));
        }
        double total = 0;
        JsonArray listAnswers = new JsonArray();
        for (JsonObject a : attributes) {
            JsonObject answer = answers.get(intOf(a, "attribute_id"));
            if (answer == null) continue;
            String type = strOf(a, "contractor_attribute_type"), variable = strOf(a, "contractor_attribute_variable_name");
            double cost = a.get("cost").getAsDouble(), value = number(strOf(answer, "value"));
            if ("quantity".equals(variable)) {
                total += value * (ratePrice != null ? ratePrice : price);
            } else if ("price".equals(variable)) {
                continue;
            } else if (LIST_TYPES.contains(type)) {
                for (JsonElement chosen : arr(answer, "list_values")) {
                    for (JsonElement lv : arr(a, "contractorAttributeListValue")) {
                        if (chosen.getAsString().equals(strOf(lv.getAsJsonObject(), "attribute_value"))) {
                            total += lv.getAsJsonObject().get("cost").getAsDouble();
                        }
                    }
                }
                JsonObject item = new JsonObject();
                item.addProperty("attribute_id", intOf(a, "attribute_id"));
                item.addProperty("contractor_attribute_type", type);
                listAnswers.add(item);
            } else if ("checkbox".equals(type)) {
                if ("1".equals(strOf(answer, "value"))) total += cost;
            } else if ("number".equals(type) || "size".equals(type)) {
                total += value * cost;
            }
        }
        JsonObject o = ok("Price");
        o.addProperty("total_price", String.format(Locale.US, "%.2f", total));
        JsonObject res = new JsonObject();
        res.add("attributes_prices_app", listAnswers);
        o.add("result", res);
        return o;
    }

    /** The booking's service rows for services sent as [{service_id, service_rate_id, size, price}], priced as sent. */
    static JsonArray bookingServices(Store store, JsonArray services) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : services) {
            JsonObject s = e.getAsJsonObject();
            JsonObject service = store.find("services", "id", intOf(s, "service_id"));
            if (service == null) throw notFound("Service " + intOf(s, "service_id"));
            double price = s.has("price") ? s.get("price").getAsDouble() : 0;
            JsonObject row = new JsonObject();
            row.addProperty("id", store.newId());
            row.addProperty("serviceID", intOf(service, "id"));
            row.addProperty("service_name", strOf(service, "name"));
            row.addProperty("chargeBY", strOf(service, "charge_by"));
            row.addProperty("serviceRateID", intOf(s, "service_rate_id"));
            row.addProperty("quantity", s.has("size") && !s.get("size").isJsonNull() ? s.get("size").getAsString() : "1");
            row.addProperty("unit_price", price);
            row.addProperty("total", price);
            row.addProperty("clone", 0);
            rows.add(row);
        }
        return rows;
    }

    /**
     * A booking made by the field worker from the new-booking screens: address, property type,
     * instructions, addresses and services (priced as sent). It waits in "To Schedule", its one
     * visit starting when it was made, until the office schedules it.
     */
    private static JsonObject newBooking(Store store, JsonObject user, JsonObject in) {
        JsonArray services = in.has("services") && in.get("services").isJsonArray() ? in.getAsJsonArray("services") : new JsonArray();
        if (services.size() == 0) throw new Fail(200, true, "Add at least one service");
        int id = store.newId();
        String start = now(), end = LocalDateTime.parse(start, Store.DATE_TIME).plusHours(1).format(Store.DATE_TIME);
        JsonObject profile = user.getAsJsonObject("profile");
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("booking_num", "JX-" + id);
        b.addProperty("status", "To Schedule");
        b.addProperty("contractor_id", intOf(user, "id"));
        b.addProperty("customer_id", 0);
        b.add("parent_id", JsonNull.INSTANCE);
        b.addProperty("booking_start", start);
        b.addProperty("booking_end", end);
        b.addProperty("created", start);
        b.addProperty("timezone", strOf(profile, "timezone"));
        for (String k : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "postcode", "state"}) {
            b.addProperty(k, in.has(k) && !in.get(k).isJsonNull() ? in.get(k).getAsString() : "");
        }
        b.addProperty("booking_address", (strOf(b, "street_number") + " " + strOf(b, "street_address") + ", " + strOf(b, "suburb")
                + " " + strOf(b, "state") + " " + strOf(b, "postcode")).trim());
        b.addProperty("lat", in.has("lat") ? in.get("lat").getAsDouble() : 0);
        b.addProperty("lon", in.has("lon") ? in.get("lon").getAsDouble() : 0);
        JsonObject propertyType = in.has("property_type_id") ? store.find("property_types", "id", in.get("property_type_id").getAsInt()) : null;
        b.addProperty("property_type", propertyType == null ? null : strOf(propertyType, "propertyType"));
        b.addProperty("description", in.has("instructions") && !in.get("instructions").isJsonNull() ? in.get("instructions").getAsString() : "");
        b.addProperty("business_address", 0);
        b.addProperty("business_type", "physical");
        b.addProperty("convert_status", "booking");
        b.addProperty("accept_status", 1);
        b.addProperty("job_request", false);
        b.addProperty("is_visited", 0);
        b.addProperty("scheduled_visit_job_status", 1);
        b.addProperty("is_change", false);
        b.addProperty("is_free", false);
        b.addProperty("paid_amount", 0.0);
        b.add("customer", JsonNull.INSTANCE);
        b.add("invoices", JsonNull.INSTANCE);
        b.add("images", new JsonArray());
        JsonArray rows = bookingServices(store, services);
        double subTotal = 0;
        for (JsonElement e : rows) {
            subTotal += e.getAsJsonObject().get("total").getAsDouble();
            JsonObject technician = new JsonObject();
            technician.addProperty("user_id", intOf(user, "id"));
            arr(e.getAsJsonObject(), "technicians").add(technician);
        }
        double vat = profile.has("vatValue") ? profile.get("vatValue").getAsDouble() : 0;
        b.addProperty("service_id", intOf(services.get(0).getAsJsonObject(), "service_id"));
        b.addProperty("sub_total", subTotal);
        b.addProperty("vat_percentage", vat);
        b.addProperty("gst", Math.round(subTotal * vat) / 100.0);
        b.addProperty("total_discount", 0.0);
        b.addProperty("call_out_fee", 0.0);
        b.addProperty("cancellation_fee", 0.0);
        b.add("bookingService", rows);
        JsonArray addresses = new JsonArray();
        if (in.has("booking_addresses") && in.get("booking_addresses").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("booking_addresses")) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.addProperty("id", store.newId());
                addresses.add(a);
            }
        }
        b.add("addresses", addresses);
        JsonObject v = new JsonObject();
        v.addProperty("id", id);
        v.addProperty("is_base", true);
        v.addProperty("booking_start", start);
        v.addProperty("booking_end", end);
        v.addProperty("scheduled_visit_job_status", 1);
        v.addProperty("is_visited", 0);
        v.addProperty("visit_status", "accepted");
        v.addProperty("need_visit_location", 1);
        v.addProperty("contractor_id", intOf(user, "id"));
        v.addProperty("subworker_id", 0);
        v.addProperty("service_id", intOf(b, "service_id"));
        v.addProperty("clone", 0);
        v.add(Contractor.BREAKS, new JsonArray());
        JsonArray visits = new JsonArray();
        visits.add(v);
        b.add(VISITS, visits);
        return b;
    }
}

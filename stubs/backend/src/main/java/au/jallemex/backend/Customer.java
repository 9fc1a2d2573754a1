/*
 * STAND-IN for the company's server: the customer's endpoints of the backend stand-in.
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static au.jallemex.backend.Endpoints.*;

final class Customer {

    private Customer() {
    }

    static void register(Endpoints api, Store store) {
        api.on("sign-up-customer", false, r -> {
            String email = r.get("email", "");
            for (JsonObject u : store.users()) {
                if (email.equalsIgnoreCase(strOf(u, "username"))) {
                    JsonObject o = error("An account with this email already exists");
                    o.addProperty("there_is_contractor_with_same_email", !"customer".equals(strOf(u, "role")));
                    o.addProperty("there_is_contractor_with_same_email_msg", "This email belongs to a "
                            + strOf(store.object("company"), "workers_name_singular") + " account");
                    o.addProperty("workers_name_singular", strOf(store.object("company"), "workers_name_singular"));
                    return o;
                }
            }
            if (email.isEmpty() || r.get("mobile1", "").isEmpty()) {
                JsonObject o = error("Email and mobile are required");
                JsonObject nums = new JsonObject();
                if (r.get("mobile1", "").isEmpty()) nums.addProperty("mobile1", "The mobile number is required");
                o.add("contact_numbers", nums);
                return o;
            }
            JsonObject u = new JsonObject();
            int id = store.newId();
            u.addProperty("id", id);
            u.addProperty("role", "customer");
            u.addProperty("role_name", "Customer");
            u.addProperty("username", email);
            u.addProperty("password", r.get("password", ""));
            if (r.get("google_uid") != null) u.addProperty("google_uid", r.get("google_uid"));
            JsonObject p = new JsonObject();
            p.addProperty("first_name", r.get("first_name", ""));
            p.addProperty("last_name", r.get("last_name", ""));
            p.addProperty("email", email);
            p.addProperty("mobile1", r.get("mobile1", ""));
            u.add("profile", p);
            store.table("users").add(u);
            JsonObject o = ok("Your account was created");
            o.addProperty("customer_id", id);
            o.addProperty("workers_name_singular", strOf(store.object("company"), "workers_name_singular"));
            return o;
        });
        api.on("login-customer", false, r -> {
            JsonObject u = null;
            for (JsonObject x : store.users()) {
                if (!"customer".equals(strOf(x, "role"))) continue;
                String g = r.get("google_uid");
                if (g != null ? g.equals(strOf(x, "google_uid"))
                        : x.get("username").getAsString().equalsIgnoreCase(r.get("email", r.get("username", "")))
                        && x.get("password").getAsString().equals(r.get("password"))) u = x;
            }
            if (u == null) throw new Fail(200, false, "The email or password is wrong");
            JsonObject o = ok("Logged in");
            o.addProperty("customer_id", intOf(u, "id"));
            o.addProperty("access_token", store.issueToken(u));
            return o;
        });
        api.on("get-customer-bookings-by-status", true, r -> {
            JsonObject me = self(r);
            int status = r.num("status_id");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : Contractor.bookingsOf(store, me)) {
                if (status == 0 || statusId(store, strOf(b, "status")) == status) list.add(b);
            }
            int size = intOf(store.object("settings"), "page_size");
            int page = Math.max(1, r.num("count"));
            JsonObject o = ok("Bookings");
            JsonObject res = new JsonObject();
            res.add("result", toArray(page(list, page, size)));
            res.addProperty("is_last_request", page * size >= list.size() ? 1 : 0);
            o.add("result", res);
            return o;
        });
        api.on("get-repeated-bookings-by-parent-id", true, r -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : Contractor.bookingsOf(store, r.user)) {
                if (intOf(b, "parent_id") == r.num("parent_id")) list.add(b);
            }
            int size = intOf(store.object("settings"), "page_size");
            JsonObject o = ok("Repeated bookings");
            o.add("repeated_bookings", toArray(page(list, Math.max(1, r.num("count")), size)));
            return o;
        });
        api.on("save-customer-address", true, r -> {
            JsonArray list = arr(self(r).getAsJsonObject("profile"), "addresses");
            int id = r.num("customer_address_id");
            JsonObject a = id == 0 ? null : findIn(list, "customer_address_id", id);
            if (a == null && id != 0) throw notFound("Address " + id);
            if (a == null) {
                a = new JsonObject();
                a.addProperty("customer_address_id", store.newId());
                list.add(a);
            }
            for (String k : new String[]{"place_type", "address", "unit_lot_number", "postcode", "state", "street_address", "street_number", "suburb"}) {
                a.addProperty(k, r.get(k));
            }
            a.addProperty("lat", r.dbl("lat"));
            a.addProperty("lon", r.dbl("lon"));
            JsonObject o = ok("The address was saved");
            o.addProperty("customer_address_id", intOf(a, "customer_address_id"));
            return o;
        });
        api.on("delete-customer-address", true, r -> {
            JsonArray list = arr(self(r).getAsJsonObject("profile"), "addresses");
            JsonObject a = findIn(list, "customer_address_id", r.num("customer_address_id"));
            if (a == null) throw notFound("Address " + r.num("customer_address_id"));
            list.remove(a);
            return ok("The address was deleted");
        });
        api.on("get-customer-property-types", false, r -> {
            JsonObject o = ok("Property types");
            o.add("all_property_types", store.table("property_types").deepCopy());
            return o;
        });
        api.on("save-booking-data-by-customer", true, r -> {
            JsonObject b = Contractor.ownBooking(store, r);
            JsonElement addresses = r.jsonParam("booking_address_array");
            if (addresses.isJsonArray()) b.add("addresses", addresses);
            JsonObject o = ok("The booking was saved");
            o.addProperty("booking_id", intOf(b, "id"));
            return o;
        });
    }

    /** The customer calls carry customer_id: it must be the caller's own. */
    private static JsonObject self(Endpoints.Req r) {
        if (r.get("customer_id") != null && r.num("customer_id") != intOf(r.user, "id")) {
            throw notFound("Customer " + r.get("customer_id"));
        }
        return r.user;
    }

    private static int statusId(Store store, String name) {
        for (JsonObject s : store.rows("booking_statuses")) {
            if (s.get("bookingStatus").getAsString().equalsIgnoreCase(name)) return intOf(s, "id");
        }
        return -1;
    }
}

/*
 * STAND-IN for the company's server: the customer's endpoints of the backend stand-in.
 */
package au.jallemex.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
                    // A worker's e-mail may also get a customer account once the person confirms it.
                    if (!"customer".equals(strOf(u, "role")) && r.num("confirm_create_customer") == 1) continue;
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
            JsonObject company = store.object("company");
            o.addProperty("time_zone", strOf(u.getAsJsonObject("profile"), "timezone"));
            o.addProperty("currency_symbol", strOf(store.object("currency"), "currency_symbol"));
            for (String k : new String[]{"vat_name", "vat_value", "show_property_type", "enable_second_address", "enable_third_address",
                    "second_address_label", "third_address_label"}) {
                o.add(k, company.get(k));
            }
            return o;
        });
        api.on("get-customer-bookings-by-status", true, r -> {
            JsonObject me = self(r);
            int status = r.num("status_id");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject b : Contractor.bookingsOf(store, me)) {
                if (status == 0 || statusId(store, strOf(b, "status")) == status) list.add(b);
            }
            int size = intOf(store.object("settings"), "customer_page_size");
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
            int size = intOf(store.object("settings"), "customer_page_size");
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
        api.on("get-customer-addresses", true, r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr(self(r).getAsJsonObject("profile"), "addresses")) {
                JsonObject a = e.getAsJsonObject(), row = new JsonObject();
                row.addProperty("customer_address_id", intOf(a, "customer_address_id"));
                row.addProperty("marker_label", strOf(a, "place_type"));
                row.addProperty("address_details", strOf(a, "address"));
                for (String k : ADDRESS) row.addProperty(k, strOf(a, k));
                row.add("lat", a.get("lat"));
                row.add("lon", a.get("lon"));
                out.add(row);
            }
            JsonObject o = ok("Addresses");
            o.add("addresses", out);
            return o;
        });
        api.on("get-customer-services", true, r -> {
            self(r);
            JsonArray out = new JsonArray();
            for (JsonObject s : store.rows("services")) out.add(Contractor.serviceRow(s));
            return Contractor.list("Services", out);
        });
        api.on("get-customer-service-attributes", true, r -> {
            self(r);
            int id = r.num("service_id");
            if (store.find("services", "id", id) == null) throw notFound("Service " + id);
            JsonObject o = ok("Service attributes");
            o.add("result", toArray(Fieldworker.attributesOf(store, id)));
            return o;
        });
        api.on("get-customer-attributes-prices", true, r -> {
            self(r);
            return Fieldworker.attributesPrices(store, r);
        });
        // opcode 1: a new booking of the service; 6: the booking's addresses (the first is its own); 2: its quoted services.
        api.on("save-booking-data-by-customer", true, r -> {
            JsonObject me = self(r);
            String opcode = r.get("opcode", "");
            JsonObject b;
            if (opcode.equals("1")) {
                JsonObject service = store.find("services", "id", r.num("service_id"));
                if (service == null) throw notFound("Service " + r.num("service_id"));
                b = newBooking(store, me, service);
                store.table("bookings").add(b);
            } else if (opcode.equals("6")) {
                b = Contractor.ownBooking(store, r);
                JsonElement sent = r.jsonParam("booking_address_array");
                if (!sent.isJsonArray() || sent.getAsJsonArray().size() == 0) throw new Fail(200, true, "The address is missing");
                JsonArray addresses = new JsonArray();
                for (JsonElement e : sent.getAsJsonArray()) {
                    JsonObject a = e.getAsJsonObject().deepCopy();
                    if (intOf(a, "id") == 0) a.addProperty("id", store.newId());
                    addresses.add(a);
                }
                b.add("addresses", addresses);
                JsonObject main = addresses.get(0).getAsJsonObject();
                for (String k : ADDRESS) b.addProperty(k, strOf(main, k));
                b.addProperty("po_box", strOf(main, "po_box"));
                b.addProperty("lat", main.has("lat") ? main.get("lat").getAsDouble() : 0);
                b.addProperty("lon", main.has("lon") ? main.get("lon").getAsDouble() : 0);
                b.addProperty("booking_address", strOf(main, "address_details") != null ? strOf(main, "address_details")
                        : (strOf(main, "street_number") + " " + strOf(main, "street_address") + ", " + strOf(main, "suburb")).trim());
                JsonObject type = main.has("property_type_id") ? store.find("property_types", "id", intOf(main, "property_type_id")) : null;
                if (type != null) b.addProperty("property_type", strOf(type, "propertyType"));
            } else if (opcode.equals("2")) {
                b = Contractor.ownBooking(store, r);
                JsonElement sent = r.jsonParam("services");
                if (!sent.isJsonArray() || sent.getAsJsonArray().size() == 0) throw new Fail(200, true, "Add at least one service");
                JsonArray rows = Fieldworker.bookingServices(store, sent.getAsJsonArray());
                double quote = 0;
                for (JsonElement e : rows) quote += e.getAsJsonObject().get("total").getAsDouble();
                b.add("bookingService", rows);
                b.addProperty("qoute", Math.round(quote * 100) / 100.0);
            } else {
                throw new Fail(200, true, "Unknown opcode " + opcode);
            }
            JsonObject o = ok("The booking was saved");
            o.addProperty("booking_id", intOf(b, "id"));
            return o;
        });
    }

    private static final String[] ADDRESS = {"unit_lot_number", "street_number", "street_address", "suburb", "postcode", "state"};

    /** A customer's new booking of one service: "To Schedule", not assigned, no visits yet. */
    private static JsonObject newBooking(Store store, JsonObject me, JsonObject service) {
        JsonObject p = me.getAsJsonObject("profile");
        int id = store.newId();
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("booking_num", "JX-" + id);
        b.addProperty("status", "To Schedule");
        b.addProperty("contractor_id", 0);
        b.addProperty("customer_id", intOf(me, "id"));
        b.add("parent_id", JsonNull.INSTANCE);
        b.addProperty("created", now());
        b.addProperty("timezone", strOf(p, "timezone"));
        b.addProperty("service_id", intOf(service, "id"));
        b.addProperty("business_type", "physical");
        b.addProperty("convert_status", "booking");
        b.addProperty("accept_status", 0);
        b.addProperty("job_request", false);
        b.addProperty("is_change", false);
        b.addProperty("is_free", false);
        b.addProperty("paid_amount", 0.0);
        JsonObject c = new JsonObject();
        c.addProperty("id", intOf(me, "id"));
        c.addProperty("name", (strOf(p, "first_name") + " " + strOf(p, "last_name")).trim());
        c.addProperty("first_name1", strOf(p, "first_name"));
        c.addProperty("last_name1", strOf(p, "last_name"));
        c.addProperty("email1", strOf(p, "email"));
        c.addProperty("mobile1", strOf(p, "mobile1"));
        b.add("customer", c);
        b.add("invoices", null);
        b.add("images", new JsonArray());
        b.add("bookingService", new JsonArray());
        b.add("addresses", new JsonArray());
        b.add(Contractor.VISITS, new JsonArray());
        return b;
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

/*
 * OrmLite maps this class to the booking table: scalar columns, foreign Customer and Invoice rows
 * loaded with every booking read, and six lazy child collections found through their booking link.
 * Static helpers wrap MainApplication's Daos; they log any SQLException and return null, false or
 * an empty list where a value is expected. saveBookings is the main write path. For each booking
 * it copies the child lists, stores the customer and invoice, and writes the row. Then, for each
 * child table, it deletes the booking's old rows and inserts the given ones, keeping visits added
 * offline and rebuilding the dashboard rows from the visits now stored. delete removes the
 * children first and the booking row last.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A booking (job) as the server sends it and as it is stored locally.
 */
@DatabaseTable(tableName = "booking")
public class Booking implements Serializable {

    /**
     * id = true makes this the primary key, with the value set by the caller rather than
     * generated. createOrUpdate in saveBooking uses it to choose between insert and update, and
     * every update and delete here matches on it.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String booking_num;

    @DatabaseField
    private String status;

    @DatabaseField
    private String booking_address;

    /**
     * Plain doubles, so a booking with no coordinates holds 0.0 rather than null.
     */
    @DatabaseField
    private double lat;

    @DatabaseField
    private double lon;

    @DatabaseField
    private int business_address;

    /**
     * Enum column: OrmLite writes the constant's name, such as "virtual", as text.
     */
    @DatabaseField
    private BusinessType business_type;

    @DatabaseField
    private ConvertStatus convert_status;

    @DatabaseField
    private int contractor_id;

    @DatabaseField
    private int service_id;

    /**
     * Integer, so it can be NULL; isHaveRepeatedBookings counts the rows whose parent_id equals a
     * given booking id.
     */
    @DatabaseField
    private Integer parent_id;

    @DatabaseField
    private String timezone;

    @DatabaseField
    private String unit_lot_number;

    @DatabaseField
    private String street_number;

    @DatabaseField
    private String street_address;

    @DatabaseField
    private String suburb;

    @DatabaseField
    private String postcode;

    @DatabaseField
    private String state;

    @DatabaseField
    private String po_box;

    @DatabaseField
    private String property_type;

    /**
     * Only customer_id is stored in this row. foreignAutoRefresh makes each booking read run a
     * further query to fill in the Customer, and the same holds for the invoice below.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "customer_id")
    private Customer customer;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "invoice_id")
    private Invoice invoices;

    /**
     * eager = false makes these collections lazy. OrmLite finds the children through their foreign
     * booking field and queries the child table each time a collection is iterated. The deletes in
     * this class match those children on the booking_id column.
     */
    @ForeignCollectionField(eager = false)
    private Collection<BookingMultipleDays> bookingMultipleDays;

    @ForeignCollectionField(eager = false)
    private Collection<BookingService> bookingService;

    @ForeignCollectionField(eager = false)
    private Collection<BookingJobRequestMultipleDays> job_request_multiple_days;

    @ForeignCollectionField(eager = false)
    private Collection<BookingTimeSuggestions> timeSuggestions;

    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingAnswer> updateBookingAnswers;

    @ForeignCollectionField(eager = false)
    private Collection<BookingAddress> addresses;

    /**
     * The booking's photos as the server lists them (not a column); saveBookings stores them as
     * Image rows.
     */
    private ArrayList<Image> images;

    @DatabaseField
    private int accept_status;

    @DatabaseField
    private double booking_distance;

    /**
     * booking_start and booking_end are Date columns; the times used for dashboard rows come from
     * the visits instead.
     */
    @DatabaseField
    private Date booking_start;

    @DatabaseField
    private Date booking_end;

    /**
     * float, unlike the double money columns, so it keeps only about seven significant digits;
     * vat_percentage below is a float too.
     */
    @DatabaseField
    private float booking_rate;

    @DatabaseField
    private int businessProfileId;

    @DatabaseField
    private double call_out_fee;

    @DatabaseField
    private double cancellation_fee;

    @DatabaseField
    private int clone;

    @DatabaseField
    private String created;

    @DatabaseField
    private String description;

    @DatabaseField
    private String estimate_time_to_arrive;

    @DatabaseField
    private String estimate_time_to_finish;

    @DatabaseField
    private double gst;

    @DatabaseField
    private boolean is_change;

    @DatabaseField
    private boolean is_free;

    @DatabaseField
    private int is_visited;

    @DatabaseField
    private String job_extra_comments;

    @DatabaseField
    private Date job_finish_time;

    @DatabaseField
    private Date job_start_time;

    @DatabaseField
    private Date job_status_time;

    @DatabaseField
    private String onsite_client_name;

    @DatabaseField
    private double paid_amount;

    @DatabaseField
    private double qoute;

    @DatabaseField
    private double sub_total;

    @DatabaseField
    private double total_discount;

    @DatabaseField
    private float vat_percentage;

    @DatabaseField
    private String why;

    @DatabaseField
    private boolean job_request;

    @DatabaseField
    private int scheduled_visit_job_status;

    @DatabaseField
    private boolean syncStatus;

    public Booking() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBooking_num() {
        return booking_num;
    }

    public void setBooking_num(String booking_num) {
        this.booking_num = booking_num;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBooking_address() {
        return booking_address;
    }

    public void setBooking_address(String booking_address) {
        this.booking_address = booking_address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getBusiness_address() {
        return business_address;
    }

    public void setBusiness_address(int business_address) {
        this.business_address = business_address;
    }

    public BusinessType getBusiness_type() {
        return business_type;
    }

    public void setBusiness_type(BusinessType business_type) {
        this.business_type = business_type;
    }

    public ConvertStatus getConvert_status() {
        return convert_status;
    }

    public void setConvert_status(ConvertStatus convert_status) {
        this.convert_status = convert_status;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public int getServiceId() {
        return service_id;
    }

    public void setServiceId(int service_id) {
        this.service_id = service_id;
    }

    public Integer getParent_id() {
        return parent_id;
    }

    public void setParent_id(Integer parent_id) {
        this.parent_id = parent_id;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getUnit_lot_number() {
        return unit_lot_number;
    }

    public void setUnit_lot_number(String unit_lot_number) {
        this.unit_lot_number = unit_lot_number;
    }

    public String getStreet_number() {
        return street_number;
    }

    public void setStreet_number(String street_number) {
        this.street_number = street_number;
    }

    public String getStreet_address() {
        return street_address;
    }

    public void setStreet_address(String street_address) {
        this.street_address = street_address;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPo_box() {
        return po_box;
    }

    public void setPo_box(String po_box) {
        this.po_box = po_box;
    }

    public String getProperty_type() {
        return property_type;
    }

    public void setProperty_type(String property_type) {
        this.property_type = property_type;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Invoice getInvoices() {
        return invoices;
    }

    public void setInvoices(Invoice invoices) {
        this.invoices = invoices;
    }

    /**
     * On a booking read through the Dao this is OrmLite's lazy collection, so it should be
     * iterated while the database is open.
     */
    public Collection<BookingMultipleDays> getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public Collection<BookingService> getBookingService() {
        return bookingService;
    }

    /**
     * Replaces the collection outright. saveBooking copies whatever is here, so a plain list set
     * before saveBookings is what reaches the BookingService table.
     */
    public void setBookingServices(Collection<BookingService> bookingService) {
        this.bookingService = bookingService;
    }

    public Collection<BookingJobRequestMultipleDays> getJob_request_multiple_days() {
        return job_request_multiple_days;
    }

    public Collection<BookingTimeSuggestions> getTimeSuggestions() {
        return timeSuggestions;
    }

    public Collection<UpdateBookingAnswer> getUpdateBookingAnswers() {
        return updateBookingAnswers;
    }

    public Collection<BookingAddress> getAddresses() {
        return addresses;
    }

    public int getAccept_status() {
        return accept_status;
    }

    public void setAccept_status(int accept_status) {
        this.accept_status = accept_status;
    }

    public double getBooking_distance() {
        return booking_distance;
    }

    public void setBooking_distance(double booking_distance) {
        this.booking_distance = booking_distance;
    }

    public Date getBooking_start() {
        return booking_start;
    }

    public void setBooking_start(Date booking_start) {
        this.booking_start = booking_start;
    }

    public Date getBooking_end() {
        return booking_end;
    }

    public void setBooking_end(Date booking_end) {
        this.booking_end = booking_end;
    }

    public float getBooking_rate() {
        return booking_rate;
    }

    public void setBooking_rate(float booking_rate) {
        this.booking_rate = booking_rate;
    }

    public int getBusinessProfileId() {
        return businessProfileId;
    }

    public void setBusinessProfileId(int businessProfileId) {
        this.businessProfileId = businessProfileId;
    }

    public double getCall_out_fee() {
        return call_out_fee;
    }

    public void setCall_out_fee(double call_out_fee) {
        this.call_out_fee = call_out_fee;
    }

    public double getCancellation_fee() {
        return cancellation_fee;
    }

    public void setCancellation_fee(double cancellation_fee) {
        this.cancellation_fee = cancellation_fee;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEstimate_time_to_arrive() {
        return estimate_time_to_arrive;
    }

    public void setEstimate_time_to_arrive(String estimate_time_to_arrive) {
        this.estimate_time_to_arrive = estimate_time_to_arrive;
    }

    public String getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public void setEstimate_time_to_finish(String estimate_time_to_finish) {
        this.estimate_time_to_finish = estimate_time_to_finish;
    }

    public double getGst() {
        return gst;
    }

    public void setGst(double gst) {
        this.gst = gst;
    }

    public boolean getIs_change() {
        return is_change;
    }

    public void setIs_change(boolean is_change) {
        this.is_change = is_change;
    }

    public boolean getIs_free() {
        return is_free;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public String getJob_extra_comments() {
        return job_extra_comments;
    }

    public void setJob_extra_comments(String job_extra_comments) {
        this.job_extra_comments = job_extra_comments;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_status_time() {
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public void setOnsite_client_name(String onsite_client_name) {
        this.onsite_client_name = onsite_client_name;
    }

    public double getPaid_amount() {
        return paid_amount;
    }

    public void setPaid_amount(double paid_amount) {
        this.paid_amount = paid_amount;
    }

    public double getQoute() {
        return qoute;
    }

    public void setQoute(double qoute) {
        this.qoute = qoute;
    }

    public double getSub_total() {
        return sub_total;
    }

    public void setSub_total(double sub_total) {
        this.sub_total = sub_total;
    }

    public double getTotal_discount() {
        return total_discount;
    }

    public void setTotal_discount(double total_discount) {
        this.total_discount = total_discount;
    }

    public float getVat_percentage() {
        return vat_percentage;
    }

    public void setVat_percentage(float vat_percentage) {
        this.vat_percentage = vat_percentage;
    }

    public String getWhy() {
        return why;
    }

    public void setWhy(String why) {
        this.why = why;
    }

    public boolean isJob_request() {
        return job_request;
    }

    public void setJob_request(boolean job_request) {
        this.job_request = job_request;
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    public boolean isSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(boolean syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Renaming a constant in either enum would leave rows stored under the old name without a
     * matching value.
     */
    public enum BusinessType {physical, virtual}

    public enum ConvertStatus {booking, estimate, invoice}

    /**
     * Writes this booking's own columns (not its children).
     */
    public void updateBooking() {
        // Dao.update matches on id and rewrites every column. When no row has this id it changes
        // nothing and raises no error.
        updateBooking(this);
    }

    /**
     * The start/end and sync flag changed by a schedule edit are written with the rest of the row.
     */
    public void updateStartJob() {
        // Same call as updateBooking, so every column is rewritten, not only the schedule fields.
        updateBooking(this);
    }

    /**
     * Stores a dashboard (calendar) row for this booking.
     */
    public void saveDashboardDate(BookingDashboard bookingDashboard) {
        try {
            // The dashboard row takes this booking as its parent before it is stored;
            // createOrUpdate then inserts or updates it by the dashboard row's own id. A failure
            // is only logged, so the caller is not told.
            bookingDashboard.setBooking(this);
            MainApplication.bookingDashboardDao.createOrUpdate(bookingDashboard);
        } catch (SQLException e) {
            Log.e("Booking", "saveDashboardDate", e);
        }
    }

    public static void updateBooking(Booking booking) {
        try {
            // Errors are logged and swallowed, so callers cannot tell whether the row was written.
            MainApplication.bookingDao.update(booking);
        } catch (SQLException e) {
            Log.e("Booking", "updateBooking", e);
        }
    }

    public static Booking getByID(int id) {
        try {
            // queryForId returns null when no row has this id, so null here means either that the
            // booking is not stored or that the query failed.
            return MainApplication.bookingDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("Booking", "getByID", e);
            return null;
        }
    }

    /**
     * The stored booking to send to the server after a local change; null when it is not stored
     * or nobody is logged in.
     */
    public static Booking getBookingsNotSync(User user, int bookingId) {
        // The user only gates the lookup: for any non-null user the result is the same as
        // getByID(bookingId).
        if (user == null) {
            return null;
        }
        return getByID(bookingId);
    }

    /**
     * True when another stored booking was repeated from this one (its parent_id is this id).
     */
    public static boolean isHaveRepeatedBookings(int bookingId) {
        try {
            // Counts the rows whose parent_id is this id. If bookings 20 and 21 both hold
            // parent_id 7, the count is 2, so the result is true for 7 and false for 20.
            return MainApplication.bookingDao.queryBuilder().where().eq("parent_id", bookingId).countOf() > 0;
        } catch (SQLException e) {
            Log.e("Booking", "isHaveRepeatedBookings", e);
            return false;
        }
    }

    /**
     * Deletes the booking with its visits, services, dashboard rows and other children.
     */
    public static void delete(int bookingId) {
        try {
            // Visits are read before any delete because each one is needed to remove its
            // BookingServiceIdsWithClone rows; once the visit rows are gone they can no longer be
            // found.
            List<BookingMultipleDays> visits = MainApplication.bookingMultipleDaysDao.queryForEq("booking_id", bookingId);
            for (BookingMultipleDays visit : visits) {
                BookingServiceIdsWithClone.deleteForVisit(visit);
            }
            deleteWhere(MainApplication.bookingMultipleDaysDao.deleteBuilder(), "booking_id", bookingId);
            // Services go through BookingService.deleteAllOfBooking rather than a plain
            // deleteWhere, the same call saveBooking uses before storing new ones.
            BookingService.deleteAllOfBooking(bookingId);
            deleteWhere(MainApplication.bookingDashboardDao.deleteBuilder(), "booking_id", bookingId);
            deleteWhere(MainApplication.bookingJobRequestMultipleDays.deleteBuilder(), "booking_id", bookingId);
            deleteWhere(MainApplication.bookingTimeSuggestions.deleteBuilder(), "booking_id", bookingId);
            deleteWhere(MainApplication.updateBookingAnswerDao.deleteBuilder(), "booking_id", bookingId);
            deleteWhere(MainApplication.bookingAddressDao.deleteBuilder(), "booking_id", bookingId);
            // The booking row is removed last. No transaction wraps these steps, so if one fails,
            // the deletes done before it stay and the rest, including the booking row, are
            // skipped.
            MainApplication.bookingDao.deleteById(bookingId);
        } catch (SQLException e) {
            Log.e("Booking", "delete", e);
        }
    }

    /**
     * Builds WHERE column = value on the given builder and runs it. Each caller passes a fresh
     * builder from deleteBuilder(), so no condition from an earlier delete carries over.
     */
    static void deleteWhere(com.j256.ormlite.stmt.DeleteBuilder<?, ?> deleteBuilder, String column, Object value) throws SQLException {
        deleteBuilder.where().eq(column, value);
        deleteBuilder.delete();
    }

    /**
     * Stores bookings read from the server with everything they carry: customer and contacts,
     * invoice and payments, visits, services and products, job request days, time suggestions,
     * question answers and addresses. Children of a booking are replaced by the ones given.
     */
    public static void saveBookings(ArrayList<Booking> bookings) {
        // A null list does nothing, and an empty one does nothing either.
        if (bookings == null) {
            return;
        }
        for (Booking booking : bookings) {
            try {
                // Each booking is saved on its own. A SQLException stops the rest of that
                // booking's save, leaving whatever was already written, and the loop moves on to
                // the next booking.
                saveBooking(booking);
            } catch (SQLException e) {
                Log.e("Booking", "saveBookings " + booking.getId(), e);
            }
        }
    }

    private static <T> List<T> copy(Collection<T> collection) {
        // Null becomes an empty list, so a booking sent without some child list clears that child
        // table below instead of keeping its old rows. Images are not copied and follow a
        // different rule.
        return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
    }

    private static void saveBooking(Booking booking) throws SQLException {
        // The children are taken before the row is written: OrmLite puts its own collections in
        // these fields when it stores the parent.
        List<BookingMultipleDays> visits = copy(booking.bookingMultipleDays);
        List<BookingService> services = copy(booking.bookingService);
        List<BookingJobRequestMultipleDays> jobRequestDays = copy(booking.job_request_multiple_days);
        List<BookingTimeSuggestions> suggestions = copy(booking.timeSuggestions);
        List<UpdateBookingAnswer> answers = copy(booking.updateBookingAnswers);
        List<BookingAddress> bookingAddresses = copy(booking.addresses);

        if (booking.customer != null) {
            // The customer and invoice are stored before the booking row, which refers to them
            // through customer_id and invoice_id; the invoice save also receives the booking.
            Customer.save(booking.customer);
        }
        if (booking.invoices != null) {
            Invoice.save(booking.invoices, booking);
        }
        // createOrUpdate inserts the row when no booking has this id and updates it otherwise.
        MainApplication.bookingDao.createOrUpdate(booking);

        // Visits added offline and not yet sent are kept; the rest are replaced.
        List<BookingMultipleDays> oldVisits = MainApplication.bookingMultipleDaysDao.queryForEq("booking_id", booking.getId());
        for (BookingMultipleDays old : oldVisits) {
            if (!old.isIs_added_offline()) {
                // A visit's BookingServiceIdsWithClone rows are removed before the visit itself,
                // as in delete.
                BookingServiceIdsWithClone.deleteForVisit(old);
                MainApplication.bookingMultipleDaysDao.delete(old);
            }
        }
        for (BookingMultipleDays visit : visits) {
            // The link is set first, so each stored visit refers to this booking.
            visit.setBooking(booking);
            BookingMultipleDays.createOrupdateDate(visit);
        }

        // One calendar (dashboard) row per visit.
        deleteWhere(MainApplication.bookingDashboardDao.deleteBuilder(), "booking_id", booking.getId());
        // The dashboard is rebuilt from the visits now stored, so offline visits kept above get
        // rows too.
        for (BookingMultipleDays visit : MainApplication.bookingMultipleDaysDao.queryForEq("booking_id", booking.getId())) {
            BookingDashboard bookingDashboard = new BookingDashboard();
            bookingDashboard.setBooking(booking);
            bookingDashboard.setBookingMultipleDays(visit);
            // Start and end come from each stored visit, so the calendar shows each visit's own
            // times rather than the booking's.
            bookingDashboard.setStart_date(visit.getDateStart());
            bookingDashboard.setEnd_date(visit.getDateEnd());
            bookingDashboard.setContractor_id(visit.getContractor_id());
            bookingDashboard.setSubworker_id(visit.getSubworker_id());
            bookingDashboard.setVisit_status(visit.getVisit_status());
            // countVisit is the size of the incoming list, not of the stored visits. With 3 visits
            // received and 1 offline visit kept, 4 rows are created and each gets countVisit 3.
            bookingDashboard.setCountVisit(visits.size());
            MainApplication.bookingDashboardDao.create(bookingDashboard);
        }

        // Unlike visits, every stored service of the booking is removed before the given ones are
        // saved.
        BookingService.deleteAllOfBooking(booking.getId());
        for (BookingService service : services) {
            service.setBooking(booking);
            BookingService.save(service);
        }

        // Job request days, time suggestions, answers and addresses follow the same pattern:
        // delete this booking's rows, then store each given child after pointing it at the
        // booking.
        deleteWhere(MainApplication.bookingJobRequestMultipleDays.deleteBuilder(), "booking_id", booking.getId());
        for (BookingJobRequestMultipleDays day : jobRequestDays) {
            day.setBooking(booking);
            MainApplication.bookingJobRequestMultipleDays.create(day);
        }

        deleteWhere(MainApplication.bookingTimeSuggestions.deleteBuilder(), "booking_id", booking.getId());
        for (BookingTimeSuggestions suggestion : suggestions) {
            suggestion.setBooking(booking);
            MainApplication.bookingTimeSuggestions.create(suggestion);
        }

        deleteWhere(MainApplication.updateBookingAnswerDao.deleteBuilder(), "booking_id", booking.getId());
        for (UpdateBookingAnswer answer : answers) {
            answer.setBooking(booking);
            MainApplication.updateBookingAnswerDao.createOrUpdate(answer);
        }

        deleteWhere(MainApplication.bookingAddressDao.deleteBuilder(), "booking_id", booking.getId());
        for (BookingAddress address : bookingAddresses) {
            address.setBooking(booking);
            BookingAddress.add(address);
        }

        // Stored images are replaced only when the list is non-null: an empty list removes them
        // all, while null leaves them as they are. The images are saved as received, without
        // setting the booking, so each must already carry the booking_id that the delete matches
        // on.
        if (booking.images != null) {
            deleteWhere(MainApplication.ImageDao.deleteBuilder(), "booking_id", booking.getId());
            for (Image image : booking.images) {
                MainApplication.ImageDao.createOrUpdate(image);
            }
        }
    }

    /**
     * Dashboard rows of the logged-in user's bookings, ordered by start time.
     */
    public static List<BookingDashboard> getBookingsByUserOrderByTime() {
        try {
            // The query has no user condition. It returns every stored dashboard row, earliest
            // start_date first, and an empty list rather than null on failure.
            return MainApplication.bookingDashboardDao.queryBuilder().orderBy("start_date", true).query();
        } catch (SQLException e) {
            Log.e("Booking", "getBookingsByUserOrderByTime", e);
            return new ArrayList<>();
        }
    }

    public static void updateTodayScheduledVisitJobStatus(int status, int bookingId, Date date) {
        try {
            // Only scheduled_visit_job_status and job_status_time change, in the row with this id.
            // The rest of the row is untouched, and a missing id updates nothing.
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            updateBuilder.updateColumnValue("scheduled_visit_job_status", status);
            updateBuilder.updateColumnValue("job_status_time", date);
            updateBuilder.where().eq("id", bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.e("Booking", "updateTodayScheduledVisitJobStatus", e);
        }
    }

    public static void updateTodayScheduledVisitEstimateTimeArrival(int bookingId, String estimateTimeToArrive) {
        try {
            UpdateBuilder<Booking, Integer> updateBuilder = MainApplication.bookingDao.updateBuilder();
            // The text goes in as a SelectArg, a bound argument rather than a value written into
            // the SQL, so quotes in it are passed through unchanged.
            updateBuilder.updateColumnValue("estimate_time_to_arrive", new SelectArg(estimateTimeToArrive));
            updateBuilder.where().eq("id", bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.e("Booking", "updateTodayScheduledVisitEstimateTimeArrival", e);
        }
    }
}

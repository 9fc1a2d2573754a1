/*
 * Stores and queries the visits of bookings in the local database through MainApplication's DAOs.
 * createOrupdateDate writes a visit by first looking up the stored row with the same id, base flag
 * and booking and reusing its row_id, so the write updates that row instead of adding another, and
 * then rewrites the visit's service-id children. The read queries share dayBounds, whereUser and
 * notDeclined, which build the today window, the logged-in user condition and the not-declined
 * condition inside one Where. Most reads skip rows flagged is_deleted and sort by dateStart. Each
 * query catches and logs a SQLException and yields an empty list, null or false instead of
 * throwing.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A visit (one scheduled day) of a booking. The base visit (is_base) carries the booking's own dates.
 */
@DatabaseTable(tableName = "booking_multiple_days")
public class BookingMultipleDays implements Serializable {

    // The local row key. The server's id alone is not unique: a visit is known by id, is_base and
    // booking.
    @DatabaseField(generatedId = true)
    private int row_id;

    /**
     * Indexed because getByID and updateVisit filter on it before the base flag and booking.
     */
    @DatabaseField(index = true)
    private int id;

    /**
     * getByID and updateVisit filter on it because a base visit and a non-base visit can carry the
     * same id.
     */
    @DatabaseField
    private boolean is_base;

    /**
     * Only the booking's id is stored, in booking_id. foreignAutoRefresh makes ORMLite load the
     * full Booking with every visit it reads, which costs one extra query per visit.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "booking_id")
    private Booking booking;

    /**
     * Gson reads this from the booking_start key, while ORMLite names the column after the field,
     * so every query here uses "dateStart".
     */
    @SerializedName("booking_start")
    @DatabaseField
    private Date dateStart;

    /**
     * Gson reads this from the booking_end key, and the column is "dateEnd". The today queries
     * compare it with the start of today, which keeps visits that began earlier and run into
     * today.
     */
    @SerializedName("booking_end")
    @DatabaseField
    private Date dateEnd;

    /**
     * getAttendantVisitTodayProcess treats a value above 0 as a started job, and
     * updateTodayScheduledVisitJobStatus writes this field together with job_status_time.
     */
    @DatabaseField
    private int scheduled_visit_job_status;

    /**
     * The open-visit queries exclude the values 1, 3 and 4, and getAttendantVisitTodayProcess
     * counts value 1.
     */
    @DatabaseField
    private int is_visited;

    /**
     * Compared as text. notDeclined drops "declined", ofBookingForUser matches "pending" by SQL
     * equality, and the public checks compare it case-insensitively in Java. A null status counts
     * as none of these.
     */
    @DatabaseField
    private String visit_status;

    @DatabaseField
    private int need_visit_location;

    /**
     * whereUser matches this field, or subworker_id, against the logged-in user's id.
     * checkBookingHasMoreThanOneUser counts this id only when subworker_id is 0.
     */
    @DatabaseField
    private int contractor_id;

    @DatabaseField
    private int subworker_id;

    /**
     * getMultipleDaysForService matches this field together with clone to find the visits of one
     * booking service.
     */
    @DatabaseField
    private int service_id;

    @DatabaseField
    private int clone;

    @DatabaseField
    private Date job_status_time;

    @DatabaseField
    private Date job_start_time;

    @DatabaseField
    private Date job_finish_time;

    @DatabaseField
    private String estimate_time_to_arrive;

    @DatabaseField
    private String estimate_time_to_finish;

    @DatabaseField
    private String extra_comments;

    @DatabaseField
    private String onsite_client_name;

    @DatabaseField
    private String original_visit_ids_string;

    /**
     * On a visit read from the database this is a lazy ORMLite ForeignCollection that queries its
     * rows when iterated. createOrupdateDate tells that case apart from a plain collection.
     */
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceIdsWithClone> bookingServiceIdsWithClones;

    // Selection in a list of visits; not stored.
    private boolean checked;

    @DatabaseField
    private boolean is_added_offline;

    @DatabaseField
    private boolean is_all_day;

    /**
     * A flag only, so the row stays stored, but most reads then leave the visit out.
     */
    @DatabaseField
    private boolean is_deleted;

    @DatabaseField
    private boolean is_new;

    @DatabaseField
    private String notify_admins;

    @DatabaseField
    private String timezone;

    @DatabaseField
    private boolean visit_confirmed;

    @DatabaseField
    private double visit_latitude;

    @DatabaseField
    private double visit_longitude;

    public BookingMultipleDays() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean is_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public String getVisit_status() {
        return visit_status;
    }

    public void setVisit_status(String visit_status) {
        this.visit_status = visit_status;
    }

    public int getNeed_visit_location() {
        return need_visit_location;
    }

    public void setNeed_visit_location(int need_visit_location) {
        this.need_visit_location = need_visit_location;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public int getSubworker_id() {
        return subworker_id;
    }

    public void setSubworker_id(int subworker_id) {
        this.subworker_id = subworker_id;
    }

    public int getService_id() {
        return service_id;
    }

    public void setService_id(int service_id) {
        this.service_id = service_id;
    }

    public int getClone() {
        return clone;
    }

    public void setClone(int clone) {
        this.clone = clone;
    }

    public Date getJob_status_time() {
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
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

    public String getExtra_comments() {
        return extra_comments;
    }

    public void setExtra_comments(String extra_comments) {
        this.extra_comments = extra_comments;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public void setOnsite_client_name(String onsite_client_name) {
        this.onsite_client_name = onsite_client_name;
    }

    public String getOriginal_visit_ids_string() {
        return original_visit_ids_string;
    }

    public void setOriginal_visit_ids_string(String original_visit_ids_string) {
        this.original_visit_ids_string = original_visit_ids_string;
    }

    public Collection<BookingServiceIdsWithClone> getBookingServiceIdsWithClones() {
        return bookingServiceIdsWithClones;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isIs_added_offline() {
        return is_added_offline;
    }

    public void setIs_added_offline(boolean is_added_offline) {
        this.is_added_offline = is_added_offline;
    }

    public boolean isIs_all_day() {
        return is_all_day;
    }

    public void setIs_all_day(boolean is_all_day) {
        this.is_all_day = is_all_day;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public boolean is_new() {
        return is_new;
    }

    public void setis_new(boolean is_new) {
        this.is_new = is_new;
    }

    public String getNotify_admins() {
        return notify_admins;
    }

    public void setNotify_admins(String notify_admins) {
        this.notify_admins = notify_admins;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isVisit_confirmed() {
        return visit_confirmed;
    }

    public void setVisit_confirmed(boolean visit_confirmed) {
        this.visit_confirmed = visit_confirmed;
    }

    public double getVisit_latitude() {
        return visit_latitude;
    }

    public void setVisit_latitude(double visit_latitude) {
        this.visit_latitude = visit_latitude;
    }

    public double getVisit_longitude() {
        return visit_longitude;
    }

    public void setVisit_longitude(double visit_longitude) {
        this.visit_longitude = visit_longitude;
    }

    /**
     * Start (00:00:00.000) and end (23:59:59.999) of the day that holds the given time.
     */
    static Date[] dayBounds(Date day) {
        // Calendar.getInstance uses the default time zone, so the bounds run from local midnight
        // to the local end of that day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        // Adding one calendar day and then subtracting 1 ms, rather than adding 24 hours, keeps
        // the end correct on days that are 23 or 25 hours long. For example, 14:30 on the 31st
        // becomes 00:00 on the 1st of the next month, then 23:59:59.999 on the 31st.
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return new Date[]{start, calendar.getTime()};
    }

    /**
     * The visit's user condition: the logged-in user is its contractor or its subworker.
     */
    private static com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> whereUser(com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where, User user) throws SQLException {
        // Pushes two eq clauses and joins them into one OR clause on the Where, so the result can
        // be passed as a single operand of an enclosing and(...). The caller must rule out a null
        // user first, as todayWithAction and ofBookingForUser do.
        return where.or(where.eq("contractor_id", user.getUser_id()), where.eq("subworker_id", user.getUser_id()));
    }

    private static com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> notDeclined(com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where) throws SQLException {
        // The isNull branch keeps visits that have no status, because in SQL NULL <> 'declined' is
        // not true and ne alone would drop them. SelectArg binds the text as a query argument.
        return where.or(where.isNull("visit_status"), where.ne("visit_status", new SelectArg("declined")));
    }

    /**
     * Visits of the logged-in user that are on today (start before the end of today and end after
     * its start), not deleted, not declined, and not yet attended or closed (is_visited 1, 3, 4):
     * those the today process (leave now, arrive, finish) still acts on. bookingId 0 means any
     * booking.
     */
    private static List<BookingMultipleDays> todayWithAction(int bookingId) {
        // Starts empty so that a missing login and a failed query both return an empty list.
        List<BookingMultipleDays> visits = new ArrayList<>();
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return visits;
        }
        try {
            // Overlap test against today. A visit from 22:00 yesterday to 02:00 today passes
            // because it starts before today's 23:59:59.999 and ends after today's 00:00. A visit
            // ending at 23:00 yesterday fails.
            Date[] today = dayBounds(new Date());
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            // All six conditions are built as arguments of one and(...), and each helper leaves
            // exactly one combined clause as its operand.
            com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where = queryBuilder.where();
            where.and(whereUser(where, user), where.le("dateStart", today[1]), where.ge("dateEnd", today[0]),
                    where.eq("is_deleted", false), where.notIn("is_visited", 1, 3, 4), notDeclined(where));
            // The booking filter is ANDed onto the combined clause only for a non-zero id. With 0
            // the filter is left off, so the no-argument form covers every booking.
            if (bookingId != 0) {
                where.and().eq("booking_id", bookingId);
            }
            queryBuilder.orderBy("dateStart", true);
            visits = queryBuilder.query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getTodayDatesWithAction", e);
        }
        return visits;
    }

    public static List<BookingMultipleDays> getTodayDatesWithAction() {
        return todayWithAction(0);
    }

    /**
     * A bookingId of 0 behaves exactly like the no-argument form.
     */
    public static List<BookingMultipleDays> getTodayDatesWithAction(int bookingId) {
        return todayWithAction(bookingId);
    }

    /**
     * All of the booking's visits that are on today, ordered by start.
     */
    public static List<BookingMultipleDays> getTodayDates(Booking booking) {
        try {
            Date[] today = dayBounds(new Date());
            // Unlike todayWithAction, this applies no user, is_visited or visit_status filter: it
            // returns every non-deleted visit of the booking that overlaps today, whoever holds
            // it. booking must not be null, because its id is read while the query is built.
            return MainApplication.bookingMultipleDaysDao.queryBuilder().orderBy("dateStart", true).where()
                    .eq("booking_id", booking.getId()).and().le("dateStart", today[1]).and().ge("dateEnd", today[0])
                    .and().eq("is_deleted", false).query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getTodayDates", e);
            return new ArrayList<>();
        }
    }

    /**
     * The visit with this id of the booking; the base visit (the booking's own dates) is told
     * apart from the others by isBase.
     */
    public static BookingMultipleDays getByID(int visitId, boolean isBase, int bookingId) {
        try {
            // queryForFirst returns null when nothing matches, and the first row when several do.
            return MainApplication.bookingMultipleDaysDao.queryBuilder().where().eq("id", visitId).and()
                    .eq("is_base", isBase).and().eq("booking_id", bookingId).queryForFirst();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getByID", e);
            return null;
        }
    }

    /**
     * Stores the visit, replacing the stored one with the same id, base flag and booking.
     */
    public static void createOrupdateDate(BookingMultipleDays visit) {
        try {
            // The children are copied before anything is written. A ForeignCollection reads the
            // stored rows only when iterated, so copying first fixes the set to write before those
            // rows change below.
            List<BookingServiceIdsWithClone> serviceIds = visit.bookingServiceIdsWithClones == null ? null
                    : new ArrayList<>(visit.bookingServiceIdsWithClones);
            // Without a booking there is no lookup and row_id stays as it is. A row_id of 0 makes
            // createOrUpdate insert a new row.
            BookingMultipleDays stored = visit.getBooking() == null ? null
                    : getByID(visit.getId(), visit.is_base(), visit.getBooking().getId());
            if (stored != null) {
                // A new instance has row_id 0. Reusing the stored row_id makes createOrUpdate
                // update that row instead of inserting a second copy of the visit.
                visit.row_id = stored.row_id;
            }
            MainApplication.bookingMultipleDaysDao.createOrUpdate(visit);
            // Children are rewritten whenever a collection was given, including an empty plain
            // one, which clears them. They are left alone when the collection is null, or is an
            // empty ForeignCollection from a visit read from the database.
            if (serviceIds != null && !(visit.bookingServiceIdsWithClones instanceof com.j256.ormlite.dao.ForeignCollection
                    && serviceIds.isEmpty())) {
                // There is no transaction. If a step fails, the visit row is already written and
                // only the children created so far exist, and the error is logged.
                BookingServiceIdsWithClone.deleteForVisit(visit);
                for (BookingServiceIdsWithClone serviceId : serviceIds) {
                    serviceId.setBookingMultipleDays(visit);
                    MainApplication.bookingServiceIdsWithCloneDao.create(serviceId);
                }
            }
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "createOrupdateDate", e);
        }
    }

    /**
     * Shared by the public per-booking reads. Returns the logged-in user's non-deleted visits of
     * one booking, earliest first, optionally narrowed to one visit_status by SQL equality through
     * a SelectArg. With no login it returns an empty list.
     */
    private static List<BookingMultipleDays> ofBookingForUser(int bookingId, String visitStatus) {
        List<BookingMultipleDays> visits = new ArrayList<>();
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return visits;
        }
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where = queryBuilder.where();
            where.and(whereUser(where, user), where.eq("booking_id", bookingId), where.eq("is_deleted", false));
            if (visitStatus != null) {
                where.and().eq("visit_status", new SelectArg(visitStatus));
            }
            visits = queryBuilder.orderBy("dateStart", true).query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "ofBookingForUser", e);
        }
        return visits;
    }

    /**
     * The logged-in user's visits of the booking, ordered by start.
     */
    public static List<BookingMultipleDays> getVisitsByBookingAndContractorId(int bookingId) {
        return ofBookingForUser(bookingId, null);
    }

    /**
     * The logged-in user's visits of the booking that can be given visitStatus: for "accepted" or
     * "declined" those not in it yet; for "pending" the pending ones.
     */
    public static List<BookingMultipleDays> getVisitsByBookingAndContractorIdAndVisitStatus(int bookingId, String visitStatus) {
        // "pending" in any letter case is sent to SQL exactly as given and matched by equality
        // there. Every other status is filtered in Java below.
        if (visitStatus.equalsIgnoreCase("pending")) {
            return ofBookingForUser(bookingId, visitStatus);
        }
        List<BookingMultipleDays> visits = ofBookingForUser(bookingId, null);
        // Drops the visits already in the given status, ignoring case. Null statuses stay, since
        // equalsIgnoreCase(null) is false. For example, asked for "accepted" with the statuses
        // pending, Accepted and null, it returns the pending and the null visits.
        visits.removeIf(visit -> visitStatus.equalsIgnoreCase(visit.getVisit_status()));
        return visits;
    }

    /**
     * True when none of the logged-in user's visits of the booking is still pending or declined.
     */
    public static boolean canEditBookingIfVisitsIsAccepted(int bookingId) {
        // No visits, or only accepted and null statuses, give true, and the first pending or
        // declined status in any case gives false. A failed query yields an empty list and so also
        // gives true.
        for (BookingMultipleDays visit : ofBookingForUser(bookingId, null)) {
            if (visit.getVisit_status() != null && (visit.getVisit_status().equalsIgnoreCase("pending")
                    || visit.getVisit_status().equalsIgnoreCase("declined"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the logged-in user has a pending visit of the booking to accept or reject.
     */
    public static boolean getAcceptAndReject(int bookingId) {
        // Relies on the exact text "pending" in SQL. No login, no match or a query error gives
        // false.
        return !ofBookingForUser(bookingId, "pending").isEmpty();
    }

    /**
     * True when the booking's visits are assigned to more than one contractor or subworker.
     */
    public static boolean checkBookingHasMoreThanOneUser(int bookingId) {
        try {
            // Reads all non-deleted visits of the booking, not only the logged-in user's.
            List<BookingMultipleDays> visits = MainApplication.bookingMultipleDaysDao.queryBuilder().where()
                    .eq("booking_id", bookingId).and().eq("is_deleted", false).query();
            java.util.Set<Integer> users = new java.util.HashSet<>();
            for (BookingMultipleDays visit : visits) {
                // Each visit counts as its subworker when that id is non-zero, otherwise as its
                // contractor. Visits (contractor 5, subworker 0) and (5, 9) give {5, 9} and so
                // true. Two visits of contractor 5 with no subworker give {5} and so false.
                users.add(visit.getSubworker_id() != 0 ? visit.getSubworker_id() : visit.getContractor_id());
            }
            // With no visits the set is empty, so the result is false.
            return users.size() > 1;
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "checkBookingHasMoreThanOneUser", e);
            return false;
        }
    }

    /**
     * True when a visit of the booking was attended (is_visited 1) or its job was started
     * (scheduled_visit_job_status above 0).
     */
    public static boolean getAttendantVisitTodayProcess(int bookingId) {
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where = queryBuilder.where();
            where.and(where.eq("booking_id", bookingId), where.or(where.eq("is_visited", 1), where.gt("scheduled_visit_job_status", 0)));
            // countOf runs a COUNT query with this where instead of loading rows. There is no date
            // or is_deleted condition, so any visit of the booking, on any day and even one
            // flagged deleted, can make this true.
            return queryBuilder.countOf() > 0;
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getAttendantVisitTodayProcess", e);
            return false;
        }
    }

    private static ArrayList<BookingMultipleDays> future(int bookingId, boolean fromNow, boolean openOnly) {
        ArrayList<BookingMultipleDays> visits = new ArrayList<>();
        try {
            // With fromNow the window starts at the current instant; otherwise it starts at
            // today's 23:59:59.999, so only visits from tomorrow on pass. At 10:00, a visit at
            // 15:00 today passes only with fromNow, while one at 00:00 tomorrow passes in both
            // cases.
            Date from = fromNow ? new Date() : dayBounds(new Date())[1];
            com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where = MainApplication.bookingMultipleDaysDao.queryBuilder()
                    .orderBy("dateStart", true).where();
            // openOnly adds the same is_visited and declined exclusions that the today queries
            // use.
            if (openOnly) {
                where.and(where.eq("booking_id", bookingId), where.gt("dateStart", from), where.eq("is_deleted", false),
                        where.notIn("is_visited", 1, 3, 4), notDeclined(where));
            } else {
                where.and(where.eq("booking_id", bookingId), where.gt("dateStart", from), where.eq("is_deleted", false));
            }
            // Adds into the list created above, so a query error still returns an empty, non-null
            // ArrayList.
            visits.addAll(where.query());
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "future", e);
        }
        return visits;
    }

    /**
     * The booking's visits after today, ordered by start.
     */
    public static List<BookingMultipleDays> getFutureDates(int bookingId) {
        return future(bookingId, false, false);
    }

    /**
     * The booking's visits starting after now.
     */
    public static ArrayList<BookingMultipleDays> getFutureVisitsByDateTime(int bookingId) {
        return future(bookingId, true, false);
    }

    /**
     * Future visits that are neither declined nor attended: a completed booking may not keep them.
     */
    public static ArrayList<BookingMultipleDays> getFutureDatesForCompletedVisitIsDeclinedOrAttended(int bookingId) {
        // Counts from the current instant, not from the end of today, and also drops visits with
        // is_visited 3 or 4.
        return future(bookingId, true, true);
    }

    /**
     * Visits of the booking that started before now and were never attended or closed
     * (is_visited not 1, 3, 4, and not declined), latest first. A visit running across today is
     * among them.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededUpdate(int bookingId) {
        try {
            // There is no user filter, so the visits of every contractor and subworker on the
            // booking are returned.
            com.j256.ormlite.stmt.Where<BookingMultipleDays, Integer> where = MainApplication.bookingMultipleDaysDao.queryBuilder()
                    .orderBy("dateStart", false).where();
            where.and(where.eq("booking_id", bookingId), where.lt("dateStart", new Date()), where.eq("is_deleted", false),
                    where.notIn("is_visited", 1, 3, 4), notDeclined(where));
            return where.query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getPastVisitsNeededUpdate", e);
            return new ArrayList<>();
        }
    }

    /**
     * The booking's visits of one service (service id and clone number).
     */
    public static List<BookingMultipleDays> getMultipleDaysForService(int bookingId, int serviceId, int clone) {
        try {
            // Matches service_id and clone exactly, so a visit of the same service with another
            // clone number is left out.
            return MainApplication.bookingMultipleDaysDao.queryBuilder().orderBy("dateStart", true).where()
                    .eq("booking_id", bookingId).and().eq("service_id", serviceId).and().eq("clone", clone)
                    .and().eq("is_deleted", false).query();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "getMultipleDaysForService", e);
            return new ArrayList<>();
        }
    }

    /**
     * Writes one column, or two when column2 is non-null, in a single UPDATE on the rows matching
     * id, base flag and booking. If no row matches, nothing changes and no error is raised.
     * Callers pass strings wrapped in a SelectArg so they are bound as query arguments.
     */
    private static void updateVisit(int visitId, int bookingId, boolean isBase, String column, Object value, String column2, Object value2) {
        try {
            UpdateBuilder<BookingMultipleDays, Integer> updateBuilder = MainApplication.bookingMultipleDaysDao.updateBuilder();
            updateBuilder.updateColumnValue(column, value);
            if (column2 != null) {
                updateBuilder.updateColumnValue(column2, value2);
            }
            updateBuilder.where().eq("id", visitId).and().eq("is_base", isBase).and().eq("booking_id", bookingId);
            updateBuilder.update();
        } catch (SQLException e) {
            Log.e("BookingMultipleDays", "update " + column, e);
        }
    }

    /**
     * The status and job_status_time change in the same UPDATE statement. The parameter order here
     * (status, visitId, date, bookingId, isBase) differs from updateVisit's.
     */
    public static void updateTodayScheduledVisitJobStatus(int status, int visitId, Date date, int bookingId, boolean isBase) {
        updateVisit(visitId, bookingId, isBase, "scheduled_visit_job_status", status, "job_status_time", date);
    }

    public static void updateTodayScheduledVisitEstimateTimeToArrive(int visitId, String estimateTimeToArrive, int bookingId, boolean isBase) {
        updateVisit(visitId, bookingId, isBase, "estimate_time_to_arrive", new SelectArg(estimateTimeToArrive), null, null);
    }
}

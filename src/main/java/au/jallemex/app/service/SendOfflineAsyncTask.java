/*
 * doInBackground runs five send steps in sequence inside one try, so an exception escaping a
 * step's own handling skips every step after it for this run. sendBookings hands sendJobStatuses
 * the ids of bookings whose save got no response, and the statuses of those bookings wait. Each
 * step treats a non-null response as delivered: check-ins and check-outs are flagged synced, while
 * job statuses, customer notices and images are deleted from their tables. Rows already handled
 * before a failure stay handled.
 */
package au.jallemex.app.service;

import android.os.AsyncTask;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends what was saved while offline, oldest first, in this order: check-ins and check-outs
 * (is_synced 0), bookings finished or given a visit offline, the visits' job statuses, the
 * customer notices ("on the way", "arrived", ...), then the images that could not be uploaded.
 * A row stays queued until the server answers it, so a later run sends it again. AsyncTask runs
 * its tasks one at a time, so two runs never send the same row twice.
 */
public class SendOfflineAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SendOfflineAsyncTask";

    @Override
    protected Void doInBackground(Void... voids) {
        User user = MainApplication.getLoginUser();
        // Without a connection or a logged-in user the run ends before any query, leaving every
        // queue untouched.
        if (!MainApplication.isConnected || user == null) {
            return null;
        }
        try {
            sendAttendances();
            // For example, if booking 7's save gets no response, every queued status for booking 7
            // stays queued until a later run.
            Set<Integer> notSentBookings = sendBookings(user);
            sendJobStatuses(notSentBookings);
            sendSmsJobStatuses();
            sendImages();
        } catch (Exception e) {
            // Reached when an exception escapes a step; the steps after it are skipped, and their
            // rows wait for the next run.
            e.printStackTrace();
        }
        return null;
    }

    private void sendAttendances() throws Exception {
        // Only unsynced rows, ordered by id, so check-ins and check-outs go out in the order they
        // were recorded.
        List<BookingAttendancee> attendances = MainApplication.bookingAttendanceeDao.queryBuilder()
                .orderBy("id", true).where().eq("is_synced", 0).query();
        for (BookingAttendancee attendance : attendances) {
            Object response;
            // The constant's equals is called, so any other case, including a null case, is sent
            // as a check-out.
            if (BookingAttendancee.CHECK_IN.equals(attendance.getCheckCase())) {
                response = RequestWrapper.postCheckIn(attendance, Utils.sdfDateTimeToSend.format(attendance.getCheck_in_time()));
            } else {
                response = RequestWrapper.postCheckOut(attendance, Utils.sdfDateTimeToSend.format(attendance.getCheck_out_time()));
            }
            // A null response leaves is_synced 0 for a retry next run; nothing here catches per
            // row, so an exception from a call ends the loop and the run.
            if (response != null) {
                attendance.setIs_synced(1);
                attendance.save();
            }
        }
    }

    /**
     * The bookings changed offline are those finished offline (a queued job status 5) and those
     * given a visit offline. Returns the ids of the ones the server did not answer.
     */
    private Set<Integer> sendBookings(User user) throws Exception {
        // A set, so a booking with both a queued finish status and several offline visits is
        // posted once.
        Set<Integer> bookingIds = new HashSet<>();
        for (BookingTodayScheduledVisitJobStatus status : MainApplication.bookingTodayScheduledVisitJobStatusDao.queryForEq("job_status", 5)) {
            bookingIds.add(status.getBooking_id());
        }
        // This list is walked again below to clear the offline flag of the visits of each booking
        // the server accepted.
        List<BookingMultipleDays> addedOffline = MainApplication.bookingMultipleDaysDao.queryForEq("is_added_offline", true);
        for (BookingMultipleDays visit : addedOffline) {
            // Each offline visit must have its booking set; otherwise this throws and ends the
            // run.
            bookingIds.add(visit.getBooking().getId());
        }

        Set<Integer> notSent = new HashSet<>();
        for (int bookingId : bookingIds) {
            // A null result skips the id without adding it to notSent, so that booking's job
            // statuses are not held back.
            Booking booking = Booking.getBookingsNotSync(user, bookingId);
            if (booking == null) {
                continue;
            }
            SaveBookingOFResponse response = RequestWrapper.postSaveBookingAndroid(bookingToJson(booking), bookingId);
            // No response counts as not sent: the id goes into notSent and its visits keep
            // is_added_offline, so both are retried next run.
            if (response == null) {
                notSent.add(bookingId);
                continue;
            }
            // A reply with isSuccess null or false is only logged: the id stays out of notSent, so
            // its job statuses still go out, while its offline visits stay flagged.
            if (response.getIsSuccess() != null && response.getIsSuccess()) {
                // The visits added offline are now the server's: the saved reply replaces them.
                for (BookingMultipleDays visit : addedOffline) {
                    if (visit.getBooking().getId() == bookingId) {
                        // Clearing the flag keeps the next run from picking this visit up as added
                        // offline again.
                        visit.setIs_added_offline(false);
                        BookingMultipleDays.createOrupdateDate(visit);
                    }
                }
                // The booking data in the reply, when present, is saved to the local tables.
                if (response.getResult() != null && response.getResult().getBookings() != null) {
                    Booking.saveBookings(response.getResult().getBookings());
                }
            } else {
                Log.i(TAG, "booking " + bookingId + " was not saved by the server");
            }
        }
        return notSent;
    }

    /**
     * A job status waits for its booking: a finished job is reported after the booking is saved.
     */
    private void sendJobStatuses(Set<Integer> notSentBookings) throws Exception {
        // All queued statuses, oldest first, so a visit's changes (on the way 2, then running 4,
        // then finished 5) reach the server in the order they happened.
        List<BookingTodayScheduledVisitJobStatus> statuses = MainApplication.bookingTodayScheduledVisitJobStatusDao.queryBuilder()
                .orderBy("id", true).query();
        for (BookingTodayScheduledVisitJobStatus status : statuses) {
            // Skipping keeps the row queued; it goes out on a later run once its booking got
            // through.
            if (notSentBookings.contains(status.getBooking_id())) {
                continue;
            }
            // A status that cannot be sent (its answers unreadable) stays queued without holding
            // back the ones after it.
            try {
                // Answers are stored as JSON array text; null becomes an empty array, and
                // malformed text throws into the catch below.
                JSONArray answers = status.getAnswers() != null ? new JSONArray(status.getAnswers()) : new JSONArray();
                MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(status.getJob_status(), status.isIs_base(),
                        status.getVisit_id(), status.getBooking_id(), Utils.sdfDateTimeToSend.format(status.getDate()), status.getLat(),
                        status.getLon(), answers, null, status.getEstimated_time(), status.getFlag(), "", "");
                // Any response deletes the row, even one whose type is not success; only a null
                // response keeps it for a retry.
                if (response != null) {
                    // Only a success carrying booking data updates the local bookings.
                    if (response.getType() == Utils.MessageType.success && response.getBooking() != null && response.getBooking().getResult() != null) {
                        Booking.saveBookings(response.getBooking().getResult());
                    }
                    MainApplication.bookingTodayScheduledVisitJobStatusDao.delete(status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendSmsJobStatuses() throws Exception {
        // Oldest first; with no per-row try, an exception here reaches doInBackground and the
        // images are not sent this run.
        List<SmsJobStatus> smsJobStatuses = MainApplication.smsJobStatusDao.queryBuilder().orderBy("id", true).query();
        for (SmsJobStatus sms : smsJobStatuses) {
            // The notice's time is its stored date as a 12-hour time of day.
            MsgResponse response = RequestWrapper.postContractorLocationToCustomer(sms.getBooking_id(), sms.getTitle(),
                    Utils.sdfTime12Hours.format(sms.getDate()), 0, sms.isIs_base(), sms.getVisit_id());
            // Any response removes the notice from the queue; null keeps it.
            if (response != null) {
                MainApplication.smsJobStatusDao.delete(sms);
            }
        }
    }

    private void sendImages() throws Exception {
        // Oldest first, in the same id order as the other queues.
        List<ImageOffline> images = MainApplication.ImageOfflineDao.queryBuilder().orderBy("id", true).query();
        for (ImageOffline image : images) {
            // An image that cannot be read (its file deleted) stays queued without holding back
            // the ones after it.
            try {
                // The row is deleted only when upload reports true; false leaves it queued for the
                // next run.
                if (UploadImageService.upload(MainApplication.getContext(), image)) {
                    MainApplication.ImageOfflineDao.delete(image);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The booking as FinishJobBookingDetailsActivity sends it, without the services' attributes
     * and products, which are not changed offline.
     */
    private static JSONObject bookingToJson(Booking booking) throws Exception {
        JSONObject obj = new JSONObject();
        // The booking's own id fills both id and original_booking_id.
        obj.put("id", booking.getId());
        obj.put("original_booking_id", booking.getId());
        // The status is sent as the id BookingStatus.getStatusID maps it to.
        obj.put("status", BookingStatus.getStatusID(booking.getStatus()));
        // Free-text fields are trimmed, a null kept as null, before fixRequestObjects.
        obj.put("why", Utils.fixRequestObjects(booking.getWhy() != null ? booking.getWhy().trim() : null));
        obj.put("gst_percentage", booking.getVat_percentage());
        obj.put("extra_comment", Utils.fixRequestObjects(booking.getJob_extra_comments() != null ? booking.getJob_extra_comments().trim() : null));
        obj.put("onsite_client_name", Utils.fixRequestObjects(booking.getOnsite_client_name() != null ? booking.getOnsite_client_name().trim() : null));
        obj.put("is_visited", booking.getIs_visited());
        obj.put("timezone", booking.getTimezone());
        // Booking start and end must be non-null, since formatting null throws; the job start and
        // finish times go through timeToSend instead.
        obj.put("booking_start", Utils.sdfDateTime24hours.format(booking.getBooking_start()));
        obj.put("booking_end", Utils.sdfDateTime24hours.format(booking.getBooking_end()));
        obj.put("job_start_time", timeToSend(booking.getJob_start_time()));
        obj.put("job_finish_time", timeToSend(booking.getJob_finish_time()));

        // Visits marked deleted are still listed, carrying is_deleted.
        JSONArray bookingDates = new JSONArray();
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays item : booking.getBookingMultipleDays()) {
                // The base visit's times travel on the booking itself.
                if (item.is_base()) {
                    continue;
                }
                JSONObject date = new JSONObject();
                date.put("id", item.getId());
                date.put("booking_id", booking.getId());
                date.put("is_deleted", item.is_deleted());
                date.put("is_new", item.is_new());
                date.put("booking_start", Utils.sdfDateTime24hours.format(item.getDateStart()));
                date.put("booking_end", Utils.sdfDateTime24hours.format(item.getDateEnd()));
                date.put("timezone", booking.getTimezone());
                date.put("is_visited", item.getIs_visited());
                date.put("service_id", item.getService_id());
                date.put("clone", item.getClone());
                date.put("onsite_client_name", Utils.fixRequestObjects(item.getOnsite_client_name() != null ? item.getOnsite_client_name().trim() : null));
                date.put("extra_comments", Utils.fixRequestObjects(item.getExtra_comments() != null ? item.getExtra_comments().trim() : null));
                date.put("job_start_time", timeToSend(item.getJob_start_time()));
                date.put("job_finish_time", timeToSend(item.getJob_finish_time()));
                date.put("products", new JSONArray());
                bookingDates.put(date);
            }
        }
        obj.put("BookingDates", bookingDates);

        JSONArray services = new JSONArray();
        // Starts true and turns false at the first service that is not free, so it is true when
        // every service is free and also when there are none.
        boolean isFree = true;
        if (booking.getBookingService() != null) {
            for (BookingService record : booking.getBookingService()) {
                if (!record.getIs_free()) {
                    isFree = false;
                }
                JSONObject service = new JSONObject();
                service.put("id", record.getId());
                service.put("booking_id", booking.getId());
                service.put("service_id", record.getServiceID());
                service.put("clone", record.getClone());
                service.put("quantity", record.getQuantity());
                service.put("unit_price", record.getUnit_price());
                service.put("min_price", record.getMin_price());
                service.put("total", record.getTotal());
                // Sent as a string; a service time of 0 or less sends the estimated hours instead.
                service.put("service_time", Utils.fixRequestObjects("" + (record.getService_time() > 0 ? record.getService_time() : record.getEstimate_hours())));
                services.put(service);
            }
        }
        // Sent as the string "true" or "false", not a JSON boolean.
        obj.put("is_free", isFree + "");
        obj.put("services", services);
        return obj;
    }

    /**
     * A missing time, or one in 1970, is unset and is left out (JSONObject drops a null value).
     */
    private static String timeToSend(Date time) {
        if (time == null || Utils.getYear(time) == 1970) {
            return null;
        }
        // Set times use sdfDateTimeToSend, the format also used for check-in times and job status
        // dates.
        return Utils.sdfDateTimeToSend.format(time);
    }
}

/*
 * Gathers bookings, unavailable periods and, when enabled, estimates into one list sorted by start
 * date, so calendar views can show them together. Each private helper runs one table-class query
 * and, if it throws, reports the exception to Crashlytics, prints the trace and returns whatever
 * list it holds. Three public builders cover all items (cached), the dates within a month, and the
 * items of a single day. The all-items and per-day builders share the static fields, so each
 * overwrites the other's result, and getBookingsAndUnavailables returns whichever list was built
 * last.
 */
package au.jallemex.app.controller;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Controller {

    /**
     * Result list shared by the all-items and per-day builders. A per-day build clears and refills
     * this same object, so a list returned earlier by the all-items builder changes under its
     * holder.
     */
    private static List<BookingUnavailable> bookingsAndUnavailables;
    /**
     * Null means not loaded yet. After a per-day call it holds only that day's rows, which is why
     * the all-items builder resets it to null first.
     */
    private static List<Unavailable> unavailables;
    private static List<BookingDashboard> BookingDashboards;
    /**
     * Same lifecycle as unavailables: null until loaded, and one day's rows after a per-day call.
     */
    private static List<Estimate> estimates;
    private static int count;
    /**
     * True once the full list has been built and sorted. The per-day builder sets it to false so
     * the next full call rebuilds.
     */
    private static boolean allBuilt;
    /**
     * Queries only while the field is null and otherwise returns the cached list. If the query
     * throws, the field keeps the empty list assigned just before it, so the result is empty.
     */
    private static List<Unavailable> allUavailables() {

        try {
            if (unavailables == null) {
                unavailables = new ArrayList<>();

                unavailables = Unavailable.getUnavailablesOrderByTime();
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return unavailables;
    }

    /**
     * Returns the unavailable dates for the month of monthOfDate, or an empty list if the query
     * throws.
     */
    private static List<Date> allUavailablesByMonth(DateTime monthOfDate) {

        List<Date> bookings = new ArrayList<>();
        try {
            bookings.clear();
            bookings = Unavailable.getUnavailablesOrderByMonth(monthOfDate);

        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return bookings;
        }

        return bookings;
    }


    /**
     * Always replaces the field with the given day's rows. Clearing first empties the previous
     * list object as well, including any reference to it held elsewhere.
     */
    private static List<Unavailable> allUavailables(Date iDate) {

        try {
            if (unavailables == null) {
                unavailables = new ArrayList<>();
            } else {
                unavailables.clear();
            }

            unavailables = Unavailable.getUnavailablesOrderByDay(iDate);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return unavailables;
    }


    /**
     * Cached like allUavailables(), but the query is scoped to the logged-in user.
     */
    private static List<Estimate> allEstimate() {

        try {
            if (estimates == null) {
                estimates = new ArrayList<>();

                estimates = Estimate.getAllEstimates(MainApplication.getLoginUser());
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }


    /**
     * Returns the logged-in user's estimate dates for the month, or an empty list if the query
     * throws.
     */
    private static List<Date> allEstimateDateByMonth(DateTime monthOfDate) {

        List<Date> estimates = new ArrayList<>();
        try {
            estimates.clear();

            estimates = Estimate.getAllEstimatesByMonth(MainApplication.getLoginUser(), monthOfDate);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Replaces the estimates field with the logged-in user's estimates for the given day.
     */
    private static List<Estimate> allEstimate(Date iDate) {

        try {
            if (estimates == null) {
                estimates = new ArrayList<>();

            } else {
                estimates.clear();
            }

            estimates = Estimate.getEstimatesByDay(MainApplication.getLoginUser(), iDate);

        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return estimates;
    }

    /**
     * Not cached: this runs a fresh query on every full build and returns an empty list on
     * failure.
     */
    private static List<BookingDashboard> allBookings() {

        List<BookingDashboard> bookings = new ArrayList<>();

        try {
            bookings = Booking.getBookingsByUserOrderByTime();


        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return bookings;
        }

        return bookings;
    }


    /**
     * Returns the days in the month that hold bookings for the logged-in user.
     */
    private static List<Date> allBookingsByMonth(DateTime monthOfDate) {

        List<Date> bookings = new ArrayList<>();

        try {
            bookings = BookingDashboard.getDaysOfBookingsInMonth(MainApplication.getLoginUser(), monthOfDate);


        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return bookings;
        }

        return bookings;
    }


    /**
     * Replaces the shared dashboard field with the given day's bookings. The boolean flags are
     * passed through exactly as shown.
     */
    private static List<BookingDashboard> allBookings(Date bookingDate) {

        try {
            if (BookingDashboards == null) {
                BookingDashboards = new ArrayList<>();
            } else {
                BookingDashboards.clear();
            }

            BookingDashboards = BookingDashboard.getBookingDashboardByDate(MainApplication.getLoginUser(), bookingDate, false, false, false, true);
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }



        return BookingDashboards;
    }


    public static List<BookingUnavailable> allBookingsAndUnavailables() {
        try {
            // The list is built once and cached. A call to the per-day builder, or a step that
            // throws, makes the next call build it again.
            if (!allBuilt) {
                bookingsAndUnavailables = new ArrayList<>();
                // Forcing both caches to null makes the helpers query again; otherwise one day's
                // rows left by a per-day call would be reused as the full list.
                unavailables = null;
                estimates = null;

                bookingsAndUnavailables.addAll(allBookings());
                bookingsAndUnavailables.addAll(allUavailables());

                // Estimates are added only when a user is logged in and that user's billing-info
                // flag is set. The null check avoids calling the flag on a missing user.
                if(MainApplication.getLoginUser()!=null) {
                    if (MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                        bookingsAndUnavailables.addAll(allEstimate());
                    }
                }


                // Collections.sort is stable, so items with equal start dates keep their insertion
                // order: bookings, then unavailables, then estimates.
                Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                    @Override
                    public int compare(BookingUnavailable lhs, BookingUnavailable rhs) {
                        return lhs.getStartDateBU().compareTo(rhs.getStartDateBU());
                    }
                });
                allBuilt = true;
            }
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return bookingsAndUnavailables;
    }

    /**
     * Builds a new list on every call and caches nothing. Duplicates are kept, so a day returned
     * by both the booking and unavailable queries appears twice.
     */
    public static List<Date> allBookingsAndUnavailableDatesByMonth(DateTime monthOfDate, boolean showEstimates) {

        List<Date> datesofbandu = new ArrayList<>();

        try {


            List<Date> bookingDates = allBookingsByMonth(monthOfDate);
            List<Date> unavailableDates = allUavailablesByMonth(monthOfDate);




            if (bookingDates != null) {
                datesofbandu.addAll(bookingDates);
            }

            if (unavailableDates != null) {
                datesofbandu.addAll(unavailableDates);
            }


            if (showEstimates) {
                List<Date> estimateDates = allEstimateDateByMonth(monthOfDate);

                if (estimateDates != null) {
                    datesofbandu.addAll(estimateDates);
                }
            }



            // Orders the dates chronologically.
            Collections.sort(datesofbandu, new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return datesofbandu;
    }

    public static List<BookingUnavailable> allBookingsAndUnavailables(Date bookingDate, boolean showEstimates) {

        // Cleared before the work begins because this call overwrites the shared list, so the next
        // full call must rebuild it.
        allBuilt = false;
        try {
            if (bookingsAndUnavailables == null) {
                bookingsAndUnavailables = new ArrayList<>();
            } else {
                bookingsAndUnavailables.clear();
            }



            List<BookingDashboard> bookingDates = allBookings(bookingDate);
            List<Unavailable> unavailableDates = allUavailables(bookingDate);




            if (bookingDates != null) {
                bookingsAndUnavailables.addAll(bookingDates);
            }

            if (unavailableDates != null) {
                bookingsAndUnavailables.addAll(unavailableDates);
            }


            // Unlike the full builder, estimates here depend on the caller's flag rather than on
            // the user setting.
            if (showEstimates) {
                List<Estimate> estimateDates = allEstimate(bookingDate);

                if (estimateDates != null) {
                    bookingsAndUnavailables.addAll(estimateDates);
                }
            }



            Collections.sort(bookingsAndUnavailables, new Comparator<BookingUnavailable>() {
                @Override
                public int compare(BookingUnavailable lhs, BookingUnavailable rhs) {
                    return lhs.getStartDateBU().compareTo(rhs.getStartDateBU());
                }
            });
        }catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }



        return bookingsAndUnavailables;
    }

    /**
     * Returns the last built list without querying again. It is null if neither builder has run
     * yet.
     */
    public static List<BookingUnavailable> getBookingsAndUnavailables() {
        return bookingsAndUnavailables;
    }
}

package au.jallemex.app.service;

import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;

/**
 * The seeded contractor logged in against the stand-in, stored as the log-in screen stores the
 * server's reply (until the log-in screen's own flow can be driven from a test).
 */
public final class Worker {

    public static User logIn() throws Exception {
        MainApplication.isConnected = true;
        LoginResponse.ResultObject reply = RequestWrapper.getLogin(TestLogin.CONTRACTOR, TestLogin.PASSWORD, "test-device",
                Integer.parseInt(Constants.COMPANY_ID), "Fieldworker").getResultObject();
        User user = new User();
        user.setEmail(TestLogin.CONTRACTOR);
        user.setPassword(TestLogin.PASSWORD);
        user.setAccess_token(reply.getAccess_token());
        user.setUser_id(reply.getUser_id());
        user.setCompany_id(reply.getCompany().getCompany_id());
        user.setActivate_today_process(reply.getCompany().isActivate_today_process());
        user.setDate_format(reply.getDateTime_format().getDate_format());
        user.setTime_format(reply.getDateTime_format().getTime_format());
        MainApplication.userDao.createOrUpdate(user);
        MainApplication.setLoginUser(User.getUserDataBase());
        MainApplication.setDateFormat();
        return MainApplication.getLoginUser();
    }

    /** The first page of bookings, stored as the hello screen stores it. */
    public static void firstPage() {
        GetAllBookingResponse page = MainApplication.gson.fromJson(RequestWrapper.getBookingsByCount("1"), GetAllBookingResponse.class);
        Booking.saveBookings(page.getResultAllBookingObject().getBookings());
    }

    public static int serverBookings() {
        return (int) TestBackend.start().store().bookings().stream()
                .filter(b -> b.get("contractor_id").getAsInt() == MainApplication.getLoginUser().getUser_id()).count();
    }
}

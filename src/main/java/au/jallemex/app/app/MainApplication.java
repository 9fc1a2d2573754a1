/*
 * Starts the app process and holds its global state in static fields: the local database access
 * objects, the signed-in user, the date formats and JSON reader tied to that user's time zone, the
 * HTTP client, and the connectivity flags. onCreate builds these in order, registers the cloud
 * auth and storage plugins, and starts two connectivity observers. One observer watches the
 * network link and the other probes for real internet access; together they drive the warning bar
 * and a broadcast to NetworkChangeReceiver. The static helpers let other code look up allowed
 * booking statuses, switch the process-wide default time zone, find a maps key, and register for
 * incoming voice calls through Firebase messaging.
 */
package au.jallemex.app.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.TypefaceUtil;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.DatabaseHelper;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.AppOnBoarding;
import au.jallemex.app.db.table.AssignBookingNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingDifferentTaxRate;
import au.jallemex.app.db.table.BookingJobRequestMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingMultipleDaysBreaks;
import au.jallemex.app.db.table.BookingMultipleDaysSubworker;
import au.jallemex.app.db.table.BookingSelectedProperties;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingStatusCount;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.Complaint;
import au.jallemex.app.db.table.ComplaintType;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ContractorServicesCategories;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ImageTag;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.db.table.RejectQuestions;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.db.table.RejectedOptions;
import au.jallemex.app.db.table.RejectedQuestionsComments;
import au.jallemex.app.db.table.RejectedVisitAnswers;
import au.jallemex.app.db.table.RejectedVisitComments;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.ServicesTaxRate;
import au.jallemex.app.db.table.Setting;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.TrackingPoint;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingOptions;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.NetworkChangeReceiver;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.auth.options.AuthFetchSessionOptions;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.danielceinos.cooper.CooperInterceptor;
import com.facebook.appevents.AppEventsLogger;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.InternetObservingSettings;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.error.DefaultErrorHandler;
import com.github.pwittchen.reactivenetwork.library.rx2.internet.observing.strategy.WalledGardenInternetObservingStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;

/**
 * Android creates one instance per process. Its static fields are filled from onCreate and are
 * then read directly by the rest of the app.
 */
public class MainApplication extends MultiDexApplication {
    /**
     * Set to this Application as the first step of onCreate. getContext returns it, and
     * setDateFormat needs it for the no-user branch, so it must be set before getLoginUser runs.
     */
    public static Context sContext;
    /**
     * Assigned outside this class. getGoogleMapsAPIKey reads preferences and the fallback string
     * resource through it, so it must hold an activity before that method takes either of those
     * paths.
     */
    public static AppCompatActivity sLastActivity;
    /**
     * The device zone captured in onCreate before getLoginUser can replace the default zone with
     * the user's zone. It keeps the original device setting after TimeZone.setDefault has changed.
     */
    public static TimeZone deviceTimeZone;
    /**
     * Replaced on every setDateFormat call with a fresh instance from createGson.
     */
    public static Gson gson;
    /**
     * Loaded once in onCreate. The two lookup methods scan it, and both return null while it is
     * null.
     */
    public static List<AllowedBookingStatus> allowedBookingStatusArray;
    /**
     * Cached signed-in user. getLoginUser fills it lazily from the database, setLoginUser
     * overwrites it, and null means no field worker is signed in, which sends the time zone and
     * maps-key code to the customer preferences instead.
     */
    public static User loginUser;
    public static Call mTwilioConnection;
    public static CallInvite mActiveCallInvite;
    /**
     * Display formats rebuilt by setDateFormat from the user's patterns, or from the fixed
     * defaults. Their zone is the default zone at the time of that call.
     */
    public static SimpleDateFormat sdfDateFormat;
    public static SimpleDateFormat sdfTimeFormat;
    public static SimpleDateFormat sdfDateTimeFormat;
    /**
     * Seconds, applied separately to the connect, write and read timeouts of the shared OkHttp
     * client, so one slow call can take up to 70 seconds in each phase.
     */
    final int timeout = 70;
    /**
     * True only after the latest internet probe succeeded. It is written by the internet observer
     * and read by the network observer and by the voice-call registration guards.
     */
    public static boolean isConnected = false;
    /**
     * Reflects only whether the device has a connected network link (Wi-Fi, mobile and similar),
     * not whether the internet is reachable. It is written by the network observer.
     */
    public static boolean networkAvailable = false;
    /**
     * Becomes true on the first internet probe result. Until then the network observer does not
     * show the orange bar, because isConnected is still only its initial false.
     */
    public static boolean detectorInitialized = false;
    /**
     * ORMLite helper obtained in createTableDao. Every DAO field below comes from it.
     */
    public static DatabaseHelper databaseHelper_;
    /**
     * Shared HTTP client built in onCreate. It stays null if building it throws, because that
     * failure is only printed.
     */
    public static OkHttpClient client;

    /**
     * Each DAO field is assigned once in createTableDao. If its getDao call throws SQLException,
     * the error is only logged and that field stays null while the others are still set.
     */
    public static Dao<User, Integer> userDao;
    public static Dao<Customer, Integer> customerDao;
    public static Dao<Booking, Integer> bookingDao;
    public static Dao<BookingTimeSuggestions, Integer> bookingTimeSuggestions;
    public static Dao<BookingService, Integer> bookingServiceDao;
    public static Dao<BookingStatusCount, Integer> bookingStatusCountDao;
    public static Dao<BookingMultipleDaysSubworker, Integer> bookingMultipleDaysSubworkerDao;
    public static Dao<BookingMultipleDaysBreaks, Integer> bookingMultipleDaysBreaks;
    public static Dao<TrackingPoint, Integer> trackingPointDao;
    public static Dao<BookingJobRequestMultipleDays, Integer> bookingJobRequestMultipleDays;
    public static Dao<Estimate, Integer> estimateDao;
    public static Dao<Invoice, Integer> invoiceDao;
    public static Dao<ServiceAttribute, Integer> serviceattributeDao;
    public static Dao<ServiceAttributeValue, Integer> serviceattributevalueDao;
    public static Dao<AllowedBookingStatus, String> allowedBookingStatusDao;
    public static Dao<BookingStatus, String> bookingStatusDao;
    public static Dao<AllPropertyType, String> allPropertyTypeDao;
    public static Dao<BookingMultipleDays, Integer> bookingMultipleDaysDao;
    public static Dao<AllNotification, Integer> allNotificationDao;
    public static Dao<ContractorServices, Integer> contractorServicesDao;
    public static Dao<ContractorAttribute, Integer> contractorAttributeDao;
    public static Dao<ContractorAttributeListValue, Integer> contractorAttributeListValueDao;
    public static Dao<BookingAttendancee, Integer> bookingAttendanceeDao;
    public static Dao<Payments, Integer> paymentsDao;
    public static Dao<Refunds, Integer> refundsDao;
    public static Dao<Unavailable, Integer> unavailableDao;
    public static Dao<PaymentType, String> paymentTypeDao;
    public static Dao<Complaint, String> complaintsDao;
    public static Dao<ComplaintType, String> complaintTypeDao;
    public static Dao<RejectedOptions, String> rejectedOptionsDao;
    public static Dao<RejectQuestions, String> rejectQuestionsDao;
    public static Dao<RejectedAnswers, String> rejectedAnswersDao;
    public static Dao<RejectedVisitAnswers, String> rejectedVisitAnswersDao;
    public static Dao<Image, Integer> ImageDao;
    public static Dao<ImageOffline, Integer> ImageOfflineDao;
    public static Dao<ImageTag, Integer> ImageTagDao;
    public static Dao<ContractorDiscussion, Integer> contractorDiscussionDao;
    public static Dao<BookingDashboard, Integer> bookingDashboardDao;
    public static Dao<CustomerContact, Integer> customerContactDao;
    public static Dao<ServiceAvailabilityItem, Integer> serviceAvailabilityItemDao;
    public static Dao<RejectedQuestionsComments, Integer> rejectedQuestionsCommentsDao;
    public static Dao<RejectedVisitComments, Integer> rejectedVisitCommentsDao;
    public static Dao<CustomerPlaceHistory, Integer> customerPlaceHistoryDao;
    public static Dao<AppOnBoarding, Integer> appOnBoardingDao;
    public static Dao<BookingContractorPayment, Integer> bookingContractorPaymentDao;
    public static Dao<SmsJobStatus, Integer> smsJobStatusDao;
    public static Dao<UploadedImage, Integer> uploadedImageDao;
    public static Dao<AssignBookingNotification, Integer> assignBookingNotificationDao;
    public static Dao<ServiceRates, Integer> serviceRatesDao;
    public static Dao<ContractorServicesCategories, Integer> contractorServicesCategoriesDao;
    public static Dao<ServicesProducts, Integer> servicesProductsDao;
    public static Dao<ServicesTaxRate, Integer> servicesTaxRatesDao;
    public static Dao<BookingServiceProducts, Integer> bookingServiceProductsDao;
    public static Dao<Setting, Integer> settingDao;
    public static Dao<UpdateBookingQuestions, String> updateBookingQuestionsDao;
    public static Dao<UpdateBookingAnswer, String> updateBookingAnswerDao;
    public static Dao<UpdateBookingOptions, String> updateBookingOptionsDao;
    public static Dao<QuestionForms, String> questionFormsDao;
    public static Dao<AnswerAttachment, String> answerAttachmentDao;
    public static Dao<BookingAddress, String> bookingAddressDao;
    public static Dao<BusinessAddress, String> businessAddressDao;
    public static Dao<BookingDifferentTaxRate, String> bookingDifferentTaxRate;
    public static Dao<BookingSelectedProperties, String> bookingSelectedPropertiesDao;
    public static Dao<BookingTodayScheduledVisitJobStatus, Integer> bookingTodayScheduledVisitJobStatusDao;
    public static Dao<CustomerCustomField, Integer> customerCustomFieldsDao;
    public static Dao<CustomerCustomFieldValues, Integer> customerCustomFieldValuesDao;
    public static Dao<BookingServiceIdsWithClone, Integer> bookingServiceIdsWithCloneDao;
    public static Dao<ServiceTechnicians, Integer> serviceTechniciansDao;
    /**
     * Last bar chosen by the two connectivity observers: noBar when the internet probe succeeds,
     * orangeBar when a network is up but the probe fails, and redBar when no network is connected.
     */
    public static CroutonState croutonState;

    /**
     * Runs the startup steps in a fixed order. The context comes first, then the DAOs, then the
     * cached status list, the user and formats, the HTTP client, fonts, the auth and storage
     * plugins, and finally the two connectivity subscriptions. The subscriptions are never
     * disposed here, so they last as long as the process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because setDateFormat, reached through getLoginUser, calls
        // getContext() when no user is stored.
        sContext = this;
        // Runs first among the data steps, so the static DAO fields are already assigned before
        // any later step in this method can reach them.
        createTableDao();
        // Cached once per process. The two lookup methods below search this list rather than the
        // database, so changes made later in the database are not seen by them.
        allowedBookingStatusArray = AllowedBookingStatus.getAllowedBookingStatus();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Wipes every key in the voice-call preference file at each process start.
        clearExtraDataInSharedPreference();

        // analytics
        AppEventsLogger.activateApp(this);
        // Read before getLoginUser, because setDateFormat may replace the default zone with the
        // user's zone.
        deviceTimeZone = TimeZone.getDefault();

        // set user if he/she previously login into application
        getLoginUser();
        // getLoginUser calls setDateFormat only when it loads a user without throwing. This second
        // call makes sure the formats and the JSON reader exist even when the load fails.
        setDateFormat();

        //initialize Joda-Time
        JodaTimeAndroid.init(this);

        try {
            // Any exception while building the client is printed and swallowed, which leaves
            // client null. CooperInterceptor is added as an application interceptor, so it sees
            // every request made through this client.
            client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .addInterceptor(new CooperInterceptor(this))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //initialized Iconify library
        Iconify.with(new MaterialModule());
        // Replaces the typeface registered under the name "SERIF" with the bundled Roboto Medium
        // font, so widgets that ask for serif draw that font instead.
        TypefaceUtil.overrideFont(MainApplication.this, "SERIF", "fonts/Roboto-Medium.ttf");

        // for amazon amplify
        try {
            // Both plugins must be added before Amplify.configure. Adding a plugin after
            // configuration fails with an AmplifyException, which lands in the catch block below.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSS3StoragePlugin());
            // Reads the Amplify configuration bundled with the app. A missing or invalid
            // configuration throws AmplifyException and skips the session fetch.
            Amplify.configure(getApplicationContext());

            // forceRefresh makes the session fetch go to the auth service for new credentials
            // instead of returning cached tokens.
            AuthFetchSessionOptions options =
                    AuthFetchSessionOptions.builder()
                            .forceRefresh(true)
                            .build();

            // The fetch is asynchronous, and its callbacks run after onCreate has returned. A
            // successful result is only logged, and nothing here stores the session.
            Amplify.Auth.fetchAuthSession(
                    options,
                    result -> {
                        Log.i("AmplifyQuickstart", result.toString());
                    },
                    error -> {
                        Log.e("AmplifyQuickstart", error.toString());

                        // Reports the auth failure through the app's own error endpoint, using a
                        // tag that names this call site, so it can be told apart from the
                        // configure failure reported below.
                        RequestWrapper.sendWebServiceErrorPrivate(error.toString(), "", "upload_s3_MainApplication_fetchAuthSession");
                    }
            );

        } catch (AmplifyException e) {

            // The full stack trace is turned into text so it can be sent to the error endpoint as
            // one string. The same exception is also recorded in Crashlytics.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            RequestWrapper.sendWebServiceErrorPrivate(sw.toString(), "", "upload_s3_MainApplication_AmplifyException");

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        // network connectivity from wifi, mobile, bluetooth,... not for internet connectivity
        ReactiveNetwork.observeNetworkConnectivity(sContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    // Runs on the main thread because of observeOn, as does the internet observer
                    // below. The shared flags and croutonState are therefore only changed on one
                    // thread by these two callbacks.
                    @Override
                    public void accept(Connectivity connectivity) {

                        Log.i("MainApplication", "observeNetworkConnectivity  " + connectivity.state());
                        // Any state other than CONNECTED, such as DISCONNECTED or CONNECTING, is
                        // handled by the else branch as having no network.
                        if (connectivity.state() == NetworkInfo.State.CONNECTED) {

                            networkAvailable = true;

                            // The bar shown depends on the last internet probe. If the probe has
                            // succeeded, the bar is hidden. If it has run and failed, the orange
                            // bar is shown. If it has not run yet, only networkAvailable changes
                            // and the first probe result decides what to show.
                            if (isConnected) {

                                // A network that has just reconnected, with internet already
                                // confirmed, clears any red bar left from the earlier disconnect.
                                // Receivers are then told through the explicit broadcast.
                                croutonState = CroutonState.noBar;
                                MsgWrapper.hideCrouton();

                                Intent intent = new Intent(getApplicationContext(), NetworkChangeReceiver.class);
                                sendBroadcast(intent);

                            } else if (detectorInitialized) {

                                // The link is up but the last probe failed, for example Wi-Fi
                                // without internet access, so the orange no-internet bar replaces
                                // the red bar.
                                croutonState = CroutonState.orangeBar;
                                MsgWrapper.showNoInternetCrouton();

                                Intent intent = new Intent(getApplicationContext(), NetworkChangeReceiver.class);
                                sendBroadcast(intent);

                            }

                        } else {

                            // A lost link always shows the red bar and sends no broadcast.
                            // isConnected keeps its old value until the next probe result comes
                            // in.
                            networkAvailable = false;

                            croutonState = CroutonState.redBar;
                            MsgWrapper.showNoNetworkCrouton();
                        }
                    }
                });

        // The default handler only logs errors raised while a probe runs. A failed probe still
        // comes through as a false result.
        DefaultErrorHandler errorHandler = new DefaultErrorHandler();
        // The walled-garden strategy treats the host as reachable only if it returns the expected
        // HTTP status. A login page or redirect, such as a captive portal, therefore counts as
        // offline.
        WalledGardenInternetObservingStrategy walledGardenStrategy = new WalledGardenInternetObservingStrategy();

        // The first probe fires at once, then every 4000 ms, and each probe times out after 4000
        // ms. Host and port can be overridden with the system properties jallemex.probe.host and
        // jallemex.probe.port; otherwise a public host on port 80 is used, and only a 204 response
        // counts as online.
        InternetObservingSettings recommended = InternetObservingSettings.builder()
                .initialInterval(0).interval(4000).host(System.getProperty("jallemex.probe.host", "http://clients3.google.com/generate_204"))
                .port(Integer.getInteger("jallemex.probe.port", 80)).timeout(4000).httpResponse(204).errorHandler(errorHandler).strategy(walledGardenStrategy).build();

        // internet connectivity
        ReactiveNetwork.observeInternetConnectivity(recommended)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    // Called with each probe result. Because of the observing library's internals
                    // the same value may not be delivered repeatedly, but the handling below does
                    // not depend on that.
                    @Override
                    public void accept(Boolean isConnectedToInternet) {
                        Log.i("MainApplication", "observeInternetConnectivity  " + isConnectedToInternet);

                        // Set on the first result of either kind. From then on the network
                        // observer may show the orange bar.
                        detectorInitialized = true;
                        // On success the broadcast is sent, isConnected is set and the bar is
                        // hidden, whatever the network flag says.
                        if (isConnectedToInternet) {

                            sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));

                            isConnected = true;
                            croutonState = CroutonState.noBar;
                            MsgWrapper.hideCrouton();

                        } else {

                            // Cleared before the branch. Voice registration then refuses to run
                            // until a probe succeeds again.
                            isConnected = false;

                            // A failed probe with a link up means no internet, so the orange bar
                            // is shown and receivers are told. With no link the red bar is shown
                            // without a broadcast, which matches the network observer's no-link
                            // case.
                            if(networkAvailable){

                                sendBroadcast(new Intent(getApplicationContext(), NetworkChangeReceiver.class));

                                croutonState = CroutonState.orangeBar;
                                MsgWrapper.showNoInternetCrouton();
                            } else {

                                // Reached when the probe fails and the last network event was not
                                // CONNECTED, or when no network event has arrived yet.
                                croutonState = CroutonState.redBar;
                                MsgWrapper.showNoNetworkCrouton();
                            }
                        }
                    }
                });
    }

    /**
     * Re-applies the app's chosen locale after any configuration change, such as rotation or a
     * system language switch, so the app keeps its own language instead of the system's.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //this for language change in app for locale
        LocaleManager.setLocale(this);

    }

    /**
     * Wraps the base context in the locale chosen by LocaleManager before the Application uses it,
     * so resources loaded through this context are in that language from the start.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Rebuilds the three display formats, applies the user's or customer's zone as the process
     * default, re-zones the Utils formats, and recreates gson. It reads loginUser and does not
     * load it, so call getLoginUser first if the user may not be cached.
     */
    public static void setDateFormat(){
        Log.i("loginUser","setDateFormat ");
        // The signed-in user's settings win. With no user, the customer time zone from the
        // customer preferences is used, and the fixed default patterns apply.
        if (loginUser != null) {
            Log.i("loginUser",loginUser+" setDateFormat");
            // An empty or null zone leaves the current default zone in place. A zone ID that Java
            // does not know becomes GMT inside setDefaultTimeZoneFromUser.
            if (loginUser.getUser_time_zone() != null && !loginUser.getUser_time_zone().equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(loginUser.getUser_time_zone());
            }

            // Both patterns must be present, otherwise all three formats fall back to the
            // defaults. For example, a user date of dd/MM/yyyy with a missing time format gets the
            // full default set, not a mix.
            if (loginUser.getDate_format() != null && !loginUser.getDate_format().equalsIgnoreCase("") && loginUser.getTime_format() != null && !loginUser.getTime_format().equalsIgnoreCase("")) {
                sdfDateFormat = new SimpleDateFormat(loginUser.getDate_format(), Locale.US);
                sdfTimeFormat = new SimpleDateFormat(loginUser.getTime_format(), Locale.US);
                // The combined pattern is the date pattern, one space, then the time pattern. For
                // example, dd/MM/yyyy and HH:mm give dd/MM/yyyy HH:mm. An invalid pattern makes
                // SimpleDateFormat throw IllegalArgumentException.
                sdfDateTimeFormat = new SimpleDateFormat(loginUser.getDate_format() + " " + loginUser.getTime_format(), Locale.US);
                Log.i("loginUser",loginUser.getTime_format()+" setDateFormat");
            } else {
                // Locale.US keeps the day names, month names and AM/PM marker in English whatever
                // the device language.
                sdfDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
                sdfTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);
            }
        } else {
            // Same default patterns as the user branch without saved formats.
            sdfDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
            sdfTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            sdfDateTimeFormat = new SimpleDateFormat("EEE, MMM d, yyyy hh:mm a", Locale.US);
            // Mode 0 is MODE_PRIVATE. The customer flow stores its zone under time_zone here, and
            // a missing key reads as an empty string, which keeps the current default zone.
            SharedPreferences preferences = getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
            String customer_timezone = preferences.getString("time_zone", "");
            // A missing key reads as "", so the default zone stays whatever was set before this
            // call.
            if (!customer_timezone.equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(customer_timezone);
            }
        }

        // Runs after any zone change above. TimeZone.getDefault() is now the user's or customer's
        // zone, or the unchanged previous default if none was stored.
        sdfDateFormat.setTimeZone(TimeZone.getDefault());
        sdfTimeFormat.setTimeZone(TimeZone.getDefault());
        sdfDateTimeFormat.setTimeZone(TimeZone.getDefault());
        // The shared formats in Utils are re-zoned here as well. Those instances are zoned only as
        // of the last setDateFormat call, so later default-zone changes do not reach them without
        // another call.
        Utils.sdfDateTimeToSend.setTimeZone(TimeZone.getDefault());
        Utils.sdfDateTime24hours.setTimeZone(TimeZone.getDefault());
        Utils.sdfTimeToSend.setTimeZone(TimeZone.getDefault());
        Utils.sdfDateTime12hours.setTimeZone(TimeZone.getDefault());
        Utils.sdfTime12Hours.setTimeZone(TimeZone.getDefault());
        Utils.sdfDayMonth.setTimeZone(TimeZone.getDefault());
        // the server's times are read in the same zone
        gson = createGson();
    }

    /**
     * Creates one DAO per table through the shared helper. Each call is wrapped in its own try
     * block, so a table that fails only leaves its own field null, and the failure appears only in
     * the log.
     */
    private void createTableDao() {
        // ORMLite returns one shared helper for the app, created on first use, which may run its
        // create or upgrade logic at this point.
        databaseHelper_ = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            userDao = databaseHelper_.getDao(User.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO userDao", e);
        }
        try {
            customerDao = databaseHelper_.getDao(Customer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerDao", e);
        }
        try {
            bookingStatusCountDao = databaseHelper_.getDao(BookingStatusCount.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusCountDao", e);
        }
        try {
            bookingDao = databaseHelper_.getDao(Booking.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDao", e);
        }
        try {
            estimateDao = databaseHelper_.getDao(Estimate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO estimateDao", e);
        }
        try {
            invoiceDao = databaseHelper_.getDao(Invoice.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO invoiceDao", e);
        }
        try {
            bookingServiceDao = databaseHelper_.getDao(BookingService.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceDao", e);
        }

        try {
            serviceattributeDao = databaseHelper_.getDao(ServiceAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributeDao", e);
        }

        try {
            serviceattributevalueDao = databaseHelper_.getDao(ServiceAttributeValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceattributevalueDao", e);
        }

        try {
            allowedBookingStatusDao = databaseHelper_.getDao(AllowedBookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allowedBookingStatusDao", e);
        }

        try {
            bookingStatusDao = databaseHelper_.getDao(BookingStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingStatusDao", e);
        }

        try {
            allPropertyTypeDao = databaseHelper_.getDao(AllPropertyType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allPropertyTypeDao", e);
        }

        try {
            bookingMultipleDaysDao = databaseHelper_.getDao(BookingMultipleDays.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysDao", e);
        }

        try {
            allNotificationDao = databaseHelper_.getDao(AllNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO allNotificationDao", e);
        }

        try {
            contractorServicesDao = databaseHelper_.getDao(ContractorServices.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesDao", e);
        }

        try {
            contractorAttributeDao = databaseHelper_.getDao(ContractorAttribute.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeDao", e);
        }

        try {
            contractorAttributeListValueDao = databaseHelper_.getDao(ContractorAttributeListValue.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorAttributeListValueDao", e);
        }

        try {
            bookingAttendanceeDao = databaseHelper_.getDao(BookingAttendancee.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAttendanceeDao", e);
        }

        try {
            paymentsDao = databaseHelper_.getDao(Payments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentsDao", e);
        }

        try {
            refundsDao = databaseHelper_.getDao(Refunds.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO refundsDao", e);
        }

        try {
            unavailableDao = databaseHelper_.getDao(Unavailable.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO unavailableDao", e);
        }

        try {
            paymentTypeDao = databaseHelper_.getDao(PaymentType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO paymentTypeDao", e);
        }

        try {
            complaintsDao = databaseHelper_.getDao(Complaint.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintsDao", e);
        }

        try {
            complaintTypeDao = databaseHelper_.getDao(ComplaintType.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO complaintTypeDao", e);
        }

        try {
            rejectedOptionsDao = databaseHelper_.getDao(RejectedOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedOptionsDao", e);
        }

        try {
            rejectQuestionsDao = databaseHelper_.getDao(RejectQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectQuestionsDao", e);
        }

        try {
            rejectedAnswersDao = databaseHelper_.getDao(RejectedAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedAnswersDao", e);
        }

        try {
            rejectedVisitAnswersDao = databaseHelper_.getDao(RejectedVisitAnswers.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitAnswersDao", e);
        }

        try {
            ImageDao = databaseHelper_.getDao(Image.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageDao", e);
        }

        try {
            ImageTagDao = databaseHelper_.getDao(ImageTag.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageTagDao", e);
        }
        try {
            ImageOfflineDao = databaseHelper_.getDao(ImageOffline.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ImageOfflineDao", e);
        }

        try {
            contractorDiscussionDao = databaseHelper_.getDao(ContractorDiscussion.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorDiscussionDao", e);
        }

        try {
            bookingDashboardDao = databaseHelper_.getDao(BookingDashboard.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDashboardDao", e);
        }

        try {
            customerContactDao = databaseHelper_.getDao(CustomerContact.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerContactDao", e);
        }

        try {
            serviceAvailabilityItemDao = databaseHelper_.getDao(ServiceAvailabilityItem.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceAvailabilityItemDao", e);
        }

        try {
            rejectedQuestionsCommentsDao = databaseHelper_.getDao(RejectedQuestionsComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedQuestionsCommentsDao", e);
        }

        try {
            rejectedVisitCommentsDao = databaseHelper_.getDao(RejectedVisitComments.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO rejectedVisitCommentsDao", e);
        }

        try {
            customerPlaceHistoryDao = databaseHelper_.getDao(CustomerPlaceHistory.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerPlaceHistoryDao", e);
        }

        try {
            appOnBoardingDao = databaseHelper_.getDao(AppOnBoarding.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO appOnBoardingDao", e);
        }

        try {
            bookingContractorPaymentDao = databaseHelper_.getDao(BookingContractorPayment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingContractorPaymentDao", e);
        }

        try {
            smsJobStatusDao = databaseHelper_.getDao(SmsJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO smsJobStatusDao", e);
        }

        try {
            uploadedImageDao = databaseHelper_.getDao(UploadedImage.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO uploadedImageDao", e);
        }

        try {
            assignBookingNotificationDao = databaseHelper_.getDao(AssignBookingNotification.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO assignBookingNotificationDao", e);
        }

        try {
            serviceRatesDao = databaseHelper_.getDao(ServiceRates.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO serviceRatesDao", e);
        }

        try {
            contractorServicesCategoriesDao = databaseHelper_.getDao(ContractorServicesCategories.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO contractorServicesCategoriesDao", e);
        }

        try {
            servicesProductsDao = databaseHelper_.getDao(ServicesProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesProductsDao", e);
        }

        try {
            servicesTaxRatesDao = databaseHelper_.getDao(ServicesTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO servicesTaxRatesDao", e);
        }

        try {
            bookingServiceProductsDao = databaseHelper_.getDao(BookingServiceProducts.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceProductsDao", e);
        }

        try {
            settingDao = databaseHelper_.getDao(Setting.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO settingDao", e);
        }

        try {
            updateBookingQuestionsDao = databaseHelper_.getDao(UpdateBookingQuestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingQuestionsDao", e);
        }

        try {
            updateBookingOptionsDao = databaseHelper_.getDao(UpdateBookingOptions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }

        try {
            updateBookingAnswerDao = databaseHelper_.getDao(UpdateBookingAnswer.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO updateBookingOptionsDao", e);
        }

        try {
            questionFormsDao = databaseHelper_.getDao(QuestionForms.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO questionFormsDao", e);
        }

        try {
            answerAttachmentDao = databaseHelper_.getDao(AnswerAttachment.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO answerAttachmentDao", e);
        }

        try {
            bookingAddressDao = databaseHelper_.getDao(BookingAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingAddressDao", e);
        }
        try {
            businessAddressDao = databaseHelper_.getDao(BusinessAddress.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO businessAddressDao", e);
        }

        try {
            bookingSelectedPropertiesDao = databaseHelper_.getDao(BookingSelectedProperties.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingSelectedPropertiesDao", e);
        }

        try {
            bookingDifferentTaxRate = databaseHelper_.getDao(BookingDifferentTaxRate.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingDifferentTaxRate", e);
        }

        try {
            bookingTodayScheduledVisitJobStatusDao = databaseHelper_.getDao(BookingTodayScheduledVisitJobStatus.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingTodayScheduledVisitJobStatusDao", e);
        }

        try {
            customerCustomFieldsDao = databaseHelper_.getDao(CustomerCustomField.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldsDao", e);
        }

        try {
            customerCustomFieldValuesDao = databaseHelper_.getDao(CustomerCustomFieldValues.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO customerCustomFieldValuesDao", e);
        }

        try {
            bookingServiceIdsWithCloneDao = databaseHelper_.getDao(BookingServiceIdsWithClone.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingServiceIdsWithCloneDao", e);
        }

        try {
            serviceTechniciansDao = databaseHelper_.getDao(ServiceTechnicians.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO ServiceTechniciansDao", e);
        }

        try {
            bookingMultipleDaysSubworkerDao = databaseHelper_.getDao(BookingMultipleDaysSubworker.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysSubworkerDao", e);
        }

        try {
            bookingTimeSuggestions = databaseHelper_.getDao(BookingTimeSuggestions.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingTimeSuggestions", e);
        }

        try {
            bookingJobRequestMultipleDays = databaseHelper_.getDao(BookingJobRequestMultipleDays.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingJobRequestMultipleDays", e);
        }

        try {
            bookingMultipleDaysBreaks = databaseHelper_.getDao(BookingMultipleDaysBreaks.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO bookingMultipleDaysBreaks", e);
        }

        try {
            trackingPointDao = databaseHelper_.getDao(TrackingPoint.class);
        } catch (SQLException e) {
            Log.e("MainApplication_", "Could not create DAO trackingPointDao", e);
        }

    }

    /**
     * Linear, case-insensitive search by name in the cached status list. It returns the first
     * match, or null for a null or empty name, a list that is not loaded, or no match. For
     * example, "completed" matches a status named Completed.
     */
    public static AllowedBookingStatus getAllowedBookingStatusByName(String name) {
        AllowedBookingStatus statusArray = null;

        // A null or empty name, or a missing list, skips the loop and returns null.
        if ((name != null && name.length() != 0) && allowedBookingStatusArray != null) {
            for (AllowedBookingStatus status : allowedBookingStatusArray) {
                if (name != null && name.equalsIgnoreCase(status.getName())) {
                    statusArray = status;
                    break;
                }
            }
        }
        return statusArray;
    }

    /**
     * Like the name lookup, but the status must also match the given type, both compared ignoring
     * case. The first entry matching both wins, and null is returned otherwise.
     */
    public static AllowedBookingStatus getAllowedBookingStatusByNameAndType(String name, String type) {
        AllowedBookingStatus statusArray = null;

        if (name != null && name.length() != 0 && allowedBookingStatusArray != null) {
            for (AllowedBookingStatus status : allowedBookingStatusArray) {
                // Two statuses with the same name but different types are told apart here. For
                // example, the same name with two types returns only the entry whose type equals
                // the argument.
                if (name.equalsIgnoreCase(status.getName()) && type.equalsIgnoreCase(status.getType())) {
                    statusArray = status;
                    break;
                }
            }
        }
        return statusArray;
    }


    /**
     * Returns the Application context stored in onCreate. It is null before onCreate runs.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The server's JSON reader. Its date format takes the default zone when it first reads a date,
     * so it is made again once the user's zone applies.
     */
    public static Gson createGson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").serializeNulls().create();
    }

    /**
     * Changes the default zone for the whole process, which affects every date and calendar
     * created afterwards. TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an
     * unknown zone name quietly becomes GMT.
     */
    public static void setDefaultTimeZoneFromUser(String userTimeZone) {
        TimeZone.setDefault(TimeZone.getTimeZone(userTimeZone));
    }

    /**
     * Switches the whole process to GMT. Dates formatted or parsed after this use GMT until
     * setDefaultTimeZone or setDateFormat applies the user's zone again.
     */
    public static void setDatabaseTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+00"));
    }


    /**
     * Restores the user's or customer's zone without rebuilding the formats or gson. If neither
     * source holds a zone, the default stays as it was, for example GMT after setDatabaseTimeZone.
     */
    public static void setDefaultTimeZone() {
        if (loginUser != null) {
            if (loginUser.getUser_time_zone() != null && !loginUser.getUser_time_zone().equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(loginUser.getUser_time_zone());
            }
        } else {
            SharedPreferences preferences = getContext().getSharedPreferences("CUSTOMER_SETTING", 0);
            String customer_timezone = preferences.getString("time_zone", "");
            if (customer_timezone != null && !customer_timezone.equalsIgnoreCase("")) {
                setDefaultTimeZoneFromUser(customer_timezone);
            }
        }
    }

    /**
     * Loads the user from the database only while loginUser is null, then applies that user's
     * formats. A null load leaves loginUser null, so the next call tries the database again. A
     * thrown exception is printed, and the current value, possibly null, is returned.
     */
    public static User getLoginUser() {
        try {
            // Once a user is cached, the database is not read again. setLoginUser replaces the
            // cache but does not re-run setDateFormat.
            if (loginUser == null) {
                loginUser = User.getUserDataBase();
                setDateFormat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loginUser;
    }


    /**
     * Only replaces the cached user. Formats, zone and gson keep the old settings until
     * setDateFormat is called, and passing null makes the next getLoginUser reload from the
     * database.
     */
    public static void setLoginUser(User user) {
        loginUser = user;
    }

    /**
     * Picks the maps key in three steps: the signed-in user's key, otherwise the key saved in the
     * customer preferences, otherwise the key in the app's string resources. A null or empty
     * result at either of the first two steps falls through to the resource.
     */
    public static String getGoogleMapsAPIKey() {
        String googleMapsAPI;
        // getLoginUser may read the database on this call if no user is cached yet.
        if (getLoginUser() != null) {
            googleMapsAPI = getLoginUser().getGoogle_maps_api_key_for_mobile();
            Log.i("MainApplication","googleMapAPI Fieldworker");
        } else {
            // This path and the resource fallback read through sLastActivity, not through the
            // Application context.
            SharedPreferences preferences = sLastActivity.getSharedPreferences("CUSTOMER_SETTING", 0);
            googleMapsAPI = preferences.getString("google_maps_api_key_for_mobile", "");
            Log.i("MainApplication","googleMapAPI customer guest or account or booking num");
        }
        // Treats a null or empty key from either source as missing.
        if (googleMapsAPI == null || googleMapsAPI.equalsIgnoreCase("")) {
            Log.i("MainApplication","googleMapAPI default from string recourse");
            googleMapsAPI = sLastActivity.getString(R.string.geo_api_key);
        }
        return googleMapsAPI;
    }



    /**
     * Clears the voice-call preference file. apply writes to disk in the background, while the
     * in-memory values are cleared at once.
     */
    private void clearExtraDataInSharedPreference() {
        SharedPreferences.Editor sharedPreferencesEditor = getApplicationContext().getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.apply();
    }


    /**
     * Works only if the last internet probe succeeded at call time. The token request and
     * registration then run on a new background thread, and the method returns at once. Nothing
     * happens if no user or user access token is present.
     */
    public static void retrieveTwilioAccessTokenAndRegisterForReceivingCalls() {
        try {
            if (MainApplication.isConnected) {
                // A new thread is started on every call, so repeated calls can run several token
                // requests at the same time.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // getLoginUser is called again at each check, so a user replaced or
                        // cleared on another thread between checks changes what later lines see.
                        if (getLoginUser() != null && getLoginUser().getAccess_token() != null && !getLoginUser().getAccess_token().equalsIgnoreCase("")) {
                            // Asks the server for a voice token using the user's access token. A
                            // null result skips saving and registration.
                            String twilioAccessToken = RequestWrapper.getTwilioAccessToken(getLoginUser().getAccess_token(), -1, "contractor", 0);
                            if (twilioAccessToken != null && getLoginUser() != null) {
                                getLoginUser().setTwilio_access_token(twilioAccessToken);
                                // The new voice token is saved to the database before registration
                                // starts, so it is kept even if registration fails.
                                User.saveTwilioAccessToken(getLoginUser());

                                registerForCallInvites(twilioAccessToken, getContext());
                            }
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*
     * Register the FCM token with Twilio to receive incoming call invites.
     */
    public static void registerForCallInvites(String accessToken, Context context) {
        // Registration is asynchronous. This method returns before the Firebase token is known,
        // and the result comes back through the listener from registrationListener.
        try {

            // Skips registration when offline, when the token is null or blank, or when the text
            // returned by the server says the company has no voice account rather than giving a
            // token.
            if (MainApplication.isConnected && accessToken != null && !accessToken.trim().equalsIgnoreCase("") && !accessToken.contains("there is no twilio account for this company")) {
                Log.i("CallDebug", "registerForCallInvites");
                // Asks Firebase messaging for the device's push token. The completion listener is
                // where the voice registration actually happens.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                // A failed token request is logged and ends the attempt. Nothing
                                // retries it here.
                                if (!task.isSuccessful()) {
                                    Log.w("MainApplication", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String fcmToken = task.getResult();

                                Log.i("MainApplication", "Registering with FCM");
                                // Links the push token to the voice access token with the FCM
                                // channel, so incoming call invites arrive as push messages.
                                Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener(context));
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Builds a listener that records the registration outcome as a boolean in the shared
     * preferences of the given context.
     */
    private static RegistrationListener registrationListener(Context context) {
        return new RegistrationListener() {
            @Override
            public void onRegistered(@NonNull String accessToken, @NonNull String fcmToken) {
                Log.d("MainApplication", "Successfully registered FCM " + fcmToken);
                // Marks this device as registered for incoming calls.
                SharedPreferenceConstant.setRegisteredReceivingIncomingCall(context, true);
            }

            @Override
            public void onError(@NonNull RegistrationException error,
                                @NonNull String accessToken,
                                @NonNull String fcmToken) {
                // The flag is cleared on any error, even if an earlier registration had succeeded.
                SharedPreferenceConstant.setRegisteredReceivingIncomingCall(context, false);
                // Locale.US keeps the log text the same on every device. For example, error code
                // 20101 with message "Invalid token" gives Registration Error: 20101, Invalid
                // token.
                String message = String.format(Locale.US, "Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e("MainApplication", message);

                error.printStackTrace();
            }
        };
    }

    /**
     * The three warning bars: none, orange for a network without internet, and red for no network.
     * The observers store the value chosen in croutonState.
     */
    public enum CroutonState {noBar, orangeBar, redBar}
}

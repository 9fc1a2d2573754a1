/*
 * Runs three booking steps in a fixed order, each a fragment created once with the activity and
 * swapped into one container. Each shown fragment may register next and prev listeners. onNext
 * asks that listener whether to move on, then either shows the following step or, on the last
 * step, saves. Saving builds a JSON body from three sources: the shared Utils.newBooking filled by
 * the earlier steps, the static bookingServices list and the instructions fragment. It posts that
 * body on a worker thread. On success it starts one photo upload per image and resets the shared
 * state for the next booking.
 */
package au.jallemex.app.activity.newbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.Utils.newBooking.NewBooking;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.newbooking.NewBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;
import au.jallemex.app.fragment.newbooking.CustomerLocationFragment;
import au.jallemex.app.interfaces.IOnNextClickListener;
import au.jallemex.app.interfaces.IOnPrevClickListener;
import au.jallemex.app.service.UploadImageService;
import au.jallemex.customer.db.ImagesNewBooking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The field worker's booking steps after the quote: the address and property type, the overview
 * of the chosen services, then photos and instructions. The shown step registers itself as the
 * next/prev listener; "next" on the last step sends the booking, then its photos.
 */
public class MakeBookingActivity extends BaseActivity {
    /**
     * Property types for the location step, the first entry being the "select" hint.
     */
    public static AllPropertyType[] propertyValues;
    /**
     * The services quoted in GetQuoteActivity for this booking.
     */
    public static ArrayList<NewBookingServices> bookingServices = new ArrayList<>();

    private final CustomerLocationFragment locationFragment = new CustomerLocationFragment();
    private final CustomerInstructionsFragment instructionsFragment = new CustomerInstructionsFragment();
    /**
     * The order here is the step order. Index 0 must stay the location step, because onStart
     * checks step == 0 before refreshing it. The last index is the step whose "next" saves the
     * booking.
     */
    private final Fragment[] steps = {locationFragment, new CustomerBookingOverviewFragment(), instructionsFragment};
    /** The steps, as the question adapters look them up. */
    public final Steps adapter = new Steps();
    /**
     * Index into steps, from 0 to steps.length - 1; only showStep changes it.
     */
    private int step;
    /**
     * Keeps the property type refresh to once per activity instance, even though onStart runs on
     * every return to the screen.
     */
    private boolean propertyTypesAsked;
    /**
     * Null means "next" moves on without asking; a step that needs to check its input sets this
     * after it is shown.
     */
    private IOnNextClickListener onNextClickListener;
    private IOnPrevClickListener onPrevClickListener;
    private View fb_next;
    private ProgressBar pb_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_booking);
        fb_next = findViewById(R.id.fb_next);
        pb_save = findViewById(R.id.pb_save);
        fb_next.setOnClickListener(v -> onNext());
        // The on-screen back button takes the same path as the system back key, so both step back
        // before leaving.
        findViewById(R.id.fb_prev).setOnClickListener(v -> onBackPressed());
        showStep(0);
    }

    /**
     * The location step loads the property types itself only when refreshed, so it is refreshed
     * once its view exists if none are loaded yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!propertyTypesAsked && propertyValues == null && step == 0) {
            propertyTypesAsked = true;
            locationFragment.refresh();
        }
    }

    public void setOnNextClickListener(IOnNextClickListener onNextClickListener) {
        this.onNextClickListener = onNextClickListener;
    }

    public void setOnPrevClickListener(IOnPrevClickListener onPrevClickListener) {
        this.onPrevClickListener = onPrevClickListener;
    }

    private void showStep(int step) {
        this.step = step;
        // Cleared before the swap so the outgoing step's listeners can never answer for the
        // incoming one; the incoming fragment sets its own.
        onNextClickListener = null;
        onPrevClickListener = null;
        // commitNow runs the fragment transaction synchronously, so the new step is attached, and
        // can register its listeners, before the next click is handled.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_make_booking, steps[step]).commitNow();
    }

    private void onNext() {
        // A listener that returns false keeps the user on the current step, for example while its
        // input is incomplete.
        if (onNextClickListener != null && !onNextClickListener.onNextClick()) {
            return;
        }
        // With three steps, "next" on steps 0 and 1 shows steps 1 and 2, and "next" on step 2
        // saves.
        if (step < steps.length - 1) {
            showStep(step + 1);
        } else {
            saveBooking();
        }
    }

    @Override
    public void onBackPressed() {
        // The step's result is not checked here: onPrevClick runs and the activity still moves
        // back.
        if (onPrevClickListener != null) {
            onPrevClickListener.onPrevClick();
        }
        // On the first step, back falls through to the default behaviour and leaves the activity.
        if (step > 0) {
            showStep(step - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The location step starts the map picker through this activity, so its result is handed on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == locationFragment.REQUEST_PICK_ADDRESS_BY_MAP && locationFragment.isAdded()) {
            locationFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void saveBooking() {
        // Checked before showing progress, so nothing is started while offline.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        MsgWrapper.showRingProgress(pb_save, fb_next, this);
        new Thread(() -> {
            try {
                // A blocking network call, so it runs on this worker thread; every view change
                // goes back through runOnUiThread.
                NewBookingResponse response = RequestWrapper.saveNewBookingByFieldworker(bookingToJson());
                runOnUiThread(() -> {
                    MsgWrapper.dismissRingProgress(pb_save, fb_next, this);
                    // A null response only dismisses the progress, which already happened above;
                    // nothing else is shown from here.
                    if (response == null) {
                        return;
                    }
                    if (response.getType() == Utils.MessageType.success) {
                        // The uploads read the instructions fragment's images, so they are started
                        // before the shared state is reset and the activity finishes.
                        uploadPhotos(response.getBooking_id());
                        bookingServices.clear();
                        // Clearing the static services and replacing the shared booking lets the
                        // next booking start empty; both outlive this activity.
                        Utils.newBooking = new NewBooking();
                        MsgWrapper.MsgshowSuccessDialog(response.getMsg());
                        finish();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.new_booking), response.getMsg());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // The progress is dismissed on the UI thread, so the button comes back whichever
                // way the request failed.
                runOnUiThread(() -> MsgWrapper.dismissRingProgress(pb_save, fb_next, this));
                MsgWrapper.MsgWrongFromServer();
            }
        }).start();
    }

    /** The photos of the instructions step go to the server for the saved booking, as a booking's photos do. */
    private void uploadPhotos(int bookingId) {
        for (ImagesNewBooking image : instructionsFragment.imagesNewBookings) {
            Intent intent = new Intent(this, UploadImageService.class);
            intent.putExtra("file_uri", image.getImage_Path());
            intent.putExtra("bookingID", bookingId);
            intent.putExtra("UploadImageLocation", 12);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Throws if any put fails; saveBooking catches that and shows the server error message.
     */
    private JSONObject bookingToJson() throws Exception {
        NewBooking booking = Utils.newBooking;
        JSONObject json = new JSONObject();
        json.put("unit_lot_number", booking.getBookingUnitNumber());
        json.put("street_number", booking.getBookingStreetNumber());
        json.put("street_address", booking.getBookingStreetName());
        json.put("suburb", booking.getBookingSubUrb());
        json.put("postcode", booking.getBookingPostCode());
        json.put("state", booking.getBookingState());
        json.put("lat", booking.getBookingLatitude());
        json.put("lon", booking.getBookingLongitude());
        // "" when no type was chosen; the server takes a number
        json.put("property_type_id", Utils.ParseInteger(booking.getBookingPropertyTypeId()));
        json.put("instructions", instructionsFragment.instructions);
        JSONArray addresses = new JSONArray();
        // One object per extra booking address, with the same address fields as the main address
        // plus its marker label.
        for (BookingAddress address : booking.getBookingAddresses()) {
            addresses.put(new JSONObject()
                    .put("marker_label", address.getMarker_label())
                    .put("unit_lot_number", address.getUnit_lot_number())
                    .put("street_number", address.getStreet_number())
                    .put("street_address", address.getStreet_address())
                    .put("suburb", address.getSuburb())
                    .put("postcode", address.getPostcode())
                    .put("state", address.getState())
                    .put("lat", address.getLat())
                    .put("lon", address.getLon()));
        }
        json.put("booking_addresses", addresses);
        JSONArray services = new JSONArray();
        // One object per quoted service. The attributes come from GetQuoteActivity's helper, so
        // the quote and the booking send them in the same form.
        for (NewBookingServices service : bookingServices) {
            services.put(new JSONObject()
                    .put("service_id", service.getServicesObject().getId())
                    .put("service_rate_id", service.getSelectedServiceRateID())
                    .put("size", service.getSize())
                    .put("price", service.getPrice())
                    .put("attributes", GetQuoteActivity.attributesToJson(service.getServiceAttributeList())));
        }
        json.put("services", services);
        return json;
    }

    /**
     * Hands out the same fragment instances the activity shows; getItem expects a position from 0
     * to getCount() - 1.
     */
    public class Steps {
        public int getCount() {
            return steps.length;
        }

        public Fragment getItem(int position) {
            return steps[position];
        }
    }
}

/*
 * Shows the details of one payment passed in the launching Intent, resolving its invoice and
 * booking from the local tables, and offers actions that depend on whether the payment is
 * approved. An unapproved payment can be edited (EditPaymentActivity, request 1000) or cancelled,
 * which confirms and then deletes it on a background thread. An approved payment can be refunded
 * (AddRefundActivity, request 22, or an access request dialog), or its receipt emailed by picking
 * a customer contact and fetching the email content on a background thread before opening
 * SendEmailActivity. The background threads share the isDeleting flag, the button enabled state
 * and the progress indicators with the UI thread. changeSubmitButtonState marshals the button
 * changes back through runOnUiThread.
 */
package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import okhttp3.FormBody;

public class PaymentDetailsActivity extends BaseActivity {

    /**
     * Set from the Intent in onCreate and replaced by the edited copy returned for request 1000.
     * The background threads in deletePayment read it.
     */
    Payments payment;
    TextView  tvAmount, tvInvoiceAmount;
    TextView tvPaymentStatus, tvDate, tvPaymentType, tvBookingNum, tvInvoiceNum, tvDescription, tvRefund, tvEmailReceipt;

    ImageView tvBack;
    CardView cvBookingNum, cvInvoiceNum;
    RelativeLayout actionBarContainer;
    ViewGroup   rl_description;
    private Booking booking;
    private Invoice invoice;
    /**
     * Chosen once in onCreate from the approval state and reused for the button text and borders,
     * the action bar tint and the status bar. setColorEnableDisable derives its faded colours from
     * it, so it must be assigned before that call.
     */
    int color;
    ProgressBar pb_delete, pb_email_invoice;
    Toolbar myToolbar;
    TextView tv_reference;
    /**
     * True while deletePayment's server request is running. onBackPressed reads it on the UI
     * thread and shows a wait message instead of finishing.
     */
    boolean isDeleting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detailes);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (ImageView) findViewById(R.id.actionbar_payment_details_tcaBack);

        tvAmount = (TextView) findViewById(R.id.actionbar_payment_details_tvAmount);
        tvPaymentStatus = (TextView) findViewById(R.id.actionbar_payment_details_tvPaymentStatus);
        cvBookingNum = (CardView) findViewById(R.id.activity_payment_details_cvBookingNum);
        tvBookingNum = (TextView) findViewById(R.id.activity_payment_details_tvBookingNum);
        cvInvoiceNum = (CardView) findViewById(R.id.activity_payment_details_cvInvoiceNum);
        tvInvoiceNum = (TextView) findViewById(R.id.activity_payment_details_tvInvoiceNum);
        tvDate = (TextView) findViewById(R.id.activity_payment_details_tvDate);
        tvPaymentType = (TextView) findViewById(R.id.activity_payment_details_tvPaymentType);
        tvDescription = (TextView) findViewById(R.id.activity_payment_details_tvDescription);
        rl_description = (ViewGroup) findViewById(R.id.rl_description);
        tvRefund = (TextView) findViewById(R.id.activity_payment_details_tvRefund);
        tvEmailReceipt = (TextView) findViewById(R.id.activity_payment_details_tvEmailReceipt);
        tvInvoiceAmount = findViewById(R.id.activity_payment_details_tvAmount);
        actionBarContainer = (RelativeLayout) findViewById(R.id.actionbar_payment_details_llContainer);
        pb_delete = findViewById(R.id.pb_delete);
        pb_email_invoice = findViewById(R.id.pb_email_invoice);
        tv_reference = findViewById(R.id.tv_reference);
        // The toolbar must be installed as the support action bar before the status bar and action
        // bar container are recoloured further down.
        setSupportActionBar(myToolbar);

        if (getIntent() != null) {
            try {
                // The payment arrives as a Serializable extra under the key "payment".
                payment = (Payments) getIntent().getSerializableExtra("payment");
                // Without a payment there is nothing to show, so the screen hands over to the
                // dashboard and returns before any view is filled.
                if (payment == null) {
                    startActivity(new Intent(PaymentDetailsActivity.this, ContractorDashBoardNew.class));
                    finish();
                    return;
                }
                if (payment.getInvoice() != null) {
                    // The invoice is reloaded from the local table by id instead of using the
                    // object embedded in the payment.
                    invoice = Invoice.getInvoiceByID(payment.getInvoice().getId());
                }
                if (invoice != null) {
                    booking = invoice.getBooking();
                }
                // Because && binds tighter than ||, this reads as (booking == null && fallback
                // lookup by booking_id fails) || invoice == null. The booking_id lookup only runs
                // when the invoice gave no booking, and a missing invoice always redirects.
                // Example: the invoice is found with no booking and Booking.getByID succeeds, so
                // the screen continues; if the invoice is null, it redirects either way.
                if (booking == null && (booking = Booking.getByID(payment.getBooking_id())) == null || invoice == null) {
                    startActivity(new Intent(PaymentDetailsActivity.this, ContractorDashBoardNew.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The header total adds the base amount, tip and surcharge before formatting. Example: 100
        // + 5 + 1.5 gives 106.5, which is formatted by Utils.precision after the currency prefix.
        String pamount = Utils.setCurrency() + Utils.precision.format(payment.getAmount() + payment.getTip_amount() + payment.getSurcharge_amount());
        tvAmount.setText(pamount);

        // Back button
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String booking_num = booking.getBooking_num() + " (" + Utils.capitalizeEachWord(booking.getStatus()) + ")";
        tvBookingNum.setText(booking_num);
        // The stored last booking id is cleared and then set to this booking, so the preference
        // holds only this booking's id.
        SharedPreferenceConstant.clearSPLastBookingDetailsActivityNewBookingID(this);
        SharedPreferenceConstant.setLastBookingDetailsActivityNewBookingID(this, booking.getId());
        cvBookingNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentDetailsActivity.this, BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", booking.getId());
                startActivity(intent);
            }
        });

        // Invoice
        if (invoice.getInvoice_type() != null) {
            String invoice_num = invoice.getInvoice_number() + " (" + Utils.capitalizeEachWord(invoice.getInvoice_type() + "") + ")";
            tvInvoiceNum.setText(invoice_num);
        }

        cvInvoiceNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A merged_invoice_id of 0 means the booking's invoice is standalone, so its
                    // detail screen opens. Any other value shows a snackbar instead. The check
                    // uses booking.getInvoices(), while the id passed comes from the invoice
                    // field.
                    if (booking.getInvoices().getMerged_invoice_id() == 0) {
                        Intent intent = new Intent(PaymentDetailsActivity.this, InvoicesDetailesActivity.class);
                        intent.putExtra("invoiceID", invoice.getId());
                        startActivity(intent);
                    } else {
                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Invoice Amount
        if (invoice.getInvoice_type() != null) {
            // Only a "closed" invoice (compared ignoring case) shows the booking quote as the
            // total. Other types hide the view, and a null type leaves the layout's default
            // visibility.
            if (invoice.getInvoice_type().toString().equalsIgnoreCase("closed")) {
                tvInvoiceAmount.setVisibility(View.VISIBLE);
                String total = Utils.setCurrency() + Utils.precision.format(booking.getQoute());
                tvInvoiceAmount.setText(total);
            } else {
                tvInvoiceAmount.setVisibility(View.GONE);
            }
        }

        // Payment Status
        if (!payment.getIs_approved()) {
            // In the unapproved state the right button (tvEmailReceipt) becomes a filled cancel
            // button and tvRefund becomes an outlined edit button, both in the orange accent.
            color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_deep_orange_accent_400);
            tvEmailReceipt.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_white));
            Utils.setBackgroundColor(tvEmailReceipt, color);
            tvRefund.setTextColor(color);
            Utils.setBorderColor(tvRefund, color);
            Utils.setBackgroundColor(pb_delete, color);
            Utils.setBorderColor(pb_email_invoice, color);
            String approve = getString(R.string.payment_) + getResources().getString(R.string.unapproved);
            // A pre-authorised payment whose pre-auth status is 0 is labelled as authorised. Both
            // buttons are disabled and faded, though their listeners are still attached below.
            if (payment.isIs_pre_auth() && payment.getPre_auth_status() == 0) {
                approve = getString(R.string.authorized);
                // This posts through runOnUiThread. On the UI thread, as here, that runs
                // immediately, before the listeners are attached.
                changeSubmitButtonState(false);
                setColorEnableDisable();
            }
            tvPaymentStatus.setText(approve);
            tvRefund.setText(getString(R.string.edit_payment).toUpperCase());
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent intent = new Intent(PaymentDetailsActivity.this, EditPaymentActivity.class);
                        intent.putExtra("invoiceID", invoice.getId());
                        intent.putExtra("paymentID", payment.getId());
                        // Request code 1000 is matched in onActivityResult to refresh the shown
                        // fields from the edited payment.
                        startActivityForResult(intent, 1000);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            // In this state the email button's label and action are replaced by cancel, which
            // opens the delete confirmation.
            tvEmailReceipt.setText(getString(R.string.cancel_payment));
            tvEmailReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPayment();
                }
            });

        } else {
            // In the approved state both buttons are outlined in green, keeping the layout's own
            // labels for refund and email receipt.
            color = ContextCompat.getColor(MainApplication.getContext(), R.color.color_material_green_300);
            String approve = getString(R.string.payment_) + getResources().getString(R.string.approved);
            tvPaymentStatus.setText(approve);
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The refund checks run in this order: connected, booking not a job request,
                    // all visits accepted, paid amount above 0, then the edit rules. Only when
                    // every check passes does the refund screen open. If only the edit rules fail,
                    // an access request dialog is shown with is_refund set to 1.
                    if (MainApplication.isConnected) {
                        if (!booking.isJob_request()) {
                            if (BookingMultipleDays.canEditBookingIfVisitsIsAccepted(booking.getId())) {
                                if (booking.getPaid_amount() > 0) {
                                    if (Utils.editRulesNew(booking)) {
                                        Intent intent = new Intent(PaymentDetailsActivity.this, AddRefundActivity.class);
                                        intent.putExtra("bookingID", booking.getId());
                                        intent.putExtra("invoiceID", booking.getInvoices().getId());
                                        // Request code 22 is matched in onActivityResult to show
                                        // the refund result message.
                                        startActivityForResult(intent, 22);
                                    } else if (MainApplication.isConnected) {
                                        try {
                                            DialogAccessRequestConfirm newFragment = new DialogAccessRequestConfirm();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("booking_id", booking.getId());
                                            bundle.putInt("is_refund", 1);
                                            newFragment.setArguments(bundle);
                                            newFragment.show(getSupportFragmentManager(), "AccessRequestConfirm");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineRequestAccess();
                                    }
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Alert), getResources().getString(R.string.invoice_have_no_payments));
                                }
                            } else {
                                try {
                                    // The snackbar is shown for 4000 ms, and the message view is
                                    // allowed three lines so the longer text is not cut to the
                                    // default line count.
                                    Snackbar snackbar = Snackbar.make(v, MainApplication.sLastActivity.getString(R.string.services_must_be_accepted), 0).setDuration(4000);
                                    TextView tvMessage = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                    tvMessage.setMaxLines(3);
                                    snackbar.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        } else {
                            MsgWrapper.showSnackBar(v, getString(R.string.bookings_in_job_requests_can_not_be_edited));
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            // Emailing the receipt needs a connection, because the email content is fetched from
            // the server in getEmailContent.
            tvEmailReceipt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        getCustomerContact();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
            tvEmailReceipt.setTextColor(color);
            Utils.setBorderColor(tvEmailReceipt, color);
            tvRefund.setTextColor(color);
            Utils.setBorderColor(tvRefund, color);
            Utils.setBackgroundColor(pb_delete, color);
            Utils.setBorderColor(pb_email_invoice, color);

        }

        // Action Bar Container
        actionBarContainer.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // The action bar background has already been tinted with color (SRC_ATOP), and the status
        // bar takes a colour derived from it by Utils.changeStatusBarColor.
        setStatusBarCustomColor(Utils.changeStatusBarColor(color));

        // Payment Date
        tvDate.setText(Utils.getDateFormat(true).format(payment.getReceived_date()));

        // Payment Type
        tvPaymentType.setText(payment.getPayment_type());
        tv_reference.setText(payment.getReference());
        // Description
        if (payment.getDescription() != null && !payment.getDescription().trim().isEmpty()) {
            // The description block is shown only when the text is non-null and not blank after
            // trimming. The stored text is passed through Utils.decodeRequestObjects before
            // display.
            rl_description.setVisibility(View.VISIBLE);
            tvDescription.setText(Utils.decodeRequestObjects(payment.getDescription()));
        } else {
            rl_description.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Cancelled results leave the screen as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                // The edited payment replaces the field, and the same fields as in onCreate are
                // refreshed. The approval status, colours, invoice and booking views are not
                // recomputed here.
                payment = (Payments) data.getSerializableExtra("payment");
                String pamount = Utils.setCurrency() + Utils.precision.format(payment.getAmount() + payment.getTip_amount() + payment.getSurcharge_amount());
                tvAmount.setText(pamount);

                tvDate.setText(Utils.getDateFormat(true).format(payment.getReceived_date()));
                tvPaymentType.setText(payment.getPayment_type());
                if (payment.getDescription() != null && !payment.getDescription().trim().isEmpty()) {
                    rl_description.setVisibility(View.VISIBLE);
                    tvDescription.setText(Utils.decodeRequestObjects(payment.getDescription()));
                } else {
                    rl_description.setVisibility(View.GONE);
                }
                tv_reference.setText(payment.getReference());
            } else if (requestCode == 22) {
                // AddRefundActivity returns its outcome text under "message", which is shown in a
                // success dialog.
                String msg = data.getStringExtra("message");
                MsgWrapper.showAlertDialog(getString(R.string.Success), msg, this);
            }
        }
    }

    /**
     * Builds a contact picker for the booking's customer. Both lists are kept index-aligned, so
     * the dialog's position maps straight onto the contact passed to getEmailContent. With no
     * customer on the booking, both lists stay empty, the contact list stays null and a click
     * sends nothing. Any exception while building is logged and recorded to Crashlytics.
     */
    private void getCustomerContact() {
        try {
            ArrayList<CustomerContact> custContactList = null;
            final ArrayList<String> customerName = new ArrayList<>();
            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomerContacts() != null) {
                    // The contacts are copied into a new list, so inserting the main customer at
                    // index 0 does not touch the customer's own collection.
                    custContactList = new ArrayList<>(booking.getCustomer().getCustomerContacts());
                    for (CustomerContact contact : custContactList) {
                        customerName.add(contact.getFirst_name() + " " + contact.getLast_name());
                    }
                } else {
                    custContactList = new ArrayList<>();

                }

                // The customer's primary details are wrapped as a contact so they can be picked
                // like any other contact.
                CustomerContact cc = new CustomerContact();
                cc.setFirst_name(booking.getCustomer().getFirst_name1());
                cc.setLast_name(booking.getCustomer().getLast_name1());
                cc.setPhone1(booking.getCustomer().getPhone1());
                cc.setPhone2(booking.getCustomer().getPhone2());
                cc.setPhone3(booking.getCustomer().getPhone3());
                cc.setMobile1(booking.getCustomer().getMobile1());
                cc.setMobile2(booking.getCustomer().getMobile2());
                cc.setMobile3(booking.getCustomer().getMobile3());
                cc.setEmail1(booking.getCustomer().getEmail1());
                cc.setEmail2(booking.getCustomer().getEmail2());
                cc.setEmail3(booking.getCustomer().getEmail3());
                // An id of -1 marks this entry as the customer itself. getEmailContent checks it
                // and then leaves out customer_contact_id.
                cc.setId(-1);
                // Inserting at index 0 in both lists keeps them parallel. Example: with two
                // contacts the names become [customer, contact 1, contact 2], so which = 1 picks
                // contact 1.
                custContactList.add(0, cc);
                customerName.add(0, booking.getCustomer().getName());
            }

            // The dialog is built on MainApplication.sLastActivity rather than on this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
            builder.setTitle(getString(R.string.select_customer));
            final ArrayList<CustomerContact> finalCustomerContacts = custContactList;
            builder.setAdapter(new ArrayAdapter<>(MainApplication.sLastActivity, R.layout.simple_selectable_list_item, customerName), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (finalCustomerContacts != null) {
                        getEmailContent(finalCustomerContacts.get(which));
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Shows the email button's progress, then posts a form on a new thread with type "invoice",
     * the booking's invoice id, the customer id and, for a real contact, the contact id. A message
     * in the response shows as an error dialog. A result object opens SendEmailActivity with its
     * fields, and any exception shows the generic server error.
     */
    public void getEmailContent(final CustomerContact customerContact) {
        MsgWrapper.showRingProgress(pb_email_invoice, tvEmailReceipt);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder builder1 = new FormBody.Builder();
                    builder1.add("type", "invoice");
                    builder1.add("id", "" + booking.getInvoices().getId());
                    builder1.add("customer_id", "" + booking.getCustomer().getId());
                    if (customerContact.getId() != -1) {
                        builder1.add("customer_contact_id", "" + customerContact.getId());
                    }

                    EmailResponse emailResponse = RequestWrapper.getEmailContent(builder1);
                    // The progress is dismissed as soon as a response returns, whatever it holds.
                    // The branches below dismiss it again before their own UI work.
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);

                    // A null or unauthorised response ends here with no message to the user.
                    if (emailResponse != null && emailResponse.getAuthrezed()) {

                        // A non-null msg takes precedence over the result object, so the email
                        // screen only opens when no message came back.
                        if (emailResponse.getMsg() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                            MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), emailResponse.getMsg());
                        } else if (emailResponse.getResultObject() != null) {
                            MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                            EmailResponse.ResultObject resultObject = emailResponse.getResultObject();

                            String to = resultObject.getTo();
                            String subject = resultObject.getSubject();
                            String body = resultObject.getBody();
                            String fullPath = resultObject.getAttachment_full_path();
                            String path = resultObject.getAttachment();
                            String cc = resultObject.getCc();

                            Intent intent = new Intent(MainApplication.sLastActivity, SendEmailActivity.class);
                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                            intent.putExtra("path", path);
                            intent.putExtra("fullPath", fullPath);
                            intent.putExtra("to", to);
                            intent.putExtra("cc", cc);
                            intent.putExtra("body", body);
                            intent.putExtra("subject", subject);
                            // The recipient's display name comes from the picked contact, while
                            // the address comes from the server's "to" field.
                            intent.putExtra("toName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            intent.putExtra("type", "invoice");
                            startActivity(intent);

                        }
                    }

                } catch (Exception e) {
                    // Any failure, including network and parsing errors, is recorded to
                    // Crashlytics, clears the progress and shows the generic server error message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_email_invoice, tvEmailReceipt);
                    showMsg();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows the shared "something went wrong on the server" message. It is called from the
     * background threads in this class.
     */
    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Runs the delete on a new thread. It marks isDeleting, disables both buttons, asks the server
     * to remove the payment by booking id and payment id, and branches on the response type. On
     * success the local row is deleted and the success dialog shows before the screen finishes. On
     * error the server's message is shown, and the screen stays open.
     */
    public void deletePayment() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    isDeleting = true;
                    changeSubmitButtonState(false);
                    final EditPaymentResponse deletePaymentResponse = RequestWrapper.removePayments(payment.getBooking_id(), payment.getId());
                    // A null response or a null type skips the switch, and the reset after the
                    // try/catch restores the buttons.
                    if (deletePaymentResponse != null && deletePaymentResponse.getType() != null) {
                        switch (deletePaymentResponse.getType()) {
                            case error:
                                changeSubmitButtonState(true);
                                isDeleting = false;
                                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MsgWrapper.MsgshowErrorDialog(deletePaymentResponse.getType() + "", deletePaymentResponse.getMsg() + "");
                                        }
                                    });
                                }
                                break;

                            case success:
                                changeSubmitButtonState(true);
                                isDeleting = false;
                                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                                // The local payment row is deleted on this thread before the UI
                                // update is posted.
                                Payments.deletePayments(payment.getId());
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // If the current activity is the payments list, the
                                            // payment is removed from it directly so the list
                                            // matches the deletion.
                                            if (MainApplication.sLastActivity instanceof AllPaymentsActivity) {
                                                ((AllPaymentsActivity) MainApplication.sLastActivity).removeItem(payment);
                                            }
                                            MsgWrapper.MsgshowSuccessDialog(deletePaymentResponse.getMsg() + "");
                                            finish();
                                        }
                                    });
                                }
                                break;
                        }
                    }

                } catch (JsonSyntaxException ex) {
                    // A response that cannot be parsed shows the generic server error. Other
                    // exceptions reset the state without a message.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                    showMsg();
                    isDeleting = false;
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                    isDeleting = false;
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
                }
                // This reset runs after each case and each catch, so the flag is cleared, both
                // buttons are re-enabled and the progress is hidden, even where a branch already
                // did so.
                isDeleting = false;
                changeSubmitButtonState(true);
                MsgWrapper.dismissRingProgress(pb_delete, tvEmailReceipt);
            }
        }).start();
    }

    /**
     * Asks for confirmation before deleting, and only when online. The positive button starts the
     * delete, and the negative button just closes the dialog.
     */
    private void cancelPayment() {
        if (MainApplication.isConnected) {
            try {
                final AlertDialog deleteDialog;
                deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getResources().getString(R.string.Confirm))
                        .setMessage(getString(R.string.Delete_Payments))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete Action here
                                MsgWrapper.showRingProgress(pb_delete, tvEmailReceipt);
                                // The progress is shown on the UI thread before deletePayment
                                // starts its thread, so it is visible while the request runs.
                                deletePayment();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // The button colours are set in onShow because getButton returns the buttons only
                // once the dialog has been shown.
                deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                        deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                    }
                });
                deleteDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Can be called from background threads because the view changes are posted through
     * runOnUiThread. It toggles both buttons together.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvRefund.setEnabled(isEnable);
                tvEmailReceipt.setEnabled(isEnable);
            }
        });
    }

    /**
     * Fades both buttons to an alpha of 50 out of 255, about 20 percent, on the background and on
     * the text colour derived from color. A missing background makes getBackground() return null;
     * the catch handles that.
     */
    private void setColorEnableDisable() {

        try {

            tvEmailReceipt.getBackground().setAlpha(50);
            tvEmailReceipt.setTextColor(ColorUtils.setAlphaComponent(color, 50));
            tvRefund.getBackground().setAlpha(50);
            tvRefund.setTextColor(ColorUtils.setAlphaComponent(color, 50));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden on every back press, including the ones that are blocked.
        Utils.hideMyKeyboard(tvBack);
        // Leaving is blocked while a delete is in progress, so the deleting thread can still
        // finish and post its dialogs to a live screen.
        if (isDeleting) {
            Snackbar.make(tvBack, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}

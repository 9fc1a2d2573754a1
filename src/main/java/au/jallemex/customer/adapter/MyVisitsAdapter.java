/*
 * Lists the visits of one booking as cards, each showing booking number, service name, start and
 * end times, price and address. A date header appears on the first card and on any card whose
 * start day differs from the previous card's, so visits of one day group together when the list is
 * ordered by start. The constructor applies a stored time zone before any card is bound. Tapping a
 * card compares the visit's day with today's and opens either the today or the not-today details
 * activity with the booking and visit ids. When isBookingView is set, the host activity is
 * finished afterwards.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.customer.activity.NotTodayBookingDetailsActivity;
import au.jallemex.customer.activity.TodayBookingDetailsActivity;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyVisitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity: supplies the preferences, starts the details activities, and is finished when
     * isBookingView is set.
     */
    AppCompatActivity context;
    private List<BookingMultipleDays> mDataSet;
    /**
     * address and serviceName are set once here, so every card shows the same two texts.
     */
    private String address;
    private String serviceName;
    // When true, the hosting activity is finished after opening the visit details
    private boolean isBookingView;

    public MyVisitsAdapter(List<BookingMultipleDays> mDataSet, AppCompatActivity context, String address, String serviceName, boolean isBookingView) {
        this.mDataSet = mDataSet;
        this.context = context;
        this.address = address;
        this.serviceName = serviceName;
        this.isBookingView=isBookingView;
        // The empty default means no zone is stored, and then the call is skipped; any exception
        // is printed and swallowed, so the adapter is still built.
        try {
            SharedPreferences mySharedPref = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
            String timeZone = mySharedPref.getString("time_zone", "");
            if(!timeZone.equalsIgnoreCase("")){
                MainApplication.setDefaultTimeZoneFromUser(timeZone);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.customer_fragment_mybooking_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Preferences are read on every bind; a missing currency_symbol gives "", so the price
        // shows only the formatted number.
        SharedPreferences mySharedPref = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        String currency_symbol = mySharedPref.getString("currency_symbol", "");
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // A null entry skips all text binding, but the click listener below is still attached.
        if (mDataSet.get(position) != null) {
            BookingMultipleDays model = mDataSet.get(position);
            itemHolder.tv_Bok_num.setText(model.getBooking().getBooking_num());
            itemHolder.tv_service_name.setText(serviceName);
            itemHolder.tv_start_time.setText(CustomerUtils.sdfTime24Hours.format(model.getDateStart()));
            itemHolder.tv_end_time.setText(CustomerUtils.sdfTime24Hours.format(model.getDateEnd()));

            // Paid visits show the HTML-decoded currency symbol followed by the quote formatted
            // with CustomerUtils.precision; free visits get "" so a recycled card drops its old
            // price.
            if (!model.getBooking().getIs_free()) {
                itemHolder.tv_price.setText(String.format("%s%s", CustomerUtils.fromHtml(currency_symbol), CustomerUtils.precision.format(model.getBooking().getQoute())));
            } else {
                itemHolder.tv_price.setText("");
            }

            itemHolder.tv_booking_address.setText(address);

            // Example: starts on day A at 09:00, day A at 14:00 and day B at 10:00 give headers on
            // rows 0 and 2, with row 1 hidden. Each branch sets visibility explicitly because
            // holders are recycled, and a header shown for an earlier row would otherwise stay
            // visible.
            if(position == 0) {
                Log.i("TimeZone", ""+CustomerUtils.sdfDateDayMonthYear.getTimeZone());
                itemHolder.tv_date_header.setVisibility(View.VISIBLE);
                itemHolder.tv_date_header.setText(CustomerUtils.sdfDateDayMonthYear.format(model.getDateStart()));
            }else{
                String prevDate = CustomerUtils.sdfDateDayMonthYear.format(mDataSet.get(position - 1).getDateStart());
                String thisDate = CustomerUtils.sdfDateDayMonthYear.format(model.getDateStart());
                if(prevDate.equals(thisDate)){
                    itemHolder.tv_date_header.setVisibility(View.GONE);
                }else{
                    itemHolder.tv_date_header.setVisibility(View.VISIBLE);
                    itemHolder.tv_date_header.setText(CustomerUtils.sdfDateDayMonthYear.format(model.getDateStart()));
                }

            }

        }

        itemHolder.cvBokDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is disabled while this handler runs and re-enabled at its end.
                itemHolder.cvBokDetails.setEnabled(false);

                // Uses the position captured when this card was bound.
                BookingMultipleDays model = mDataSet.get(position);
                Date visitDate = model.getDateStart();
                int visitId = model.getId();
                // Both calendars are cut to midnight in the default time zone, so equal millis
                // means the same calendar day. A visit at 15:30 today and the current time both
                // become today's midnight, which opens TodayBookingDetailsActivity.
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(visitDate);
                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);
                cal1.set(Calendar.MILLISECOND, 0);

                Calendar cal2 = Calendar.getInstance();
                cal2.set(Calendar.HOUR_OF_DAY, 0);
                cal2.set(Calendar.MINUTE, 0);
                cal2.set(Calendar.SECOND, 0);
                cal2.set(Calendar.MILLISECOND, 0);

                if (cal1.getTimeInMillis() == cal2.getTimeInMillis()) {
                    Intent intent = new Intent(context, TodayBookingDetailsActivity.class);
                    intent.putExtra("booking_id", mDataSet.get(position).getBooking().getId());
                    intent.putExtra("booking_num", mDataSet.get(position).getBooking().getBooking_num());
                    intent.putExtra("booking_status", mDataSet.get(position).getBooking().getStatus());
                    intent.putExtra("visit_id", visitId);
                    // Only the today branch sends from_menu_item_as_booking.
                    intent.putExtra("from_menu_item_as_booking", true);

                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, NotTodayBookingDetailsActivity.class);
                    intent.putExtra("booking_id", mDataSet.get(position).getBooking().getId());
                    intent.putExtra("visit_id", visitId);
                    intent.putExtra("booking_num", mDataSet.get(position).getBooking().getBooking_num());
                    intent.putExtra("booking_status", mDataSet.get(position).getBooking().getStatus());

                    context.startActivity(intent);
                }
                // Finishing after startActivity takes the list screen off the back stack, so going
                // back skips it.
                if(isBookingView){
                    context.finish();
                }
                itemHolder.cvBokDetails.setEnabled(true);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so every position has type 0.
        return 0;
    }

    @Override

    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Caches the card's views so binding does no lookups.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tv_start_time;
        TextView tv_end_time;
        TextView tv_Bok_num;
        TextView tv_booking_address;
        TextView tv_service_name;
        TextView tv_price;
        TextView tv_date_header;
        CardView cvBokDetails;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tv_start_time = itemView.findViewById(R.id.tv_start_time);
            tv_end_time = itemView.findViewById(R.id.tv_end_time);
            tv_Bok_num = itemView.findViewById(R.id.tv_Bok_num);
            tv_booking_address = itemView.findViewById(R.id.tv_booking_address);
            tv_service_name = itemView.findViewById(R.id.tv_service_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_date_header=itemView.findViewById(R.id.tv_date_header);
            cvBokDetails = itemView.findViewById(R.id.cv_bok_details);

        }

    }
}

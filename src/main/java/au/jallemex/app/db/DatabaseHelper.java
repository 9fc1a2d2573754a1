/*
 * OrmLite opens the SQLite file through this helper. On first creation it makes a table for each
 * entity class in TABLES. When the stored version is older than DATABASE_VERSION, it drops each of
 * those tables and runs the same creation pass again. Both passes walk the one array, so that
 * array alone decides which tables exist. A SQLException in either pass is logged and rethrown
 * unchecked, so opening the database fails rather than going on with tables missing.
 */
package au.jallemex.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.jallemex.app.api.respone.customer.ServiceRates;
import au.jallemex.app.db.table.*;
import au.jallemex.customer.db.CustomerPlaceHistory;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's local SQLite database (OrmLite): one table per entity whose Dao MainApplication
 * asks for. A new version drops every table and creates them again; the data comes back from the
 * server on the next download.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "jallemex.db";
    /**
     * Raising this number makes Android call onUpgrade on devices holding an older file, and
     * onUpgrade here wipes the rows of every listed table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * An entity left out of this array gets no table from this helper. Entities from other
     * packages, such as ServiceRates and CustomerPlaceHistory, belong here too.
     */
    static final Class<?>[] TABLES = {
            AllNotification.class,
            AllPropertyType.class,
            AllowedBookingStatus.class,
            AnswerAttachment.class,
            AppOnBoarding.class,
            AssignBookingNotification.class,
            Booking.class,
            BookingAddress.class,
            BookingAttendancee.class,
            BookingContractorPayment.class,
            BookingDashboard.class,
            BookingDifferentTaxRate.class,
            BookingJobRequestMultipleDays.class,
            BookingMultipleDays.class,
            BookingMultipleDaysBreaks.class,
            BookingMultipleDaysSubworker.class,
            BookingSelectedProperties.class,
            BookingService.class,
            BookingServiceIdsWithClone.class,
            BookingServiceProducts.class,
            BookingStatus.class,
            BookingStatusCount.class,
            BookingTimeSuggestions.class,
            BookingTodayScheduledVisitJobStatus.class,
            BusinessAddress.class,
            Complaint.class,
            ComplaintType.class,
            ContractorAttribute.class,
            ContractorAttributeListValue.class,
            ContractorDiscussion.class,
            ContractorServices.class,
            ContractorServicesCategories.class,
            Customer.class,
            CustomerContact.class,
            CustomerCustomField.class,
            CustomerCustomFieldValues.class,
            CustomerPlaceHistory.class,
            Estimate.class,
            Image.class,
            ImageOffline.class,
            ImageTag.class,
            Invoice.class,
            PaymentType.class,
            Payments.class,
            QuestionForms.class,
            Refunds.class,
            RejectQuestions.class,
            RejectedAnswers.class,
            RejectedOptions.class,
            RejectedQuestionsComments.class,
            RejectedVisitAnswers.class,
            RejectedVisitComments.class,
            ServiceAttribute.class,
            ServiceAttributeValue.class,
            ServiceAvailabilityItem.class,
            ServiceRates.class,
            ServiceTechnicians.class,
            ServicesProducts.class,
            ServicesTaxRate.class,
            Setting.class,
            SmsJobStatus.class,
            TrackingPoint.class,
            Unavailable.class,
            UpdateBookingAnswer.class,
            UpdateBookingOptions.class,
            UpdateBookingQuestions.class,
            UploadedImage.class,
            User.class
    };

    public DatabaseHelper(Context context) {
        // The null cursor factory makes SQLite use its default cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // The if-not-exists form skips a table that is already there instead of raising an
                // error.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            Log.e("DatabaseHelper", "Could not create the tables", e);
            // onCreate cannot throw SQLException, so the failure is wrapped; tables created
            // earlier in the loop stay in place.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // ignoreErrors is true, so a table that was never created does not stop the drop
                // loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            Log.e("DatabaseHelper", "Could not drop the tables", e);
            throw new RuntimeException(e);
        }
        // Reached only when every drop succeeded, so the tables are rebuilt empty. Any upgrade,
        // whatever the two version numbers, takes this same full rebuild.
        onCreate(database, connectionSource);
    }
}

/*
 * Stores form answers for bookings under a text id, linked to the booking through the booking_id
 * column. save inserts or overwrites one answer by that id. delete removes every answer of one
 * booking in a single statement. Both log SQL failures with printStackTrace instead of throwing.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * An answer given to a form question on a booking. answer_text is the answer as the server has
 * it; answers is the working copy the screens edit (an option id, a bracketed list of option ids,
 * or text), and signature_url the link when the answer is a signature or photo.
 */
@DatabaseTable(tableName = "UpdateBookingAnswer")
public class UpdateBookingAnswer {

    /**
     * createOrUpdate in save matches rows on this text id.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * The link is left out of Java serialization but is stored as booking_id, the column that
     * delete filters on.
     */
    @DatabaseField(foreign = true, columnName = "booking_id")
    private transient Booking booking;

    @DatabaseField
    private int question_id;

    @DatabaseField
    private int service_id;

    @DatabaseField
    private boolean mandatory;

    @DatabaseField
    private boolean require_photos;

    @DatabaseField
    private String answer_text;

    @DatabaseField
    private String answers;

    @DatabaseField
    private String signature_url;

    @DatabaseField
    private int order_answer;

    public UpdateBookingAnswer() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public int getServiceID() {
        return service_id;
    }

    public void setServiceID(int service_id) {
        this.service_id = service_id;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean getRequire_photos() {
        return require_photos;
    }

    public void setRequire_photos(boolean require_photos) {
        this.require_photos = require_photos;
    }

    public String getAnswer_text() {
        return answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public String getSignature_url() {
        return signature_url;
    }

    public void setSignature_url(String signature_url) {
        this.signature_url = signature_url;
    }

    public int getOrder_answer() {
        return order_answer;
    }

    public void setOrder_answer(int order_answer) {
        this.order_answer = order_answer;
    }

    /**
     * Inserts the answer when its id is new; otherwise the whole stored row, every column, is
     * overwritten with this object's fields.
     */
    public void save() {
        try {
            MainApplication.updateBookingAnswerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Deletes every stored answer of this booking. */
    public static void delete(int bookingId) {
        try {
            DeleteBuilder<UpdateBookingAnswer, String> deleteBuilder = MainApplication.updateBookingAnswerDao.deleteBuilder();
            // The booking_id column holds the linked booking's id, so the int is compared
            // directly.
            deleteBuilder.where().eq("booking_id", bookingId);
            // When the booking has no answers nothing is deleted and no error follows; a failure
            // is printed and swallowed.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Maps one stored row of the UpdateBookingOptions table through ORMLite. Each row points back to
 * its question by the question's id in the question_id column, and that link is what the eager
 * options collection of UpdateBookingQuestions uses to find it. The key is supplied, not
 * generated, so a row keeps the id it is given.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One option of a dropdown or multi-choice question. An option marked for suggestion
 * availability asks for suggested times when a booking is declined with it.
 */
@DatabaseTable(tableName = "UpdateBookingOptions")
public class UpdateBookingOptions {

    /**
     * With id = true and no generatedId, the database assigns nothing, so the id must be set
     * before the row is created, and updates match rows on it.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * ORMLite stores only the question's id here. Unless the question is refreshed, an option that
     * is read back holds a question object with just its id filled. The transient keyword keeps
     * the field out of Java serialization.
     */
    @DatabaseField(foreign = true, columnName = "question_id")
    private transient UpdateBookingQuestions updateBookingQuestions;

    @DatabaseField
    private String option;

    /**
     * A primitive column, so a row that never set it reads false.
     */
    @DatabaseField
    private boolean is_for_suggestion_availability;

    public UpdateBookingOptions() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UpdateBookingQuestions getUpdateBookingQuestions() {
        return updateBookingQuestions;
    }

    public void setUpdateBookingQuestions(UpdateBookingQuestions updateBookingQuestions) {
        this.updateBookingQuestions = updateBookingQuestions;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public boolean isIs_for_suggestion_availability() {
        return is_for_suggestion_availability;
    }

    public void setIs_for_suggestion_availability(boolean is_for_suggestion_availability) {
        this.is_for_suggestion_availability = is_for_suggestion_availability;
    }
}

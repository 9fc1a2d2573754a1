package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A question form of the company, e.g. "Check out" or "Decline booking". A form with a status
 * applies only to bookings in that status; one without applies to all.
 */
@DatabaseTable(tableName = "QuestionForms")
public class QuestionForms {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String form_type;

    @DatabaseField
    private String status;

    @ForeignCollectionField(eager = true)
    private Collection<UpdateBookingQuestions> questions;

    public QuestionForms() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getForm_type() {
        return form_type;
    }

    public void setForm_type(String form_type) {
        this.form_type = form_type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Collection<UpdateBookingQuestions> getQuestions() {
        return questions;
    }

    public void setQuestions(Collection<UpdateBookingQuestions> questions) {
        this.questions = questions;
    }

    /**
     * The questions of the forms of this type that apply to a booking in this status, keeping
     * those for any service (service id 0) and those for one of the given services. Empty when
     * none apply.
     */
    public static List<UpdateBookingQuestions> getFilteredQuestions(String formType, String status, List<Integer> serviceIds) {
        List<UpdateBookingQuestions> filtered = new ArrayList<>();
        try {
            List<QuestionForms> forms = MainApplication.questionFormsDao.queryBuilder()
                    .where().eq("form_type", formType).query();
            for (QuestionForms form : forms) {
                if (form.status != null && !form.status.isEmpty() && !form.status.equalsIgnoreCase(status)) {
                    continue;
                }
                if (form.questions == null) {
                    continue;
                }
                for (UpdateBookingQuestions question : form.questions) {
                    if (question.getServiceID() == 0 || (serviceIds != null && serviceIds.contains(question.getServiceID()))) {
                        filtered.add(question);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return filtered;
    }
}

/*
 * Maps one stored question row through ORMLite. It is tied to its form by the form id in the
 * form_id column, and its options are loaded with it. The answer_attachment list has no column, so
 * it lives only in memory on the object. A newly built or newly read question starts with an empty
 * list, and whatever a screen adds is lost once the object is dropped. getAllQuestions reads the
 * table through the shared DAO held by MainApplication.
 */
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
 * One question of a {@link QuestionForms} form, with its options. Photos picked for it on a
 * screen are kept in answer_attachment until they are uploaded; they are not stored.
 */
@DatabaseTable(tableName = "UpdateBookingQuestions")
public class UpdateBookingQuestions {

    /**
     * A supplied key, not a generated one. It is boxed, so it stays null until set, and it must be
     * set before the row is created.
     */
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField(foreign = true, columnName = "form_id")
    private transient QuestionForms form;

    @DatabaseField
    private String question;

    @DatabaseField
    private String type;

    @DatabaseField
    private int service_id;

    @DatabaseField
    private int order_question;

    @DatabaseField
    private boolean mandatory;

    @DatabaseField
    private boolean require_photos;

    /**
     * Eager means ORMLite fills this collection when the question is read, by finding the options
     * whose question_id equals this id. On an object built with the constructor it stays null
     * until setOptions is called.
     */
    @ForeignCollectionField(eager = true)
    private Collection<UpdateBookingOptions> options;

    private ArrayList<AnswerAttachment> answer_attachment = new ArrayList<>();

    public UpdateBookingQuestions() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public QuestionForms getForm() {
        return form;
    }

    public void setForm(QuestionForms form) {
        this.form = form;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getServiceID() {
        return service_id;
    }

    public void setServiceID(int service_id) {
        this.service_id = service_id;
    }

    public int getOrder_question() {
        return order_question;
    }

    public void setOrder_question(int order_question) {
        this.order_question = order_question;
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

    public Collection<UpdateBookingOptions> getOptions() {
        return options;
    }

    public void setOptions(Collection<UpdateBookingOptions> options) {
        this.options = options;
    }

    public ArrayList<AnswerAttachment> getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(ArrayList<AnswerAttachment> answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    /** Every stored question of every form; empty when there are none. */
    public static List<UpdateBookingQuestions> getAllQuestions() {
        try {
            // Each row comes back with its eager options already loaded, so this one call also
            // reads every option.
            return MainApplication.updateBookingQuestionsDao.queryForAll();
        } catch (SQLException e) {
            // On failure the trace is printed and an empty list is returned, so callers see the
            // same result as an empty table.
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}

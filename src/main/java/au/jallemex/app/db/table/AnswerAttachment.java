/*
 * OrmLite row tying a compressed file path to a form question and its answer by their ids, keyed
 * by a String primary key the caller supplies.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A photo attached to an answer of a form question; compressed_file is the file to upload. */
@DatabaseTable(tableName = "AnswerAttachment")
public class AnswerAttachment {

    @DatabaseField(id = true)
    private String id;

    /**
     * Integer rather than int, so a question or answer id that is not set is stored as NULL
     * instead of 0.
     */
    @DatabaseField
    private Integer question_id;

    @DatabaseField
    private Integer answer_id;

    @DatabaseField
    private String compressed_file;

    public AnswerAttachment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(Integer question_id) {
        this.question_id = question_id;
    }

    public Integer getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(Integer answer_id) {
        this.answer_id = answer_id;
    }

    public String getCompressed_file() {
        return compressed_file;
    }

    public void setCompressed_file(String compressed_file) {
        this.compressed_file = compressed_file;
    }
}

/*
 * Maps the RejectQuestions table to rows holding only a text id, which is the primary key and is
 * set by the caller.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RejectQuestions")
public class RejectQuestions {

    @DatabaseField(id = true)
    private String id;

    public RejectQuestions() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

/*
 * Maps the RejectedOptions table to rows holding only a text primary key that the caller sets,
 * with one getter and one setter.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RejectedOptions")
public class RejectedOptions {

    @DatabaseField(id = true)
    private String id;

    public RejectedOptions() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

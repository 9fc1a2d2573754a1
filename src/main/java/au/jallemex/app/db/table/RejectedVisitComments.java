/*
 * Maps the RejectedVisitComments table to rows holding only an integer primary key that the caller
 * assigns before the row is stored.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "RejectedVisitComments")
public class RejectedVisitComments {

    @DatabaseField(id = true)
    private int id;

    public RejectedVisitComments() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

/*
 * OrmLite row for table AllNotification with only an integer primary key, set by the caller rather
 * than generated; OrmLite builds instances through the empty constructor.
 */
package au.jallemex.app.db.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AllNotification")
public class AllNotification {

    @DatabaseField(id = true)
    private int id;

    public AllNotification() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

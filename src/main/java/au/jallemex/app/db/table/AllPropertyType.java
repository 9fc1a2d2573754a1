package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/** A property type a booking can have (house, unit, office, ...). */
@DatabaseTable(tableName = "AllPropertyType")
public class AllPropertyType {

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String propertyType;

    public AllPropertyType() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    /** Spinners show the name. */
    @Override
    public String toString() {
        return propertyType;
    }

    /** The id of the stored property type with this name, as text; "" when there is none. */
    public static String getPropertyTypeID(String propertyType) {
        if (propertyType == null) {
            return "";
        }
        try {
            AllPropertyType type = MainApplication.allPropertyTypeDao.queryBuilder()
                    .where().eq("propertyType", propertyType).queryForFirst();
            return type != null ? String.valueOf(type.id) : "";
        } catch (SQLException e) {
            e.printStackTrace();
            return "";
        }
    }
}

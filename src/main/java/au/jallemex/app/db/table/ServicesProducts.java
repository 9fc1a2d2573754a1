/*
 * Stores the products copied under a contractor service. Each row is keyed both by a generated id
 * and by a unique m_id text. save uses m_id to decide between inserting a new row and overwriting
 * the existing one, so callers can save the same copy repeatedly without hitting the unique
 * constraint.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A product of a contractor service. m_id ("copy id-service id") keys a copy of a product under
 * one service, so saving the same copy again updates it.
 */
@DatabaseTable(tableName = "ServicesProducts")
public class ServicesProducts {

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The unique constraint makes the database reject a second insert with the same m_id, which is
     * why save looks it up first.
     */
    @DatabaseField(unique = true)
    private String m_id;

    @DatabaseField
    private int copy_id;

    @DatabaseField
    private int copy_product_id;

    /**
     * The link is kept out of Java serialization but is still stored in contractor_service_id.
     */
    @DatabaseField(foreign = true, columnName = "contractor_service_id")
    private transient ContractorServices contractorServices;

    public ServicesProducts() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getM_id() {
        return m_id;
    }

    public void setM_id(String m_id) {
        this.m_id = m_id;
    }

    public int getCopy_id() {
        return copy_id;
    }

    public void setCopy_id(int copy_id) {
        this.copy_id = copy_id;
    }

    public int getCopy_product_id() {
        return copy_product_id;
    }

    public void setCopy_product_id(int copy_product_id) {
        this.copy_product_id = copy_product_id;
    }

    public ContractorServices getContractorServices() {
        return contractorServices;
    }

    public void setContractorServices(ContractorServices contractorServices) {
        this.contractorServices = contractorServices;
    }

    /** Stores the product, replacing the one stored under the same m_id. */
    public void save() {
        try {
            // Looks up the stored row with this m_id; queryForFirst returns null when there is
            // none.
            ServicesProducts stored = MainApplication.servicesProductsDao.queryBuilder()
                    .where().eq("m_id", m_id).queryForFirst();
            if (stored != null) {
                // update matches rows by id, so the stored id must be copied in first. For
                // example, stored row 7 has m_id "3-12", and a new object with id 0 and m_id
                // "3-12" gets id 7 and then overwrites row 7.
                id = stored.id;
                MainApplication.servicesProductsDao.update(this);
            } else {
                // create assigns the generated id to this object.
                MainApplication.servicesProductsDao.create(this);
            }
        } catch (SQLException e) {
            // A failure is printed only, so the caller cannot tell whether the product was stored.
            e.printStackTrace();
        }
    }
}

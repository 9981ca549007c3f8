/*
 * ORMLite entity for the user table whose id is set by the caller rather than generated. Its
 * records, complexes and trains are eager foreign collections loaded with it, and its optional
 * profile is refreshed automatically. recordsForDay rereads the record collection from the
 * database and keeps only the records that start on the same local calendar day as the given date.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "user")
public class User extends BaseDaoEnabled {

	/**
	 * id = true makes this the primary key with no generation, so setId must be called before the
	 * row is created.
	 */
	@DatabaseField(id = true)
	private Integer id;

	/**
	 * Eager collections are filled when the user is read and keep those rows until they are
	 * refreshed.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<Record> records;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Complex> complexes;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Train> trains;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private Profile profile;

    @DatabaseField
    private Date lastUpdate;

	public User() {
		setDao(ZaldaNiaDAO.getHelper().getUserDao());
	}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public ForeignCollection<Record> getRecords() {
        return records;
    }

    public void setRecords(ForeignCollection<Record> records) {
        this.records = records;
    }

    public ForeignCollection<Complex> getComplexes() {
        return complexes;
    }

    public void setComplexes(ForeignCollection<Complex> complexes) {
        this.complexes = complexes;
    }

    public ForeignCollection<Train> getTrains() {
        return trains;
    }

    public void setTrains(ForeignCollection<Train> trains) {
        this.trains = trains;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public ArrayList<Record> recordsForDay(Date day){
        // A refresh failure is only printed, and the filter then runs over whatever the collection
        // already held.
        try {
            this.getRecords().refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ArrayList<Record> list =new ArrayList<Record>();
        Iterator<Record> iterator = this.getRecords().iterator();

        while (iterator.hasNext()) {
            Record rec = iterator.next();
            // Both calendars use the default time zone, so records match by local day. A record
            // starting in the evening matches a date from the morning of the same day, but the
            // same day of year in another year does not.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(day);
            cal2.setTime(rec.getStartDate());
            boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
            if (sameDay) {
                list.add(rec);
            }
        }
        return list;
    }
}

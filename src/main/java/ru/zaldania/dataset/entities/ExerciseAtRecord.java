/*
 * ORMLite entity linking one Exercise to a Record, holding a comment, a sort order and the
 * approaches done for it. Its is_updated flag is cleared by setComment and setOrder and set again
 * only through setUpdated.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("unused")
public class ExerciseAtRecord extends Model {
    /**
     * Caller-set id kept apart from the generated inner_id primary key below.
     */
    @DatabaseField
	private Integer id;
    @DatabaseField(generatedId = true)
    Integer inner_id;
    @DatabaseField(canBeNull = true)
    private String comment;
    @DatabaseField
    private Double order;
    /**
     * The column defaults to 1, matching the upgrade ALTER. setOrder and setComment clear it, and
     * setUpdated sets it back.
     */
    @DatabaseField(columnName = "is_updated", defaultValue = "1")
    private boolean updated;
    /**
     * Loaded with the row and sorted by Approach's generated inner_id, so approaches come back in
     * ascending key order.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "inner_id")
    private ForeignCollection<Approach> approaches;
    /**
     * With foreignAutoRefresh off, a read fills only the Record's id; the Exercise below is loaded
     * in full because its autoRefresh is on.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private Record record;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private Exercise exercise;


    public ExerciseAtRecord() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getExerciseAtRecordDao());
    }

    /**
     * Sets id directly; the generated inner_id stays null until create.
     */
    public ExerciseAtRecord(Integer id) {
        super();
        setDao(ZaldaNiaDAO.getHelper().getExerciseAtRecordDao());
		this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
		updated = false;
    }

    public Integer getInnerId() {
        return inner_id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Exercise getExercise() {
        return exercise;
    }

    /**
     * Changing the exercise or the record does not clear updated; only the comment and order
     * setters do.
     */
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public ForeignCollection<Approach> getApproaches() {
        return approaches;
    }

    public void setApproaches(ForeignCollection<Approach> approaches) {
        this.approaches = approaches;
    }

    public Double getOrder() {
        return order;
    }

    public void setOrder(Double order) {
        this.order = order;
		updated = false;
    }

    @Override
    public String toString() {
        return "ExerciseAtRecord [id=" + id +
                ", exercise=" + exercise +
                ", record=" + record +
                "]";
    }

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isUpdated() {
		return updated;
	}
}

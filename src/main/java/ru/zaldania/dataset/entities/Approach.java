/*
 * ORMLite entity for one approach row that must point to an ExerciseAtRecord. It attaches its own
 * Dao at construction so Model's create and update can run on it, and keeps an is_updated flag
 * that the number, param and param2 setters clear.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.field.DatabaseField;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("unused")
public class Approach extends Model {
    /**
     * Locally generated primary key; id below is a separate column the caller fills, and
     * ExerciseAtRecord lists its approaches in ascending order of this key.
     */
    @DatabaseField(generatedId = true,width = 11)
    private Integer inner_id;
    @DatabaseField
    private Integer id;
    @DatabaseField
    private Double param;
    @DatabaseField
    private Integer param2;
    @DatabaseField
    private Integer number;
    @DatabaseField
    private Long restTime;
	@DatabaseField(columnName = "is_updated")
	private Boolean isUpdated;
    /**
     * canBeNull = false makes the column NOT NULL, so this must be set before create; a read fills
     * only the linked object's id unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private ExerciseAtRecord exerciseAtRecord;

    /**
     * ORMLite builds rows through this constructor, so ZaldaNiaDAO.getHelper() must be usable
     * before any query returns Approach rows.
     */
    public Approach() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getApproachDao());
    }

    public Approach(Integer id) {
        super();
        setId(id);
        setDao(ZaldaNiaDAO.getHelper().getApproachDao());
    }

    public Long getRestTime() {
        return restTime;
    }

    /**
     * Unlike the other value setters, this one leaves isUpdated as it is.
     */
    public void setRestTime(Long restTime) {
        this.restTime = restTime;
    }

    public Integer getInnerId() {
        return inner_id;
    }

    public ExerciseAtRecord getExerciseAtRecord() {
        return exerciseAtRecord;
    }

    public void setExerciseAtRecord(ExerciseAtRecord exerciseAtRecord) {
        this.exerciseAtRecord = exerciseAtRecord;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
		isUpdated = false;
        this.number = number;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getParam() {
        return param;
    }

    public void setParam(Double param) {
		isUpdated = false;
        this.param = param;
    }

    public Integer getParam2() {
        return param2;
    }

    public void setParam2(Integer param2) {
		isUpdated = false;
        this.param2 = param2;
    }

	public void setUpdated(boolean updated) {
		isUpdated = updated;
	}

	public Boolean getUpdated() {
		return isUpdated;
	}
}

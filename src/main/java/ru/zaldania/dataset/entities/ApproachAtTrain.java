/*
 * ORMLite entity for one planned approach inside an ExerciseAtTrain, stored in the explicitly
 * named table approach_at_train and given its Dao at construction.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("unused")
@DatabaseTable(tableName = "approach_at_train")
public class ApproachAtTrain extends Model {
    /**
     * Primary key set by the caller rather than generated, so each row needs a unique id before
     * create; ExerciseAtTrain lists its approaches in ascending order of this key.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private Double param;
    @DatabaseField
    private Integer param2;
    @DatabaseField
    private Integer number;
    /**
     * Required link: the column is NOT NULL, so create fails while it is unset.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private ExerciseAtTrain exerciseAtTrain;

    public ApproachAtTrain() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getApproachAtTrainDao());
    }

    public ApproachAtTrain(Integer id) {
        super();
        setId(id);
        setDao(ZaldaNiaDAO.getHelper().getApproachAtTrainDao());
    }

    public Integer getNumber() {
        return number;
    }

    /**
     * Unlike Approach, none of these setters tracks an updated flag.
     */
    public void setNumber(Integer number) {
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
        this.param = param;
    }

    public Integer getParam2() {
        return param2;
    }

    public void setParam2(Integer param2) {
        this.param2 = param2;
    }

    public ExerciseAtTrain getExerciseAtTrain() {
        return exerciseAtTrain;
    }

    public void setExerciseAtTrain(ExerciseAtTrain exerciseAtTrain) {
        this.exerciseAtTrain = exerciseAtTrain;
    }
}

/*
 * ORMLite entity placing one Exercise inside a Train with a sort order and eagerly loaded planned
 * approaches; its constructor attaches the ExerciseAtTrain Dao for Model's create and update.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("unused")
public class ExerciseAtTrain extends Model {
    /**
     * Caller-assigned primary key; this table has no generated id.
     */
    @DatabaseField(id = true)
    private Integer id;
    /**
     * Stored in the `order` column that onUpgrade adds for databases coming from version 1, where
     * rows that already existed hold NULL.
     */
    @DatabaseField
    private Double order;
    /**
     * Both links are required; without autoRefresh a read fills only the Train's and the
     * Exercise's ids.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    private Train train;
    @DatabaseField(canBeNull = false, foreign = true)
    private Exercise exercise;
    @ForeignCollectionField(eager = true, orderColumnName = "id")
    private ForeignCollection<ApproachAtTrain> approaches;

    public ExerciseAtTrain() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getExerciseAtTrainDao());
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

    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
    }

    public ForeignCollection<ApproachAtTrain> getApproaches() {
        return approaches;
    }

    public void setApproaches(ForeignCollection<ApproachAtTrain> approaches) {
        this.approaches = approaches;
    }

    public Train getTrain() {
        return train;
    }

    public void setTrain(Train train) {
        this.train = train;
    }

    public Double getOrder(){
        return order;
    }

    public void setOrder(Double order){
        this.order = order;
    }
}

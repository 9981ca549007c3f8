/*
 * Stores a training template under the server's id. Its dictionary references are foreign
 * DictValue ids, and its exercises load eagerly through ExerciseAtTrain rows. Unlike Record, it
 * has no locally generated key and no sync flag. Instances bind to the Train DAO on construction.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * A training template from the server, read-only on the device; records are copied from it. The
 * server's id is the row id.
 */
@SuppressWarnings("unused")
public class Train extends Model {
    /**
     * Assigned, not generated, so setId must be called before the row is created.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private Integer delay;
    @DatabaseField(foreign = true)
    private DictValue target;
    /**
     * This column holds only the DictValue id, so the value must be refreshed after loading before
     * its text is read.
     */
    @DatabaseField(foreign = true)
    private DictValue complexcity;
    @DatabaseField(foreign = true)
    private DictValue gender;
    @DatabaseField
    private Boolean isActive;
    @DatabaseField
    private Boolean isConfirmed;
    @DatabaseField
    private Date startDate;
    @DatabaseField
    private Date finishDate;
    @DatabaseField(foreign = true)
    private User user;
    /**
     * Eager, so a loaded train carries all its exercises. Unlike Record's collection, no order
     * column is given, so the exercises come in whatever order the database returns them.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<ExerciseAtTrain> exercisesAtTrain;

    /**
     * Binds each instance to the Train DAO, including the ones ORMLite builds while loading.
     */
    public Train() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getTrainDao());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public DictValue getTarget() {
        return target;
    }

    public void setTarget(DictValue target) {
        this.target = target;
    }

    public DictValue getComplexcity() {
        return complexcity;
    }

    public void setComplexcity(DictValue complexcity) {
        this.complexcity = complexcity;
    }

    public DictValue getGender() {
        return gender;
    }

    public void setGender(DictValue gender) {
        this.gender = gender;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ForeignCollection<ExerciseAtTrain> getExercisesAtTrain() {
        return exercisesAtTrain;
    }
}

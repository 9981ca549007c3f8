/*
 * Persists a training on the calendar together with its sync state. The generated inner id names
 * the row locally, while the nullable server id, the start and finish times and the is_updated
 * flag track what still has to be sent. Target, complexity and gender are foreign DictValue rows,
 * so this table stores only their ids. The exercises come eagerly through ExerciseAtRecord rows,
 * ordered by the order column.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * One training on a day of the calendar, copied from a train or pulled from the server. Screens
 * open it by the generated inner_id; id is the server's and stays null until syncData posts it.
 * Times are milliseconds, 0 while not started or not finished.
 */
@SuppressWarnings("unused")
public class Record extends Model {
    /**
     * The database fills this on create, so it is null until the record is first saved.
     */
    @DatabaseField(generatedId = true)
    private Integer inner_id;
    @DatabaseField
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private Integer delay;
    /**
     * Foreign columns store only the referenced DictValue's id. A loaded record therefore holds
     * DictValue objects with just the id set, and they must be refreshed before their value is
     * read.
     */
    @DatabaseField(foreign = true)
    private DictValue target;
    @DatabaseField(foreign = true)
    private DictValue complexity;
    @DatabaseField(foreign = true)
    private DictValue gender;
    @DatabaseField
    private Boolean isActive;
    @DatabaseField
    private Boolean isConfirmed;
    @DatabaseField
    private Boolean isRecord;
    @DatabaseField
    private Integer parentId;
    @DatabaseField
    private Date startDate;
    @DatabaseField
    private Date finishDate;
    @DatabaseField
    private Long startTime;
    @DatabaseField
    private Long finishTime;
    /**
     * Setting the start or finish time clears it, since updateRecords sends those; setUpdated
     * sets it back.
     */
    @DatabaseField(columnName = "is_updated")
    private Boolean isUpdated;
    /**
     * Each share flag starts as false on a new record. When a row is loaded, the stored value
     * replaces it after construction.
     */
    @DatabaseField
    private Boolean shared_vk = false;
    @DatabaseField
    private Boolean shared_fb = false;
    @DatabaseField
    private Boolean shared_tw = false;
    @DatabaseField(foreign = true)
    private User user;
    /**
     * The record's exercises in the order the user arranged them.
     */
    @ForeignCollectionField(eager = true, orderColumnName = "order")
    private ForeignCollection<ExerciseAtRecord> exercisesAtTrain;

    /**
     * Every instance binds itself to the Record DAO, including the ones ORMLite builds through
     * this constructor while loading rows.
     */
    public Record() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getRecordDao());
    }

    /**
     * Null until the record has been created in the database.
     */
    public Integer getInnerId() {
        return inner_id;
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

    public String getDescription() {
        return description;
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

    public DictValue getComplexity() {
        return complexity;
    }

    public void setComplexcity(DictValue complexity) {
        this.complexity = complexity;
    }

    public DictValue getGender() {
        return gender;
    }

    public void setGender(DictValue gender) {
        this.gender = gender;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public void setIsRecord(Boolean isRecord) {
        this.isRecord = isRecord;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * Example: starting at 1000 ms stores startTime 1000 and sets isUpdated to false, even if an
     * earlier send had set it to true.
     */
    public void setStartTime(long startTime) {
        isUpdated = false;
        this.startTime = startTime;
    }

    public Long getFinishTime() {
        return finishTime;
    }

    /**
     * Like setStartTime, it clears the flag unconditionally, even when the same value is set
     * again.
     */
    public void setFinishTime(long finishTime) {
        isUpdated = false;
        this.finishTime = finishTime;
    }

    /**
     * The only setter that can make isUpdated true. A new record keeps the flag null until one of
     * these three setters runs.
     */
    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public Boolean getShared_vk() {
        return shared_vk;
    }

    public void setShared_vk(Boolean shared_vk) {
        this.shared_vk = shared_vk;
    }

    public Boolean getShared_fb() {
        return shared_fb;
    }

    public void setShared_fb(Boolean shared_fb) {
        this.shared_fb = shared_fb;
    }

    public Boolean getShared_tw() {
        return shared_tw;
    }

    public void setShared_tw(Boolean shared_tw) {
        this.shared_tw = shared_tw;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ForeignCollection<ExerciseAtRecord> getExercisesAtTrain() {
        return exercisesAtTrain;
    }
}

/*
 * Holds a dictionary's id, name and code, bound to the Dictionary DAO on construction. Its values
 * are the DictValue rows whose foreign dictionary column points here.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * A server dictionary (muscles, equipment, targets...), keyed by the server's id.
 */
@SuppressWarnings("unused")
public class Dictionary extends Model {
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String code;
    /**
     * Not eager, so the values are read from the database as the collection is iterated, not when
     * the dictionary is loaded.
     */
    @ForeignCollectionField
    private ForeignCollection<DictValue> values;

    public Dictionary() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getDictionaryDao());
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ForeignCollection<DictValue> getValues() {
        return values;
    }
}

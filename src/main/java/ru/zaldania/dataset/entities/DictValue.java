/*
 * Stores one dictionary value in its own table. Each instance is bound to the DictValue DAO when
 * constructed, and Dictionary's foreign collection finds these rows through the dictionary column.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.field.DatabaseField;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * One value of a server dictionary, keyed by the server's id. Only the dictionary's id is filled
 * on load.
 */
@SuppressWarnings("unused")
public class DictValue extends Model {
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String value;
    @DatabaseField(foreign = true)
    private Dictionary dictionary;

    public DictValue() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getDictValueDao());
    }

    /**
     * Chains to the no-arg constructor first, so the DAO is set before id and value are filled.
     * The dictionary field stays null until setDictionary is called.
     */
    public DictValue(int id, String value) {
        this();
        this.id = id;
        this.value = value;
    }

    public Integer getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }
}

package ru.zaldania.dataset.entities;

import com.j256.ormlite.field.DatabaseField;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * A complex of the user. Nothing reads it yet; User's eager collection of complexes needs the
 * foreign user column.
 */
@SuppressWarnings("unused")
public class Complex extends Model {
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(foreign = true)
    private User user;

    public Complex() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getComplexDao());
    }
}

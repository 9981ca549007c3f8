/*
 * Each row records one deleted entity by its name and id. Both constructors bind the shared trash
 * DAO so that the inherited create, update and delete calls work on a new instance.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * Записи удаления entity
 */
@SuppressWarnings("serial")
public class TrashItem extends BaseDaoEnabled {

    @DatabaseField(generatedId=true)
    Integer id;

    @DatabaseField()
    String entity;

    @DatabaseField()
    Integer entityId;

    String getEntity() {
        return entity;
    }

    Integer getEntityId() {
        return entityId;
    }

    public TrashItem() {
        setDao(ZaldaNiaDAO.getHelper().getTrash());
    }

    public TrashItem(String entity, Integer entityId) {
        setDao(ZaldaNiaDAO.getHelper().getTrash());
        this.entity=entity;
        this.entityId=entityId;
    }

    @Override
    public String toString() {
        // An entity string X with id 7 gives X/7.
        return entity+"/"+entityId;
    }
}

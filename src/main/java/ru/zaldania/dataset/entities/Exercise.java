/*
 * ORMLite entity for an exercise with its descriptive fields and an eagerly loaded collection of
 * Property rows. getProperties(type) filters those properties by dictionary, and isCardio derives
 * a flag from them the first time it is asked and caches it.
 */
package ru.zaldania.dataset.entities;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.zaldania.dataset.ZaldaNiaDAO;

@SuppressWarnings("unused")
public class Exercise extends Model {
    /**
     * Primary key assigned by the caller rather than generated.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String photo1;
    @DatabaseField
    private String photo2;
    @DatabaseField
    private String video;
    @DatabaseField
    private String description;
    /**
     * eager = true fills the collection when the Exercise itself is read from the database.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Property> properties;
    @DatabaseField
    private Boolean isCardio;

    public Exercise() {
        super();
        setDao(ZaldaNiaDAO.getHelper().getExerciseDao());
    }

    public Exercise(JSONObject source) {
        super();
        setDao(ZaldaNiaDAO.getHelper().getExerciseDao());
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

    public String getPhoto1() {
        return photo1;
    }

    public void setPhoto1(String photo1) {
        this.photo1 = photo1;
    }

    public String getPhoto2() {
        return photo2;
    }

    public void setPhoto2(String photo2) {
        this.photo2 = photo2;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ForeignCollection<Property> getProperties() {
        return properties;
    }

    /**
     * Copies the collection into a list and keeps each property whose dictvalue belongs to the
     * dictionary with that id; for example, type 3 keeps properties whose
     * getDictvalue().getDictionary().getId() is 3. Every property needs its dictvalue and
     * dictionary loaded with a non-null id, since the Integer is unboxed for ==. An empty
     * collection gives an empty list.
     */
    public ArrayList<Property> getProperties(int type) {
        ArrayList<Property> retVal = new ArrayList<>();
        ArrayList<Property> _properties = new ArrayList<>(properties);
        for (int i = 0; i < _properties.size(); i++) {
            Property prop = _properties.get(i);
            if (prop.getDictvalue().getDictionary().getId() == type) {
                retVal.add(prop);
            }
        }
        return retVal;
    }

    public void setProperties(ForeignCollection<Property> properties) {
        this.properties = properties;
    }

    /**
     * The flag is computed only while the field is null; after that the cached value is returned
     * without touching the database, even if the properties change.
     */
    public Boolean isCardio(){
        if(isCardio == null) {
            try {
                refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            CloseableIterator<Property> propertyClosableIterator = getProperties().closeableIterator();
            // Overwrites whatever refresh loaded from the isCardio column, so this branch decides
            // from the properties alone.
            isCardio = false;

            while (propertyClosableIterator.hasNext()) {
                Property property = propertyClosableIterator.next();
                try {
                    // Each property is refreshed so its dictvalue is read before the id test; a
                    // failed refresh is printed and the test still runs on the data already held.
                    property.refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (property.getDictvalue().getId() == 58) {
                    isCardio = true;
                    break;
                }
            }
            try {
                // Closed after the loop, including after the break, so the underlying cursor is
                // released.
                propertyClosableIterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return isCardio;
    }

    @Override
    public String toString() {
        return "Exercise {id=" + id   + "}";
    }
}

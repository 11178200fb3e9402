package kd.bos.org.model;

/**
 * Stand-in for the host platform: a view schema to save. A new one takes customId as its id; one
 * with an id is updated.
 */
public class ViewSchemaParam {

    private long id;
    private long customId;
    private String number;
    private String name;
    private String viewType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomId() {
        return customId;
    }

    public void setCustomId(long customId) {
        this.customId = customId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}

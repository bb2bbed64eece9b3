package model;

/**
 * A row of the drawer's user tree: a user (type 0) or a device, its depth, the id of the user it
 * sits under and whether it is ticked.
 */
public class ListItem {
    /**
     * Type 0 rows carry user. Any other type carries device instead.
     */
    public int type;
    public User user;
    public Device device;
    public boolean selected;
    public int level;
    public int parentId;
}

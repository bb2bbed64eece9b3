/*
 * Holds one command as plain fields with getters and setters and no logic.
 */
package model;

/**
 * A command of a device model's command set (DeviceSet).
 */
public class CommandItem {
    private int model;
    private String name;
    private String pic;
    /**
     * type and request are ints whose values are not interpreted in this class.
     */
    private int type;
    /**
     * The command and its config are kept as strings; nothing here parses them.
     */
    private String command;
    private int request;
    private String config;
    private String msg;

    public void setModel(int model) {
        this.model = model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getRequest() {
        return request;
    }

    public void setRequest(int request) {
        this.request = request;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

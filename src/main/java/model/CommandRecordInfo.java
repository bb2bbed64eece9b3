/*
 * Holds one sent command's record as plain fields with getters and setters and no logic.
 */
package model;

/**
 * A sent command and its result (GetSendCommands).
 */
public class CommandRecordInfo {
    private int commandId;
    private String commandName;
    /**
     * sendResult and resultState are kept as text.
     */
    private String sendResult;
    /**
     * Send and response times are strings; no date parsing is done here, so any format is kept as
     * it came.
     */
    private String sendTime;
    private String resultState;
    private String responseTime;

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getSendResult() {
        return sendResult;
    }

    public void setSendResult(String sendResult) {
        this.sendResult = sendResult;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getResultState() {
        return resultState;
    }

    public void setResultState(String resultState) {
        this.resultState = resultState;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(String responseTime) {
        this.responseTime = responseTime;
    }
}

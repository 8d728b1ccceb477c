/*
 * Holds the fields of one voice message as plain mutable properties that callers fill through the
 * setters and read back through the getters, with no logic between them. Copies are made with
 * clone, which copies each field's value; since every field is a primitive or an immutable String,
 * changing a copy through its setters leaves the original untouched.
 */
package app.model;

import java.io.Serializable;

/**
 * One row of the MCN table: a voice message. Every field stays null or zero until set, and no
 * setter checks its argument. Being Serializable, renaming or retyping a field changes the
 * serialized form.
 */
public class ServerSettings implements Serializable, Cloneable {

    private String phoneNumberLocal;

    private String recordDate;

    /**
     * The int flags read as zero until their setter runs, so a zero here cannot be told apart from
     * a value that was never set.
     */
    private int readFlag;

    private String phoneNumberFrom;

    private int voiceRequest;

    private String channelNo;

    private String filePath;

    private long id;

    private int messageExists;

    private String messageText;

    private String speechToTextFlag;

    /**
     * Object.clone copies every field one by one. Because the class implements Cloneable,
     * super.clone does not throw here, but callers must still catch or declare
     * CloneNotSupportedException because the signature keeps it.
     */
    @Override
    public ServerSettings clone() throws CloneNotSupportedException {
        return (ServerSettings)super.clone();
    }

    public String getFilePath() {
        return filePath;
    }

    public int getVoiceRequest() {
        return voiceRequest;
    }

    public long getId() {
        return id;
    }

    public int getMessageExists() {
        return messageExists;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getPhoneNumberFrom() {
        return phoneNumberFrom;
    }

    public int getReadFlag() {
        return readFlag;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public String getSpeechToTextFlag() {
        return speechToTextFlag;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setVoiceRequest(int voiceRequest) {
        this.voiceRequest = voiceRequest;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessageExists(int messageExists) {
        this.messageExists = messageExists;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setPhoneNumberLocal(String phoneNumberLocal) {
        this.phoneNumberLocal = phoneNumberLocal;
    }

    public void setPhoneNumberFrom(String phoneNumberFrom) {
        this.phoneNumberFrom = phoneNumberFrom;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public void setSpeechToTextFlag(String speechToTextFlag) {
        this.speechToTextFlag = speechToTextFlag;
    }
}

/*
 * Plain holder for one voice message: its remote path, length and send time as strings, a string
 * id that AudioAdapter parses to an int, and a side flag.
 */
package app.voice;

/**
 * 语音消息数据
 */
public class AudioMessage {
	private String path;
	/**
	 * Kept as a string; AudioAdapter parses it with Integer.valueOf to size the bubble.
	 */
	private String length;
	private String sendTime;
	/**
	 * Defaults to true, so a message uses the right-hand layout unless setRight(false) is called.
	 */
	private boolean isRight = true;
	private String id;
	public String getSendTime() {
		return sendTime;
	}
	public String getId() {
		return id;
	}
	public String getPath() {
		return path;
	}
	public String getLength() {
		return length;
	}
	public boolean isRight() {
		return isRight;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setRight(boolean isRight) {
		this.isRight = isRight;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setLength(String length) {
		this.length = length;
	}

}

/*
 * Request for "uploadArticleComment": a comment on the item discoveryId from the fromUid user to
 * the toUid user, with a type, text, picture ids and a timestamp; ArticleCommentResponse sets the
 * same name as its interface name.
 */
package unnamed;

import java.util.List;

public class ArticleCommentRequest  extends BaseRequest{
	
	private int discoveryId;

	private String fromUid;
	
	private String fromNick;
	
	private int type;
	
	private String toUid;
	
	private String toNick;
	
	private String content;
	
	/**
	 * List of picture ids, stored as the reference passed to the setter, so later changes to the
	 * caller's list also change this request.
	 */
	private List<String> picId;
	
	private long timeStamp;

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getDiscoveryId() {
		return discoveryId;
	}

	public void setDiscoveryId(int discoveryId) {
		this.discoveryId = discoveryId;
	}

	

	public String getFromUid() {
		return fromUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public String getFromNick() {
		return fromNick;
	}

	public void setFromNick(String fromNick) {
		this.fromNick = fromNick;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getToUid() {
		return toUid;
	}

	public void setToUid(String toUid) {
		this.toUid = toUid;
	}

	public String getToNick() {
		return toNick;
	}

	public void setToNick(String toNick) {
		this.toNick = toNick;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getPicId() {
		return picId;
	}

	public void setPicId(List<String> picId) {
		this.picId = picId;
	}

	/**
	 * Must stay equal to the interface name that ArticleCommentResponse sets, since both name the
	 * same server call.
	 */
	@Override
	public String getMethod() {
		return "uploadArticleComment";
	}
	
	
}

package com.daldaria.beifen.data;

/**
 * A message-board entry or a feedback entry as the server returns it: RecID, Content, PostTime,
 * and the optional reply ReplyContent with its colour ReplyColor ("#RRGGBB", empty for none).
 */
public class MsgBoardInfo {

    private int RecID;
    private String Content;
    private String PostTime;
    private String ReplyContent;
    private String ReplyColor;

    public int getRecID() {
        return RecID;
    }
    public String getContent() {
        return Content;
    }
    public String getPostTime() {
        return PostTime;
    }
    public String getReplyContent() {
        return ReplyContent;
    }
    public String getReplyColor() {
        return ReplyColor;
    }
    public void setRecID(int RecID) {
        this.RecID = RecID;
    }
    public void setContent(String Content) {
        this.Content = Content;
    }
    public void setPostTime(String PostTime) {
        this.PostTime = PostTime;
    }
    public void setReplyContent(String ReplyContent) {
        this.ReplyContent = ReplyContent;
    }
    public void setReplyColor(String ReplyColor) {
        this.ReplyColor = ReplyColor;
    }
}

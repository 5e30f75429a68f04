package com.daldaria.beifen.data;

/**
 * A note as the notepad endpoints return it. Fields keep the server's names so the JSON fills
 * them: RecID, Title, Content and PostTime (shown as given).
 */
public class NoteInfo {

    private int RecID;
    private String Title;
    private String Content;
    private String PostTime;

    public int getRecID() {
        return RecID;
    }
    public String getTitle() {
        return Title;
    }
    public String getContent() {
        return Content;
    }
    public String getPostTime() {
        return PostTime;
    }
    public void setRecID(int RecID) {
        this.RecID = RecID;
    }
    public void setTitle(String Title) {
        this.Title = Title;
    }
    public void setContent(String Content) {
        this.Content = Content;
    }
    public void setPostTime(String PostTime) {
        this.PostTime = PostTime;
    }
}

package com.daldaria.beifen.data;

import org.litepal.LitePalSupport;

/**
 * The signed-in user's one row in LitePal. available is the free cloud space in KB.
 */
public class UserInfo extends LitePalSupport {

    private long id;
    private long available;

    public long getID() {
        return id;
    }
    public long getAvailable() {
        return available;
    }
    public void setAvailable(long available) {
        this.available = available;
    }
}

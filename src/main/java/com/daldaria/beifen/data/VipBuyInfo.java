/*
 * Holds one VIP purchase record as twelve String properties, each with a plain getter and setter.
 * No value is parsed, checked or defaulted, so numbers such as prices, days and storage sizes stay
 * as text, and callers convert them themselves. A field that no setter has touched reads back as
 * null.
 */
package com.daldaria.beifen.data;

public class VipBuyInfo {

    /**
     * Every field starts null. The getters hand back the same String reference that was set,
     * unchanged, because Strings are immutable and nothing here converts them.
     */
    private String Amount;
    private String BuyStorage;
    private String Days;
    private String NowStorage;
    private String Storage;
    private String UserVipEnd;
    private String VipID;
    private String VipPrice;
    private String VipSale;
    private String VipSummary;
    private String VipTitle;
    private String VipVision;
    public String getAmount() {
        return Amount;
    }
    public String getBuyStorage() {
        return BuyStorage;
    }
    public String getDays() {
        return Days;
    }
    public String getNowStorage() {
        return NowStorage;
    }
    public String getStorage() {
        return Storage;
    }
    public String getUserVipEnd() {
        return UserVipEnd;
    }
    public String getVipID() {
        return VipID;
    }
    public String getVipPrice() {
        return VipPrice;
    }
    public String getVipSale() {
        return VipSale;
    }
    public String getVipSummary() {
        return VipSummary;
    }
    public String getVipTitle() {
        return VipTitle;
    }
    public String getVipVision() {
        return VipVision;
    }
    /**
     * Setters accept any text, including null or an empty string. A value meant as a number is not
     * checked for being numeric at this point.
     */
    public void setAmount(String Amount) {
        this.Amount = Amount;
    }
    public void setBuyStorage(String BuyStorage) {
        this.BuyStorage = BuyStorage;
    }
    public void setDays(String Days) {
        this.Days = Days;
    }
    public void setNowStorage(String NowStorage) {
        this.NowStorage = NowStorage;
    }
    public void setStorage(String Storage) {
        this.Storage = Storage;
    }
    public void setUserVipEnd(String UserVipEnd) {
        this.UserVipEnd = UserVipEnd;
    }
    public void setVipID(String VipID) {
        this.VipID = VipID;
    }
    public void setVipPrice(String VipPrice) {
        this.VipPrice = VipPrice;
    }
    public void setVipSale(String VipSale) {
        this.VipSale = VipSale;
    }
    public void setVipSummary(String VipSummary) {
        this.VipSummary = VipSummary;
    }
    public void setVipTitle(String VipTitle) {
        this.VipTitle = VipTitle;
    }
    public void setVipVision(String VipVision) {
        this.VipVision = VipVision;
    }
}

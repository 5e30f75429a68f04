package com.daldaria.beifen.data;

import org.litepal.LitePalSupport;

/**
 * One line of the calculator history, kept in LitePal: the typed process (e.g. "1+2"), its
 * result ("3") and a suffix shown after the result, which may be null.
 */
public class RecordInfo extends LitePalSupport {

    private long id;
    private String calcProcess;
    private String calcResult;
    private String calcResultSuffix;

    public String getCalcProcess() {
        return calcProcess;
    }
    public String getCalcResult() {
        return calcResult;
    }
    public String getCalcResultSuffix() {
        return calcResultSuffix;
    }
    public void setCalcProcess(String calcProcess) {
        this.calcProcess = calcProcess;
    }
    public void setCalcResult(String calcResult) {
        this.calcResult = calcResult;
    }
    public void setCalcResultSuffix(String calcResultSuffix) {
        this.calcResultSuffix = calcResultSuffix;
    }
}

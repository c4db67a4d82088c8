package com.esri.insights.sqlserver.utils;

import java.util.Locale;

/**
 * Describes how a parsed date/time pattern maps to a SQL Server value, as a value type (DATETIME2,
 * DATE or TIME), optional style codes and flags. Instances come from the constructors or the
 * static factories.
 */
public class DateFormatInfo {
    public static final int UNKNOWN_FORMAT_CODE=-1;
    /**
     * -1 equals UNKNOWN_FORMAT_CODE and stays the value unless the three-argument constructor or
     * createDateTimeFormatNominute sets the codes.
     */
    private int codeWithCentury = -1;
    private int codeWithoutCentury = -1;
    private String setdateformat;
    private boolean nominute;
    private boolean nohour;
    private boolean alldigits;
    private boolean truncfracseconds;
    private boolean yyMMMddformat;
    private boolean unknownformat;
    private DataType datatype;
    public static final String DATEFORMAT_YDM = "ydm";
    private enum DataType {
        DATETIME2, DATE, TIME
    };
    public DateFormatInfo(DataType datatype) {
        this.datatype = datatype;
    }

    public DateFormatInfo(DataType datatype, int formatCodeWithoutCentury, int formatCodeWithCentury) {
        this.datatype = datatype;
        this.codeWithoutCentury = formatCodeWithoutCentury;
        this.codeWithCentury = formatCodeWithCentury;
    }

    // Shortcut to generate some format that is entirely unknown or cannot be easily named up.
    public static DateFormatInfo createUnknownFormat(String pattern){
        DateFormatInfo d = null;
        // The pattern is upper-cased, so "hh" also counts as an hour. No "HH" gives DATE, "HH"
        // without "YY" gives TIME, and both give DATETIME2. For example "yyyy-MM-dd" is DATE,
        // "HH:mm" is TIME and "yyyy-MM-dd HH:mm" is DATETIME2. A single "H" is not matched, and a
        // null pattern throws NullPointerException.
        if (!pattern.toUpperCase(Locale.ENGLISH).contains("HH")) {
            d = new DateFormatInfo(DataType.DATE);
        } else if (!pattern.toUpperCase(Locale.ENGLISH).contains("YY")){
            d = new DateFormatInfo(DataType.TIME);
        }
        else{
            d = new DateFormatInfo(DataType.DATETIME2);
        }
        d.unknownformat = true;
        return d;
    }

    // Shortcut to generate some format that only uses digits.
    public static DateFormatInfo createDigitsFormat(){
        DateFormatInfo d= new DateFormatInfo(DataType.DATETIME2);
        d.alldigits=true;
        return d;
    }
    // Shortcut method to create datetime2 type without minuts.
    public static DateFormatInfo createDateTimeFormatNominute(int formatCodeWithoutCentury, int formatCodeWithCentury){
        DateFormatInfo d = new DateFormatInfo(DataType.DATETIME2);
        d.codeWithoutCentury=formatCodeWithoutCentury;
        d.codeWithCentury=formatCodeWithCentury;
        d.nominute=true;
        return d;
    }

    // Shortcut method to create time type.
    public static DateFormatInfo createTimeFormat(){
        return new DateFormatInfo(DataType.TIME);
    }

    // Shortcut method to create time type without hour.
    public static DateFormatInfo createTimeFormatNohour(){
        DateFormatInfo d = new DateFormatInfo(DataType.TIME);
        d.nohour=true;
        return d;
    }


    // Shortcut method to create the given type with setdateformat ydm.
    public static DateFormatInfo createYDMFormat(DataType datatype){
        DateFormatInfo d = new DateFormatInfo(datatype);
        d.setdateformat=DATEFORMAT_YDM;
        return d;
    }

    // Shortcut method to create datetime2 type with setdateformat ydm with fractional seconds truncated.
    public static DateFormatInfo createYDMFormatTrunc(){
        DateFormatInfo d = new DateFormatInfo(DataType.DATETIME2);
        d.setdateformat=DATEFORMAT_YDM;
        d.truncfracseconds=true;
        return d;
    }

    // Shortcut method to create datetime2 type with setdateformat ydm without minutes.
    public static DateFormatInfo createYDMFormatNominute(){
        DateFormatInfo d = new DateFormatInfo(DataType.DATETIME2);
        d.setdateformat=DATEFORMAT_YDM;
        d.nominute=true;
        return d;
    }

    // Shortcut method to create the given type with format yyMMMdd.
    public static DateFormatInfo createYMMMDFormat(DataType datatype){
        DateFormatInfo d = new DateFormatInfo(datatype);
        d.yyMMMddformat=true;
        return d;
    }

    // Shortcut method to create datetime2 type with format yyMMMdd whithout minutes.
    public static DateFormatInfo createYMMMDFormatNominute(){
        DateFormatInfo d = new DateFormatInfo(DataType.DATETIME2);
        d.yyMMMddformat=true;
        d.nominute=true;
        return d;
    }

    public int getFormatCode2DigitYear(){
        return codeWithoutCentury;
    }

    public int getFormatCode4DigitYear() {
        return codeWithCentury;
    }

    /**
     * A DATE type never has a minute, whatever the nominute flag says.
     */
    public boolean hasMinute() {
        if (DataType.DATE == datatype)
            return false;
        return !this.nominute;
    }

    /**
     * A DATE type never has an hour, whatever the nohour flag says.
     */
    public boolean hasHour() {
        if (DataType.DATE == datatype)
            return false;
        return !this.nohour;
    }

    public boolean isYDMFormat() {
        // An unset (null) setdateformat reads as not YDM.
        return this.setdateformat!=null && this.setdateformat.equals(DATEFORMAT_YDM);
    }

    public boolean isTime() {
        return DataType.TIME == datatype;
    }

    public boolean isDate() {
        return DataType.DATE == datatype;
    }

    public boolean isTimestamp() {
        return DataType.DATETIME2 == datatype;
    }

    public boolean isYMMMDFormat() {
        return this.yyMMMddformat;
    }

    public boolean isUnknownformat() {
        return this.unknownformat;
    }

    public boolean needTruncfracseconds() {
        return this.truncfracseconds;
    }

    public boolean isDigits() {
        return this.alldigits;
    }

    /**
     * DataType is private, so these getters supply its values for createYDMFormat and
     * createYMMMDFormat.
     */
    public static DataType getTimeType() {
        return DataType.TIME;
    }

    public static DataType getDateType() {
        return DataType.DATE;
    }
    public static DataType getDatetime2Type() { return DataType.DATETIME2; }
}

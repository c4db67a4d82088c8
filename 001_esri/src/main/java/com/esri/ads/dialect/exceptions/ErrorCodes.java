/*
 * Fixed numeric codes for database, query and generic failures, read through value(). An
 * ADSException constructor pairs one with a message as a log code.
 */
package com.esri.ads.dialect.exceptions;

public enum ErrorCodes {
    GENERIC_EXCEPTION_CODE(112003),
    DB_INVALID_CREDENTIALS(112004),
    DB_INVALID_HOST(112005),
    DB_INVALID_DATABASE_NAME(112006),
    DB_GENERIC_ERROR(112007),
    DB_INVALID_DB_RELEASE(112008),
    DB_GEODATABASE_DETECTED(112009),
    ADS_SQL_QUERY_TIMEOUT(112010);

    private int value;

    ErrorCodes(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

}

/*
 * Holds named integer error codes in three ranges: 101 to 113 for the first group, 200 to 208
 * under the database heading, and 300 on its own for an invalid argument.
 */
package com.quabetra.spider.server;

public class ErrorCodes {
    // bad api key
    public static final int ERROR_BAD_APP_KEY = 105;

    /**
     * The 100-range values are not declared in numeric order, since 105 comes before 101, so scan
     * the whole block before picking a new number.
     */
    public static final int ERROR_USER_NOTFOUND = 101;

    public static final int ERROR_DUPLICATE_USER = 102;
    public static final int ERROR_INTERNAL_SERVER_FAIL = 103;
    public static final int ERROR_MISSING_ARGS = 104;

    public static final int ERROR_PASSWORD_MISMATCH = 106;
    public static final int ERROR_DUPLICATE_EMAIL = 107;

    public static final int ERROR_LINK_VERIFY = 108;
    public static final int ERROR_CHANGE_USERID = 109;
    public static final int ERROR_VERIFY_ALREADY_USED = 110;
    public static final int ERROR_UPDATING_VERIFY_LINK = 111;
    public static final int ERROR_CREATING_DELETED_USERS_RECORD = 112;

    public static final int ERROR_LINK_VERIFY2 = 113;
    
    // database errors
    public static final int ERROR_DB_CONNECT = 200;
    public static final int ERROR_DB_CONNECT_DB = 201;
    public static final int ERROR_DB_INSERT = 202;
    public static final int ERROR_DB_GET = 203;
    public static final int ERROR_DB_NOT_FOUND = 204;
    public static final int ERROR_DB_UPDATE = 205;
    public static final int ERROR_DB_DUPLICATE = 206;
    public static final int ERROR_DB_COMMIT = 207;
    public static final int ERROR_DB_DELETE = 208;
    
    public static final int ERROR_INVALID_ARG = 300;
}

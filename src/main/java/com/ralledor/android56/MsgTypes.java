/*
 * Integer codes naming events, results and requests, so code that emits a value and code that
 * checks it agree on its meaning. No two constants share a number, and a new code must also avoid
 * every existing number, since code that compares values cannot tell duplicates apart.
 */
package com.ralledor.android56;

public class MsgTypes {
    /**
     * The 95xx block covers location lookups and text edits; the numbers are not declared in
     * order, e.g. success is 9505 and failure 9510.
     */
    public static final int FETCH_LOCATION_INFO_SUCCESS = 9505;
    public static final int FETCH_LOCATION_INFO_FAILED = 9510;
    public static final int EDIT_TEXT_VALUE_CHANGE = 9500;

    /**
     * Adding an image is 9520 and deleting one is 9515, again out of declaration order.
     */
    public static final int ADD_NEW_IMAGE_TO_LIST = 9520;
    public static final int DELETE_IMAGE_FROM_LIST = 9515;

    public static final int COMBO_SWITCH_PRINTER = 10010;

    public final static int FINISH_COMMIT = 100;
    public final static int LOGIN_SERVER_SUCCESS = 101;
    public final static int LOGIN_SUCCESS = 102;

    public final static int COMMIT_TRIP_DATA = 160;
    public final static int FINISH_ISSUE_TRIP = 161;
    public final static int FINISH_LOAD_ORDER_TPL = 162;
    public final static int FINISH_LOAD_LABEL_TPL = 163;
    public final static int SWITCH_TENANT_SUCCESS = 164;
    public final static int APPLY_LOAD_SUCCESS = 165;
    public final static int CANCEL_APPLY_LOAD_SUCCESS = 166;
    public final static int SWITCH_ORG_SUCCESS = 170;
    /**
     * Listed with the 16x success codes but numbered 409, inside the 4xx failure block below.
     */
    public final static int VALIDATE_ERROR = 409;

    public final static int FINISH_QUERY = 300;
    public final static int FINISH_SYNC = 301;
    /**
     * The HTTP failure code takes 404 from the 4xx block, while its success code is 302 alongside
     * the 30x finish codes.
     */
    public final static int HTTP_INVOKE_FAIL = 404;
    public final static int HTTP_INVOKE_SUCCESS = 302;

    public final static int NOT_LOGIN_SERVER = 400;
    public final static int NOT_NETWORK_ENABLE = 401;
    public final static int USER_OR_PASSWORD_ERROR = 402;
    public final static int NETWORK_ERROR = 403;
    public final static int CONNECT_FAILED = 405;
    public final static int COMMIT_FAILED = 406;
    public final static int COMMIT_SUCCESS = 407;
    public final static int COMMIT_SUCCESS_BUT_PRINTDATA_FAILED = 408;
    public final static int SWITCH_TENANT_FAILED = 410;
    public final static int UPDATE_VEHICLE_STATUS = 303;
    public final static int UPLOAD_IMAGE_FAIL = 411;
    public final static int SWITCH_ORG_FAILED = 420;

    public final static int COMBO_SELECTED_ORDER_PRINTER = 500;
    public final static int COMBO_SELECTED_LABEL_PRINTER = 501;
    public final static int COMBO_SELECTED_DEST_STATION = 502;
    public final static int COMBO_SELECTED_ORDER_INPUT_TEMP = 503;
    public final static int COMBO_SELECTED_ORDER_PRINT_TEMP = 504;
    public final static int COMBO_SELECTED_TAG_PRINT_TEMP = 505;
    public final static int COMBO_SWITCH_TENANT = 506;
    public final static int COMBO_SWITCH_APP = 507;
    /**
     * Breaks the 50x run with 606, close to the 60x codes at the end.
     */
    public final static int COMBO_SELECTED_ORDER_AND_LABEL_PRINTER = 606;

    /**
     * These request codes continue the 50x numbering right after the combo codes, so they must
     * stay distinct from 500 to 507.
     */
    public final static int REQUEST_CODE_PICK_IMAGE = 508;
    public final static int REQUEST_CODE_FROM_PHOTOGRAPH = 509;

    public final static int NO_DRIVER_STATUS = 601;
    public final static int CHECK_UPDATE = 600;
}

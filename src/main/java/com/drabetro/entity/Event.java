/*
 * Ride event as received from the server and as stored in the local events table. Public fields
 * carry the data. SQL_CREATE builds the table from EventColumns, and get maps a column name to its
 * field through ColumnsMap, whose keys 0 to 23 follow the same order as ColumnNames and the CREATE
 * statement. CONTENT_URI and the two MIME types describe the table to a content resolver. Because
 * it is Serializable, an Event can travel in an Intent or in saved state.
 */
package com.drabetro.entity;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.SparseArray;

import com.drabetro.misc.DBUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Event extends BaseEntity implements Serializable {

    /**
     * Path segment appended to DBUtils.BASE_CONTENT_URI to form CONTENT_URI.
     */
    public static final String PATH = "events";
    public static final String TABLE_NAME = "events";

    public static final Uri CONTENT_URI = DBUtils.BASE_CONTENT_URI
            .buildUpon().appendPath(PATH).build();
    /**
     * Maps positions 0 to 23 to column names. It is filled in the static block and read only by
     * get.
     */
    private static final SparseArray<String> ColumnsMap = new SparseArray<String>();
    /**
     * Type for a set of event rows; CONTENT_ITEM_TYPE is the one for a single row.
     */
    public static final String CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.drabetro.event";
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.gotogother.event";
    /**
     * Stored in the _ID INTEGER PRIMARY KEY column; get has no case that returns it.
     */
    public long id = 0;
    public String name = "";
    public String description = "";
    public String userid = "";
    public String access_token = "";
    public String user_type = "";
    public String event_type = "";
    public String to_location_name = "";
    public String from_location_name = "";
    public String seats = "";
    public String price = "";
    /**
     * Has no initializer, so it stays null unless set, and it has no table column.
     */
    public VehiclesDetails vehicle_details;
    /**
     * Stored in the columns tolatitude and tolongitude; the from pair maps the same way.
     */
    public String toLatitude = "";
    public String toLongitude = "";
    public String fromLatitude = "";
    public String fromLongitude = "";
    /**
     * Stored under the column named date, not date_time.
     */
    public String date_time = "";
    public String created_date = "";
    public String route = "";
    public ArrayList<String> requested_users = new ArrayList<String>();
    /**
     * Has no table column and is not reachable through get.
     */
    public ArrayList<TravellerDetails> requested_user_details = new ArrayList<TravellerDetails>();
    public String seat_price = "";
    public String status = "";
    public String travel_mode = "";
    public ArrayList<String> travellers_list = new ArrayList<String>();
    public ArrayList<TravellerDetails> travellers_details = new ArrayList<TravellerDetails>();
    /**
     * Columns follow the order of ColumnNames. The list and detail fields are declared TEXT as
     * well.
     */
    final public static String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " ("
            + EventColumns._ID + " INTEGER PRIMARY KEY"
            + "," + EventColumns.NAME + " TEXT"
            + "," + EventColumns.DESCRIPTION + " TEXT"
            + "," + EventColumns.USERID + " TEXT"
            + "," + EventColumns.ACCESS_TOKEN + " TEXT"
            + "," + EventColumns.STATUS + " TEXT"
            + "," + EventColumns.USER_TYPE + " TEXT"
            + "," + EventColumns.EVENT_TYPE + " TEXT"
            + "," + EventColumns.TRAVEL_MODE + " TEXT"
            + "," + EventColumns.TRAVELLERS_LIST + " TEXT"
            + "," + EventColumns.REQUESTED_USERS + " TEXT"
            + "," + EventColumns.ROUTE + " TEXT"
            + "," + EventColumns.SEATS + " TEXT"
            + "," + EventColumns.PRICE + " TEXT"
            + "," + EventColumns.SEAT_PRICE + " TEXT"
            + "," + EventColumns.TO_LOCATION_NAME + " TEXT"
            + "," + EventColumns.TOLATITUDE + " TEXT"
            + "," + EventColumns.TOLONGITUDE + " TEXT"
            + "," + EventColumns.FROM_LOCATION_NAME + " TEXT"
            + "," + EventColumns.FROMLATITUDE + " TEXT"
            + "," + EventColumns.FROMLONGITUDE + " TEXT"
            + "," + EventColumns.DATE + " TEXT"
            + "," + EventColumns.CREATED_DATE + " TEXT"
            + "," + EventColumns.TRAVELLERS_DETAILS + " TEXT"
            + ")";
    /**
     * SQL statement to delete the table in the database
     */
    final public static String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Finds the position of key in ColumnsMap and returns the matching field. For example,
     * get("seats") finds "seats" at position 12, and case 12 returns seats. An unknown key gives
     * -1 and _ID gives 0; neither has a case, so both return null. Cases 9, 10 and 23 return the
     * ArrayList fields themselves, not text.
     */
    @Override
    protected Object get(String key) {
        Object ret = null;
        switch (ColumnsMap.indexOfValue(key)) {
            case 1:
                ret = this.name;
                break;
            case 2:
                ret = this.description;
                break;
            case 3:
                ret = this.userid;
                break;
            case 4:
                ret = this.access_token;
                break;
            case 5:
                ret = this.status;
                break;
            case 6:
                ret = this.user_type;
                break;
            case 7:
                ret = this.event_type;
                break;
            case 8:
                ret = this.travel_mode;
                break;
            case 9:
                ret = this.travellers_list;
                break;
            case 10:
                ret = this.requested_users;
                break;
            case 11:
                ret = this.route;
                break;
            case 12:
                ret = this.seats;
                break;
            case 13:
                ret = this.price;
                break;
            case 14:
                ret = this.seat_price;
                break;
            case 15:
                ret = this.to_location_name;
                break;
            case 16:
                ret = this.toLatitude;
                break;
            case 17:
                ret = this.toLongitude;
                break;
            case 18:
                ret = this.from_location_name;
                break;
            case 19:
                ret = this.fromLatitude;
                break;
            case 20:
                ret = this.fromLongitude;
                break;
            case 21:
                ret = this.date_time;
                break;
            case 22:
                ret = this.created_date;
                break;
            case 23:
                ret = this.travellers_details;
                break;
        }
        return ret;
    }

    /**
     * Column names for the events table, with _ID inherited from BaseColumns.
     */
    public static final class EventColumns implements BaseColumns {

        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String USERID = "userid";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String STATUS = "status";
        public static final String USER_TYPE = "user_type";
        public static final String EVENT_TYPE = "event_type";
        public static final String TRAVEL_MODE = "travel_mode";
        public static final String TRAVELLERS_LIST = "travellers_list";
        public static final String ROUTE = "route";
        public static final String REQUESTED_USERS = "requested_users";
        public static final String SEATS = "seats";
        public static final String PRICE = "price";
        public static final String SEAT_PRICE = "seat_price";
        public static final String TO_LOCATION_NAME = "to_location_name";
        public static final String TOLATITUDE = "tolatitude";
        public static final String TOLONGITUDE = "tolongitude";
        public static final String FROM_LOCATION_NAME = "from_location_name";
        public static final String FROMLATITUDE = "fromlatitude";
        public static final String FROMLONGITUDE = "fromlongitude";
        public static final String DATE = "date";
        public static final String CREATED_DATE = "created_date";
        public static final String TRAVELLERS_DETAILS = "travellers_details";

        /**
         * Order must match SQL_CREATE and the ColumnsMap keys, since position i in each stands for
         * the same column.
         */
        public static final String[] ColumnNames = new String[]{
                _ID,
                NAME,
                DESCRIPTION,
                USERID,
                ACCESS_TOKEN,
                STATUS,
                USER_TYPE,
                EVENT_TYPE,
                TRAVEL_MODE,
                TRAVELLERS_LIST,
                REQUESTED_USERS,
                ROUTE,
                SEATS,
                PRICE,
                SEAT_PRICE,
                TO_LOCATION_NAME,
                TOLATITUDE,
                TOLONGITUDE,
                FROM_LOCATION_NAME,
                FROMLATITUDE,
                FROMLONGITUDE,
                DATE,
                CREATED_DATE,
                TRAVELLERS_DETAILS
        };


    }

    // get() switches on the index of the value, so every key from 0 on must be present
    static {
        // Keys are appended in ascending order from 0, so each key equals its index; with "date"
        // at key 21, indexOfValue gives 21.
        ColumnsMap.append(0, EventColumns._ID);
        ColumnsMap.append(1, EventColumns.NAME);
        ColumnsMap.append(2, EventColumns.DESCRIPTION);
        ColumnsMap.append(3, EventColumns.USERID);
        ColumnsMap.append(4, EventColumns.ACCESS_TOKEN);
        ColumnsMap.append(5, EventColumns.STATUS);
        ColumnsMap.append(6, EventColumns.USER_TYPE);
        ColumnsMap.append(7, EventColumns.EVENT_TYPE);
        ColumnsMap.append(8, EventColumns.TRAVEL_MODE);
        ColumnsMap.append(9, EventColumns.TRAVELLERS_LIST);
        ColumnsMap.append(10, EventColumns.REQUESTED_USERS);
        ColumnsMap.append(11, EventColumns.ROUTE);
        ColumnsMap.append(12, EventColumns.SEATS);
        ColumnsMap.append(13, EventColumns.PRICE);
        ColumnsMap.append(14, EventColumns.SEAT_PRICE);
        ColumnsMap.append(15, EventColumns.TO_LOCATION_NAME);
        ColumnsMap.append(16, EventColumns.TOLATITUDE);
        ColumnsMap.append(17, EventColumns.TOLONGITUDE);
        ColumnsMap.append(18, EventColumns.FROM_LOCATION_NAME);
        ColumnsMap.append(19, EventColumns.FROMLATITUDE);
        ColumnsMap.append(20, EventColumns.FROMLONGITUDE);
        ColumnsMap.append(21, EventColumns.DATE);
        ColumnsMap.append(22, EventColumns.CREATED_DATE);
        ColumnsMap.append(23, EventColumns.TRAVELLERS_DETAILS);
    }
}

/*
 * Reads sync log entries from the local U_LOG table into plain objects, newest first, ordered by
 * PK_SEQ descending. getList points the shared database helper at the given MainInfo, runs one
 * query, copies each row, and closes the helper before returning.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

public class NhatKyDongBo extends Model {
    private static final long serialVersionUID = 1L;

    public String pk_seq = "";
    public String table_name = "";
    public String id = "";
    public String title = "";
    public String message = "";
    public String ngaygio = "";
    public boolean success = false;

    @Override
    public String toString() {
        return "NhatKyDongBo{" +
                "pk_seq:" + pk_seq + ", " +
                "table_name:" + table_name + ", " +
                "id:" + id + ", " +
                "title:" + title + ", " +
                "message:" + message + ", " +
                "ngaygio:" + ngaygio + ", " +
                "success:" + success + ", " +
                "}";
    }

    public static List<NhatKyDongBo> getList(Context context, MainInfo info){
        List<NhatKyDongBo> list = new ArrayList<>();

        String query = " SELECT PK_SEQ, TABLENAME, ID, RESULT, TITLE, MESSAGE, NGAYGIO "+
                " FROM U_LOG "+
                " ORDER BY PK_SEQ DESC ";

        Log.d("NhatKyDongBo", "query = " + query);
        // info is assigned through the class, so this setting is shared by every ODBH instance,
        // not only the one created on the next line.
        ODBH.info = info;
        ODBH dbh = new ODBH(context);
        Cursor c = dbh.getAllDataFromQuery(query);

        // A null cursor or a query with no rows skips the loop and returns an empty list.
        if(c != null && c.moveToFirst()){
            do{
                NhatKyDongBo model = new NhatKyDongBo();
                model.pk_seq = c.getString(0);
                model.table_name = c.getString(1);
                model.id = c.getString(2);
                // Only a RESULT value of exactly "1" counts as success; any other text sets
                // success to false.
                model.success = c.getString(3).equals("1");
                model.title = c.getString(4);
                model.message = c.getString(5);
                model.ngaygio = c.getString(6);
                Log.d("NhatKyDongBo.getList", model.toString());
                list.add(model);
            }while (c.moveToNext());
        }

        dbh.DBClose();
        return list;
    }
}

/*
 * Holds one customer record together with the helpers that load, create and edit customers, either
 * by SOAP calls to the server at info.url or by SQL on the local ODBH database. Each SOAP helper
 * except the last builds a ksoap2 SOAP 1.1 envelope with dotNet set and posts it with NAMESPACE
 * plus the method name as the SOAPAction. Replies come back either as a table of rows copied field
 * by field into new KhachHang objects, or as one string passed back to the caller. Each offline
 * twin first assigns info to the static ODBH.info before opening ODBH, so that shared static
 * changes on every call. Most offline queries filter by the login in info.TenDangNhap, quote every
 * value with sqlText and mark written rows with EDITED flags. Several list loaders put a
 * placeholder entry with an empty id at index 0, ahead of the real rows.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import geso.activity.MainActivity;
import geso.db.ODBH;
import geso.info.MainInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class KhachHang implements Serializable {
    /**
     * Fixed version id, so serialized KhachHang objects stay readable while the field layout does
     * not change.
     */
    private static final long serialVersionUID = 1L;
    /**
     * SOAP namespace for every request object; it is also prefixed to the method name to form the
     * SOAPAction passed to HttpTransportSE.call.
     */
    static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Customer id. Online it comes from KHID, or from khId in the TB lists; offline it comes from
     * PK_SEQ or KHACHHANG_FK. checkToaDo sends this value.
     */
    private String khId;
    private String tenKh = "";
    /**
     * Separate from tenKh: only getKhList fills it, from the TEN column, and only when that value
     * is not blank; otherwise it stays an empty string.
     */
    public String ten = "";
    private String diaChi = "";
    private String sodienthoai = "";
    private String trangthai;
    /**
     * True only when the DACHUPANH value read from the server or from the local row is exactly
     * "1".
     */
    public boolean daChupAnh = false;
    private String type;
    /**
     * Raw DAVT string set by getKhList next to the boolean daViengTham; it stays "0" for rows
     * loaded any other way.
     */
    public String davt = "0";
    /**
     * Coordinates parsed from LAT and LON. They stay 0 when the server value is missing in
     * getAllKhList, and for rows from the local database, whose queries do not select them.
     */
    public double lat = 0;
    public double lon = 0;
    public double distance = -1;
    public boolean daViengTham = false;

    /**
     * Starts every text field as an empty string and type as "0"; the list loaders create rows
     * with this and then overwrite fields one by one.
     */
    public KhachHang() {
        this.khId = "";
        this.ten = "";
        this.tenKh = "";
        this.diaChi = "";
        this.sodienthoai = "";
        this.trangthai = "";
        type = "0";
    }

    /**
     * Used for the placeholder entry at the head of the lists (empty id, label in tenKh, empty
     * address); trangthai is left null here.
     */
    public KhachHang(String khId, String tenkh, String diachi) {
        this.khId = khId;
        this.tenKh = tenkh;
        this.diaChi = diachi;
        this.sodienthoai = "";
        this.type = "0";
    }

    /**
     * Unlike the other two constructors, this one leaves type null.
     */
    public KhachHang(String khId, String tenkh, String diachi, String trangthai) {
        this.khId = khId;
        this.tenKh = tenkh;
        this.diaChi = diachi;
        this.sodienthoai = "";
        this.trangthai = trangthai;
    }

    public String getMaKh() {
        return khId;
    }

    public void setMaKh(String khId) {
        this.khId = khId;
    }

    public String getTenKh() {
        return tenKh;
    }

    public void setTenKh(String tenKh) {
        this.tenKh = tenKh;
    }

    public String getDiachi() {
        return diaChi;
    }

    public void setDiachi(String diachi) {
        this.diaChi = diachi;
    }

    public String getSodienthoai() {
        return sodienthoai;
    }

    public void setSodienthoai(String sdt) {
        this.sodienthoai = sdt;
    }

    public String getTrangThai() {
        return trangthai;
    }

    public void setTrangThai(String tt) {
        this.trangthai = tt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Fills khachhang (cleared, or created when null) with a placeholder, then one entry per row
     * that getKhachHangList returns for rep info.ddkdId and route tbhId. When the caller passes a
     * non-null list, the same list object is returned.
     */
    public static List<KhachHang> getKhList(MainInfo info, String tbhId, List<KhachHang> khachhang) {

        String METHOD = "getKhachHangList";
        if (khachhang != null)
            khachhang.clear();
        else
            khachhang = new ArrayList<KhachHang>();

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The mapping registers this class under the method name, but the rows below are still
        // read by hand from SoapObject properties.
        sse.addMapping(NAMESPACE, METHOD, KhachHang.class);
        // dotNet makes ksoap2 encode the request the way .NET web services expect.
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        // debug keeps the raw request and response text on the transport object for inspection.
        androidHttpTransport.debug = true;

        // The placeholder is added before the call, so a failed request still returns a one-item
        // list.
        khachhang.add(new KhachHang("", "Chọn khách hàng", ""));

        try {
            SoapObject client = new SoapObject(NAMESPACE, METHOD);
            Log.d("KhachHang", "getKhList: tbhId = " + tbhId);
            Log.d("KhachHang", "getKhList: ddkdId = " + info.ddkdId);
            client.addProperty("ddkdId", info.ddkdId);
            client.addProperty("tbhId", tbhId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            // Blocks until the server answers. On Android's main thread it throws instead, and the
            // catch below only logs that.
            androidHttpTransport.call(NAMESPACE + METHOD, sse);

            // The rows sit at property 1 of the reply and then its property 0. A reply of another
            // shape throws a cast or index exception, which is caught below, leaving just the
            // placeholder.
            SoapObject response = (SoapObject) sse.getResponse();
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();
            Log.d("KhachHang.getKhList", "result count = " + count);
            KhachHang kh;
            // Each row is a SoapObject read by column name. getProperty throws when a named column
            // is missing, which ends the loop and keeps the rows already added.
            for (int i = 0; i < count; i++) {
                kh = new KhachHang();
                SoapObject soapobj = (SoapObject) table.getProperty(i);

                // TEN, DIACHI and SODIENTHOAI are copied only when non-blank, so blank values keep
                // the empty string.
                if (soapobj.getProperty("TEN").toString().trim().length() > 0)
                    kh.ten = soapobj.getProperty("TEN").toString();
                kh.khId = soapobj.getProperty("KHID").toString();
                kh.tenKh = soapobj.getProperty("KHTEN").toString();
                if (soapobj.getProperty("DIACHI").toString().trim().length() > 0)
                    kh.diaChi = soapobj.getProperty("DIACHI").toString();
                kh.sodienthoai = "";
                if (soapobj.getProperty("SODIENTHOAI").toString().trim().length() > 0)
                    kh.sodienthoai = soapobj.getProperty("SODIENTHOAI").toString();
                kh.daChupAnh = (soapobj.getProperty("DACHUPANH").toString() != null && soapobj.getProperty("DACHUPANH").toString().equals("1"));

                // A LAT or LON that is not a number throws NumberFormatException, which jumps to
                // the outer catch and drops this row and every later one.
                kh.lat = Double.parseDouble(soapobj.getProperty("LAT").toString());
                kh.lon = Double.parseDouble(soapobj.getProperty("LON").toString());

                // The inner try covers only this flag. The next line reads DAVT again outside it,
                // so a missing DAVT still ends the loop there.
                try {
                    kh.daViengTham = (soapobj.getProperty("DAVT").toString().equals("1"));
                } catch (Exception ex) {
                }

                kh.davt = soapobj.getProperty("DAVT").toString();

                khachhang.add(kh);
                Log.d("KhachHang.getKhList", "kh: " + kh.toString());
            }

        } catch (Exception ex) {
            Log.d("KhachHang.getKhList", "Error Message = " + ex.getMessage());
        }
        // Returns whatever was gathered; errors are logged, never rethrown.
        return khachhang;
    }

    /**
     * Offline counterpart of getKhList. After the same placeholder, it loads the customers of the
     * current login that are linked to route tbhId through a KHACHHANG_TUYENBANHANG row with
     * DELETED = 0.
     */
    public static List<KhachHang> getKhList_Offline(Context context, MainInfo info, String tbhId, List<KhachHang> khList) {
        if (khList != null)
            khList.clear();
        else
            khList = new ArrayList<KhachHang>();

        khList.add(new KhachHang("", "Chọn khách hàng", ""));

        ODBH.info = info;
        ODBH dbh = new ODBH(context);

        // Columns are read by position below: 0 id, 1 name, 2 address, 3 phone, 4 DACHUPANH, 5
        // TRANGTHAI. Reordering this SELECT means changing the getString indexes.
        String query = " SELECT PK_SEQ, TEN, DIACHI, DIENTHOAI, DACHUPANH, TRANGTHAI FROM KHACHHANG WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " AND " +
                " PK_SEQ IN ( SELECT KHACHHANG_FK from KHACHHANG_TUYENBANHANG WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " AND TBH_FK = " + sqlText(tbhId) + " AND DELETED = 0 ) ";
        Log.d("KhachHang.getAll_Offline", "query = " + query);
        Cursor cur = dbh.getAllDataFromQuery(query);

        // A null cursor or an empty result returns only the placeholder.
        if (cur != null && cur.moveToFirst()) {
            do
            {
                KhachHang kh = new KhachHang();
                kh.khId = cur.getString(0);
                kh.tenKh = cur.getString(1);
                kh.diaChi = cur.getString(2);
                kh.sodienthoai = cur.getString(3);
                kh.daChupAnh = ((cur.getString(4) != null && cur.getString(4).equals("1")));
                kh.trangthai = cur.getString(5);

                khList.add(kh);
            } while (cur.moveToNext());
        }

        dbh.DBClose();
        return khList;
    }

    /**
     * Calls getKhachHangListAll with the same parameters as getKhList and always builds a new list
     * that starts with the placeholder. Unlike getKhList, it reads TRANGTHAI and skips TEN, LAT,
     * LON and DAVT, and it swallows every failure without logging.
     */
    public static List<KhachHang> getKhListAll(MainInfo info, String tbhId) {
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", KhachHang.class);
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        List<KhachHang> khachhang = new ArrayList<KhachHang>();
        KhachHang kh;
        khachhang.add(new KhachHang("", "Chọn khách hàng", ""));

        try {
            SoapObject client = new SoapObject(NAMESPACE, "getKhachHangListAll");
            client.addProperty("ddkdId", info.ddkdId);
            client.addProperty("tbhId", tbhId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + "getKhachHangListAll", sse);

            SoapObject response = (SoapObject) sse.getResponse();
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();
            for (int i = 0; i < count; i++) {
                kh = new KhachHang();
                SoapObject soapobj = (SoapObject) table.getProperty(i);
                kh.khId = soapobj.getProperty("KHID").toString();
                kh.tenKh = soapobj.getProperty("KHTEN").toString();
                // DIACHI is copied as is, so an empty server value keeps the text ksoap2 gives
                // empty elements, which getAllKhList maps to an empty string.
                kh.diaChi = soapobj.getProperty("DIACHI").toString();
                kh.trangthai = soapobj.getProperty("TRANGTHAI").toString();
                kh.daChupAnh = (soapobj.getProperty("DACHUPANH").toString() != null && soapobj.getProperty("DACHUPANH").toString().equals("1"));
                kh.sodienthoai = "";
                if (soapobj.getProperty("SODIENTHOAI").toString().trim().length() > 0)
                    kh.sodienthoai = soapobj.getProperty("SODIENTHOAI").toString();
                khachhang.add(kh);
            }
        } catch (Exception ex) {

        }

        return khachhang;
    }

    /**
     * Offline counterpart of getKhListAll. It uses the same route join as getKhList_Offline but
     * has no DELETED filter, so links marked deleted still list their customers.
     */
    public static List<KhachHang> getKhListAll_Offline(Context context, MainInfo info, String tbhId) {
        List<KhachHang> khList = new ArrayList<KhachHang>();
        KhachHang kh;
        khList.add(new KhachHang("", "Chọn khách hàng", ""));

        ODBH.info = info;
        ODBH dbh = new ODBH(context);

        // Here TRANGTHAI is column 4 and DACHUPANH column 5, the reverse of the order in
        // getKhList_Offline.
        String query = "SELECT PK_SEQ, TEN, DIACHI, DIENTHOAI, TRANGTHAI, DACHUPANH FROM KHACHHANG WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " " +
                "AND PK_SEQ IN ( SELECT KHACHHANG_FK FROM KHACHHANG_TUYENBANHANG WHERE TBH_FK = " + sqlText(tbhId) + " AND DANGNHAP = " + sqlText(info.TenDangNhap) + ") ";
        Cursor cur = dbh.getAllDataFromQuery(query);
        if (cur != null && cur.moveToFirst()) {
            do {
                kh = new KhachHang();
                kh.khId = cur.getString(0);
                kh.tenKh = cur.getString(1);
                kh.diaChi = cur.getString(2);
                kh.sodienthoai = cur.getString(3);
                kh.trangthai = cur.getString(4);
                kh.daChupAnh = cur.getString(5).equals("1");

                khList.add(kh);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();
        dbh.DBClose();
        return khList;
    }

    /**
     * Sends a route change for khId to UpdateTuyenBanHang and returns the server's reply string,
     * or "Exception: " plus the message when the call or the cast fails. The rep id sent is taken
     * from info.ddkdId.
     */
    public String CapNhatTuyen(MainInfo info, String khId, String ddkdId, String tbhIdNew, String tanso, String xoa) {
        String response;
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", getClass());
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            SoapObject request = new SoapObject(NAMESPACE, "UpdateTuyenBanHang");
            request.addProperty("khId", khId);
            request.addProperty("ddkdId", info.ddkdId);
            request.addProperty("tbhIdNew", tbhIdNew);
            request.addProperty("tanso", tanso);
            request.addProperty("xoa", xoa);

            sse.setOutputSoapObject(request);
            sse.bodyOut = request;
            androidHttpTransport.call(NAMESPACE + "UpdateTuyenBanHang", sse);

            // The reply must be a single primitive; a structured reply fails this cast and is
            // reported through the exception text.
            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            response = soap.toString();
        } catch (Exception ex) {
            response = "Exception: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Applies a route change locally in one transaction and returns "1" on success, or a message
     * containing the SQL that failed. The steps run in a fixed order: flag the customer row,
     * optionally soft-delete all its route links, then replace its link to tbhIdNew.
     */
    public String CapNhatTuyen_Offline(Context context, MainInfo info, String khId, String ddkdId, String tbhIdNew, String tanso, String xoa) {
        String result;
        ODBH.info = info;
        ODBH dbh = new ODBH(context);
        // The finally block ends the transaction on every path, but commit is called only after
        // the final insert succeeds, so each early return ends it without committing.
        dbh.beginTransaction();
        try
        {
            // EDITED and EDIT_TUYEN flag the customer row as changed locally.
            String query = "Update KHACHHANG SET EDITED = '1', EDIT_TUYEN = 1 WHERE PK_SEQ = " + sqlText(khId);
            Log.d("KhachHang.CapNhatTuyen_Offline", "query = "+query);
            if(!dbh.UpdateData(query)) {
                Log.d("KhachHang.CapNhatTuyen_Offline", "Không thể cập nhật khách hàng: " + query);
                result = "Không thể cập nhật thông tin khách hàng: " + query;
                return result;
            }

            // Only a xoa that equals "1" after trimming, such as " 1 ", takes this branch; null or
            // "0" keeps the existing links. The links are flagged DELETED and EDITED rather than
            // removed.
            if (xoa != null && xoa.trim().equals("1")) {
                query = "UPDATE KHACHHANG_TUYENBANHANG SET DELETED = 1, EDITED = 1 WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " AND KHACHHANG_FK = " + sqlText(khId);
                Log.d("KhachHang.CapNhatTuyen_Offline", "query = " + query);
                if (!dbh.UpdateData(query)) {
                    Log.d("KhachHang.CapNhatTuyen_Offline", "Không thể cập nhật khách hàng: " + query);
                    result = "Không thể cập nhật thông tin khách hàng: " + query;
                    return result;
                }
            }

            // Deleting any existing link to the new route before inserting keeps one row per
            // customer and route, so calling twice with the same tbhIdNew leaves one link, not
            // two. When xoa is "1", the row just soft-deleted for this route is removed here
            // outright.
            query = "DELETE FROM KHACHHANG_TUYENBANHANG WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " AND KHACHHANG_FK = " + sqlText(khId) + " AND TBH_FK = " + sqlText(tbhIdNew);
            Log.d("KhachHang.CapNhatTuyen_Offline", "query = " + query);
            if(!dbh.UpdateData(query))
            {
                Log.d("KhachHang.CapNhatTuyen_Offline", "Không thể cập nhật khách hàng: " + query);
                result = "Không thể cập nhật thông tin khách hàng: " + query;
                return result;
            }

            // SERVERKHID is left empty and UKHID repeats the local customer id.
            query = " INSERT INTO KHACHHANG_TUYENBANHANG ( DANGNHAP, KHACHHANG_FK, TBH_FK, TANSO, SERVERKHID, UKHID, EDITED ) " +
                    " SELECT " + sqlText(info.TenDangNhap) + ", " + sqlText(khId) + ", " + sqlText(tbhIdNew) + ", " + sqlText(tanso) + ", '', " + sqlText(khId) + ", 1 ";
            Log.d("KhachHang.CapNhatTuyen_Offline", "query = " + query);
            if(!dbh.UpdateData(query))
            {
                Log.d("Loi khi cap nhat khach hang", "Không thể cập nhật khách hàng: " + query);
                result = "Không thể cập nhật thông tin khách hàng: " + query;
                return result;
            }
            else
            {
                dbh.commit();
                result = "1";
                Log.d("KhachHang.CapNhatTuyen_Offline", "Cập nhật tuyến thành công!");
            }
        }
        catch (Exception ex)
        {
            // An exception thrown before commit ends up here, and the result carries the exception
            // text.
            result = "Xảy ra lỗi trong quá trình cập nhật tuyến (" + ex.getMessage() + ")";
        }
        finally {
            dbh.endTransaction();
            dbh.DBClose();
        }

        return result;
    }

    /**
     * Sends the edited name, address, phone and status to updateKhachHang and returns the server's
     * reply string, or "Exception: " plus the message on failure.
     */
    public static String updateKhachHang(MainInfo info, String khId, String khTen, String khDiaChi, String khDienThoai, String khTrangThai)
    {
        String response;
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", KhachHang.class);
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            SoapObject request = new SoapObject(NAMESPACE, "updateKhachHang");
            request.addProperty("khId", khId);
            request.addProperty("ten", khTen);
            request.addProperty("diachi", khDiaChi);
            request.addProperty("dienthoai", khDienThoai);
            request.addProperty("trangthai", khTrangThai);

            sse.setOutputSoapObject(request);
            sse.bodyOut = request;
            androidHttpTransport.call(NAMESPACE + "updateKhachHang", sse);

            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            response = soap.toString();
        }
        catch (Exception ex) {
            response = "Exception: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Local version of updateKhachHang: a single UPDATE on KHACHHANG with no transaction that sets
     * EDITED and EDIT_TT. Returns "1" when UpdateData reports success, otherwise a message
     * containing the query.
     */
    public static String updateKhachHang_Offline(Context context, MainInfo info, String khId, String khTen, String khDiaChi, String khDienThoai, String khTrangThai) {
        String result;
        ODBH.info = info;
        ODBH odbh = new ODBH(context);

        String query = "UPDATE KHACHHANG SET TEN = " + sqlText(khTen) + ", DIACHI = " + sqlText(khDiaChi) + ", DIENTHOAI = " + sqlText(khDienThoai) + ", TRANGTHAI = " + sqlText(khTrangThai) + ", EDITED = 1, EDIT_TT = 1 WHERE PK_SEQ = " + sqlText(khId);
        boolean flag = odbh.UpdateData(query);

        if(!flag) {
            Log.d("KhachHang.updateKhachHang_Offline", "Không thể cập nhật khách hàng: " + query);
            result = "Không thể cập nhật khách hàng: " + query;
        }
        else{
            result = "1";
            Log.d("Cap nhat khach hang", "Thanh cong");
        }
        odbh.DBClose();
        return result;
    }

    /**
     * Creates a customer on the server through TaoMoiKhachHang and adds the distributor id from
     * info.nppId to the given fields. hoatdong is sent as trangthai and lchPk as lchId. Returns
     * the server's reply as is, or "Exception: " plus the message.
     */
    public String TaoMoi(MainInfo info, String ten, String dienthoai, String diachi, String ddkdId, String tbhId, String tanso, String hoatdong, String lchPk, String nvgnId) {
        String response;
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", getClass());
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            SoapObject client = new SoapObject(NAMESPACE, "TaoMoiKhachHang");
            client.addProperty("ten", ten);
            client.addProperty("dienthoai", dienthoai);
            client.addProperty("diachi", diachi);
            client.addProperty("nppId", info.nppId);
            client.addProperty("ddkdId", ddkdId);
            client.addProperty("tbhId", tbhId);
            client.addProperty("tanso", tanso);
            client.addProperty("trangthai", hoatdong);
            client.addProperty("lchId", lchPk);
            client.addProperty("nvgnId", nvgnId);
            Log.d("KhachHang", "TaoMoi: ten = " + ten);
            Log.d("KhachHang", "TaoMoi: dienthoai = " + dienthoai);
            Log.d("KhachHang", "TaoMoi: diachi = " + diachi);
            Log.d("KhachHang", "TaoMoi: nppId = " + info.nppId);
            Log.d("KhachHang", "TaoMoi: ddkdId = " + ddkdId);
            Log.d("KhachHang", "TaoMoi: tbhId = " + tbhId);
            Log.d("KhachHang", "TaoMoi: tanso = " + tanso);
            Log.d("KhachHang", "TaoMoi: trangthai = " + hoatdong);
            Log.d("KhachHang", "TaoMoi: lchId = " + lchPk);
            Log.d("KhachHang", "TaoMoi: nvgnId = " + nvgnId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + "TaoMoiKhachHang", sse);

            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            response = soap.toString();
        }
        catch (Exception ex) {
            response = "Exception: " + ex.getMessage();
        }
        return response;
    }

    /**
     * Creates a customer locally under a newly derived id and links it to route tbhId, with both
     * inserts in one transaction. Returns "1" on success, or a message containing the SQL that
     * failed or the exception text.
     */
    public String TaoMoi_Offline(Context context, MainInfo info, String ten,
                                 String dienthoai, String diachi, String ddkdId,
                                 String tbhId, String tanso, String hoatdong) {
        String result;
        ODBH.info = info;
        ODBH dbh = new ODBH(context);
        dbh.beginTransaction();

        try
        {
            // Base id, kept when the table yields no parsable maximum.
            long pk_seq = 10000000;
            // MAX(UID) yields one row. On an empty table its value is null, so Long.parseLong
            // throws and pk_seq keeps the base.
            String query = " SELECT MAX(UID) AS UID FROM KHACHHANG";
            Cursor cur = dbh.getAllDataFromQuery(query);
            if (cur != null && cur.moveToFirst()) {
                do {
                    try {
                        pk_seq = Long.parseLong(cur.getString(0));
                    } catch (Exception e) {
                        Log.d("KhachHang.TaoMoi_Offline", "Get PK_SEQ fail (" + e.getMessage() + ")");
                    }
                } while (cur.moveToNext());
                cur.close();
            }

            // Above the base, the next id is the maximum plus 1; otherwise the base is added. For
            // example, a maximum of 20000005 gives 20000006, an empty table gives 20000000, and a
            // maximum of 500 gives 10000500.
            pk_seq = pk_seq + (pk_seq > 10000000 ? 1 : 10000000);
            // PK_SEQ and UID both get the new id. TRANGTHAI is written as '1', all three edit
            // flags as '1', and DACHUPANH as '0'.
            query = " INSERT INTO KHACHHANG ( DANGNHAP, PK_SEQ, TEN, DIACHI, DIENTHOAI, TRANGTHAI, SERVERID, UID, EDITED, EDIT_TT, EDIT_TUYEN, DACHUPANH ) " +
                    " SELECT  " + sqlText(info.TenDangNhap) + ", '" + pk_seq + "', " + sqlText(ten) + ", " + sqlText(diachi) + ", " + sqlText(dienthoai) + ", '1', '', '" + pk_seq + "', '1', '1', '1', '0' ";
            Log.d("KhachHang.TaoMoi_Offline", "query = " + query);

            boolean flag = dbh.InsertData(query);
            if (!flag) {
                result = "Xảy ra lỗi khi lưu thông tin khách hàng mới (" + query + ")";
                Log.d("KhachHang.TaoMoi_Offline", result);
                return result;
            }

            // The route link uses the same new id for KHACHHANG_FK and UKHID.
            String query1 = " INSERT INTO KHACHHANG_TUYENBANHANG ( DANGNHAP, KHACHHANG_FK, TBH_FK, TANSO, SERVERKHID, UKHID, EDITED ) " +
                    " SELECT " + sqlText(info.TenDangNhap) + ", '" + pk_seq + "', " + sqlText(tbhId) + ", " + sqlText(tanso) + ", '', '" + pk_seq + "', '1'  ";
            Log.d("Insert KHTuyenBH", query1);
            flag = dbh.InsertData(query1);
            if (!flag) {
                result = "Xảy ra lỗi khi tạo mới tuyến bán hàng khách hàng (" + query1 + ")";
                Log.d("KhachHang.TaoMoi_Offline", result);
                return result;
            }
            // Commit is reached only after both inserts succeed; the early returns above end the
            // transaction in finally without it.
            dbh.commit();
            result = "1";
            Log.d("Tao moi don hang", "Thanh cong");
        }
        catch (Exception ex)
        {
            result = "Xảy ra lỗi khi tạo mới khách hàng (" + ex.getMessage() + ")";
        }
        finally {
            dbh.endTransaction();
            dbh.DBClose();
        }

        return result;
    }

    /**
     * Replaces the contents of khachhang with every customer that getAllKhachHang returns for
     * info.ddkdId, with no placeholder row. The list must not be null, because rows are added to
     * it directly.
     */
    public static List<KhachHang> getAllKhList(MainInfo info, List<KhachHang> khachhang) {
        if (khachhang != null)
            khachhang.clear();

        String METHOD = "getAllKhachHang";

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", KhachHang.class);
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;
        KhachHang kh;
        try {
            SoapObject client = new SoapObject(NAMESPACE, METHOD);
            client.addProperty("ddkdId", info.ddkdId);
            Log.d("KhachHang.getAllKhList", "ddkdId = " + info.ddkdId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();
            Log.d("KhachHang.getAllKhList", "count = " + count);
            for (int i = 0; i < count; i++) {
                kh = new KhachHang();
                SoapObject soapobj = (SoapObject) table.getProperty(i);
                kh.khId = soapobj.getProperty("KHID").toString();
                kh.tenKh = soapobj.getProperty("KHTEN").toString();
                kh.diaChi = soapobj.getProperty("DIACHI").toString();
                // ksoap2 renders an empty element as anyType{}; for address and phone that text is
                // mapped to an empty string.
                if(kh.diaChi.equals("anyType{}"))
                    kh.diaChi = "";
                kh.sodienthoai = soapobj.getProperty("SODIENTHOAI").toString();
                if(kh.sodienthoai.equals("anyType{}"))
                    kh.sodienthoai = "";
                // Each coordinate is parsed in its own try, so a missing or non-numeric LAT or LON
                // leaves 0 instead of ending the loop.
                try {
                    kh.lat = Double.parseDouble(soapobj.getProperty("LAT").toString());
                }
                catch (Exception ex) {}
                try {
                    kh.lon = Double.parseDouble(soapobj.getProperty("LON").toString());
                }
                catch (Exception ex) {}

                kh.trangthai = soapobj.getProperty("TRANGTHAI").toString();
                kh.daChupAnh = (soapobj.getProperty("DACHUPANH").toString() != null && soapobj.getProperty("DACHUPANH").toString().equals("1"));

                khachhang.add(kh);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("KhachHang.getAllKhList", "Exception Message = " + ex.getMessage());
        }

        return khachhang;
    }

    /**
     * Offline counterpart of getAllKhList: it reads every KHACHHANG row with no login or route
     * filter and adds no placeholder. As with getAllKhList, khachhang must not be null.
     */
    public static List<KhachHang> getAllKhList_Offline(Context context, MainInfo info, List<KhachHang> khachhang) {
        if (khachhang != null)
            khachhang.clear();

        ODBH.info = info;
        ODBH dbh = new ODBH(context);
        String query = "SELECT PK_SEQ, TEN, DIACHI, DIENTHOAI, DACHUPANH, TRANGTHAI FROM KHACHHANG";

        Cursor cur = dbh.getAllDataFromQuery(query);
        if (cur.moveToFirst()) {
            do {
                KhachHang kh = new KhachHang();
                kh.khId = cur.getString(0);
                kh.tenKh = cur.getString(1);
                kh.diaChi = cur.getString(2);
                kh.sodienthoai = cur.getString(3);
                // DACHUPANH is column 4 here and TRANGTHAI column 5.
                kh.daChupAnh = cur.getString(4).equals("1");
                kh.trangthai = cur.getString(5);
                khachhang.add(kh);
            } while (cur.moveToNext());
        }
        dbh.DBClose();
        return khachhang;
    }

    /**
     * Instance variant that asks getAllKhachHangTB for the customers of cttbId under info.nppId.
     * Row keys are lower camel case (khId, khTen, diachi, sodienthoai), unlike the upper-case
     * columns elsewhere. A blank phone becomes "na", and failures return the rows collected so
     * far.
     */
    public List<KhachHang> getAllKhListTB(MainInfo info, String cttbId) {
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", getClass());
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        List<KhachHang> khachhang = new ArrayList<KhachHang>();

        try {
            SoapObject client = new SoapObject(NAMESPACE, "getAllKhachHangTB");
            Log.d("KhachHang", "getAllKhListTB: client.addProperty nppId = " + info.nppId);
            Log.d("KhachHang", "getAllKhListTB: client.addProperty cttbId = " + cttbId);
            client.addProperty("nppId", info.nppId);
            client.addProperty("cttbId", cttbId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + "getAllKhachHangTB", sse);

            SoapObject response = (SoapObject) sse.getResponse();
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();
            for (int i = 0; i < count; i++) {
                KhachHang kh = new KhachHang();
                SoapObject soapobj = (SoapObject) table.getProperty(i);
                kh.khId = soapobj.getProperty("khId").toString();
                kh.tenKh = soapobj.getProperty("khTen").toString();
                kh.diaChi = soapobj.getProperty("diachi").toString();
                kh.sodienthoai = "na";
                if (soapobj.getProperty("sodienthoai").toString().trim().length() > 0)
                    kh.sodienthoai = soapobj.getProperty("sodienthoai").toString();
                khachhang.add(kh);
            }
            Log.d("KhachHang", "getAllKhListTB: khachhang.size = " + khachhang.size());
        } catch (Exception ex) {
            Log.d("KhachHang", "getAllKhListTB: Error - message = " + ex.getMessage());
        }
        return khachhang;
    }

    /**
     * Asks the server to check the given coordinates for this instance's khId and returns true
     * only when the reply is "1". The outcome is shared through two static fields on MainActivity:
     * ktToadoKhResult gets the raw reply, and ktToadoKhMessage gets a user message, cleared on
     * success. Replies -5 and -6 get their own messages and any other reply a general one. On
     * exception only the message is set, and ktToadoKhResult keeps its previous value.
     */
    public boolean checkToaDo(MainInfo info, String latitude, String longitude, boolean checkviengtham, String provider) {
        boolean result = false;
        Log.d("KhachHang", "checkToaDo: ddkdId = " + info.ddkdId);
        Log.d("KhachHang", "checkToaDo: khId = " + khId);
        Log.d("KhachHang", "checkToaDo: lat = " + latitude);
        Log.d("KhachHang", "checkToaDo: lon = " + longitude);
        Log.d("KhachHang", "checkToaDo: checkviengtham = " + checkviengtham);
        Log.d("KhachHang", "checkToaDo: provider = " + provider);

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang_CheckToaDo", getClass());
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try{
            SoapObject client = new SoapObject(NAMESPACE, "KhachHang_CheckToaDo");
            client.addProperty("ddkdId", info.ddkdId);
            client.addProperty("khId", khId);
            client.addProperty("lat", latitude);
            client.addProperty("lon", longitude);
            // The boolean goes over the wire as "1" or "0".
            client.addProperty("checkviengtham", (checkviengtham) ? "1" : "0");
            client.addProperty("provider", provider);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + "KhachHang_CheckToaDo", sse);

            // A non-primitive reply fails this cast and takes the exception branch below.
            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            String kq = soap.toString();
            MainActivity.ktToadoKhResult = kq;

            Log.d("KhachHang", "checkToaDo: result = " + kq);
            if (kq.equals("1"))
            {
                result = true;
                MainActivity.ktToadoKhMessage = "";
                Log.d("KhachHang", "checkToaDo: GOOD");
            }
            else if (kq.equals("-5")) {
                MainActivity.ktToadoKhMessage = "Tọa độ nhập không hợp lệ!";
                Log.d("KhachHang", "checkToaDo: Tọa độ không hợp lệ");
            }
            else if (kq.equals("-6")) {
                MainActivity.ktToadoKhMessage = "Khách hàng chưa có tọa độ!";
                Log.d("KhachHang", "checkToaDo: Khách hàng chưa có tọa độ");
            }
            else {
                MainActivity.ktToadoKhMessage = "Chưa thể cập nhật được vị trí khách hàng!";
                Log.d("KhachHang", "checkToaDo: FALSE");
            }
        }
        catch (Exception ex)
        {
            MainActivity.ktToadoKhMessage = "Có lỗi xảy ra khi kiểm tra tọa độ!";
            Log.d("KhachHang", "checkToaDo: Exception = " + ex.toString());
        }
        return result;
    }

    /**
     * Static overload that calls getAllKhachHangTB_Audit with explicit nppId, ddkdId, thang and
     * nam, and with layDanhsachDdkd fixed to "0". Besides the fields of the instance variant, it
     * also reads type. Failures are swallowed, and the rows collected so far are returned.
     */
    public static List<KhachHang> getAllKhListTB(MainInfo info, String cttbId, String nppId, String ddkdId, String thang, String nam) {
        String METHOD = "getAllKhachHangTB_Audit";

        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", KhachHang.class);
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        List<KhachHang> khachhang = new ArrayList<KhachHang>();
        try {
            SoapObject client = new SoapObject(NAMESPACE, METHOD);
            client.addProperty("cttbId", cttbId);
            client.addProperty("nppId", nppId);
            client.addProperty("ddkdId", ddkdId);
            client.addProperty("layDanhsachDdkd", "0");
            client.addProperty("thang", thang);
            client.addProperty("nam", nam);

            Log.d("KhachHang", "getAllKhListTB: cttbId = " + cttbId);
            Log.d("KhachHang", "getAllKhListTB: nppId = " + nppId);
            Log.d("KhachHang", "getAllKhListTB: ddkdId = " + ddkdId);
            Log.d("KhachHang", "getAllKhListTB: thang = " + thang);
            Log.d("KhachHang", "getAllKhListTB: nam = " + nam);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();
            for (int i = 0; i < count; i++)
            {
                KhachHang kh = new KhachHang();
                SoapObject soapobj = (SoapObject) table.getProperty(i);
                kh.khId = soapobj.getProperty("khId").toString();
                kh.tenKh = soapobj.getProperty("khTen").toString();
                kh.diaChi = soapobj.getProperty("diachi").toString();
                kh.type = soapobj.getProperty("type").toString();
                kh.sodienthoai = "na";

                if (soapobj.getProperty("sodienthoai").toString().trim().length() > 0)
                    kh.sodienthoai = soapobj.getProperty("sodienthoai").toString();
                khachhang.add(kh);
            }
        } catch (Exception ex) {}
        return khachhang;
    }

    /**
     * Local variant that reads the CTTB_KHACHHANG rows of the current login for cttbId. It sets
     * only the id, name and address, through the setters, and adds no placeholder.
     */
    public static List<KhachHang> getAllKhListTB_Offline(Context context, MainInfo info, String cttbId, String thang, String nam) {
        List<KhachHang> khList = new ArrayList<KhachHang>();
        KhachHang kh;

        ODBH.info = info;
        ODBH dbh = new ODBH(context);
        String query = " SELECT KHACHHANG_FK, TEN, DIACHI FROM CTTB_KHACHHANG  WHERE DANGNHAP = " + sqlText(info.TenDangNhap) + " AND CTTB_FK = " + sqlText(cttbId) + " ";

        Log.d("Sanpham2.getSanpham2TbList_Offline", "query = " + query);
        Cursor cur = dbh.getAllDataFromQuery(query);
        if (cur != null && cur.moveToFirst()) {

            do {
                kh = new KhachHang();
                kh.setMaKh(cur.getString(0));
                kh.setTenKh(cur.getString(1));
                kh.setDiachi(cur.getString(2));
                khList.add(kh);
            } while (cur.moveToNext());
        }

        if (cur != null)
            cur.close();
        dbh.close();
        return khList;
    }

    /**
     * Posts new coordinates for khId to UpdateLocation_Audit. true means only that the call
     * returned without an exception, because the reply is never read.
     */
    public boolean updateLocation(MainInfo info, String khId, String lat, String lon)
    {
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping(NAMESPACE, "KhachHang", getClass());
        sse.dotNet = true;

        HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        boolean result;
        try {
            SoapObject client = new SoapObject(NAMESPACE, "UpdateLocation_Audit");
            client.addProperty("khId", khId);
            client.addProperty("lat", lat);
            client.addProperty("lon", lon);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(NAMESPACE + "UpdateLocation_Audit", sse);

            result = true;
        } catch (Exception ex) { result = false; }
        return result;
    }

    /**
     * Passes ddkdId and khId to Model.getResultFromService and returns its reply, turned into "0"
     * when the reply contains the error phrase checked below.
     */
    public static String KhachHang_CheckDaRoiDi(MainInfo info, String khId) {
        String METHOD_NAME = "KhachHang_CheckDaRoiDi";
        String[] keyList = new String[]{"ddkdId", "khId"};
        String[] dataList = new String[]{info.ddkdId, khId};
        String tag = "KhachHang.KhachHang_CheckDaRoiDi";
        String mess = " Kiểm tra tọa độ khách hàng ";

        String result = Model.getResultFromService(METHOD_NAME, info.url, keyList, dataList, tag, mess,60000);

        if(result.indexOf("Xảy ra lỗi khi") >= 0)
            result = "0";

        return result;
    }

    /**
     * Turns a value into a quoted SQL literal: DatabaseUtils.sqlEscapeString wraps it in single
     * quotes and doubles inner quotes, so it's becomes 'it''s'. Because of String.valueOf, a null
     * value becomes the quoted text 'null', not SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Used by the per-row log line in getKhList; it shows only the id, name and phone.
     */
    @Override
    public String toString() {
        return "KhachHang {khId: " + khId + ", tenKh: " + tenKh + ", sodienthoai: " + sodienthoai + "}";
    }
}

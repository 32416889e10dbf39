/*
 * Carries one row of several sales reports fetched from a SOAP web service at MainInfo.url. Each
 * static fetch sends the ddkdId and its own parameters to a tempuri.org method. It reads the row
 * table at response property 1, child 0, and copies that report's columns into new instances,
 * leaving the other fields at their constructor defaults. Any exception, from the network to
 * parsing one row, makes the fetch return null, while a reply with no rows gives an empty list.
 * The calls block on network I/O.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.info.MainInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BaoCaoDoanhSo extends Model {

    private static final long serialVersionUID = 1L;
    public String ngay;
    public String khTen;
    public String khDiaChi;
    public String tensp;
    public double soluong;
    public double doanhso;
    public double thucthu;
    public String tgViengTham;
    public double chietkhau;
    public String nhomsp;
    public double ckkm;
    public double ckbs;
    public int CapDh;
    public int CapKh;
    public int CapNgay;
    public double Tongsodh;
    public double Tong;
    public String khId;
    public double thanhtien;
    public double tongNgay;
    public double tongKH;
    public double tongDH;

    public String loaidh;
    public String trangthai;
    public String thongtindh;

    /**
     * Sets strings to "" and numbers to 0, but the three Cap levels to 1, so fields a report does
     * not fill still read safely.
     */
    public BaoCaoDoanhSo(){
        this.khTen = "";
        this.khDiaChi = "";
        this.tensp = "";
        this.soluong = 0;
        this.doanhso = 0;
        this.thucthu = 0;
        this.ngay = "";
        this.tgViengTham = "";
        this.chietkhau = 0;
        this.nhomsp = "";
        this.ckkm = 0;
        this.ckbs = 0;
        this.CapDh = 1;
        this.CapKh = 1;
        this.CapNgay = 1;
        this.Tongsodh = 0;
        this.Tong = 0;
        this.khId = "";
        this.thanhtien = 0;
        this.tongNgay = 0;
        this.tongKH = 0;
        this.tongDH = 0;

        this.loaidh = "";
        this.trangthai = "";
        this.thongtindh = "";

    }

    @Override
    public String toString() {
        return "BaoCaoDoanhSo {khTen:" + this.khTen + ",  ngay:" + this.ngay + ",  doanhso:" + this.doanhso + ",  thucthu:" + this.thucthu + ",  soluong:" + this.soluong + "}";
    }

    /**
     * Daily revenue between two dates. It fills khTen, soluong, doanhso, thucthu and ngay from the
     * columns tenkh, soluong, doanhso, thucthu and NGAY.
     */
    public static List<BaoCaoDoanhSo> get(MainInfo mainInfo, String tungay, String denngay)
    {
        final String METHOD = "BaoCao_DoanhSoTrongNgay";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Maps the method's element name to this class for ksoap2 deserialization.
        sse.addMapping("http://tempuri.org/", METHOD, BaoCaoDoanhSo.class);
        // ksoap2's dotNet mode writes parameters in the form an ASP.NET .asmx service expects.
        sse.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        // Makes the transport keep the raw request and response text.
        androidHttpTransport.debug = true;

        List<BaoCaoDoanhSo> dstnList = new ArrayList<BaoCaoDoanhSo>();
        try
        {
            SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
            client.addProperty("ddkdId", mainInfo.ddkdId);
            client.addProperty("tungay", tungay);
            client.addProperty("denngay", denngay);

            Log.d(METHOD, client.toString());
            sse.setOutputSoapObject(client);
            sse.bodyOut = client;


            // The SOAPAction header is the namespace followed by the method name, and it must
            // match the service's declared action.
            androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();

            // Index 1 of the result holds the data and its first child is the row table; index 0
            // is skipped.
            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            // A count of zero skips the loop and returns the empty list, not null.
            int count = table.getPropertyCount();

            Log.d("BaoCaoDoanhSo.get", "result count = " + count);

            for (int i = 0; i < count; i++) {

                SoapObject r = (SoapObject) table.getProperty(i);

                BaoCaoDoanhSo dstn = new BaoCaoDoanhSo();
                dstn.khTen = r.getProperty("tenkh").toString();
                // A missing column throws on toString and text that is not a number throws on
                // parseDouble; either way the catch below discards every row.
                dstn.soluong = Double.parseDouble(r.getProperty("soluong").toString());
                dstn.doanhso = Double.parseDouble(r.getProperty("doanhso").toString());
                dstn.thucthu = Double.parseDouble(r.getProperty("thucthu").toString());
                dstn.ngay = r.getProperty("NGAY").toString();

                dstnList.add(dstn);

                Log.d("BaoCaoDoanhSo.get", " " + dstn == null ? "null" : dstn.toString());
            }
        }
        catch(Exception e)
        {
            Log.d("BaoCaoDoanhSo.get", "Exception Message = " + e.getMessage());
            // A failed call or row gives null, not a partial list, so the caller can tell the user.
            dstnList = null;
        }

        return dstnList;
    }

    /**
     * Returns a new empty list without reading the context or the session.
     */
    public static List<BaoCaoDoanhSo> get_Offline(Context context, MainInfo mainInfo)
    {
        List<BaoCaoDoanhSo> list = new ArrayList<BaoCaoDoanhSo>();

        return list;
    }

    /**
     * Returns the two strings year "2014" and month "01".
     */
    public String[] getNamThang()
    {
        Date d = new Date();
        d.getYear();
        d.getMonth();

        return new  String[] {"2014", "01"};
    }
    /**
     * Formats the current time with the default locale and time zone as two-digit day, two-digit
     * month and four-digit year, joined by hyphens.
     */
    private String getDateTime()
    {
        DateFormat dateFormat = new SimpleDateFormat( "dd-MM-yyyy");
        Date date = new Date();
        return dateFormat.format(date);

    }
    /**
     * Monthly revenue for the month string passed in. It fills khTen, soluong, doanhso, chietkhau,
     * nhomsp, ckkm and ckbs; thucthu and ngay keep their defaults.
     */
    public static List<BaoCaoDoanhSo> getDSThang(MainInfo mainInfo, String thang)
    {
        final String METHOD = "BaoCao_DoanhSoTrongThang";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping("http://tempuri.org/", METHOD, BaoCaoDoanhSo.class);
        sse.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true;

        List<BaoCaoDoanhSo> dstnList = new ArrayList<BaoCaoDoanhSo>();
        try
        {
            SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
            client.addProperty("ddkdId", mainInfo.ddkdId);
            // Sent as the caller gives it, with no format check on this side.
            client.addProperty("thang", thang);

            Log.d("BaoCaoDoanhSo.get", "ddkdId = " + mainInfo.ddkdId);
            Log.d("BaoCaoDoanhSo.get", "thang" + thang);


            sse.setOutputSoapObject(client);
            sse.bodyOut = client;


            androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();

            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();

            Log.d("BaoCaoDoanhSo.get", "result count = " + count);

            for (int i = 0; i < count; i++) {

                SoapObject r = (SoapObject) table.getProperty(i);

                BaoCaoDoanhSo dstn = new BaoCaoDoanhSo();
                dstn.khTen = r.getProperty("tenkh").toString();
                dstn.soluong = Double.parseDouble(r.getProperty("soluong").toString());
                dstn.doanhso = Double.parseDouble(r.getProperty("doanhso").toString());
                // The three discount values come from chietkhau, ckkm and ckbs and are parsed as
                // double like the other amounts.
                dstn.chietkhau = Double.parseDouble(r.getProperty("chietkhau").toString());
                dstn.nhomsp = r.getProperty("nhomsanpham").toString();
                dstn.ckkm = Double.parseDouble(r.getProperty("ckkm").toString());
                dstn.ckbs = Double.parseDouble(r.getProperty("ckbs").toString());

                dstnList.add(dstn);

                Log.d("BaoCaoDoanhSo.get", " " + dstn == null ? "null" : dstn.toString());
            }
        }
        catch(Exception e)
        {
            Log.d("BaoCaoDoanhSo.get", "Exception Message = " + e.getMessage());
            // A failed call or row gives null, not a partial list, so the caller can tell the user.
            dstnList = null;
        }

        return dstnList;
    }

    /**
     * Quarterly revenue for a quarter and year. It fills the same fields as getDSThang, so thucthu
     * and ngay stay at their defaults.
     */
    public static List<BaoCaoDoanhSo> getDSQuy(MainInfo mainInfo, String quy, String nam)
    {
        final String METHOD = "BaoCao_DoanhSoTrongQuy";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping("http://tempuri.org/", METHOD, BaoCaoDoanhSo.class);
        sse.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true;

        List<BaoCaoDoanhSo> dstnList = new ArrayList<BaoCaoDoanhSo>();
        try
        {
            SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
            client.addProperty("ddkdId", mainInfo.ddkdId);
            // quy and nam are passed as strings, and the service's reading of them decides the
            // period.
            client.addProperty("quy", quy);
            client.addProperty("nam", nam);

            Log.d("BaoCaoDoanhSo.get", "ddkdId = " + mainInfo.ddkdId);
            Log.d("BaoCaoDoanhSo.get", "quy=" + quy);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;


            androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();

            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();

            Log.d("BaoCaoDoanhSo.get", "result count = " + count);

            for (int i = 0; i < count; i++) {

                SoapObject r = (SoapObject) table.getProperty(i);

                BaoCaoDoanhSo dstn = new BaoCaoDoanhSo();
                dstn.khTen = r.getProperty("tenkh").toString();
                dstn.soluong = Double.parseDouble(r.getProperty("soluong").toString());
                dstn.doanhso = Double.parseDouble(r.getProperty("doanhso").toString());
                dstn.chietkhau = Double.parseDouble(r.getProperty("chietkhau").toString());
                dstn.nhomsp = r.getProperty("nhomsanpham").toString();
                dstn.ckkm = Double.parseDouble(r.getProperty("ckkm").toString());
                dstn.ckbs = Double.parseDouble(r.getProperty("ckbs").toString());

                dstnList.add(dstn);

                Log.d("BaoCaoDoanhSo.get", " " + dstn == null ? "null" : dstn.toString());
            }
        }
        catch(Exception e)
        {
            Log.d("BaoCaoDoanhSo.get", "Exception Message = " + e.getMessage());
            // A failed call or row gives null, not a partial list, so the caller can tell the user.
            dstnList = null;
        }

        return dstnList;
    }

    /**
     * Order-detail report between two dates, narrowed by trangthai and khId. Each row holds one
     * product line (tensp, soluong, thanhtien), its order's total in tongDH and several total
     * columns. It also carries the CapDh, CapKh and CapNgay level numbers taken from the reply.
     */
    public static List<BaoCaoDoanhSo> BaoCao_ChiTietDonHang(MainInfo mainInfo, String tungay, String denngay, String trangthai, String khId)
    {
        final String METHOD = "BaoCao_ChiTietDonHang";
        SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        sse.addMapping("http://tempuri.org/", METHOD, BaoCaoDoanhSo.class);
        sse.dotNet = true;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(mainInfo.url);
        androidHttpTransport.debug = true;

        List<BaoCaoDoanhSo> dstnList = new ArrayList<BaoCaoDoanhSo>();
        try
        {
            SoapObject client = new SoapObject("http://tempuri.org/", METHOD);
            client.addProperty("ddkdId", mainInfo.ddkdId);
            client.addProperty("tungay", tungay);
            client.addProperty("denngay", denngay);
            client.addProperty("trangthai", trangthai);
            client.addProperty("khId", khId);

            Log.d("BaoCaoDoanhSo.get", "ddkdId = " + mainInfo.ddkdId);
            Log.d("BaoCaoDoanhSo.get", "trangthai " + trangthai);
            Log.d("BaoCaoDoanhSo.get", "khId " + khId);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;


            androidHttpTransport.call("http://tempuri.org/" + METHOD, sse);

            SoapObject response = (SoapObject) sse.getResponse();

            response = (SoapObject) response.getProperty(1);
            SoapObject table = (SoapObject) response.getProperty(0);

            int count = table.getPropertyCount();

            Log.d("BaoCaoDoanhSo.get", "result count = " + count);

            for (int i = 0; i < count; i++) {

                SoapObject r = (SoapObject) table.getProperty(i);

                BaoCaoDoanhSo dstn = new BaoCaoDoanhSo();
                // Tongsodh, Tong and tongNgay come from the tongsodh, tong and tongNgay columns.
                dstn.Tongsodh = Double.parseDouble(r.getProperty("tongsodh").toString());
                dstn.Tong = Double.parseDouble(r.getProperty("tong").toString());
                dstn.tongNgay = Double.parseDouble(r.getProperty("tongNgay").toString());
                dstn.khId = r.getProperty("khId").toString();
                dstn.khTen = r.getProperty("khTen").toString();


                // Joins three columns with " - ". For example, DHID 123, loaidh "X" and trangthai
                // "Y" give "123 - X - Y", while loaidh and trangthai are also kept in their own
                // fields below.
                dstn.thongtindh = r.getProperty("DHID").toString() + " - " + r.getProperty("loaidh").toString() + " - " + r.getProperty("trangthai").toString();
                dstn.tensp = r.getProperty("spten").toString();
                dstn.thanhtien = Double.parseDouble(r.getProperty("thanhtien").toString());
                dstn.soluong = Double.parseDouble(r.getProperty("SOLUONG").toString());
                dstn.ngay = r.getProperty("NGAYNHAP").toString();

                dstn.trangthai = r.getProperty("trangthai").toString();
                dstn.loaidh = r.getProperty("loaidh").toString();
                // The order total comes from the TONGTIEN column, while thanhtien holds the single
                // line's amount.
                dstn.tongDH = Double.parseDouble(r.getProperty("TONGTIEN").toString());

                // parseInt rejects decimal text such as "1.0", and that exception makes the whole
                // call return null.
                dstn.CapDh = Integer.parseInt(r.getProperty("CapDh").toString());
                dstn.CapKh = Integer.parseInt(r.getProperty("CapKh").toString());
                dstn.CapNgay = Integer.parseInt(r.getProperty("CapNgay").toString());

                dstnList.add(dstn);
                Log.d("BaoCaoDoanhSo.get", " " + dstn == null ? "null" : dstn.toString());
            }
        }
        catch(Exception e)
        {
            Log.d("BaoCaoDoanhSo.get", "Exception Message = " + e.getMessage());
            // A failed call or row gives null, not a partial list, so the caller can tell the user.
            dstnList = null;
        }

        return dstnList;
    }

}

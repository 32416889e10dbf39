/*
 * Represents a distributor record and exchanges it with a SOAP web service at info.url.
 * getNppOfDdkdList builds the distributor list for info.ddkdId. XacDinhToaDo, ViengTham and
 * RoiKhoi send a latitude and longitude for the distributor whose id this instance holds, then
 * turn the service's reply code into a Vietnamese message for display. Each call builds its own
 * envelope and transport, so instances hold no connection state. The three position calls read
 * this.id, and the last two also read this.fakegps, so they must run on an instance whose fields
 * are already filled, such as one taken from the list.
 */
package geso.model;

import android.content.Context;
import android.util.Log;

import geso.info.MainInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NhaPhanPhoi implements Serializable {



    private static final long serialVersionUID = 1L;

    /**
     * Every SOAP action here is formed by appending the method name to this namespace, and each
     * request object is created in it.
     */
    final String NAMESPACE = "http://tempuri.org/";

    private String id;
    private String ten;
    public String diachi = "";
    private String dienthoai;
    private String lat;
    private String lon;

    /**
     * Sent unchanged as the fakegps property by ViengTham and RoiKhoi; no constructor touches it,
     * so it stays empty unless a caller sets it first.
     */
    public String fakegps = "";
    public String diachi2 = " |-- NA --| ";

    /**
     * Starts every field as an empty string rather than null, so toString and any request built
     * from a fresh instance never carry null for these fields.
     */
    public NhaPhanPhoi() {
        this.id = "";
        this.ten = "";
        this.diachi = "";
        this.dienthoai = "";
        this.lat = "";
        this.lon = "";
    }

    public NhaPhanPhoi(String id, String ten, String diachi, String dienthoai, String lat, String lon) {
        this.id = id;
        this.ten = ten;
        this.diachi = diachi;
        this.dienthoai = dienthoai;
        this.lat = lat;
        this.lon = lon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTen() {
        return ten;
    }

    public void setTen(String ten) {
        this.ten = ten;
    }

    public String getDiachi() {
        return diachi;
    }

    public void setDiachi(String diachi) {
        this.diachi = diachi;
    }

    public String getDienthoai() {
        return dienthoai;
    }

    public void setDienthoai(String sdt) {
        this.dienthoai = sdt;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    /**
     * Returns a list whose first entry is always a placeholder with an empty id, followed by one
     * entry per row the service returns for info.ddkdId. A network or parsing failure is only
     * logged, so the caller still gets the placeholder plus any rows read before the failure; for
     * example, an error on the third row leaves the placeholder and two rows.
     */
    public List<NhaPhanPhoi> getNppOfDdkdList(MainInfo info){
        SoapSerializationEnvelope sse;
        HttpTransportSE androidHttpTransport;
        SoapObject client = null;

        String METHOD = "getNhaPhanPhoiList";
        String SOAP_ACTION = NAMESPACE + "getNhaPhanPhoiList";

        sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Registers this class under the type name NPP, so the envelope can map that type to
        // NhaPhanPhoi.
        sse.addMapping(NAMESPACE, "NPP", this.getClass());
        sse.dotNet = true;

        androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        List<NhaPhanPhoi> list = new ArrayList<NhaPhanPhoi>();

        // The placeholder sits at index 0 even when the call fails, so a chooser built from this
        // list always has a first entry to show; a real distributor is recognisable by its
        // non-empty id.
        NhaPhanPhoi npp0 = new NhaPhanPhoi("", "Chọn nhà phân phối", "", "", "", "");
        list.add(npp0);

        try {
            client = new SoapObject(NAMESPACE, METHOD);

            client.addProperty("ddkdId", info.ddkdId);
            Log.d("NhaPhanPhoi", "getNppOfDdkdList: ddkdId = " + info.ddkdId);
            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(SOAP_ACTION, sse);

            // The reply is walked by position: the second child of the response, then that child's
            // first child, whose children are the rows; a reply with any other shape fails a cast
            // or lookup and ends in the catch below.
            SoapObject soapresult = (SoapObject) sse.getResponse();
            soapresult = (SoapObject) soapresult.getProperty(1);

            SoapObject result = (SoapObject) soapresult.getProperty(0);

            int n = result.getPropertyCount();
            Log.d("NhaPhanPhoi", "getNppOfDdkdList: count = " + n);
            for (int i = 0; i < n; ++i) {
                NhaPhanPhoi npp = new NhaPhanPhoi();

                SoapObject row = (SoapObject) result.getProperty(i);

                // Each column is read by name, and the LONG column feeds the lon field; a row
                // missing any of these names ends the loop through the catch, keeping rows already
                // added.
                npp.id = row.getProperty("PK_SEQ").toString();
                npp.ten = row.getProperty("TEN").toString();
                npp.diachi = row.getProperty("DIACHI").toString();
                npp.dienthoai = row.getProperty("DIENTHOAI").toString();
                npp.lat = row.getProperty("LAT").toString();
                npp.lon = row.getProperty("LONG").toString();

                list.add(npp);

                Log.d("NhaPhanPhoi", "getNppOfDdkdList: " + npp.toString());
            }
        } catch (Exception e) {
            Log.d("NhaPhanPhoi", "getNppOfDdkdList: Exception Message = " + e.getMessage());
        }

        return list;
    }

    public List<NhaPhanPhoi> getNppList_Offline(Context context, String tbhId) {
        List<NhaPhanPhoi> nppList = new ArrayList<NhaPhanPhoi>();

        return nppList;
    }

    /**
     * Sends lat, lon, loai and this.id to the service and maps the reply code to a message; any
     * exception during the call yields the generic error text instead.
     */
    public String XacDinhToaDo(MainInfo info, String lat, String lon, String loai){
        SoapSerializationEnvelope sse;
        HttpTransportSE androidHttpTransport;
        SoapObject client = null;

        String METHOD = "NhaPhanPhoi_XacDinhToaDo";
        String SOAP_ACTION = NAMESPACE + METHOD;

        sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, METHOD, this.getClass());
        sse.dotNet = true;

        androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            client = new SoapObject(NAMESPACE, METHOD);

            client.addProperty("lat", lat);
            client.addProperty("lon", lon);
            client.addProperty("nppId", this.id);
            client.addProperty("loai", loai);

            Log.d("NhaPhanPhoi", "XacDinhToaDo: lat = " + lat);
            Log.d("NhaPhanPhoi", "XacDinhToaDo: lon = " + lon);
            Log.d("NhaPhanPhoi", "XacDinhToaDo: nppId = " + this.id);
            Log.d("NhaPhanPhoi", "XacDinhToaDo: loai = " + loai);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(SOAP_ACTION, sse);

            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            String result = soap.toString();
            Log.d("NhaPhanPhoi", "XacDinhToaDo: result = " + result);

            // A reply that is not an integer leaves iresult at 0, so it falls through to the
            // string comparisons below rather than aborting.
            int iresult = 0;
            try {
                iresult = Integer.parseInt(result);
            }catch (Exception ex){}

            // Any positive code means success, for example "7"; "-2" means coordinates were
            // already set before and only an admin can reset them; "-5" means invalid coordinates;
            // everything else, including "0" or non-numeric text, gives the failure message.
            return (iresult > 0)
                    ? "Cập nhật vị trí thành công!"
                    : (result.equals("-2") ? "Nhà phân phối này đã được xác định tọa độ trước đây!\nBạn cần liên hệ admin nếu muốn xác định lại tọa độ!" :
                        (result.equals("-5") ? "Tọa độ không hợp lệ!" :
                        "Cập nhật vị trí thất bại!"));
        }catch (Exception e) {
            Log.d("NhaPhanPhoi", "XacDinhToaDo: Exception Message = " + e.getMessage());
            return "Xảy ra lỗi khi xác định tọa độ!";
        }
    }

    /**
     * Reports a visit to this distributor with the position, info.ddkdId, loai and fakegps, and
     * maps the reply code to a message; an exception returns the visit error text.
     */
    public String ViengTham(MainInfo info, String lat, String lon, String loai){
        SoapSerializationEnvelope sse;
        HttpTransportSE androidHttpTransport;
        SoapObject client = null;

        String METHOD = "NhaPhanPhoi_ViengTham";
        String SOAP_ACTION = NAMESPACE + METHOD;

        sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, METHOD, this.getClass());
        sse.dotNet = true;

        androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            client = new SoapObject(NAMESPACE, METHOD);

            client.addProperty("lat", lat);
            client.addProperty("lon", lon);
            client.addProperty("nppId", this.id);
            client.addProperty("ddkdId", info.ddkdId);
            client.addProperty("loai", loai);
            client.addProperty("fakegps", this.fakegps);

            Log.d("NhaPhanPhoi", "ViengTham: lat = " + lat);
            Log.d("NhaPhanPhoi", "ViengTham: lon = " + lon);
            Log.d("NhaPhanPhoi", "ViengTham: nppId = " + this.id);
            Log.d("NhaPhanPhoi", "ViengTham: ddkdId = " + info.ddkdId);
            Log.d("NhaPhanPhoi", "XacDinhToaDo: loai = " + loai);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(SOAP_ACTION, sse);

            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            String result = soap.toString();
            Log.d("NhaPhanPhoi", "ViengTham: result = " + result);

            int iresult = 0;
            try {
                iresult = Integer.parseInt(result);
            }catch (Exception ex){}

            // Positive codes mean success; "-5" is invalid coordinates; "-6" says this
            // distributor, named from this.ten, has no coordinates yet; "-10" says the user must
            // leave before visiting a second time; any other reply, such as "0", is a failure.
            return (iresult > 0)
                    ? "Viếng thăm thành công!"
                    : (result.equals("-5") ? "Tọa độ không hợp lệ!" :
                       (result.equals("-6") ? "Nhà phân phối '" + this.ten + "' chưa được xác định tọa độ!" :
                        (result.equals("-10") ? "Bạn phải rời khỏi trước khi viếng thăm NPP lần 2!" :
                        "Cập nhật vị trí thất bại!")));

        }catch (Exception e) {
            Log.d("NhaPhanPhoi", "ViengTham: Exception Message = " + e.getMessage());
            return "Xảy ra lỗi khi check viếng thăm nhà phân phối!";
        }
    }

    /**
     * Reports leaving this distributor with the same properties as ViengTham, in a different
     * order, and maps the reply to a message.
     */
    public String RoiKhoi(MainInfo info, String lat, String lon, String loai){
        SoapSerializationEnvelope sse;
        HttpTransportSE androidHttpTransport;
        SoapObject client = null;

        String METHOD = "NhaPhanPhoi_RoiKhoi";
        String SOAP_ACTION = NAMESPACE + METHOD;

        sse = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        sse.addMapping(NAMESPACE, METHOD, this.getClass());
        sse.dotNet = true;

        androidHttpTransport = new HttpTransportSE(info.url);
        androidHttpTransport.debug = true;

        try {
            client = new SoapObject(NAMESPACE, METHOD);

            client.addProperty("nppId", this.id);
            client.addProperty("ddkdId", info.ddkdId);
            client.addProperty("lat", lat);
            client.addProperty("lon", lon);
            client.addProperty("loai", loai);
            client.addProperty("fakegps", this.fakegps);

            Log.d("NhaPhanPhoi", "RoiKhoi: nppId = " + info.nppId);
            Log.d("NhaPhanPhoi", "RoiKhoi: ddkdId = " + info.ddkdId);
            Log.d("NhaPhanPhoi", "RoiKhoi: lat = " + lat);
            Log.d("NhaPhanPhoi", "RoiKhoi: lon = " + lon);
            Log.d("NhaPhanPhoi", "RoiKhoi: loai = " + loai);

            sse.setOutputSoapObject(client);
            sse.bodyOut = client;
            androidHttpTransport.call(SOAP_ACTION, sse);

            SoapPrimitive soap = (SoapPrimitive) sse.getResponse();
            String result = soap.toString();
            Log.d("NhaPhanPhoi", "RoiKhoi: result = " + result);

            // Unlike the other calls, only the exact text "1" counts as success; "-1" means a
            // visit must come first; every other reply, including "2" or "0", is shown as invalid
            // coordinates.
            return (result.equals("1"))
                    ? "Cập nhật thành công!"
                    : (result.equals("-1") ? "Bạn phải viếng thăm trước khi bấm rời khỏi!" :
                        "Tọa độ không hợp lệ!");
        }catch (Exception e) {
            Log.d("NhaPhanPhoi", "RoiKhoi: Exception Message = " + e.getMessage());
            return "Xảy ra lỗi khi check rời khỏi nhà phân phối!";
        }
    }

    @Override
    public String toString() {
        return "NhaPhanPhoi {id: " + this.id + ", ten: " + this.ten + ", diachi: " + this.diachi + ", dienthoai: " + this.dienthoai + ", lat: " + this.lat + ", lon: " + this.lon + "}";
    }
}

/*
 * Holds one surveyed customer's text fields and a list of KhaoSatThucHien entries, and sends them
 * to the server in a single SOAP call. SaveToServer builds a KhaoSat_Luu request from info.ddkdId,
 * the '#'-joined customer fields from toData and the ';'-joined entries from getThucHienListData.
 * It posts the request to info.url and returns the server's primitive reply as text, or "-1" on
 * any exception. Every field starts as an empty string, so serialization prints "null" only if a
 * setter stored null.
 */
package geso.model;

import android.util.Log;

import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class KhaoSatKhachHang extends Model
{
    private static final long serialVersionUID = 1L;
    private String id = "";
    private String ten = "";
    private String sodienthoai = "";
    private String diachi = "";
    private String tuoi = "";
    private String doituong = "";
    private String muctieu = "";
    private String thunhap = "";
    private String gioitinh = "";

    /**
     * Public and replaceable by callers, so getThucHienListData checks it for null before
     * iterating.
     */
    public List<KhaoSatThucHien> thuchienList;

    public KhaoSatKhachHang()
    {
        this.id = "";
        this.ten = "";
        this.sodienthoai = "";
        this.diachi = "";
        this.tuoi = "";
        this.doituong = "";
        this.muctieu = "";
        this.thunhap = "";
        this.gioitinh = "";

        thuchienList = new ArrayList<KhaoSatThucHien>();
    }

    /**
     * Runs the HTTP call on the calling thread and blocks until the reply arrives or an exception
     * is thrown.
     */
    public String SaveToServer(MainInfo info)
    {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.addMapping("http://tempuri.org/", "KhaoSat_Luu", this.getClass());
        // Makes ksoap2 encode the request the way .NET ASMX services expect, with parameters
        // qualified by the namespace.
        envelope.dotNet = true;
        HttpTransportSE transport = new HttpTransportSE(info.url);
        transport.debug = true;

        try
        {
            SoapObject request = new SoapObject("http://tempuri.org/", "KhaoSat_Luu");
            request.addProperty("ddkdId", info.ddkdId);
            request.addProperty("thongtinkhachhang", toData());
            request.addProperty("traloi", getThucHienListData());

            // These logs call toData and getThucHienListData again, so the logged text is rebuilt
            // rather than taken from the request.
            Log.d("KhaoSatKhachHang", "SaveToServer: ddkdId = " + info.ddkdId);
            Log.d("KhaoSatKhachHang", "SaveToServer: thongtinkhachhang = " + toData());
            Log.d("KhaoSatKhachHang", "SaveToServer: traloi = " + getThucHienListData());

            envelope.setOutputSoapObject(request);
            envelope.bodyOut = request;
            transport.call("http://tempuri.org/KhaoSat_Luu", envelope);

            // A complex reply fails this cast with ClassCastException, and a null reply fails at
            // toString; both end in the catch and give "-1".
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

            return response.toString();
        }
        catch (Exception ex)
        {
            Log.d("KhaoSatKhachHang", "SaveToServer: Exception Message = " + ex.getMessage());
            // Every failure, whether transport, parse or cast, collapses to this single value with
            // only the message logged.
            return "-1";
        }
    }

    public void setTen(String ten)
    {
        this.ten = ten;
    }

    public String getTen()
    {
        return ten;
    }

    public void setSodienthoai(String sodienthoai)
    {
        this.sodienthoai = sodienthoai;
    }

    public String getSodienthoai()
    {
        return sodienthoai;
    }

    public void setGioitinh(String gioiTinh)
    {
        this.gioitinh = gioiTinh;
    }

    public String getGioitinh()
    {
        return gioitinh;
    }

    public void setDiachi(String diachi)
    {
        this.diachi = diachi;
    }

    public String getDiachi()
    {
        return diachi;
    }

    public void setTuoi(String tuoi)
    {
        this.tuoi = tuoi;
    }

    public String getTuoi()
    {
        return tuoi;
    }

    public void setDoituong(String doituong)
    {
        this.doituong = doituong;
    }

    public String getDoituong()
    {
        return doituong;
    }

    public void setMuctieu(String muctieu)
    {
        this.muctieu = muctieu;
    }

    public String getMuctieu()
    {
        return muctieu;
    }

    public void setThunhap(String thunhap)
    {
        this.thunhap = thunhap;
    }

    public String getThunhap()
    {
        return thunhap;
    }


    /**
     * Only id is quoted, and the text ends with a trailing ", }"; the format is for logging, not
     * for parsing.
     */
    public String toString()
    {
        String msg = "KhaoSatKhachHang {" //
            + "id: '" + id + '\'' //
            + ", ten: " + this.ten + "" //
            + ", sodienthoai: " + this.sodienthoai + "" //
            + ", gioitinh: " + this.gioitinh + "" //
            + ", diachi: " + this.diachi + "" //
            + ", tuoi: " + this.tuoi + "" //
            + ", doituong: " + this.doituong + "" //
            + ", muctieu: " + this.muctieu + "" //
            + ", thunhap: " + this.thunhap + ", }";

        return msg;
    }

    /**
     * Fields keep a fixed order joined by '#' with no trailing separator and no escaping, so there
     * are always eight slots; for example, ten "An", sodienthoai "090" and the rest empty give
     * "An#090######".
     */
    public String toData(){
        String data = "";

        data +=  ten + "#"; // 1: Tên
        data +=  sodienthoai + "#"; // 2: SĐT
        data +=  gioitinh + "#"; // 3: Giới tính
        data +=  diachi + "#";   // 4: Đ/C
        data +=  tuoi + "#";     // 5: Tuổi
        data +=  doituong + "#"; // 6: Đối tượng
        data +=  muctieu + "#";  // 7: Mục tiêu
        data +=  thunhap;        // 8: Thu nhập

        return data;
    }

    /**
     * Joins each entry's toData with ';' and adds a separator only between items, so entries a, b
     * and c give "a;b;c"; a null or empty list gives "".
     */
    public String getThucHienListData(){
        String data = "";

        if (thuchienList != null)
        {
            for (int i = 0; i < thuchienList.size(); i++)
            {
                data += thuchienList.get(i).toData();

                if (i < thuchienList.size() - 1)
                    data += ";";
            }
        }

        return data;
    }
}

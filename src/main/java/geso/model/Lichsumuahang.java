/*
 * Models one product row of a customer's purchase history: a product name, two sales figures kept
 * as strings, and a type. getLichsumuahang fetches rows through the LichSuBanHang SOAP operation
 * for a customer id and month count. getLichsumuahang_Offline reads the same four columns from a
 * local LichSuBanHang table through ODBH. getMsg calls the same SOAP operation but returns a text
 * message instead of rows.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Lichsumuahang {
	final String NAMESPACE = "http://tempuri.org/";
	String tensp;
	String dsthangtruoc;
	String dstrongthang;
	String type;

	public Lichsumuahang() {
		this.tensp = "";
		this.dsthangtruoc = "";
		this.dstrongthang = "";
		this.type = "";
	}

	/**
	 * Rows built with this constructor get type "0", while the default constructor leaves type as
	 * "".
	 */
	public Lichsumuahang(String tensp, String dsThangtruoc, String dsTrongthang) {
		this.tensp = tensp;
		this.dsthangtruoc = dsThangtruoc;
		this.dstrongthang = dsTrongthang;
		this.type = "0";
	}

	public String getTenSP() {
		return this.tensp;
	}

	public void setTenSP(String s) {
		this.tensp = s;
	}

	public String getDoanhsoThangTruoc() {
		return this.dsthangtruoc;
	}

	public void setDoanhsoThangTruoc(String dstt) {
		this.dsthangtruoc = dstt;
	}

	public String getDoanhsoTrongThang() {
		return this.dstrongthang;
	}

	public void setDoanhsoTrongThang(String s) {
		this.dstrongthang = s;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String s) {
		this.type = s;
	}

	/**
	 * Fills and returns the caller's list when one is passed, so holders of that reference see the
	 * new rows; a null argument gets a fresh list.
	 */
	public List<Lichsumuahang> getLichsumuahang(MainInfo mf, String kh_id,
			int sothang, List<Lichsumuahang> lsmhlist) {
		// Load tu Server ve va luu vao lsmhlist.

		if (lsmhlist == null) {
			lsmhlist = new ArrayList<Lichsumuahang>();
		} else {
			lsmhlist.clear();
		}

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		SoapObject request = null;
		envelope.addMapping(NAMESPACE, "Lichsumuahang", this.getClass());
		envelope.dotNet = true;
		HttpTransportSE transport = new HttpTransportSE(mf.url);
		transport.debug = true;
		try {
			request = new SoapObject(NAMESPACE, "LichSuBanHang");
			request.addProperty("khId", kh_id);
			request.addProperty("sothang", sothang);
			Log.d("LichSuBanHang.SoThang = ", "" + sothang);
			envelope.setOutputSoapObject(request);
			envelope.bodyOut = request;
			transport.call(NAMESPACE + "LichSuBanHang", envelope);
			SoapObject response = null;
			response = (SoapObject) envelope.getResponse();

			// The rows come from property 0 of property 1 of the result; any other shape throws
			// and ends the load.
			response = (SoapObject) response.getProperty(1);

			SoapObject dssp = (SoapObject) response.getProperty(0);
			int dssp_size = dssp.getPropertyCount();
			for (int i = 0; i < dssp_size; i++) {
				Lichsumuahang lsmh = new Lichsumuahang();
				SoapObject dssp_detail = (SoapObject) dssp.getProperty(i);
				// Each row must carry spTen, doanhsoThangtruoc, doanhsoTrongthang and type; a
				// missing one throws, which stops the loop at that row.
				lsmh.setTenSP(dssp_detail.getProperty("spTen").toString());
				lsmh.setDoanhsoThangTruoc(dssp_detail.getProperty(
						"doanhsoThangtruoc").toString());
				lsmh.setDoanhsoTrongThang(dssp_detail.getProperty(
						"doanhsoTrongthang").toString());
				lsmh.setType(dssp_detail.getProperty("type").toString());
				lsmhlist.add(lsmh);
			}
		} catch (Exception e) {
		}

		// Exceptions are swallowed, so after a failure the list holds only the rows added before
		// it, possibly none.
		return lsmhlist;
	}

	/**
	 * The list argument must be non-null, because it is cleared without a check.
	 */
	public List<Lichsumuahang> getLichsumuahang_Offline(Context mContext,
			MainInfo mf, String kh_id, int sothang,
			List<Lichsumuahang> lsmhlist) {
		// Tra ve mang Lichsumuahang

		lsmhlist.clear();
		// Mo ket noi den CSDL
		ODBH.info = mf;
		ODBH db = new ODBH(mContext);

		// Sorting by type keeps rows of the same type together in the result.
		String sql = "select spTen, doanhsoThangtruoc, doanhsoTrongthang, type from LichSuBanHang order by type asc ";
		Cursor cs = db.getAllDataFromQuery(sql);
		if (cs != null && cs.moveToFirst()) // Neu co ket qua tra ve
		{
			do {
				Lichsumuahang lsmh = new Lichsumuahang();
				// Parsing and then reformatting normalizes the amounts, so "1500" becomes "1500.0"
				// and "12000000" becomes "1.2E7". A null or non-numeric column throws here, and
				// nothing in this method catches it.
				double dstb_thangtruoc = Double.parseDouble(cs.getString(1));
				double dstb_thangnay = Double.parseDouble(cs.getString(2));
				lsmh.setTenSP(cs.getString(0));
				lsmh.setDoanhsoThangTruoc(Double.toString(dstb_thangtruoc));
				lsmh.setDoanhsoTrongThang(Double.toString(dstb_thangnay));
				lsmh.setType(cs.getString(3));
				lsmhlist.add(lsmh);
			} while (cs.moveToNext());
		}

		// The connection is closed only after every row has been read.
		db.DBClose();

		return lsmhlist;
	}

	/**
	 * Returns a text message built from the raw SOAP response. On an exception it returns "Lỗi nè:
	 * " followed by the exception message.
	 */
	public String getMsg(MainInfo mf, String kh_id, int sothang) {
		// Tra ve thong diep neu loi

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		SoapObject request;
		envelope.addMapping(NAMESPACE, "Lichsumuahang", this.getClass());
		envelope.dotNet = true;
		HttpTransportSE transport = new HttpTransportSE(mf.url);
		transport.debug = true;
		String msg = "";
		List<Lichsumuahang> lsmhlist = new ArrayList<Lichsumuahang>();
		try {
			request = new SoapObject(NAMESPACE, "LichSuBanHang");
			request.addProperty("khId", kh_id);
			request.addProperty("sothang", sothang);
			envelope.setOutputSoapObject(request);
			envelope.bodyOut = request;
			transport.call(NAMESPACE + "LichSuBanHang", envelope);
			if (lsmhlist.size() <= 0) {
				// Lay thong diep
				msg = "1.Toi day, " + envelope.getResponse().toString();
			} else {

				SoapObject response = null;
				response = (SoapObject) envelope.getResponse();

				response = (SoapObject) response.getProperty(1);

				SoapObject dssp = (SoapObject) response.getProperty(0);
				int dssp_size = dssp.getPropertyCount();
				for (int i = 0; i < dssp_size; i++) {
					Lichsumuahang lsmh = new Lichsumuahang();
					SoapObject dssp_detail = (SoapObject) dssp.getProperty(i);
					lsmh.setTenSP(dssp_detail.getProperty("spTen").toString());
					lsmh.setDoanhsoThangTruoc(dssp_detail.getProperty(
							"doanhsoThangtruoc").toString());
					lsmh.setDoanhsoTrongThang(dssp_detail.getProperty(
							"doanhsoTrongthang").toString());
					lsmh.setType(dssp_detail.getProperty("type").toString());
					lsmhlist.add(lsmh);
				}

				if (lsmhlist.size() <= 0)
					msg = "Không tải được...";
			}
		} catch (Exception e) {
			// getMessage can be null, in which case the result ends in "null".
			msg = "Lỗi nè: " + e.getMessage();
		}

		return msg;
	}
}

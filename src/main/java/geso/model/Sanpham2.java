package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * A product of the order-entry and stock-entry lists: code, names, unit, price, available stock,
 * units per case, group and the quantity suggested for the customer. Also an order line inside the
 * local promotion maths (ma, soluong, dongia). Every text field starts non-null, and the numeric
 * ones as text that parses.
 */
public class Sanpham2
{
	static final String NAMESPACE = "http://tempuri.org/";

	private String id = "";
	private String ma = "";
	/** Name shown in the order rows and the autocomplete list. */
	private String ten = "";
	/** Name with Vietnamese marks, the picker label; stored as SANPHAM.TEN. */
	private String tenCoDau = "";
	private String dvdlId = "";
	private String donvitinh = "";
	private String dongia = "0";
	private String available = "0";
	private String soluong = "0";
	private double soluong1 = 1;
	private double soluong2 = 1;
	/** Quantity suggested for the customer; above 0 gives the product a row of its own. */
	private String denghi = "0";
	/** Product group id (e.g. "100232"). */
	public String nhomsp = "";

	public Sanpham2()
	{
	}

	public String getId() { return id; }
	public String getMa() { return ma; }
	public void setMa(String ma) { this.ma = ma; }
	public String getTen() { return ten; }
	public String getTenCoDau() { return tenCoDau; }
	public String getDvdlId() { return dvdlId; }
	public String getDonvitinh() { return donvitinh; }
	public String getDongia() { return dongia; }
	public void setDongia(String dongia) { this.dongia = dongia; }
	public String getAvailable() { return available; }
	public String getSoluong() { return soluong; }
	public void setSoluong(String soluong) { this.soluong = soluong; }
	/** Units side of the case conversion: units = soluong1 * cases / soluong2. */
	public double getSoluong1() { return soluong1; }
	public double getSoluong2() { return soluong2; }
	public String getDenghi() { return denghi; }

	/**
	 * Available stock for display, grouped with ',' (e.g. "1,200" or "12.5"); it parses again once
	 * the commas are removed.
	 */
	public String getAvailable_F()
	{
		Model.initStatic();
		return Model.df.format(soDouble(available, 0));
	}

	//===================================================================================
	// Máy chủ

	/**
	 * Products the salesperson may sell to customer khId ("" for every product, with no
	 * suggestion), through SOAP getAllSanpham2. timkiem narrows the list to codes or names
	 * containing it; "" gives all. Never null: on failure the rows read so far.
	 */
	public static List<Sanpham2> getAllSanpham2(MainInfo info, String timkiem, String khId)
	{
		return layDanhSach(info, "getAllSanpham2", timkiem, khId);
	}

	/**
	 * Products for the customer stock count of khId through SOAP nhapTonKho_SanPhamList; DENGHI
	 * marks the products the count should list at once. Same reply as getAllSanpham2.
	 */
	public static List<Sanpham2> nhapTonKho_SanPhamList(MainInfo info, String timkiem, String khId)
	{
		return layDanhSach(info, "nhapTonKho_SanPhamList", timkiem, khId);
	}

	/**
	 * Sends nppId, ddkdId, khId, timkiem and type (info.Sudungkho). The reply is a DataSet whose rows
	 * hold PK_SEQ, MA, TEN, DONGIA, HIENHUU and, when known, TENCODAU, DVDL_FK, DONVI, SOLUONG1,
	 * SOLUONG2, NHOMSP, DENGHI. A row without one of the first five is skipped.
	 */
	private static List<Sanpham2> layDanhSach(MainInfo info, String METHOD, String timkiem, String khId)
	{
		String tag = "Sanpham2." + METHOD;
		List<Sanpham2> list = new ArrayList<Sanpham2>();

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, "Sanpham2", Sanpham2.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url, MainInfo.TIMEOUT_SERVICE);
		androidHttpTransport.debug = true;

		try
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("nppId", info.nppId);
			client.addProperty("ddkdId", info.ddkdId);
			client.addProperty("khId", khId == null ? "" : khId);
			client.addProperty("timkiem", timkiem == null ? "" : timkiem);
			client.addProperty("type", info.Sudungkho);

			Log.d(tag, "nppId = " + info.nppId + ", ddkdId = " + info.ddkdId + ", khId = " + khId + ", timkiem = " + timkiem);

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);

			SoapObject response = (SoapObject) sse.getResponse();
			response = (SoapObject) response.getProperty(1);
			if (response.getPropertyCount() <= 0)
			{
				Log.d(tag, "result count = 0");
				return list;
			}
			SoapObject table = (SoapObject) response.getProperty(0);

			int count = table.getPropertyCount();
			Log.d(tag, "result count = " + count);

			for (int i = 0; i < count; i++)
			{
				try
				{
					SoapObject row = (SoapObject) table.getProperty(i);
					Sanpham2 sp = new Sanpham2();

					sp.id = row.getProperty("PK_SEQ").toString().trim();
					sp.ma = row.getProperty("MA").toString().trim();
					sp.ten = row.getProperty("TEN").toString().trim();
					sp.dongia = soText(row.getProperty("DONGIA").toString());
					sp.available = soText(row.getProperty("HIENHUU").toString());
					sp.tenCoDau = cot(row, "TENCODAU", sp.ten);
					sp.dvdlId = cot(row, "DVDL_FK", "");
					sp.donvitinh = cot(row, "DONVI", "");
					sp.soluong1 = quyCach(cot(row, "SOLUONG1", "1"));
					sp.soluong2 = quyCach(cot(row, "SOLUONG2", "1"));
					sp.nhomsp = cot(row, "NHOMSP", "");
					sp.denghi = soNguyen(cot(row, "DENGHI", "0"));

					list.add(sp);
				}
				catch (Exception e)
				{
					Log.d(tag, "Exception Message for sp[" + i + "] = " + e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			Log.d(tag, "Exception Message = " + e.getMessage());
		}

		return list;
	}

	/**
	 * Asks the server whether its stock covers the order lines, through TonKho.checkTonKho (SOAP
	 * checkTonKho, each code's stock less the quantity asked). Returns {"1", ""} when no product is
	 * short, otherwise {"0", message} naming the short ones.
	 */
	public static String[] getTonKho(MainInfo info, String khId, List<SanPham> spList, String dhId)
	{
		List<SanPham> conLai = new TonKho().checkTonKho(info, spList, info.nppId);
		Log.d("Sanpham2.getTonKho", "khId = " + khId + ", dhId = " + dhId + ", count = " + conLai.size());
		if (conLai.size() == 0)
			return new String[] { "0", "Không thể kiểm tra tồn kho!" };

		String tb = "";
		for (SanPham sp : conLai)
		{
			if (soDouble(sp.getSoluong(), 0) >= 0)
				continue;
			String ten = sp.getMasp();
			for (SanPham dong : spList)
				if (dong.getMasp().equals(sp.getMasp()))
					ten = dong.getTensp();
			tb += "\n\t'" + ten + "'";
		}
		if (tb.length() == 0)
			return new String[] { "1", "" };
		return new String[] { "0", "Các sản phẩm sau không đủ tồn kho:" + tb };
	}

	//===================================================================================
	// Offline

	/**
	 * The products saved on the phone by the last sync (table SANPHAM of this login), by name. It has
	 * no group and no suggestion, so nhomsp stays "" and denghi "0".
	 */
	public static List<Sanpham2> getAllSanpham2_Offline(Context context, MainInfo info)
	{
		List<Sanpham2> list = new ArrayList<Sanpham2>();

		ODBH.info = info;
		// Creates the tables if this phone has none yet.
		ODBH dbh = new ODBH(context);
		dbh.DBClose();

		SQLiteDatabase db = null;
		Cursor cur = null;
		try
		{
			String file = context.getDatabasePath(ODBH.DB_FILE_NAME).getPath();
			db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);

			String query = " SELECT PK_SEQ, MA, TEN, DVDL_FK, DONVI, DONGIA, HIENHUU, SOLUONG1, SOLUONG2 "
					+ " FROM " + ODBH.SANPHAM + " WHERE DANGNHAP = ? ORDER BY TEN ";
			cur = db.rawQuery(query, new String[] { info.TenDangNhap });

			if (cur != null && cur.moveToFirst())
			{
				do
				{
					Sanpham2 sp = new Sanpham2();
					sp.id = khongNull(cur.getString(0));
					sp.ma = khongNull(cur.getString(1));
					sp.tenCoDau = khongNull(cur.getString(2));
					sp.ten = sp.tenCoDau;
					sp.dvdlId = khongNull(cur.getString(3));
					sp.donvitinh = khongNull(cur.getString(4));
					sp.dongia = soText(cur.getString(5));
					sp.available = soText(cur.getString(6));
					sp.soluong1 = quyCach(cur.getString(7));
					sp.soluong2 = quyCach(cur.getString(8));

					list.add(sp);
				}
				while (cur.moveToNext());
			}
		}
		catch (Exception e)
		{
			Log.d("Sanpham2.getAllSanpham2_Offline", "Exception Message = " + e.getMessage());
		}
		finally
		{
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}

		Log.d("Sanpham2.getAllSanpham2_Offline", "count = " + list.size());
		return list;
	}

	//===================================================================================

	private static String cot(SoapObject row, String name, String macdinh)
	{
		try
		{
			Object o = row.getProperty(name);
			if (o == null || o instanceof SoapObject)
				return macdinh;
			return o.toString().trim();
		}
		catch (Exception e)
		{
			return macdinh;
		}
	}

	private static String khongNull(String s)
	{
		return s == null ? "" : s.trim();
	}

	/**
	 * Number text as it parses: "1200.0" gives "1200", "12.5" stays, text that is not a number
	 * gives "0".
	 */
	private static String soText(String s)
	{
		double d = soDouble(s, 0);
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return Long.toString((long) d);
		return Double.toString(d);
	}

	/**
	 * A case factor: missing, unreadable or 0 counts as 1, so the conversion never divides by 0.
	 */
	private static double quyCach(String s)
	{
		double d = soDouble(s, 1);
		return d == 0 ? 1 : d;
	}

	private static String soNguyen(String s)
	{
		return Long.toString(Math.round(soDouble(s, 0)));
	}

	private static double soDouble(String s, double macdinh)
	{
		try
		{
			return Double.parseDouble(s.replaceAll(",", "").trim());
		}
		catch (Exception e)
		{
			return macdinh;
		}
	}
}

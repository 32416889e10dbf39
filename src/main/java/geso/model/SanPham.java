/*
 * Holds one order line's product data as strings and builds lists of them for an order, either
 * from the getSanphamListDS SOAP call (initSanpham2) or from the local database
 * (initSanpham2_Offline). Both loaders fill id, code, name, unit price, quantity and stock per
 * row. They then derive the case quantity by passing the quantity and the product's
 * SOLUONG1/SOLUONG2 ratio to doiQuyCachLeRaThung. getTon_F turns the stock string into display
 * text through Model's shared formatter.
 */
package geso.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import geso.db.ODBH;
import geso.info.MainInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SanPham {
	
	static final String NAMESPACE = "http://tempuri.org/";
	
	public static final DecimalFormat df0 = new DecimalFormat("###,###,##0");
	
	private String id;
	private String masp;
	private String tensp;
	private String dvdlId = "";	
	private String dongia;
	private String soluong;
	private String soluongthung;
	private String ctkm;
	private String tonkho = "";
	
	public SanPham(){
		this.id = "";
		this.masp = "";
		this.tensp = "";
		this.dvdlId = "";
		this.dongia = "";
		this.tonkho = "";
		this.soluong = "";
		this.soluongthung = "";
		this.ctkm = "";
	}
	
	/**
	 * Leaves dvdlId and tonkho at their field initializer "", since this constructor does not
	 * assign them.
	 */
	public SanPham (String id, String masp, String tensp, String dongia,String soluong,String ctkm){
		this.id = id;
		this.masp = masp;
		this.tensp = tensp;
		this.dongia = dongia;
		this.soluong=soluong;
		this.soluongthung = "";
		this.ctkm=ctkm;
	}
	
	public void setId(String _id){
		this.id = _id;
	}
	
	public String getId(){
		return this.id;
	}
	
	public void setMasp(String _masp){
		this.masp = _masp;
	}
	
	public String getMasp(){
		return this.masp;
	}
	
	public void setTensp(String _tensp){
		this.tensp = _tensp;
	}
	
	public String getTensp(){
		return this.tensp;
	}
	
	public void setDvdlId(String _dvdl){
		this.dvdlId = _dvdl;
	}
	
	public String getDvdlId(){
		return this.dvdlId;
	}
	
	public void setDongia(String _dongia){
		this.dongia = _dongia;
	}
	public String getDongia(){
		return this.dongia;
	}
	public void setSoluong(String slg){
		this.soluong=slg;
	}
	
	public String getSoluong()
	{
		return this.soluong;
	}
	
	public void setSoluongThung(String slg){
		this.soluongthung=slg;
	}
	
	public String getSoluongThung()
	{
		return this.soluongthung;
	}
	
	public void setCtkm(String ctkm){
		this.ctkm=ctkm;
	}
	
	public String getCtkm(){
		return this.ctkm;
	}
	
	public void setTon(String ton){
		this.tonkho=ton;
	}
	
	public String getTon(){
		return this.tonkho;
	}
	
	/**
	 * Stock that is null or does not parse as a number is shown as a formatted 0; Model.initStatic
	 * is called before Model.df0 is used.
	 */
	public String getTon_F()
	{
		Model.initStatic();
		
		double avaiD = 0;
		try {
			avaiD = Double.parseDouble(tonkho);
		} 
		catch (Exception e) { }

		String avaiF = Model.df0.format(avaiD);
		
		return avaiF;
	}
	
	/**
	 * Returns every row parsed before any failure, so a network or parsing error yields an empty
	 * or shortened list instead of an exception.
	 */
	public static List<SanPham> initSanpham2(MainInfo info, DonhangList dh)
	{
		String METHOD = "getSanphamListDS";

		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);	
		sse.addMapping(NAMESPACE, "SanPham", SanPham.class);
		// Makes ksoap2 serialize the request the way .NET web services expect.
		sse.dotNet = true;
		
		// The endpoint comes from info.url; debug keeps the raw request and response text on the
		// transport.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(info.url);
		androidHttpTransport.debug = true;

		List<SanPham> spList = new ArrayList<SanPham>();
		
		try 
		{
			SoapObject client = new SoapObject(NAMESPACE, METHOD);
			client.addProperty("nppId", info.nppId);
			client.addProperty("dhId", dh.getId());
			client.addProperty("ddkdId", info.ddkdId);
			client.addProperty("type", info.Sudungkho);
			
			Log.d("SanPham.initSanpham2", "nppId = " + info.nppId);
			Log.d("SanPham.initSanpham2", "dhId = " + dh.getId());
			Log.d("SanPham.initSanpham2", "ddkdId = " + info.ddkdId);
			Log.d("SanPham.initSanpham2", "type = " + info.Sudungkho);
			
			sse.setOutputSoapObject(client);
			sse.bodyOut = client;
			androidHttpTransport.call(NAMESPACE + METHOD, sse);		

			SoapObject responseBody = (SoapObject) sse.getResponse();
			
			// The rows sit two levels down: the table is the first child of the response's second
			// property, and each child of the table is one row.
			responseBody = (SoapObject) responseBody.getProperty(1);
			SoapObject table = (SoapObject) responseBody.getProperty(0);
			
			int count = table.getPropertyCount();
			
			Log.d("SanPham.initSanpham2", "data = " + table.toString());
			for(int i = 0; i < count; i++)
			{
				SanPham sp = new SanPham();
				SoapObject tableRow = (SoapObject) table.getProperty(i);
				
				sp.setId(tableRow.getProperty("pk_seq").toString());
				sp.setMasp(tableRow.getProperty("spMa").toString());
				sp.setTensp(tableRow.getProperty("ten").toString());
				sp.setDongia(tableRow.getProperty("dongia").toString());
				sp.setTon(tableRow.getProperty("hienhuu").toString());
				
				String soluong = "0";
				
				if (!( tableRow.getProperty("soluong").toString().equals("0")) )
				{
					soluong = tableRow.getProperty("soluong").toString();
				}
				
				sp.setSoluong(soluong);
				
				// These two per-product values form the unit-to-case ratio used for the case
				// quantity.
				String sl1 = tableRow.getProperty("SOLUONG1").toString();
				String sl2 = tableRow.getProperty("SOLUONG2").toString();
				sp.setSoluongThung(doiQuyCachLeRaThung(sp.getSoluong(), sl1, sl2));
				
				spList.add(sp);
				
				Log.d("SanPham.initSanpham2", " -> " + sp.toString());
			}
		} 
		catch (Exception e) 
		{
			// Any failure, such as a failed call, a bad cast or a missing column, is only printed.
			e.printStackTrace();
		}
		
		return spList;
	}
	
	/**
	 * Stock here is the order line's quantity plus the product's on-hand amount, so it counts what
	 * this order already holds; with SOLUONG 5 and HIENHUU 20, AVAI is 25.
	 */
	public static List<SanPham> initSanpham2_Offline(Context context, MainInfo info, DonhangList dh)
	{
		// single quotes are doubled so the values stay inside their SQL literals
		String query =  " select b.PK_SEQ as spId, b.MA AS ma, b.TEN as ten, a.DONGIA as dongia, a.SOLUONG as soluong, a.SOLUONG + b.HIENHUU AS AVAI, b.SOLUONG1 AS SOLUONG1, b.SOLUONG2 AS SOLUONG2 " +     
        				" from U_DONHANG_SP a " +  
        				" inner join SANPHAM b on a.SANPHAM_FK = b.PK_SEQ AND a.DANGNHAP = b.DANGNHAP " + 
        				" inner join U_DONHANG c on a.DONHANG_FK = c.PK_SEQ AND a.DANGNHAP = c.DANGNHAP  " +
        			    " where a.DONHANG_FK = '" + String.valueOf(dh.getId()).replace("'", "''") + "' AND a.DANGNHAP = '" + String.valueOf(dh.getDangNhap()).replace("'", "''") + "' ";
		
		Log.d("SanPham", "query = " +  query);
		
		// The static info is set before the helper is constructed, so every ODBH instance sees
		// this session's settings.
		ODBH.info = info;
		
		ODBH dbh = new ODBH(context);
		Cursor cur = dbh.getAllDataFromQuery(query);
		List<SanPham> spList = new ArrayList<SanPham>();
		
		if (cur != null && cur.moveToFirst())
		{
			do
			{
				SanPham sp = new SanPham();
				// Column indexes follow the select list order: id, code, name, price, quantity,
				// AVAI, SOLUONG1, SOLUONG2.
				sp.setId(cur.getString(0));
				sp.setMasp(cur.getString(1));
				sp.setTensp(cur.getString(2));
				sp.setDongia(cur.getString(3));
				sp.setSoluong(cur.getString(4));
				sp.setTon(cur.getString(5));
				
				String sl1 = cur.getString(6);
				String sl2 = cur.getString(7);
				sp.setSoluongThung(doiQuyCachLeRaThung(sp.getSoluong(), sl1, sl2));
				
				Log.d("SanPham.initSanpham2", " -> " + sp.toString());
				spList.add(sp);
			} 
			while (cur.moveToNext());
		}
		
		dbh.DBClose();
		
		return spList;
	}
	
	/**
	 * Converts a unit count to cases as slLe * sl2 / sl1, with sl1 of 0 treated as 1. For example,
	 * 30 units with sl1 = 12 and sl2 = 1 give 2.5. The result has no grouping separators and at
	 * most three decimals. Any input that is null or not a number makes the method return "0".
	 */
	public static String doiQuyCachLeRaThung(String slLe, String sl1, String sl2)
	{
		String s = "0";
		
		try {
			  
			  double dSlLe = Double.parseDouble(slLe);
			  double dSl1 = Double.parseDouble(sl1);
			  
			  if (dSl1 == 0) dSl1 = 1;
			  
			  double dSl2 = Double.parseDouble(sl2);
			  double dSlThung =  dSlLe * dSl2 / dSl1;
			  
			  DecimalFormat df = new DecimalFormat("#######.###");
			  s = df.format(dSlThung);
		  }
		  catch(Exception ex){}
		
		return s;
	}
	
	@Override
	public String toString()
	{
		// Used in the loaders' log lines; dvdlId, soluongthung and ctkm are not included.
		return "SanPham {id:" + this.id + ", masp:" + this.masp + ", tensp:" + this.tensp + ", dongia:" + this.dongia + 
				", tonkho:" + this.tonkho + ", soluong:" + this.soluong + "}";
	}

}

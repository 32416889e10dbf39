// Part of the stand-in for the company's SOAP server: shared helpers (parameters, numbers, dates, distance, XML and JSON text).
package geso.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TienIch
{
	/** Date as the app keeps it (ODBH.getDateTime, the report screens): yyyy-MM-dd. */
	public static final String NGAY = "yyyy-MM-dd";
	/** Date as the app shows it and sends an order's date: dd-MM-yyyy. */
	public static final String NGAY_HIEN_THI = "dd-MM-yyyy";
	public static final String NGAY_GIO = "yyyy-MM-dd HH:mm:ss";

	/** A parameter, trimmed; "" when absent. */
	public static String ts(Map<String, String> p, String ten)
	{
		String v = p.get(ten);
		return v == null ? "" : v.trim();
	}

	public static String homNay()
	{
		return new SimpleDateFormat(NGAY).format(new Date());
	}

	public static String homNayHienThi()
	{
		return new SimpleDateFormat(NGAY_HIEN_THI).format(new Date());
	}

	public static String bayGio()
	{
		return new SimpleDateFormat(NGAY_GIO).format(new Date());
	}

	/** HH:mm of a yyyy-MM-dd HH:mm:ss time. */
	public static String gioPhut(String ngayGio)
	{
		return ngayGio.length() >= 16 ? ngayGio.substring(11, 16) : ngayGio;
	}

	/** Today as Calendar.DAY_OF_WEEK (Sunday 1 ... Saturday 7), as the app numbers route days. */
	public static int thuHomNay()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/** A number from text ("10.77", "10,77", "1.0E7"); macDinh when it is not one. */
	public static double soThuc(String s, double macDinh)
	{
		if (s == null)
			return macDinh;
		try
		{
			double d = Double.parseDouble(s.trim().replace(',', '.'));
			return Double.isNaN(d) ? macDinh : d;
		}
		catch (NumberFormatException e)
		{
			return macDinh;
		}
	}

	/** Both numbers, in range and not 0,0 (what an unset fix gives). */
	public static boolean toaDoHopLe(String lat, String lon)
	{
		double la = soThuc(lat, Double.NaN), lo = soThuc(lon, Double.NaN);
		return !Double.isNaN(la) && !Double.isNaN(lo) && Math.abs(la) <= 90 && Math.abs(lo) <= 180
				&& !(la == 0 && lo == 0);
	}

	/** A stored point counts as located when it is a valid point. */
	public static boolean daCoToaDo(Dong d, String cotLat, String cotLon)
	{
		return toaDoHopLe(d.lay(cotLat), d.lay(cotLon));
	}

	/** Great-circle distance in metres. */
	public static double khoangCach(double lat1, double lon1, double lat2, double lon2)
	{
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The visit tolerance in metres (THAMSO SAISOVIENGTHAM). */
	public static double saiSo(YeuCau yc)
	{
		Dong d = yc.bang("THAMSO").timMot("TEN", "SAISOVIENGTHAM");
		return d == null ? 50 : soThuc(d.lay("GIATRI"), 50);
	}

	public static String xml(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\r': sb.append("&#13;"); break;
				default:
					if (c < 0x20 && c != '\n' && c != '\t')
						break;
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A JSON array of objects, every value a string: [{"A":"1","B":"x"}]. */
	public static String json(List<? extends Map<String, String>> dong)
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < dong.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append('{');
			boolean dau = true;
			for (Map.Entry<String, String> e : dong.get(i).entrySet())
			{
				if (!dau)
					sb.append(',');
				dau = false;
				chuoiJson(sb, e.getKey());
				sb.append(':');
				chuoiJson(sb, e.getValue() == null ? "" : e.getValue());
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	private static void chuoiJson(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}

	/** Rows for json(...): hang("A", "1", "B", "x") keeps the order given. */
	public static Map<String, String> hang(String... cotGiaTri)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < cotGiaTri.length; i += 2)
			m.put(cotGiaTri[i], cotGiaTri[i + 1]);
		return m;
	}

	/** A number as text, without ".0" when whole: 100 -> "100", 37.5 -> "37.5". */
	public static String so(double d)
	{
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? "" + (long) d : "" + d;
	}

	/** A whole number as text: 35.6 -> "36". */
	public static String tron(double d)
	{
		return "" + Math.round(d);
	}
}

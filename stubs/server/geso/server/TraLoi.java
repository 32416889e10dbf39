// Part of the stand-in for the company's SOAP server: a method's reply (text, JSON text or DataSet table) and its XML.
package geso.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TraLoi
{
	private final String van;
	private final String[] cot;
	private final List<String[]> dong = new ArrayList<String[]>();

	private TraLoi(String van, String[] cot)
	{
		this.van = van;
		this.cot = cot;
	}

	/** A text result (read by the app as a SoapPrimitive). */
	public static TraLoi van(String van)
	{
		return new TraLoi(van == null ? "" : van, null);
	}

	/** A text result whose text is a JSON array of the rows (all values as strings). */
	public static TraLoi json(List<? extends Map<String, String>> dong)
	{
		return van(TienIch.json(dong));
	}

	/** A DataSet table with these columns; add rows with dong(...). */
	public static TraLoi bang(String... cot)
	{
		return new TraLoi(null, cot);
	}

	/** Adds a row: one value per column, in the columns' order. */
	public TraLoi dong(String... giaTri)
	{
		if (cot == null)
			throw new IllegalStateException("Trả lời dạng văn bản không có dòng");
		if (giaTri.length != cot.length)
			throw new IllegalArgumentException("Dòng có " + giaTri.length + " giá trị, bảng có " + cot.length + " cột "
					+ Arrays.toString(cot));
		dong.add(giaTri);
		return this;
	}

	public int soDong()
	{
		return dong.size();
	}

	String tomTat()
	{
		if (cot == null)
			return van.length() > 200 ? van.substring(0, 200) + "..." : van;
		return "bảng " + Arrays.toString(cot) + " " + dong.size() + " dòng";
	}

	String xml(String phuongThuc)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(phuongThuc).append("Response xmlns=\"").append(StubServer.NAMESPACE).append("\">");
		String kq = phuongThuc + "Result";
		if (cot == null)
		{
			if (van.isEmpty())
				sb.append('<').append(kq).append(" />");
			else
				sb.append('<').append(kq).append('>').append(TienIch.xml(van)).append("</").append(kq).append('>');
		}
		else
		{
			sb.append('<').append(kq).append('>');
			sb.append("<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
					+ " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">"
					+ "<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\"/></xs:schema>");
			String ns = " xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
					+ " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"";
			if (dong.isEmpty())
				sb.append("<diffgr:diffgram").append(ns).append(" />");
			else
			{
				sb.append("<diffgr:diffgram").append(ns).append("><NewDataSet xmlns=\"\">");
				for (int i = 0; i < dong.size(); i++)
				{
					sb.append("<Table diffgr:id=\"Table").append(i + 1).append("\" msdata:rowOrder=\"").append(i).append("\">");
					String[] d = dong.get(i);
					for (int j = 0; j < cot.length; j++)
					{
						if (d[j] == null || d[j].isEmpty())
							sb.append('<').append(cot[j]).append(" />");
						else
							sb.append('<').append(cot[j]).append('>').append(TienIch.xml(d[j])).append("</").append(cot[j]).append('>');
					}
					sb.append("</Table>");
				}
				sb.append("</NewDataSet></diffgr:diffgram>");
			}
			sb.append("</").append(kq).append('>');
		}
		sb.append("</").append(phuongThuc).append("Response>");
		return StubServer.moBao(sb.toString());
	}
}

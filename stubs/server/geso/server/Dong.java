// Part of the stand-in for the company's SOAP server: one row of a table, its values read and written by column name.
package geso.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dong
{
	private final Bang bang;
	private final Map<String, String> giaTri = new LinkedHashMap<String, String>();

	Dong(Bang bang)
	{
		this.bang = bang;
	}

	/** The value, "" when empty; an unknown column is an error. */
	public String lay(String cot)
	{
		bang.kiemCot(cot);
		String v = giaTri.get(cot);
		return v == null ? "" : v;
	}

	public Dong dat(String cot, String v)
	{
		bang.kiemCot(cot);
		giaTri.put(cot, v == null ? "" : v);
		return this;
	}

	/** The value as a number, 0 when empty or not a number. */
	public double soThuc(String cot)
	{
		return TienIch.soThuc(lay(cot), 0);
	}

	public Map<String, String> map()
	{
		return new LinkedHashMap<String, String>(giaTri);
	}

	@Override
	public String toString()
	{
		return bang.ten() + giaTri;
	}
}

// Part of the stand-in for the company's SOAP server: one table in memory, with find, filter, insert and next id.
package geso.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class Bang
{
	private final String ten;
	private final List<String> cot;
	private final List<Dong> dong = new ArrayList<Dong>();

	Bang(String ten, String[] cot)
	{
		this.ten = ten;
		this.cot = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(cot)));
	}

	public String ten()
	{
		return ten;
	}

	public List<String> cot()
	{
		return cot;
	}

	void themGiaTri(String[] g)
	{
		Dong d = new Dong(this);
		for (int i = 0; i < cot.size(); i++)
			d.dat(cot.get(i), g[i]);
		dong.add(d);
	}

	/** Every row, in file (then insertion) order. */
	public List<Dong> tatCa()
	{
		return new ArrayList<Dong>(dong);
	}

	/** Rows whose columns equal the values: tim("DDKD_FK", id, "NGAY", ngay). */
	public List<Dong> tim(String... cotGiaTri)
	{
		if (cotGiaTri.length % 2 != 0)
			throw new IllegalArgumentException("tim: cần từng cặp cột, giá trị");
		for (int i = 0; i < cotGiaTri.length; i += 2)
			kiemCot(cotGiaTri[i]);
		List<Dong> kq = new ArrayList<Dong>();
		for (Dong d : dong)
		{
			boolean khop = true;
			for (int i = 0; i < cotGiaTri.length && khop; i += 2)
				khop = d.lay(cotGiaTri[i]).equals(cotGiaTri[i + 1] == null ? "" : cotGiaTri[i + 1]);
			if (khop)
				kq.add(d);
		}
		return kq;
	}

	/** The first row found, or null. */
	public Dong timMot(String... cotGiaTri)
	{
		List<Dong> kq = tim(cotGiaTri);
		return kq.isEmpty() ? null : kq.get(0);
	}

	public List<Dong> loc(Predicate<Dong> dieuKien)
	{
		List<Dong> kq = new ArrayList<Dong>();
		for (Dong d : dong)
			if (dieuKien.test(d))
				kq.add(d);
		return kq;
	}

	/**
	 * Inserts a row from column/value pairs; other columns get "". A table with a PK_SEQ column
	 * gets the next id when the pairs give none.
	 */
	public Dong them(String... cotGiaTri)
	{
		if (cotGiaTri.length % 2 != 0)
			throw new IllegalArgumentException("them: cần từng cặp cột, giá trị");
		Dong d = new Dong(this);
		for (String c : cot)
			d.dat(c, "");
		for (int i = 0; i < cotGiaTri.length; i += 2)
			d.dat(cotGiaTri[i], cotGiaTri[i + 1]);
		if (cot.contains("PK_SEQ") && d.lay("PK_SEQ").isEmpty())
			d.dat("PK_SEQ", idMoi());
		dong.add(d);
		return d;
	}

	/** Removes the rows that match; returns how many. */
	public int xoa(Predicate<Dong> dieuKien)
	{
		int truoc = dong.size();
		dong.removeIf(dieuKien);
		return truoc - dong.size();
	}

	/** The largest numeric PK_SEQ plus one. */
	public String idMoi()
	{
		kiemCot("PK_SEQ");
		long max = 0;
		for (Dong d : dong)
		{
			try
			{
				max = Math.max(max, Long.parseLong(d.lay("PK_SEQ").trim()));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return "" + (max + 1);
	}

	void kiemCot(String c)
	{
		if (!cot.contains(c))
			throw new IllegalArgumentException("Bảng " + ten + " không có cột " + c);
	}

	@Override
	public String toString()
	{
		return ten + cot + " " + dong.size() + " dòng";
	}
}

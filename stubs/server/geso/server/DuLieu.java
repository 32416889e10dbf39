// Part of the stand-in for the company's SOAP server: the seed tables, loaded from stubs/server/data/*.tsv into memory.
package geso.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One table a file: data/TABLE.tsv, UTF-8, tab-separated, first line the column names. Blank lines
 * and lines starting with '#' are skipped; a short row gets "" for its missing columns; in a
 * value, \n \t and \\ stand for a newline, a tab and a backslash. In a column named NGAY*, @-N stands for
 * today minus N days (yyyy-MM-dd). Other files (e.g. attachments)
 * may sit in subfolders of data/. Changes stay in memory until reset() reloads the seed.
 */
public class DuLieu
{
	private final Map<String, Bang> cacBang = new TreeMap<String, Bang>();

	/** data/ under the working directory, or the folder given by -Dgeso.server.data. */
	public static File thuMuc()
	{
		return new File(System.getProperty("geso.server.data", "stubs/server/data"));
	}

	public static DuLieu napMau()
	{
		File dir = thuMuc();
		File[] tep = dir.listFiles((d, ten) -> ten.endsWith(".tsv"));
		if (tep == null)
			throw new RuntimeException("Không thấy thư mục dữ liệu mẫu " + dir.getAbsolutePath()
					+ " (chạy từ thư mục gốc của dự án)");
		Arrays.sort(tep);
		DuLieu d = new DuLieu();
		for (File f : tep)
		{
			try
			{
				String ten = f.getName().substring(0, f.getName().length() - 4);
				d.cacBang.put(ten, docBang(ten, Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)));
			}
			catch (IOException e)
			{
				throw new RuntimeException("Không đọc được " + f + ": " + e.getMessage(), e);
			}
		}
		return d;
	}

	static Bang docBang(String ten, List<String> dong)
	{
		Bang b = null;
		for (String s : dong)
		{
			if (s.startsWith("\uFEFF"))
				s = s.substring(1);
			if (s.trim().isEmpty() || s.startsWith("#"))
				continue;
			String[] o = s.split("\t", -1);
			if (b == null)
			{
				b = new Bang(ten, o);
				continue;
			}
			if (o.length > b.cot().size())
				throw new RuntimeException("Bảng " + ten + ": dòng có nhiều giá trị hơn số cột: " + s);
			String[] g = new String[b.cot().size()];
			for (int i = 0; i < g.length; i++)
				g[i] = i < o.length ? boThoat(o[i]) : "";
			for (int i = 0; i < g.length; i++)
				if (b.cot().get(i).startsWith("NGAY") && g[i].matches("@--?\\d+"))
					g[i] = java.time.LocalDate.now().minusDays(Long.parseLong(g[i].substring(2))).toString();
			b.themGiaTri(g);
		}
		if (b == null)
			throw new RuntimeException("Bảng " + ten + " không có dòng tên cột");
		return b;
	}

	private static String boThoat(String s)
	{
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** The table of that name; a missing table is an error that the caller sees as a SOAP fault. */
	public Bang bang(String ten)
	{
		Bang b = cacBang.get(ten);
		if (b == null)
			throw new IllegalStateException("Dữ liệu mẫu không có bảng " + ten + " (" + ten + ".tsv)");
		return b;
	}

	public boolean coBang(String ten)
	{
		return cacBang.containsKey(ten);
	}
}

// Part of the stand-in for the company's SOAP server: files (notice attachments, videos) sent as numbered base64 parts.
package geso.server;

import static geso.server.TienIch.ts;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * A file of kind loai lives in data/loai/ and must be named in the TENFILE column of that kind's
 * table (thongbao: THONGBAO, video: VIDEO). The app asks for the number of parts first, then for
 * each part by index from 0; each part is the base64 of CO_PHAN bytes (the last one fewer).
 */
public class TapTin
{
	/** Bytes per part: small enough that the seed files come in several parts. */
	static final int CO_PHAN = 512;

	static void dangKy(StubServer s)
	{
		s.phuongThuc("File_GetTimes", (p, yc) -> soPhan(tep(yc, ts(p, "type"), ts(p, "filename"))));
		s.phuongThuc("File_GetFileContentCount",
				(p, yc) -> phan(tep(yc, ts(p, "type"), ts(p, "filename")), ts(p, "index")));
	}

	/** The stored file, or null when the name is not one of that kind's files or is missing from data/. */
	static File tep(YeuCau yc, String loai, String ten)
	{
		String bang = loai.equals("thongbao") ? "THONGBAO" : loai.equals("video") ? "VIDEO" : null;
		if (bang == null || ten.isEmpty() || yc.bang(bang).timMot("TENFILE", ten) == null)
			return null;
		File f = new File(new File(DuLieu.thuMuc(), loai), ten);
		return f.isFile() ? f : null;
	}

	// -> the number of parts; "0" for a file the server does not have
	static TraLoi soPhan(File f)
	{
		return TraLoi.van("" + (f == null ? 0 : (f.length() + CO_PHAN - 1) / CO_PHAN));
	}

	// -> part number index in base64; a fault for a file it does not have or an index out of range
	static TraLoi phan(File f, String index) throws IOException
	{
		if (f == null)
			throw new IllegalArgumentException("Không có file này");
		byte[] b = Files.readAllBytes(f.toPath());
		int i = (int) TienIch.soThuc(index, -1);
		if (i < 0 || (long) i * CO_PHAN >= b.length)
			throw new IllegalArgumentException("Không có phần " + index + " của file " + f.getName());
		return TraLoi.van(Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, i * CO_PHAN, Math.min(b.length, (i + 1) * CO_PHAN))));
	}
}

// Part of the stand-in for the company's SOAP server: the advertising videos (TVC) and their files in base64 parts.
package geso.server;

import static geso.server.TienIch.ts;

import java.util.Map;

/** Table VIDEO; the files sit in data/video/ and are sent in parts by TapTin. */
public class Video
{
	static void dangKy(StubServer s)
	{
		s.phuongThuc("Video_GetList", Video::getList);
		s.phuongThuc("Video_GetTimes", (p, yc) -> TapTin.soPhan(TapTin.tep(yc, "video", ts(p, "filename"))));
		s.phuongThuc("Video_GetFileContentCount",
				(p, yc) -> TapTin.phan(TapTin.tep(yc, "video", ts(p, "filename")), ts(p, "index")));
	}

	// no parameters -> every video
	static TraLoi getList(Map<String, String> p, YeuCau yc)
	{
		TraLoi kq = TraLoi.bang("PK_SEQ", "TUADE", "TENFILE");
		for (Dong v : yc.bang("VIDEO").tatCa())
			kq.dong(v.lay("PK_SEQ"), v.lay("TUADE"), v.lay("TENFILE"));
		return kq;
	}
}

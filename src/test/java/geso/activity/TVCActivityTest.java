/*
 * Robolectric tests of the video screen picked from the list shown by the TVC menu. duongDanVideo
 * reads the path set on videoView through its Robolectric shadow, and the path stays null until
 * the screen sets one. The first test checks that the file written to external storage equals the
 * server's file under DuLieu.thuMuc() and that a second opening plays the stored file. The second
 * test picks the list item that has no file on the server and expects an error message and no
 * path.
 */
package geso.activity;

import static geso.ThaoTac.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.app.Activity;
import android.os.Environment;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import geso.server.DuLieu;

@RunWith(RobolectricTestRunner.class)
public class TVCActivityTest
{
	@Before
	public void setUp()
	{
		batDau();
	}

	static String duongDanVideo(Activity a)
	{
		return shadowOf((VideoView) tim(a, "videoView")).getVideoPath();
	}

	@Test
	public void taiVideoRoiPhat_lanSauPhatFileDaLuu() throws Exception
	{
		MainActivity main = dangNhap("nv01", "123").get();
		File tep = new File(Environment.getExternalStorageDirectory(), "tvc-banh-quy.mp4");
		Activity tvc = ThongBaoActivityTest.chonTuMenu(main, "TVC", 0);
		assertTrue(cho(() -> duongDanVideo(tvc) != null, 10000));
		assertEquals(tep.getPath(), duongDanVideo(tvc));
		assertArrayEquals(Files.readAllBytes(new File(DuLieu.thuMuc(), "video/tvc-banh-quy.mp4").toPath()), Files.readAllBytes(tep.toPath()));

		// the stored file is played as it is, without a new download
		Files.write(tep.toPath(), new byte[] { 1, 2, 3 });
		// Overwriting the file with three bytes marks it: if the second opening downloaded the
		// video again, the file's length would no longer be 3.
		Activity lanHai = ThongBaoActivityTest.chonTuMenu(main, "TVC", 0);
		assertTrue(cho(() -> duongDanVideo(lanHai) != null, 10000));
		assertEquals(3, tep.length());
	}

	@Test
	public void videoServerKhongCoFile()
	{
		MainActivity main = dangNhap("nv01", "123").get();
		Activity tvc = ThongBaoActivityTest.chonTuMenu(main, "TVC", 1);
		assertEquals("Lỗi tải video, vui lòng tải lại !", choThongBao(10000));
		assertNull(duongDanVideo(tvc));
	}
}

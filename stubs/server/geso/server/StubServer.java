// Part of the stand-in for the company's SOAP server: the HTTP server, the method registry and the SOAP envelopes.
package geso.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP 1.1 stand-in (.NET style, namespace http://tempuri.org/) on 127.0.0.1:8084, any path.
 * Seed tables: stubs/server/data/*.tsv, kept in memory while it runs (see DuLieu).
 *
 * To add a group of methods: write a class in geso.server with
 * {@code static void dangKy(StubServer s)} that calls {@code s.phuongThuc("Name", (p, yc) -> ...)}
 * for each method, and add one line for it in {@link #dangKyCacNhom}. A handler reads its
 * parameters from p (TienIch.ts(p, "name") gives "" when absent), the tables through yc.bang("X"),
 * and returns TraLoi.van(text), TraLoi.bang(columns...).dong(values...) or TraLoi.json(rows).
 */
public class StubServer
{
	public static final String NAMESPACE = "http://tempuri.org/";
	public static final int PORT = 8084;
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	/** A server method: parameters by name and the request context in, the reply out. */
	public interface XuLy
	{
		TraLoi goi(Map<String, String> p, YeuCau yc) throws Exception;
	}

	private static StubServer server;
	private static DuLieu duLieu;
	/** One line per call on stdout (the stand-alone run turns it on). */
	public static boolean ghiLog = false;

	private final Map<String, XuLy> cacPhuongThuc = new HashMap<String, XuLy>();
	private HttpServer http;
	private ExecutorService luong;

	// The groups of methods, one line each
	private static void dangKyCacNhom(StubServer s)
	{
		DangNhap.dangKy(s);
		TuyenBanHang.dangKy(s);
		KhachHang.dangKy(s);
		DaiDienKinhDoanh.dangKy(s);
		NhaPhanPhoi.dangKy(s);
		BaoCao.dangKy(s);
		HoSoKhachHang.dangKy(s);
		SanPham.dangKy(s);
		DonHang.dangKy(s);
		KhuyenMai.dangKy(s);
		KhaoSat.dangKy(s);
		ThongBao.dangKy(s);
		TapTin.dangKy(s);
		Video.dangKy(s);
		DongBo.dangKy(s);
		TonKhoAudit.dangKy(s);
	}

	public void phuongThuc(String ten, XuLy xuLy)
	{
		if (cacPhuongThuc.containsKey(ten))
			throw new IllegalStateException("Phương thức đăng ký hai lần: " + ten);
		cacPhuongThuc.put(ten, xuLy);
	}

	/** Starts the server once per JVM and loads the seed. */
	public static synchronized void start()
	{
		if (server != null)
			return;
		if (duLieu == null)
			duLieu = DuLieu.napMau();
		StubServer s = new StubServer();
		dangKyCacNhom(s);
		try
		{
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Không mở được cổng " + PORT + ": " + e.getMessage(), e);
		}
		s.luong = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.luong);
		s.http.createContext("/", s::phucVu);
		s.http.start();
		server = s;
	}

	/** Reloads the seed, so that a test starts from known data. */
	public static synchronized void reset()
	{
		duLieu = DuLieu.napMau();
	}

	public static synchronized void stop()
	{
		if (server == null)
			return;
		server.http.stop(0);
		server.luong.shutdownNow();
		server = null;
	}

	/** The data in memory, for tests that need to change it (e.g. add a newer version). */
	public static synchronized DuLieu duLieu()
	{
		if (duLieu == null)
			duLieu = DuLieu.napMau();
		return duLieu;
	}

	public static void main(String[] args) throws Exception
	{
		ghiLog = true;
		start();
		System.out.println("Máy chủ giả lập SOAP: http://127.0.0.1:" + PORT + "/ (dữ liệu: "
				+ DuLieu.thuMuc().getPath() + "). Ctrl+C để dừng.");
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- HTTP

	private void phucVu(HttpExchange ex) throws IOException
	{
		String tenPhuongThuc = "";
		try
		{
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod()))
			{
				traVe(ex, 405, loi("Chỉ nhận yêu cầu SOAP qua POST"));
				return;
			}
			byte[] than = docHet(ex.getRequestBody());
			Map<String, String> p = new LinkedHashMap<String, String>();
			tenPhuongThuc = docYeuCau(than, ex.getRequestHeaders().getFirst("SOAPAction"), p);

			XuLy xuLy = cacPhuongThuc.get(tenPhuongThuc);
			if (xuLy == null)
				throw new IllegalArgumentException("Máy chủ giả lập không có phương thức '" + tenPhuongThuc + "'");

			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty())
				host = "127.0.0.1:" + PORT;
			String url = "http://" + host + ex.getRequestURI().getRawPath();

			TraLoi traLoi;
			// one call at a time over the data
			synchronized (StubServer.class)
			{
				YeuCau yc = new YeuCau(tenPhuongThuc, url, duLieu);
				traLoi = xuLy.goi(p, yc);
			}
			if (ghiLog)
				System.out.println("[StubServer] " + tenPhuongThuc + " " + p + " -> " + traLoi.tomTat());
			traVe(ex, 200, traLoi.xml(tenPhuongThuc));
		}
		catch (Exception e)
		{
			System.err.println("[StubServer] lỗi " + tenPhuongThuc + ": " + e);
			if (!(e instanceof IllegalArgumentException))
				e.printStackTrace();
			String thongBao = e.getMessage() != null ? e.getMessage() : e.toString();
			traVe(ex, 500, loi(thongBao));
		}
	}

	private static void traVe(HttpExchange ex, int ma, String xml) throws IOException
	{
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(ma, b.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(b);
		}
	}

	private static byte[] docHet(InputStream in) throws IOException
	{
		try (InputStream i = in)
		{
			return i.readAllBytes();
		}
	}

	// ---------------------------------------------------------------- SOAP

	/** Fills p with the parameters and returns the method name. */
	static String docYeuCau(byte[] than, String soapAction, Map<String, String> p) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		Document doc = b.parse(new ByteArrayInputStream(than));

		Element body = null;
		for (Element e = conDau(doc.getDocumentElement()); e != null; e = keTiep(e))
			if ("Body".equals(e.getLocalName()))
				body = e;
		if (body == null)
			throw new IllegalArgumentException("Yêu cầu không có soap:Body");

		Element pt = conDau(body);
		String ten;
		if (pt != null)
			ten = pt.getLocalName();
		else
			ten = tuSoapAction(soapAction);
		if (ten == null || ten.isEmpty())
			throw new IllegalArgumentException("Yêu cầu không nêu phương thức");

		if (pt != null)
		{
			for (Element e = conDau(pt); e != null; e = keTiep(e))
			{
				String nil = e.getAttributeNS(XSI_NS, "nil");
				p.put(e.getLocalName(), "true".equals(nil) ? "" : e.getTextContent());
			}
		}
		return ten;
	}

	private static String tuSoapAction(String a)
	{
		if (a == null)
			return null;
		a = a.replace("\"", "").trim();
		int i = a.lastIndexOf('/');
		return i >= 0 ? a.substring(i + 1) : a;
	}

	private static Element conDau(Node n)
	{
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return (Element) c;
		return null;
	}

	private static Element keTiep(Node n)
	{
		for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return (Element) c;
		return null;
	}

	static String moBao(String than)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" xmlns:xsi=\"" + XSI_NS
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + than
				+ "</soap:Body></soap:Envelope>";
	}

	static String loi(String thongBao)
	{
		return moBao("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
				+ TienIch.xml(thongBao) + "</faultstring></soap:Fault>");
	}
}

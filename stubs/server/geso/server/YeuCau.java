// Part of the stand-in for the company's SOAP server: what a handler knows about the request besides its parameters.
package geso.server;

public class YeuCau
{
	/** The SOAP method called. */
	public final String phuongThuc;
	/** The URL the request came to ("http://" + Host + path), handed back to the app as urlServer. */
	public final String url;
	public final DuLieu duLieu;

	YeuCau(String phuongThuc, String url, DuLieu duLieu)
	{
		this.phuongThuc = phuongThuc;
		this.url = url;
		this.duLieu = duLieu;
	}

	public Bang bang(String ten)
	{
		return duLieu.bang(ten);
	}
}

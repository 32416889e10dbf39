package geso.model;

/**
 * One product catalogue file of the catalogue list: its code (the file name on the server, spaces
 * and all), its title and the date the file was last changed. Only PDF files can be opened.
 */
public class Catalog
{
	private String ma_catalog = "";
	private String ten_catalog = "";
	private String dateModife = "";

	public String getMa_catalog()
	{
		return ma_catalog;
	}

	public String getTen_catalog()
	{
		return ten_catalog;
	}

	public String getDateModife()
	{
		return dateModife;
	}

	/**
	 * True when the file is a PDF, judged by its name.
	 */
	public boolean ispdf()
	{
		return ma_catalog != null && ma_catalog.trim().toLowerCase().endsWith(".pdf");
	}
}

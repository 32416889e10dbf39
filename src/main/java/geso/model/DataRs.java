/*
 * Serializable record pairing an id with a display name, plus three more string ids that default
 * to empty.
 */
package geso.model;

import java.io.Serializable;

public class DataRs implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String id = "";
	public String ten = "";
	public String ttId = "";
	public String qhId = "";
	public String pxId = "";
	
	public DataRs() { }
	public DataRs(String id, String ten) { this.id = id; this.ten = ten; }
}

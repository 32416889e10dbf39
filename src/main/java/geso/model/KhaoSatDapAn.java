package geso.model;

/**
 * The options of one survey question: its answer-set id and up to five choices. The choices start
 * as "" so a question without options still fills its list and checkboxes.
 */
public class KhaoSatDapAn {
	private String id 			= "";
	private String luachon1 	= "";
	private String luachon2 	= "";
	private String luachon3 	= "";
	private String luachon4 	= "";
	private String luachon5 	= "";
	
	private KhaoSatCauHoi ksch	= null;
	
	public KhaoSatDapAn(){
		
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setKsch(KhaoSatCauHoi ksch) {
		this.ksch = ksch;
	}
	
	public void setLuaChon1(String luachon1) {
		this.luachon1 = luachon1;
	}

	public String getLuaChon1() {
		return luachon1;
	}

	public void setLuaChon2(String luachon2) {
		this.luachon2 = luachon2;
	}

	public String getLuaChon2() {
		return luachon2;
	}

	public void setLuaChon3(String luachon3) {
		this.luachon3 = luachon3;
	}

	public String getLuaChon3() {
		return luachon3;
	}

	public void setLuaChon4(String luachon4) {
		this.luachon4 = luachon4;
	}

	public String getLuaChon4() {
		return luachon4;
	}

	public void setLuaChon5(String luachon5) {
		this.luachon5 = luachon5;
	}

	public String getLuaChon5() {
		return luachon5;
	}
	
	/**
	 * The question is shown by its id only; its own toString prints this object, so printing it
	 * whole would loop.
	 */
	@Override
	public String toString() {
		String s = "KhaoSatDapAn ";
		
		s += "{id: " + this.id + ", ";
		s += "luachon1: " + this.luachon1 + ", ";
		s += "luachon2: " + this.luachon2 + ", ";
		s += "luachon3: " + this.luachon3 + ", ";
		s += "luachon4: " + this.luachon4 + ", ";
		s += "luachon5: " + this.luachon5 + ", ";
		s += "ksch: " + (this.ksch == null ? "null" : this.ksch.getId()) + "}";
		
		return s;
	}
}

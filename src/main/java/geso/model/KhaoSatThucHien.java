package geso.model;

/**
 * The answer to one survey question: free text (loai "0") or the chosen options, each "1" when
 * chosen (loai "1" one of them, loai "2" any of them). daTraLoi says whether the question counts
 * as answered.
 */
public class KhaoSatThucHien {
	private KhaoSatCauHoi ksch	= null;
	
	private String traloi 		= "";
	private String luachon1 	= "0";
	private String luachon2 	= "0";
	private String luachon3 	= "0";
	private String luachon4 	= "0";
	private String luachon5 	= "0";
	
	public boolean daTraLoi		= false;
	
	public KhaoSatThucHien(){
		
	}
	
	/**
	 * Clears the text and the options and marks the question unanswered, before the screen writes
	 * the current answer again.
	 */
	public void resetTraLoi(){
		this.traloi 	= "";
		this.luachon1 	= "0";
		this.luachon2 	= "0";
		this.luachon3 	= "0";
		this.luachon4 	= "0";
		this.luachon5 	= "0";
		this.daTraLoi 	= false;
	}
	
	public void setKsch(KhaoSatCauHoi ksch) {
		this.ksch = ksch;
	}
	
	public void setTraloi(String traloi) {
		this.traloi = traloi;
	}

	public String getTraloi() {
		return traloi;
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
	 * One answer for KhaoSat_Luu: eight fields in fixed slots joined by '#',
	 * cauhoiId#dapanId#traloi#lc1#lc2#lc3#lc4#lc5, where each lc is "1" (chosen) or "0". The answers
	 * themselves are joined with ';', so ';' and '#' in the typed text become ',' and line breaks a
	 * space. Example: "12#7##0#1#0#0#0" for option 2 of question 12, "13##Rất tốt#0#0#0#0#0" for
	 * a text answer.
	 */
	public String toData(){
		String cauhoiId = "";
		String dapanId = "";
		if (ksch != null)
		{
			cauhoiId = ksch.getId();
			if (ksch.getDapan() != null)
				dapanId = ksch.getDapan().getId();
		}
		
		String text = traloi == null ? "" : traloi;
		text = text.replace(';', ',').replace('#', ',').replace('\r', ' ').replace('\n', ' ');
		
		String data = "";
		
		data += cauhoiId + "#"; 	// 1: Câu hỏi
		data += dapanId + "#"; 		// 2: Bộ đáp án
		data += text + "#"; 		// 3: Câu trả lời (text)
		data += chon(luachon1) + "#"; // 4-8: Lựa chọn 1..5
		data += chon(luachon2) + "#";
		data += chon(luachon3) + "#";
		data += chon(luachon4) + "#";
		data += chon(luachon5);
		
		return data;
	}
	
	private static String chon(String luachon) {
		return "1".equals(luachon) ? "1" : "0";
	}
}

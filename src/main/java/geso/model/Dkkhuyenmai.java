/*
 * Holds one promotion condition as plain strings, read and written through getters and setters
 * that do no checks. Every field starts empty except the discount total, which starts as "0". The
 * getter for that total also returns "0" whenever the stored text is blank.
 */
package geso.model;

public class Dkkhuyenmai {
		String ctkmId, scheme, loaiCt, dkkmId, pheptoan, soxuat, tonggiatriCK;
		
		public Dkkhuyenmai(){
			this.ctkmId = "";
			this.scheme = "";
			this.loaiCt = "";
			this.dkkmId= "";
			this.pheptoan= "";
			this.soxuat= "";
			this.tonggiatriCK= "0";
		}


		public String getCtkmId() {
			return ctkmId;
		}


		public void setCtkmId(String ctkmId) {
			this.ctkmId = ctkmId;
		}


		public String getDkkmId() {
			return dkkmId;
		}


		public void setDkkmId(String dkkmId) {
			this.dkkmId = dkkmId;
		}


		public String getPheptoan() {
			return pheptoan;
		}


		public void setPheptoan(String pheptoan) {
			this.pheptoan = pheptoan;
		}


		public String getSoxuat() {
			return soxuat;
		}


		public void setSoxuat(String soxuat) {
			this.soxuat = soxuat;
		}


		public String getLoaict() {
			return loaiCt;
		}


		public void setLoaict(String loaict) {
			this.loaiCt = loaict;
		}


		public String getScheme() {
			return scheme;
		}


		public void setScheme(String scheme) {
			this.scheme = scheme;
		}
		
		public String getTonggiatriCK() {
			// Trimming first means text of only spaces also reads as "0", so callers can parse the
			// result as a number without a blank check.
			if ( tonggiatriCK.trim().length() <= 0 )
				return "0";
			return tonggiatriCK;
		}

		public void setTonggiatriCK(String tonggiatriCK) {
			this.tonggiatriCK = tonggiatriCK;
		}
		
}

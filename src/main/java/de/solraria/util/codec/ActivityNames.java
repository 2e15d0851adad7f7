package de.solraria.util.codec;

/**
 * Fifteen duration texts built by TachoParser.parseActivityNames through formatDuration. labelN
 * comes from the same four hex digits as slotN in ActivityTotals. So label7, label8 and label6
 * follow label1 in the input, and label5 sits between label10 and label11.
 */
public class ActivityNames {
	
	
	/**
	 * Every label starts as "", so an unfilled instance yields empty text rather than null.
	 */
	private String label1 = "";
	private String label2 = "";
	private String label3 = "";
	private String label4 = "";
	private String label5 = "";
	private String label6 = "";
	private String label7 = "";
	private String label8 = "";
	private String label9 = "";
	private String label10 = "";
	private String label11 = "";
	private String label12 = "";
	private String label13 = "";
	private String label14 = "";
	private String label15 = "";
	
	/**
	 * Starts as an empty pair. parseActivityNames replaces it with one built from the characters
	 * after index 66.
	 */
	private CodePair codes = new CodePair();
	
	/**
	 * @return the label9
	 */
	public String getLabel9() {
		return label9;
	}

	/**
	 * @param codes
	 *            the codes to set
	 */
	public void setCodes(CodePair codes) {
		this.codes = codes;
	}

	/**
	 * @param label9
	 *            the label9 to set
	 */
	public void setLabel9(String label9) {
		this.label9 = label9;
	}

	/**
	 * @return the label10
	 */
	public String getLabel10() {
		return label10;
	}

	/**
	 * @param label10
	 *            the label10 to set
	 */
	public void setLabel10(String label10) {
		this.label10 = label10;
	}

	/**
	 * @return the label11
	 */
	public String getLabel11() {
		return label11;
	}

	/**
	 * @param label11
	 *            the label11 to set
	 */
	public void setLabel11(String label11) {
		this.label11 = label11;
	}

	/**
	 * @return the label12
	 */
	public String getLabel12() {
		return label12;
	}

	/**
	 * @param label12
	 *            the label12 to set
	 */
	public void setLabel12(String label12) {
		this.label12 = label12;
	}

	/**
	 * @return the label13
	 */
	public String getLabel13() {
		return label13;
	}

	/**
	 * @param label13
	 *            the label13 to set
	 */
	public void setLabel13(String label13) {
		this.label13 = label13;
	}

	/**
	 * @return the label14
	 */
	public String getLabel14() {
		return label14;
	}

	/**
	 * @param label14
	 *            the label14 to set
	 */
	public void setLabel14(String label14) {
		this.label14 = label14;
	}

	/**
	 * @return the label15
	 */
	public String getLabel15() {
		return label15;
	}

	/**
	 * @param label15
	 *            the label15 to set
	 */
	public void setLabel15(String label15) {
		this.label15 = label15;
	}

	/**
	 * @return the codes
	 */
	public CodePair getCodes() {
		return codes;
	}

	/**
	 * @param label1
	 *            the label1 to set
	 */
	public void setLabel1(String label1) {
		this.label1 = label1;
	}

	/**
	 * @return the label2
	 */
	public String getLabel2() {
		return label2;
	}

	/**
	 * @param label2
	 *            the label2 to set
	 */
	public void setLabel2(String label2) {
		this.label2 = label2;
	}

	/**
	 * @return the label3
	 */
	public String getLabel3() {
		return label3;
	}

	/**
	 * @param label3
	 *            the label3 to set
	 */
	public void setLabel3(String label3) {
		this.label3 = label3;
	}

	/**
	 * @return the label4
	 */
	public String getLabel4() {
		return label4;
	}

	/**
	 * @param label4
	 *            the label4 to set
	 */
	public void setLabel4(String label4) {
		this.label4 = label4;
	}

	/**
	 * @return the label5
	 */
	public String getLabel5() {
		return label5;
	}

	/**
	 * @param label5
	 *            the label5 to set
	 */
	public void setLabel5(String label5) {
		this.label5 = label5;
	}

	/**
	 * @return the label6
	 */
	public String getLabel6() {
		return label6;
	}

	/**
	 * @param label6
	 *            the label6 to set
	 */
	public void setLabel6(String label6) {
		this.label6 = label6;
	}

	/**
	 * @return the label7
	 */
	public String getLabel7() {
		return label7;
	}

	/**
	 * @param label7
	 *            the label7 to set
	 */
	public void setLabel7(String label7) {
		this.label7 = label7;
	}

	/**
	 * @return the label8
	 */
	public String getLabel8() {
		return label8;
	}

	/**
	 * @param label8
	 *            the label8 to set
	 */
	public void setLabel8(String label8) {
		this.label8 = label8;
	}


	/**
	 * Nothing to set up; all fields are initialised where they are declared.
	 */
	public ActivityNames(){

	}

	// Assumed: the six named durations are label1 to label6 in the order SummaryTabFragment shows them

	public String getDurationOfNextWeeklyRestPeriod() {
		return label1;
	}

	public String getOpenCompensationInTheLastWeek() {
		return label2;
	}

	public String getOpenCompensationInTheWeekBeforeLast() {
		return label3;
	}

	public String getRemainingDrivingTimeOfCurrentWeek() {
		return label4;
	}

	public String getOpenCompensationInTheSecondWeekBeforeLast() {
		return label5;
	}

	public String getRemainingTimeTillNextWeeklyRestPeriod() {
		return label6;
	}
	
	

}

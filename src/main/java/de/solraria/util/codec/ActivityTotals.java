package de.solraria.util.codec;

/**
 * Fifteen counters filled by TachoParser.parseDailyTotals, each from four hex digits, so parsed
 * values lie in 0..65535. Slot numbers do not follow input position: slot7, slot8 and slot6 come
 * right after slot1, and slot5 sits between slot10 and slot11.
 */
public class ActivityTotals {
	
	
    private long slot1 = 0;
    private long slot2 = 0;
    private long slot3 = 0;
    private long slot4 = 0;
    private long slot5 = 0;
    private long slot6 = 0;
    private long slot7 = 0;
    private long slot8 = 0;
    private long slot9 = 0;
    private long slot10 = 0;
    private long slot11 = 0;
    private long slot12 = 0;
    private long slot13 = 0;
    private long slot14 = 0;
    private long slot15 = 0;
    
    /**
     * Starts as an empty pair, so a new instance never holds null codes. setCodes replaces the
     * reference with whatever it is given.
     */
    private CodePair codes = new CodePair(); 

	/**
	 * Nothing to set up here; every counter starts at zero through its declaration.
	 */
	public ActivityTotals() {
		super();

	}
	
	/**
	 * @return the slot1
	 */
	public long getSlot1() {
		return slot1;
	}

	/**
	 * @param slot9
	 *            the slot9 to set
	 */
	public void setSlot9(long slot9) {
		this.slot9 = slot9;
	}

	/**
	 * @param codes
	 *            the codes to set
	 */
	public void setCodes(CodePair codes) {
		this.codes = codes;
	}

	/**
	 * @return the slot2
	 */
	public long getSlot2() {
		return slot2;
	}

	/**
	 * @param slot10
	 *            the slot10 to set
	 */
	public void setSlot10(long slot10) {
		this.slot10 = slot10;
	}

	/**
	 * @return the slot3
	 */
	public long getSlot3() {
		return slot3;
	}

	/**
	 * @param slot11
	 *            the slot11 to set
	 */
	public void setSlot11(long slot11) {
		this.slot11 = slot11;
	}

	/**
	 * @return the slot4
	 */
	public long getSlot4() {
		return slot4;
	}

	/**
	 * @param slot12
	 *            the slot12 to set
	 */
	public void setSlot12(long slot12) {
		this.slot12 = slot12;
	}

	/**
	 * @return the slot6
	 */
	public long getSlot6() {
		return slot6;
	}

	/**
	 * @param slot13
	 *            the slot13 to set
	 */
	public void setSlot13(long slot13) {
		this.slot13 = slot13;
	}

	/**
	 * @return the slot7
	 */
	public long getSlot7() {
		return slot7;
	}

	/**
	 * @param slot14
	 *            the slot14 to set
	 */
	public void setSlot14(long slot14) {
		this.slot14 = slot14;
	}

	/**
	 * @return the slot8
	 */
	public long getSlot8() {
		return slot8;
	}

	/**
	 * @param slot15
	 *            the slot15 to set
	 */
	public void setSlot15(long slot15) {
		this.slot15 = slot15;
	}

	/**
	 * @param slot1
	 *            the slot1 to set
	 */
	public void setSlot1(long slot1) {
		this.slot1 = slot1;
	}

	/**
	 * @param slot2
	 *            the slot2 to set
	 */
	public void setSlot2(long slot2) {
		this.slot2 = slot2;
	}

	/**
	 * @param slot3
	 *            the slot3 to set
	 */
	public void setSlot3(long slot3) {
		this.slot3 = slot3;
	}

	/**
	 * @param slot4
	 *            the slot4 to set
	 */
	public void setSlot4(long slot4) {
		this.slot4 = slot4;
	}

	/**
	 * @param slot5
	 *            the slot5 to set
	 */
	public void setSlot5(long slot5) {
		this.slot5 = slot5;
	}

	/**
	 * @param slot6
	 *            the slot6 to set
	 */
	public void setSlot6(long slot6) {
		this.slot6 = slot6;
	}

	/**
	 * @param slot7
	 *            the slot7 to set
	 */
	public void setSlot7(long slot7) {
		this.slot7 = slot7;
	}

	/**
	 * @param slot8
	 *            the slot8 to set
	 */
	public void setSlot8(long slot8) {
		this.slot8 = slot8;
	}


	
}

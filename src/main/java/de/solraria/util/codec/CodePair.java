package de.solraria.util.codec;

/**
 * Holds two code strings filled by TachoParser.buildCodePair. Both start as "", so the getters
 * return "" until a setter stores something else.
 */
public class CodePair {


    /**
     * @return the secondValue
     */
    public String getSecondValue() {
        return secondValue;
    }

    /**
     * @param secondValue
     *            the secondValue to set
     */
    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * @return the firstValue
     */
    public String getFirstValue() {
        return firstValue;
    }

    /**
     * @param firstValue
     *            the firstValue to set
     */
    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    private String firstValue = "";
    private String secondValue = "";
}

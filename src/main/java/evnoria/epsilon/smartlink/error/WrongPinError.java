/*
 * Wrong PIN failure: getErrorCode always returns -13; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class WrongPinError extends SmartLinkError {

	public WrongPinError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode() {
		return -13;
	}

	@Override
	public String toString() {
		return "WrongPin";
	}

}

/*
 * Wrong id failure: getErrorCode always returns -10; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class WrongIdError extends SmartLinkError {

	public WrongIdError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode() {
		return -10;
	}

	@Override
	public String toString() {
		return "WrongId";
	}

}

/*
 * Update mode failure: getErrorCode always returns -12, while getCode keeps the constructor value.
 */
package evnoria.epsilon.smartlink.error;

public class UpdateModeError extends SmartLinkError {

	public UpdateModeError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode() {
		return -12;
	}

	@Override
	public String toString() {
		return "UpdateMode";
	}

}

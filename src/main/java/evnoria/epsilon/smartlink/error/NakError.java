/*
 * Nak failure: getErrorCode always returns -11; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class NakError extends SmartLinkError {

	public NakError(int code) {
		super(code);
	}
	
	@Override
	public int getErrorCode() {
		return -11;
	}
	
	@Override
	public String toString() { 
		return "Nak"; 
	}

}

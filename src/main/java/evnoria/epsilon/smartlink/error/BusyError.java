/*
 * Busy failure: getErrorCode always returns -2; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class BusyError extends SmartLinkError {

	public BusyError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode(){
		return -2;
	}
	
	@Override
	public String toString() { 
		return "Busy"; 
	}
	
}

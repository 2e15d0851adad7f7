/*
 * Timeout failure: getErrorCode always returns -1; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class TimeoutError extends SmartLinkError  {

	public TimeoutError(int code) {
		super(code);
	}


	@Override
	public int getErrorCode()
	{
		return -1;
	}
	
	@Override
	public String toString() { 
		return "Timeout"; 
	}
	
}

/*
 * No-data failure: getErrorCode always returns -3; getCode returns the value passed in.
 */
package evnoria.epsilon.smartlink.error;

public class NoDataError extends SmartLinkError {

	public NoDataError(int code) {
		super(code);
	}
	@Override
	public int getErrorCode(){
		return -3;
	}
	
	@Override
	public String toString() { 
		return "NoData"; 
	}

}

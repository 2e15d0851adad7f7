/*
 * Invalid token failure: getErrorCode always returns -6, while getCode keeps the constructor
 * value.
 */
package evnoria.epsilon.smartlink.error;

public class InvalidTokenError extends SmartLinkError {

	public InvalidTokenError(int code) {
		super(code);
	}
	@Override
	public int getErrorCode(){
		return -6;
	}
	
	@Override
	public String toString() { 
		return "InvalidToken"; 
	}

}

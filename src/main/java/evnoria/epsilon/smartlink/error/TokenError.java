/*
 * Token failure: getErrorCode always returns -7, while getCode keeps the constructor value.
 */
package evnoria.epsilon.smartlink.error;

public class TokenError extends SmartLinkError {

	public TokenError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode(){
		
		return -7;
		
	   }

	@Override
	public String toString() { 
		return "Token Error"; 
	}

	
}

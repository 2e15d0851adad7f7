/*
 * Resend block failure: getErrorCode always returns -9, while getCode keeps the constructor value.
 */
package evnoria.epsilon.smartlink.error;

public class ResendBlockError extends SmartLinkError {

	public ResendBlockError(int code) {
		super(code);
	}

	
	@Override
	public int getErrorCode(){
		return -9;
	}
	
	@Override
	public String toString() { 
		return "ResendBlock"; 
	}
}

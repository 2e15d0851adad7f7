/*
 * Base exception holding a caller-supplied code; subclasses return a fixed getErrorCode, and the
 * base returns 0.
 */
package evnoria.epsilon.smartlink.error;

public class SmartLinkError extends Exception{
	
	private int code;
	
	public SmartLinkError(int code){
		super();
		this.code = code;
	}
	
	public int getErrorCode(){
		return 0;
	}

	public int getCode() {
		return code;
	}
}

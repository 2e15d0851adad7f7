/*
 * Buffer overflow failure: getErrorCode always returns -4, while getCode keeps the constructor
 * value.
 */
package evnoria.epsilon.smartlink.error;

public class BufferOverflowError extends SmartLinkError {

	public BufferOverflowError(int code) {
		super(code);
	}

	@Override
	public int getErrorCode(){
		return -4;
	}
	
	@Override
	public String toString() { 
		return "BufferOverflow"; 
	}
	
}

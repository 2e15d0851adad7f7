/*
 * Transmission failure: getErrorCode always returns -5, while getCode keeps the constructor value.
 */
package evnoria.epsilon.smartlink.error;

public class TransmissionError extends SmartLinkError {

	public TransmissionError(int code) {
		super(code);
	}
	
	@Override
	public int getErrorCode(){
		return -5;
	}
	
	@Override
	public String toString() { 
		return "TransmissionError"; 
	}

}

/*
 * Failure for another active session: getErrorCode always returns -8, while getCode keeps the
 * constructor value.
 */
package evnoria.epsilon.smartlink.error;

public class OtherSessionActiveError extends SmartLinkError {

	public OtherSessionActiveError(int code){
		super(code);
	}
	
	
	@Override
	public int getErrorCode() {
		
		return -8;
	} 
	@Override
	public String  toString(){

		return "Other Session Active" ; 
		
	   }

}

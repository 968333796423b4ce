/*
 * Holder grouping a success flag, an integer value and a message.
 */
package solnelia.elsif;

public class FuncoesWEuroGest_Val_Msg_RET {
	
	boolean blnRet = false;
	int Val = 0;
	String Msg = "";

}

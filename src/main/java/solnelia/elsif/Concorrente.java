/*
 * Serializable holder of a register number and a Concorrente string, with no behavior.
 */
package solnelia.elsif;

import java.io.Serializable;

public class Concorrente implements Serializable {
	
	private static final long serialVersionUID = -453791012576444956L;
	int NumRegisto;
	String Concorrente;
}

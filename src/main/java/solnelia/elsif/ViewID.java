/*
 * Hands out increasing int ids from an atomic counter; the first call on each instance returns 1.
 */
package solnelia.elsif;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {

	private AtomicInteger seq;
	
	private static ViewID INSTANCE = new ViewID(); 
	
	public ViewID() {
	    seq = new AtomicInteger(0);
	}

	public int getUniqueId() {
	    return seq.incrementAndGet();
	}

	public static ViewID getInstance() {
	    return INSTANCE;
	}
}

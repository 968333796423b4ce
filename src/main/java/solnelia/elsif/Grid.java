/*
 * ListView subclass adding only a constructor that takes a Context.
 */
package solnelia.elsif;

import android.content.Context;
import android.widget.ListView;

public class Grid extends ListView 
{

	public Grid(Context context) 
	{
		super(context);
	}
	
}

/*
 * Plain result holder: an update flag plus three percentages, defaulting to false or zero.
 */
package solnelia.elsif;

public class CRetUpdateEncomenda{

    public boolean retUpdate = false;
    public double retDesc1Per = 0;
    public double retDesc2Per = 0;
    public double retDesc3Per = 0;

}

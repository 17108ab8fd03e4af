/*
 * Adds a name getter and a payload text setter to Addressable.
 */
package unnamed;

public interface MapNamed extends Addressable
{
    String getName();
    
    void setPayloadText(String text);
}

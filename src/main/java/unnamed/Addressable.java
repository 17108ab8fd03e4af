/*
 * An interface for objects that carry a string address that can be read and set.
 */
package unnamed;

public interface Addressable {
    String getAddress();

    void setAddress(String address);
}

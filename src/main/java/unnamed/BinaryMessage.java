/*
 * An addressable message whose content is a byte-array payload.
 */
package unnamed;

public interface BinaryMessage extends Addressable {
    byte[] getPayload();
}

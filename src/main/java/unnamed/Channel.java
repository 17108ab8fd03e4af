/*
 * Joins the read and write connection interfaces into one type and adds no members.
 */
package unnamed;

public interface Channel extends ReadConnection, WriteConnection {
}

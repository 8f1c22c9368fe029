/*
 * Declares an empty public class Discriminator with no members beyond the implicit default
 * constructor.
 */
package discriminator;

public class Discriminator {

}

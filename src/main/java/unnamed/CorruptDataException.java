/*
 * IOException subtype that adds no members of its own, so callers can catch it apart from other
 * I/O failures.
 */
package unnamed;

import java.io.IOException;

public final class CorruptDataException extends IOException {

}

/*
 * Base type for parsers that read a Source into a Session.
 */
package unnamed;

import java.io.IOException;

public abstract class SourceParser {

    public abstract void parse(Source input, Session session)
        throws ProtocolException, IOException;
}

package unnamed;

import java.util.Vector;

/**
 * The lines of a chat, as text.
 */
public final class ChatModel extends Vector {
}

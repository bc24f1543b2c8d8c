package unnamed;

/**
 * The type of MusicService's listeners. Nothing calls a member of it.
 */
public interface MusicServiceListener {
}

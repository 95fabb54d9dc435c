package game;

/**
 * One queued step of a level: it runs for its duration, showing its animation, if any.
 */
public final class Event {

	public int id;
	public String category;
	public boolean locked;
	public boolean intro;

	boolean waiting;
	int duration;
	String animation;
	/**
	 * Milliseconds this event has run at the head of the queue.
	 */
	int time;
}

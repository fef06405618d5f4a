package renbedor.LiCore;

/**
 * Called by a step of the init when it is done, so that the next one can start.
 */
public interface IFinishedTherad {
	/**
	 * Takes and returns nothing, so no result passes from one step to the next.
	 */
	void doWhenFinished();
}

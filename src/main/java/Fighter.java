/**
 * One side of a battle.
 */
public class Fighter {
	public Actor[] units = new Actor[0];

	/**
	 * Recomputed after each action: true when no unit of the side is alive.
	 */
	public boolean cannotAct;
}

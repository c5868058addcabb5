/**
 * The data rows of equipment, items and skills: name, description, then the numbers ItemNames
 * reads.
 */
public class Tables {
	public static final String[][] equipment = {};

	public static final String[][] items = {};

	public static final String[][] skills = {};
}

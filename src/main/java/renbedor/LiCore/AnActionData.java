package renbedor.LiCore;

import java.util.GregorianCalendar;

import renbedor.LiJson.LiJSONObject;

/**
 * Fields of an analytics row; AnAction holds the logic.
 */
public class AnActionData {

	public static final String kClassName = "AnAction";

	String AnActionID;
	GregorianCalendar AnActionLastUpdate;
	String AnActionUdid;
	int AnActionKind;
	GregorianCalendar AnActionLocalTime;
	LiJSONObject AnActionParameters;

	/**
	 * The constant names are the keys and the columns, so renaming one changes the stored data.
	 */
	public enum LiFieldAnAction implements LiField {
		AnActionID,
		AnActionLastUpdate,
		AnActionKind,
		AnActionLocalTime,
		AnActionParameters,
		AnActionUdid
	}
}

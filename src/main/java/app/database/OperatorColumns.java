/*
 * Names the operator table's columns for the create statement in DatabaseManager; its upgrade
 * statements spell two of them literally.
 */
package app.database;

public class OperatorColumns {

	public static String COL_OPERATOR_ID = "operatorId";
	public static String COL_OPERATOR_NAME = "operatorName";
	public static String COL_SERVICE_NAME = "serviceName";
	public static String COL_IMG_URL = "imgUrl";
	public static String COL_OPERATOR_CODE = "operatorCode";

	public static String COL_INSTANT_PAY_CODE = "instantPayCode";
}

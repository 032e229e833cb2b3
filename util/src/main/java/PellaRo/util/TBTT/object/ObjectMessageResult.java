/*
 * Carries a numeric message code, two message texts and a result string.
 */
package PellaRo.util.TBTT.object;

public class ObjectMessageResult {

	public int msgCode;

	public String msgContent;

	public String msgContent_en;

	public String result;
}

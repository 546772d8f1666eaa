/*
 * Builds the alias a net-control operation property shows. Each operation map adds its
 * OperationKey, and an empty list gives an empty string.
 */
package kd.bos.designer.property.alias;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * 网控操作的别名：按顺序以逗号连接各操作的OperationKey
 */
public class NetCtrlOperationConverter {

	public String convert(List<Map<String, Object>> operations) {
		StringJoiner alias = new StringJoiner(",");
		for (Map<String, Object> operation : operations) {
			// A map without OperationKey adds the text null, because String.valueOf turns a null
			// value into that word.
			alias.add(String.valueOf(operation.get("OperationKey")));
		}
		return alias.toString();
	}
}

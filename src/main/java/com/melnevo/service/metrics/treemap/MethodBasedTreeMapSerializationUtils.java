/*
 * Writes JSON by hand for a MethodBasedTreeMapNode tree and plain values. Each append writes a
 * quoted key, a colon, the value and a trailing comma, so the writer that closes an object or
 * array deletes the last character first to drop the final comma. appendTreeMapNode and
 * serializeChildren call each other to write nested children arrays.
 */
package com.melnevo.service.metrics.treemap;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.json.JSONObject;

/** Util to convert a {@link MethodBasedTreeMapNode} into a JSON String. */
public class MethodBasedTreeMapSerializationUtils {

	/** Appends the quoted key followed by a colon to the StringBuilder. */
	public static StringBuilder appendKey(StringBuilder stringBuilder, String key) {
		return stringBuilder.append("\"").append(key).append("\":");
	}

	/** Appends the given {@link MethodBasedTreeMapNode} to a StringBuilder. */
	public static StringBuilder append(StringBuilder stringBuilder, String key, MethodBasedTreeMapNode rootNode) {
		appendKey(stringBuilder, key);
		return appendTreeMapNode(rootNode, stringBuilder).append(",");
	}

	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, String value) {
		// JSONObject.quote escapes the value and wraps it in double quotes.
		return appendKey(jsonStringBuilder, key).append(JSONObject.quote(value)).append(",");
	}

	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, CommitDescriptor commit) {
		return appendKey(jsonStringBuilder, key).append(commit.toJson()).append(",");
	}

	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, double value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, long value) {
		return appendKey(jsonStringBuilder, key).append(value).append(',');
	}

	public static StringBuilder append(StringBuilder jsonStringBuilder, String key, Collection<String> value) {
		return appendKey(jsonStringBuilder, key).append(JsonUtils.serializeToJSON(value)).append(',');
	}

	private static StringBuilder appendTreeMapNode(MethodBasedTreeMapNode node, StringBuilder stringBuilder) {
		stringBuilder.append("{");
		append(stringBuilder, "uniformPath", node.getUniformPath());
		append(stringBuilder, "methodName", node.getMethodName());
		// The enum name goes through the String overload, so it is written quoted, e.g.
		// "EXECUTED".
		append(stringBuilder, "state", node.getState().name());
		long count = node.getCount();
		// The sentinel -1 means no count, so the key is left out rather than written as -1.
		if(count != MethodBasedTreeMapNode.NO_COUNT_AVAILABLE) {
			append(stringBuilder, "count", count);
		}

		// The region offsets are ints and pick the long overload, so they print as integers such
		// as 120, not 120.0.
		append(stringBuilder, "start", node.getRegion().getStart());
		append(stringBuilder, "end", node.getRegion().getEnd());
		
		append(stringBuilder, "x", node.getX());
		append(stringBuilder, "y", node.getY());
		append(stringBuilder, "width", node.getWidth());
		append(stringBuilder, "height", node.getHeight());

		// Leaf nodes get no "children" key at all.
		if(!CollectionUtils.isNullOrEmpty(node.getChildren())) {
			serializeChildren(node, stringBuilder);
		}

		// At least uniformPath was appended, so the last character is always a comma, e.g.
		// ...,"height":3.0, becomes ...,"height":3.0}.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		return stringBuilder.append("}");
	}

	private static void serializeChildren(MethodBasedTreeMapNode rootNode, StringBuilder result) {
		List<ITreeMapNode<Void>> children = rootNode.getChildren();
		appendKey(result, "children").append("[");
		for (int i = 0; i < children.size(); i++) {
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) children.get(i);
			appendTreeMapNode(child, result).append(",");
		}
		// Children are never empty here, so this removes the comma after the last child, not the
		// "[".
		result.deleteCharAt(result.length() - 1);
		// This trailing comma is removed by the enclosing node's delete.
		result.append("],");
	}
}

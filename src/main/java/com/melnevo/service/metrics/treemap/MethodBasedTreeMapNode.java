package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.abap.UsageInfo;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extends the {@link TreeMapNodeBase} class to include some additional data needed for the method based treemap.
 */
@ExportToJavaScript
public class MethodBasedTreeMapNode extends TreeMapNodeBase<Void> {

	/**
	 * Value of {@link #getCount()} if no method count is available
	 */
	public static final long NO_COUNT_AVAILABLE = -1;

	/**
	 * The method region in the associated file.
	 */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/**
	 * Exported start field of the method region; always 0 here, the JSON serializer writes the actual region start.
	 */
	@JsonProperty("start")
	private final Integer start = 0;

	/**
	 * Exported end field of the method region; always 0 here, the JSON serializer writes the actual region end.
	 */
	@JsonProperty("end")
	private final Integer end = 0;

	/**
	 * The method name.
	 */
	@JsonProperty("methodName")
	private final String methodName;

	/**
	 * The method coverage state.
	 */
	@JsonProperty("state")
	private final ETestGapState state;

	/**
	 * The method execution count.
	 */
	@JsonProperty("count")
	private long count;

	/**
	 * Default constructor.
	 */
	public MethodBasedTreeMapNode() {
		// The empty string is the uniform path of the root node.
		this("");
	}

	/**
	 * Constructor for a tree map node with default values.
	 */
	public MethodBasedTreeMapNode(String uniformPath) {
		// Nodes built this way have no method, an empty region, zero area, state NA and no count.
		this(uniformPath, new OffsetBasedRegion(0, 0), "", 0.0, ETestGapState.NA);
	}

	/**
	 * Constructs a MethodBasedTreeMapNode.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								  ETestGapState state) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.state = state;
		// Marks the count as unknown, so serialization leaves out the "count" key.
		this.count = NO_COUNT_AVAILABLE;
	}

	/**
	 * Constructs a MethodBasedTreeMapNode with a specific execution count.
	 */
	public MethodBasedTreeMapNode(String uniformPath, OffsetBasedRegion region, String methodName, double area,
								  long count) {
		this.uniformPath = uniformPath;
		this.region = region;
		this.methodName = methodName;
		this.area = area;
		this.count = count;

		// The state follows the count: zero means NOT_EXECUTED, any other value, including
		// negative ones, means EXECUTED.
		if(count == 0) {
			this.state = ETestGapState.NOT_EXECUTED;
		}else{
			this.state = ETestGapState.EXECUTED;
		}
	}

	/**
	 * Update area used by treemap algorithm.
	 *
	 * @param area new area.
	 */
	public void setArea(double area) {
		this.area = area;
	}

	/**
	 * Sets the execution count of the method.
	 */
	public void setCount(long count) {
		this.count = count;
	}

	/** Returns the name of the method that corresponds to this method node. */
	public String getMethodName() {
		return methodName;
	}

	@Override
	public String getText() {
		// Text has the form path:start-end followed by a line break and the method name.
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd()
				+ StringUtils.LINE_SEPARATOR + methodName;
	}

	/** Returns the uniform path of the file that belongs to this method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter for rectangle X, which should be seen as upper left corner. */
	public double getX() {
		return x;
	}

	/** Getter for rectangle Y, which should be seen as upper left corner. */
	public double getY() {
		return y;
	}

	/** Getter for rectangle width. */
	public double getWidth() {
		return width;
	}

	/** Getter for rectangle height. */
	public double getHeight() {
		return height;
	}

	/** Getter for the coverage state of the corresponding method. */
	public ETestGapState getState() {
		return state;
	}

	/** Returns the region that belongs to this method node. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Return the number of times this method executed. */
	public long getCount() {
		return count;
	}

	/**
	 * Finds or creates the tree map node for the given uniform path, including all intermediate nodes along the path.
	 */
	public static MethodBasedTreeMapNode findOrCreateNode(MethodBasedTreeMapNode root, String uniformPath) {
		// Each path segment becomes one tree level, so "a/b/C.java" yields nodes for a, a/b and
		// a/b/C.java under the root.
		String[] parts = UniformPathUtils.splitPath(uniformPath);
		MethodBasedTreeMapNode currentNode = root;
		for (String part : parts) {
			// The cast holds only while every child in this tree is a MethodBasedTreeMapNode.
			MethodBasedTreeMapNode child = (MethodBasedTreeMapNode) currentNode.getChild(part);
			if (child == null) {
				// Child paths are built from the parent's path, so the root must carry the empty
				// path for top-level paths to come out right.
				String childUniformPath = UniformPathUtils.concatenate(currentNode.getUniformPath(), part);
				child = new MethodBasedTreeMapNode(childUniformPath);
				currentNode.addChild(child);
			}
			currentNode = child;
		}
		return currentNode;
	}

	/** Creates a corresponding MethodBasedTreeMapNode instance from the UsageInfo instance */
	public static MethodBasedTreeMapNode createMethodNode(UsageInfo usageInfo) {
		String methodName = "";
		// Usages without method info get an empty method name rather than null.
		if (usageInfo.getMethodInfo() != null) {
			methodName = usageInfo.getMethodInfo().getMethodName();
		}
		// The area is the region length, so a longer method gets a larger rectangle.
		return new MethodBasedTreeMapNode(usageInfo.getUniformPath(), usageInfo.getAssociatedRegion(), methodName,
				usageInfo.getAssociatedRegion().getLength(), usageInfo.getExecutionCount());
	}
}

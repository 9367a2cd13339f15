package org.solmerio.lib.commons.algo;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes a maximum weight matching in a complete bipartite graph (the assignment problem) with the Hungarian
 * method. Each source is matched to at most one target and vice versa; as many pairs are built as the smaller side
 * has nodes, so pairs of weight zero may be part of the result. Runs in O(n^2 m) for n nodes on the smaller and m on
 * the larger side.
 *
 * @param <S>
 *            the type of the source nodes
 * @param <T>
 *            the type of the target nodes
 */
public class MaxWeightMatching<S, T> {

	/**
	 * Provides the weight of the edge between a source and a target node.
	 *
	 * @param <S>
	 *            the type of the source nodes
	 * @param <T>
	 *            the type of the target nodes
	 */
	@FunctionalInterface
	public interface IWeightProvider<S, T> {

		/** Returns the weight of the connection between the source and the target. */
		double getConnectionWeight(S source, T target);
	}

	/**
	 * Calculates the matching of maximal total weight between the sources and targets and adds its pairs (source,
	 * target) to the given result list. Returns the total weight of the matching.
	 */
	public double calculateMatching(List<S> sources, List<T> targets, IWeightProvider<S, T> weightProvider,
			PairList<S, T> result) {
		if (sources.isEmpty() || targets.isEmpty()) {
			return 0;
		}

		boolean transposed = sources.size() > targets.size();
		int rows = Math.min(sources.size(), targets.size());
		int columns = Math.max(sources.size(), targets.size());

		// costs are negated weights, as the Hungarian method minimizes
		double[][] cost = new double[rows][columns];
		for (int i = 0; i < sources.size(); i++) {
			for (int j = 0; j < targets.size(); j++) {
				double weight = weightProvider.getConnectionWeight(sources.get(i), targets.get(j));
				if (transposed) {
					cost[j][i] = -weight;
				} else {
					cost[i][j] = -weight;
				}
			}
		}

		int[] columnOfRow = solveAssignment(cost, rows, columns);

		double totalWeight = 0;
		for (int row = 0; row < rows; row++) {
			int column = columnOfRow[row];
			totalWeight -= cost[row][column];
			if (transposed) {
				result.add(sources.get(column), targets.get(row));
			} else {
				result.add(sources.get(row), targets.get(column));
			}
		}
		return totalWeight;
	}

	/**
	 * Solves the assignment problem of minimal cost for a matrix with rows &lt;= columns using potentials and
	 * shortest augmenting paths. Returns for each row the assigned column.
	 */
	private static int[] solveAssignment(double[][] cost, int rows, int columns) {
		// arrays are 1-based; index 0 of the column arrays is a virtual column
		double[] rowPotential = new double[rows + 1];
		double[] columnPotential = new double[columns + 1];
		int[] rowOfColumn = new int[columns + 1];
		int[] way = new int[columns + 1];

		for (int row = 1; row <= rows; row++) {
			rowOfColumn[0] = row;
			int currentColumn = 0;
			double[] minSlack = new double[columns + 1];
			Arrays.fill(minSlack, Double.POSITIVE_INFINITY);
			boolean[] used = new boolean[columns + 1];
			do {
				used[currentColumn] = true;
				int currentRow = rowOfColumn[currentColumn];
				double delta = Double.POSITIVE_INFINITY;
				int nextColumn = 0;
				for (int column = 1; column <= columns; column++) {
					if (used[column]) {
						continue;
					}
					double slack = cost[currentRow - 1][column - 1] - rowPotential[currentRow]
							- columnPotential[column];
					if (slack < minSlack[column]) {
						minSlack[column] = slack;
						way[column] = currentColumn;
					}
					if (minSlack[column] < delta) {
						delta = minSlack[column];
						nextColumn = column;
					}
				}
				for (int column = 0; column <= columns; column++) {
					if (used[column]) {
						rowPotential[rowOfColumn[column]] += delta;
						columnPotential[column] -= delta;
					} else {
						minSlack[column] -= delta;
					}
				}
				currentColumn = nextColumn;
			} while (rowOfColumn[currentColumn] != 0);

			// augment along the found path
			do {
				int previousColumn = way[currentColumn];
				rowOfColumn[currentColumn] = rowOfColumn[previousColumn];
				currentColumn = previousColumn;
			} while (currentColumn != 0);
		}

		int[] columnOfRow = new int[rows];
		for (int column = 1; column <= columns; column++) {
			if (rowOfColumn[column] != 0) {
				columnOfRow[rowOfColumn[column] - 1] = column - 1;
			}
		}
		return columnOfRow;
	}
}

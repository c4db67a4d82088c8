package com.esri.insights.analysis.stl;

import java.util.Arrays;

/**
 * Local regression (loess) smoothing used by the seasonal-trend decomposition.
 */
public class LoessStl {
	private LoessStl() {
	}

	/**
	 * Do loess smoothing
	 *
	 * @param y             y
	 * @param span          span
	 * @param jump          jump
	 * @param robustWeights if provided will be use to take into account robust fit
	 * @return smoothed values; missing values in y are skipped
	 */
	public static double[] smooth(double[] y, int span, int jump, double[] robustWeights) {
		// Fits at positions 1..n stepping by jump, with n added as the last vertex when the steps
		// miss it, and evaluates every position 1..n.
		return smooth(y, span, null, jump, null, robustWeights);
	}

	/**
	 * Do loess smoothing
	 *
	 * @param y             y
	 * @param span          number of points used to compute each fitted value. A large value means more smoothing
	 * @param vertices      positions at which the fit is computed; when null, positions 1..n with the given jump
	 *                      are used
	 * @param jump          distance between vertices when vertices is null
	 * @param interps       positions at which the smooth is to be evaluated; when null, positions 1..n are used
	 * @param robustWeights if provided will be use to take into account robust fit
	 * @return smoothed values, or an empty array if y contains only missing values
	 */
	public static double[] smooth(double[] y, int span, int[] vertices, int jump, int[] interps, double[] robustWeights) {
		int n = y.length;

		double[] rw;
		// Without robust weights every point counts equally. Given weights are cloned, so the
		// caller's array is left unchanged.
		if (robustWeights == null) {
			rw = new double[n];
			Arrays.fill(rw, 1.0d);
		} else {
			rw = robustWeights.clone();
		}

		//remove nas
		double[] yy = new double[n];
		// Non-missing values keep their 1-based position as x, so gaps keep their distance: y =
		// {5, NaN, 7} gives x = {1, 3} and y = {5, 7}.
		int[] xx = new int[n]; //use x from 1..n
		double[] ww = new double[n];
		int j = 0;
		for (int i = 0; i < n; i++) {//copy everything without missing values
			if (!Double.isNaN(y[i])) {
				yy[j] = y[i];
				ww[j] = rw[i];
				xx[j] = i + 1;
				j++;
			}
		}

		// A series of only NaN yields an empty array, which callers test for.
		if (j == 0) {
			return new double[0];
		}
		// Vertices and evaluation positions still span all n positions, so missing positions get a
		// fitted value too.
		return smooth(Arrays.copyOfRange(xx, 0, j),
				Arrays.copyOfRange(yy, 0, j),
				getVertices(vertices, n, jump),
				span,
				interps == null ? Utils.getSequenceInt(1, n, 1) : interps,
				Arrays.copyOfRange(ww, 0, j));
	}

	/**
	 * Fits a local line at each vertex. The fits are interpolated only when there are fewer
	 * vertices than evaluation positions; otherwise the vertex fits are returned as they are.
	 */
	private static double[] smooth(int[] x,
								   double[] y,
								   int[] vertices,
								   int span,
								   int[] interps,
								   double[] robustnessYWeight) {
		int nvertices = vertices.length;

		//find the ranges for closest points for each of the vertex point
		final int[][] ranges = findRanges(x, vertices, span);

		//run weighted linear regression on each subset of data
		double[] fitted = new double[nvertices];
		double[] slope = new double[nvertices];

		double[] orignx = Arrays.stream(x).mapToDouble(value -> value).toArray();

		for (int i = 0; i < nvertices; i++) {
			int left = ranges[i][0];
			int right = ranges[i][1];
			fitted[i] = smoothOnePoint(orignx, y, span, left, right, vertices[i], robustnessYWeight);

			//find the slope between current vertex and prev
			if (i > 0) {
				// Holds the x gap to the previous vertex for now; it becomes a slope once all fits
				// are known.
				slope[i] = vertices[i] - vertices[i - 1];
			} else {
				slope[i] = 1;
			}
		}

		//interpolate all the points
		if (nvertices < interps.length) {
			for (int i = 1; i < fitted.length; i++) {
				// Fit difference over x gap: fits 2.0 and 3.5 at vertices 4 and 7 give 0.5.
				slope[i] = (fitted[i] - fitted[i - 1]) / slope[i];
			}
			// The first vertex has no predecessor, so it takes the slope of the next one.
			slope[0] = slope[1];

			fitted = interpolate(vertices, interps, fitted, slope);
		}

		return fitted;
	}

	private static double smoothOnePoint(double[] x,
										 double[] y,
										 int span,
										 int leftIdx,
										 int rightIdx,
										 double point,
										 double[] robustnessYWeight) {
		int n = y.length;

		double sumWeights = 0d;
		double sumX = 0d;
		double sumXSquared = 0d;
		double sumY = 0d;
		double sumXY = 0d;

		//tricube weights and x locations
		double lamba = Math.max(point - x[leftIdx], x[rightIdx] - point);
		// The half-width is the distance to the farthest point of the range. When span exceeds the
		// number of points it widens by half the excess, so span 9 over 5 points adds 2.
		if (span > n) {
			lamba += (span - n) / 2.0;
		}

		for (int i = leftIdx; i <= rightIdx; i++) {
			double xi = x[i];
			double yi = y[i];
			double dist = x[i] - point;
			// Points at or beyond the half-width get zero tricube weight; the robustness weight
			// scales what remains.
			double wi = tricube(dist * (1.0 / lamba)) * robustnessYWeight[i];//applying robust weight
			double xkw = xi * wi;

			sumWeights += wi;
			sumX += xkw;
			sumXSquared += xi * xkw;
			sumY += yi * wi;
			sumXY += yi * xkw;
		}

		// With zero total weight all means are 0 and the fit at the point is 0.
		double meanX = sumWeights != 0 ? sumX / sumWeights : 0;
		double meanY = sumWeights != 0 ? sumY / sumWeights : 0;
		double meanXY = sumWeights != 0 ? sumXY / sumWeights : 0;
		double meanXSquared = sumWeights != 0 ? sumXSquared / sumWeights : 0;

		double beta = 0d;
		// When the weighted spread of x is at most 1e-12, the slope stays 0 and the fit is the
		// weighted mean of y.
		if (Math.sqrt(Math.abs(meanXSquared - meanX * meanX)) > 1.0e-12) {
			beta = meanXSquared - meanX * meanX == 0 ? 0 : ((meanXY - meanX * meanY) / (meanXSquared - meanX * meanX));
		}

		double alpha = meanY - beta * meanX;

		//return the predicted value at point
		return beta * point + alpha;
	}

	/**
	 * (1 - |x|^3)^3 inside (-1, 1) and 0 outside; x = 0.5 gives 0.669921875.
	 */
	private static double tricube(double x) {
		double absX = Math.abs(x);
		if (absX >= 1) {
			return 0;
		}
		final double tmp = 1 - absX * absX * absX;
		return tmp * tmp * tmp;
	}

	/**
	 * For each vertex, finds the inclusive index range of the span points of x nearest to it. x
	 * and vertices ascend, so startIdx only moves forward and one pass covers all vertices. span
	 * is capped at the number of points.
	 */
	private static int[][] findRanges(int[] x, int[] vertices, int span) {
		int n = x.length;
		int nvertices = vertices.length;
		span = Math.min(span, n);

		int startIdx = 0;
		final int[][] range = new int[nvertices][2];

		// Find the indices corresponding to the neighbourhood of each vertex
		for (int i = 0; i < nvertices; i++) {
			// Find the first x not less than the current vertex
			for (; startIdx < n; startIdx++) {
				// A vertex equal to an x value is centred on that index.
				if (vertices[i] == x[startIdx]) {
					range[i] = findRange(x, vertices[i], span, startIdx);
					++startIdx;
					break;
				} else if (vertices[i] < x[startIdx]) {
					// The vertex lies between two x values, so the range is centred on the nearer
					// one.
					range[i] = findRange(x, vertices[i], span, findClosestIndex(x, startIdx - 1, startIdx, vertices[i]));
					break;
				}
			}
			// A vertex past the last x is centred on the last index.
			if (startIdx >= n) {
				range[i] = findRange(x, vertices[i], span, startIdx - 1);
			}
		}

		return range;
	}

	/**
	 * A negative left index is clamped to 0. Ties go to the left index, so x values 3 and 5 around
	 * 4 pick the 3.
	 */
	private static int findClosestIndex(int[] x, int l, int r, int m) {
		l = l < 0 ? 0 : l;
		r = r < 0 ? 0 : r;
		return x[r] - m >= m - x[l] ? l : r;
	}

	/**
	 * Finds the range of x closest to the vertex
	 *
	 * @param x       x
	 * @param vertex  vertex is the x value for which a range of points is required
	 * @param span    span
	 * @param fromIdx fromIdx
	 * @return range
	 */
	private static int[] findRange(int[] x, int vertex, int span, int fromIdx) {
		// Grows the range one index at a time from fromIdx toward the nearer neighbour and returns
		// its inclusive bounds.
		int n = x.length;

		// A range covering all points, or one starting at the first index, takes the first span
		// points.
		if (n == span || fromIdx == 0) {
			return new int[]{0, span - 1};
		} else if (fromIdx == n - 1) {
			return new int[]{fromIdx - span + 1 > 0 ? fromIdx - span + 1 : 0, fromIdx};
		} else {
			int nextIdx = fromIdx + 1;
			int preIdx = fromIdx - 1;

			int min = fromIdx;
			int max = fromIdx;

			int cur = fromIdx;
			for (int i = 1; i < span; i++) {
				int distance1 = Integer.MAX_VALUE;
				if (nextIdx < n) {
					if (preIdx >= 0) {
						distance1 = vertex - x[preIdx];
					}
					int distance2 = x[nextIdx] - vertex;
					// Ties go left. With no left neighbour, distance1 stays at MAX_VALUE, so the
					// range grows right.
					if (distance2 >= distance1) {
						cur = preIdx--;
					} else {
						cur = nextIdx++;
					}
				} else if (preIdx >= 0) {
					cur = preIdx--;
				}

				min = Math.min(min, cur);
				max = Math.max(max, cur);
			}

			return new int[]{min, max};
		}
	}

	/**
	 * Cubic Lagrange interpolation through the fits at the left and right vertices, plus one point
	 * one unit outside each, extended along that vertex's slope.
	 */
	private static double[] interpolate(int[] vertices, int[] interps, double[] fitted, double[] slope) {
		int totalPoints = interps.length;

		double[] results = new double[totalPoints];

		int j = 0;
		for (int i = 0; i < totalPoints; i++) {
			int x1 = vertices[j];
			double y1 = fitted[j];
			double y0 = 0;
			int x0 = x1 - 1;

			if (interps[i] == x1) {
				results[i] = y1;
				j++;
			} else {
				// The position lies before the current vertex, so step back to the vertex on its
				// left.
				if (interps[i] < x1) {
					j--;
					x1 = vertices[j];
					y1 = fitted[j];
					y0 = y1 - slope[j];
					x0 = x1 - 1;
				}

				int x2;
				double y2;
				double y3;
				if (j + 1 < vertices.length) {
					x2 = vertices[j + 1];
					y2 = fitted[j + 1];
					y3 = y2 + slope[j + 1];
				} else {
					x2 = vertices[0];
					y2 = fitted[0];
					y3 = y2 + slope[0];
				}
				int x3 = x2 + 1;

				double xi = interps[i];
				results[i] = ((xi - x1) * (xi - x2) * (xi - x3)) / ((x0 - x1) * (x0 - x2) * (x0 - x3)) * y0
						+ ((xi - x0) * (xi - x2) * (xi - x3)) / ((x1 - x0) * (x1 - x2) * (x1 - x3)) * y1
						+ ((xi - x0) * (xi - x1) * (xi - x3)) / ((x2 - x0) * (x2 - x1) * (x2 - x3)) * y2
						+ ((xi - x0) * (xi - x1) * (xi - x2)) / ((x3 - x0) * (x3 - x1) * (x3 - x2)) * y3;

				if (interps[i] > x0) {
					j++;
				}
			}
		}

		return results;
	}


	/**
	 * Adds n as a last vertex when the sequence stops short: n = 11 with jump 3 gives 1, 4, 7, 10,
	 * 11.
	 */
	private static int[] getVertices(int[] vertices, int n, int jump) {
		int[] vertices2;

		if (vertices == null) {
			vertices2 = Utils.getSequenceInt(1, n, jump);
		} else {
			vertices2 = vertices.clone();
		}

		if (vertices2[vertices2.length - 1] < n) {
			int[] vertices3 = new int[vertices2.length + 1];
			System.arraycopy(vertices2, 0, vertices3, 0, vertices2.length);
			vertices3[vertices3.length - 1] = n;

			return vertices3;
		} else {
			return vertices2;
		}
	}
}

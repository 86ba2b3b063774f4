/*
 * Reduces a sequence of point indexes 0..points-1 to a subset, using an explicit stack of index
 * ranges instead of recursion. run pops a range and asks distance_to_line for each interior index.
 * If the largest value is within delta, it keeps only the range's left end; otherwise it splits
 * the range at that index and pushes both halves. The caller owns result[] and reads only its
 * first returned count entries.
 */
package com.cyratia.share.geo;

/**
 *  implementation of the Douglas-Peucker algorithm for polyline simplification
 */
public class DouglasPeucker {
    double delta;

    public DouglasPeucker(double delta) {
        this.delta = delta;
    }

    // returns the number of remaining points and the indexes in result[]

    public int run(int result[], int points) {
        if (points == 0)
            return 0;
        DP_Stack stack = new DP_Stack(points);
        int left = 0, right = points - 1;
        stack.push(left, right);
        int count = 0;
        while (!stack.empty()) {
            left = stack.getLeft();
            right = stack.getRight();
            stack.pop();
            int i, max_idx = 0;
            double max_d = -1.0;
            for (i = left + 1; i < right; i++) {
                double line_d = distance_to_line(left, right, i);
                if (line_d > max_d) {
                    max_d = line_d;
                    max_idx = i;
                }
            }
            if (max_d <= delta) {
                result[count++] = left;
            } else {
                // Both halves share max_idx, so the split point is recorded once, as the left end
                // of the second range.
                stack.push(max_idx, right);
                stack.push(left, max_idx);
            }
        }
        if (points > 1)
            result[count] = right; // save last point (used as next left)
        return (points > 1) ? count + 1 : count;   // a single point is saved once
    }

    public double distance_to_line(int li, int ri, int mi) {
        return 0.0;
    }

    /**
     * A fixed-capacity stack of (left, right) pairs in parallel arrays; top is -1 when empty, and
     * push does no bounds check.
     */
    class DP_Stack {
        int[] left;
        int[] right;
        int top;

        public DP_Stack(int num_points) {
            left = new int[num_points];
            right = new int[num_points];
            top = -1;
        }

        public void push(int i, int j) {
            top++;
            left[top] = i;
            right[top] = j;
        }

        public int getLeft() {
            return left[top];
        }

        public int getRight() {
            return right[top];
        }

        public void pop() {
            top--;
        }

        public boolean empty() {
            return top == -1;
        }
    }
}

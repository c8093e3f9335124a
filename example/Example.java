/*
 * Defines a two-variable constrained minimization by overriding the objective, its gradient, one
 * equality and one inequality constraint with their Jacobians, then solves it from main and prints
 * the point and objective found.
 */
import java.util.Arrays;

import bravora.Bravora;

/**
 * Minimizes (x-2)^2 + (y-1)^2 subject to x + y = 2, y >= x^2 and 0 <= x <= 5, 0 <= y <= 5;
 * the solution is x = y = 1.
 */
public class Example extends Bravora {

    public double f(double[] x) {
        // At the solution (1,1) this gives 1 + 0 = 1.
        return (x[0] - 2) * (x[0] - 2) + (x[1] - 1) * (x[1] - 1);
    }

    public double[] fprime(double[] x) {
        return new double[] {2 * (x[0] - 2), 2 * (x[1] - 1)};
    }

    public double[] f_eqcons(double[] x) {
        return new double[] {x[0] + x[1] - 2};
    }

    public double[][] fprime_eqcons(double[] x) {
        return new double[][] {{1, 1}};
    }

    public double[] f_ieqcons(double[] x) {
        // Nonnegative when feasible; at (1,1) it is 1 - 1 = 0, so the constraint is active there.
        return new double[] {x[1] - x[0] * x[0]};
    }

    public double[][] fprime_ieqcons(double[] x) {
        // One row per constraint and one column per variable.
        return new double[][] {{-2 * x[0], 1}};
    }

    public static void main(String[] args) throws Exception {
        Example problem = new Example();
        problem.initialize(100, 1e-8, 1, 1, new double[] {0, 0}, new double[] {0, 0}, new double[] {5, 5});
        problem.optimize();
        System.out.println("x = " + Arrays.toString(problem.getX()));
        System.out.println("f(x) = " + problem.getY());
    }
}

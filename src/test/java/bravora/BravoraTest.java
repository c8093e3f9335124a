/*
 * Tests the solver through a helper problem that minimizes the squared distance to a target point,
 * with linear constraints given as coefficient rows. Tests either check the returned point and
 * objective against hand-derived optima or check the exact exception message of a failing run.
 * Cases cover bounds alone, nonlinear constraints, mixed constraints, printed output, the
 * iteration limit, input errors and repeated runs on one object.
 */
package bravora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class BravoraTest {

    /** Minimizes |x - t|^2 subject to linear constraints, rows {a_1..a_n, b} meaning a'x - b. */
    static class Problem extends Bravora {
        /**
         * Indexed by x's positions in f and fprime, so its length must match x's.
         */
        double[] t;
        /**
         * Empty by default, so values returns empty arrays unless a test assigns rows.
         */
        double[][] eq = {}, ieq = {};

        Problem(double[] x0, double... t) {
            this.t = t;
            setX0(x0);
        }

        public double f(double[] x) {
            double s = 0;
            // E.g. x = (0.5,3) and t = (1,2) give 0.25 + 1 = 1.25.
            for (int i = 0; i < x.length; i++) s += (x[i] - t[i]) * (x[i] - t[i]);
            return s;
        }

        public double[] fprime(double[] x) {
            double[] g = new double[x.length];
            for (int i = 0; i < x.length; i++) g[i] = 2 * (x[i] - t[i]);
            return g;
        }

        static double[] values(double[][] rows, double[] x) {
            double[] c = new double[rows.length];
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < x.length; j++) c[i] += rows[i][j] * x[j];
                // Subtracts the row's trailing b. E.g. row {1,1,1,3} at (0.5,0.5,2) gives 3 - 3 =
                // 0.
                c[i] -= rows[i][x.length];
            }
            return c;
        }

        public double[] f_eqcons(double[] x) { return values(eq, x); }
        public double[][] fprime_eqcons(double[] x) { return eq; }
        public double[] f_ieqcons(double[] x) { return values(ieq, x); }
        public double[][] fprime_ieqcons(double[] x) { return ieq; }
    }

    static void solves(Bravora p, double y, double... x) throws Exception {
        p.optimize();
        assertArrayEquals(x, p.getX(), 1e-3);
        assertEquals(y, p.getY(), 1e-6);
    }

    /**
     * fail() throws an AssertionError, which is not an Exception, so it is not caught below; a run
     * that returns normally still fails the test.
     */
    static void fails(Bravora p, String message) {
        try {
            p.optimize();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void boundsOnlyWithAFixedVariable() throws Exception {
        Problem p = new Problem(new double[] {0, 0}, 1, 2);
        p.setXl(new double[] {-1, 3});
        p.setXu(new double[] {0.5, 3});
        // Equal bounds fix the second variable at 3, and the first is capped at 0.5: (0.5-1)^2 +
        // (3-2)^2 = 1.25.
        solves(p, 1.25, 0.5, 3);
    }

    @Test
    public void nonlinearEqualityOnly() throws Exception {
        // nearest point to (2,2) on the circle x^2 + y^2 = 2
        Problem p = new Problem(new double[] {2, -1}, 2, 2) {
            public double[] f_eqcons(double[] x) { return new double[] {x[0] * x[0] + x[1] * x[1] - 2}; }
            public double[][] fprime_eqcons(double[] x) { return new double[][] {{2 * x[0], 2 * x[1]}}; }
        };
        p.setNumberEqualityConstraint(1);
        // On the circle, the nearest point to (2,2) is (1,1), giving 1 + 1 = 2.
        solves(p, 2, 1, 1);
    }

    @Test
    public void nonlinearInequalityWithBounds() throws Exception {
        // min x^2 + y^2 with xy >= 1 and x >= 2, from a start outside the bounds
        Problem p = new Problem(new double[] {0.5, 3}, 0, 0) {
            public double[] f_ieqcons(double[] x) { return new double[] {x[0] * x[1] - 1}; }
            public double[][] fprime_ieqcons(double[] x) { return new double[][] {{x[1], x[0]}}; }
        };
        p.setNumberInequalityConstraint(1);
        p.setXl(new double[] {2, -10});
        // With x at its lower bound 2, xy >= 1 forces y >= 0.5, so f = 4 + 0.25 = 4.25.
        solves(p, 4.25, 2, 0.5);
    }

    @Test
    public void equalityAndInequalityTogether() throws Exception {
        // x + y + z = 3 and x - y >= 0: the inequality is active
        Problem p = new Problem(new double[] {0, 0, 0}, 1, 2, 3);
        p.eq = new double[][] {{1, 1, 1, 3}};
        p.ieq = new double[][] {{1, -1, 0, 0}};
        p.initialize(100, 1e-8, 1, 1, p.getX0(), null, null);
        // Projecting t = (1,2,3) onto the plane gives (0,1,2), which breaks x >= y. With x = y and
        // z = 3 - 2x, the minimum is at x = 0.5, z = 2, and f = 0.25 + 2.25 + 1 = 3.5.
        solves(p, 3.5, 0.5, 0.5, 2);
    }

    @Test
    public void outputLevels() throws Exception {
        // Restored in the finally block, so a failure here does not leave later tests printing
        // into a buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream level1 = new ByteArrayOutputStream(), level2 = new ByteArrayOutputStream();
        Problem p = new Problem(new double[] {3, -2}, 1, 2);
        try {
            p.setOuputLevel(1);
            System.setOut(new PrintStream(level1));
            p.optimize();
            p.setOuputLevel(2);
            System.setOut(new PrintStream(level2));
            p.optimize();
        } finally {
            System.setOut(out);
        }
        String[] lines1 = level1.toString().split("\n"), lines2 = level2.toString().split("\n");
        assertEquals("    (Exit mode 0)", lines1[0]);
        assertTrue(level1.toString().contains("Iterations: "));
        assertEquals("NIT FC OBJFUN GNORM", lines2[0]);
        assertTrue(lines2[1].trim().startsWith("1 "));
        // Level 1 output must equal the last five lines of level 2, so level 1 prints exactly
        // those five summary lines.
        assertEquals(level1.toString(), String.join("\n", Arrays.copyOfRange(lines2, lines2.length - 5, lines2.length)) + "\n");
    }

    @Test
    public void rosenbrockNeedsTheLineSearchAndStopsAtTheIterationLimit() throws Exception {
        Problem p = new Problem(new double[] {-1.2, 1}, 1, 1) {
            public double f(double[] x) { // Rosenbrock
                return 100 * Math.pow(x[1] - x[0] * x[0], 2) + Math.pow(1 - x[0], 2);
            }
            public double[] fprime(double[] x) {
                return new double[] {-400 * x[0] * (x[1] - x[0] * x[0]) - 2 * (1 - x[0]), 200 * (x[1] - x[0] * x[0])};
            }
        };
        p.setMaxIter(3);
        // Three iterations are too few from (-1.2,1). The same object is then rerun with a higher
        // limit and reaches (1,1), where f = 0.
        fails(p, "Iteration limit exceeded");
        p.setMaxIter(100);
        solves(p, 0, 1, 1);
    }

    @Test
    public void failures() {
        Problem q = new Problem(new double[] {0}, 0);
        // The rows mean x - 2 >= 0 and -x + 1 >= 0, that is x >= 2 and x <= 1, which cannot both
        // hold.
        q.ieq = new double[][] {{1, 2}, {-1, -1}};
        q.setNumberInequalityConstraint(2);
        fails(q, "Inequality constraints incompatible");

        Problem r = new Problem(new double[] {0, 0}, 0, 0);
        // Three equalities (x = 1, y = 1, x + y = 1) in two variables.
        r.eq = new double[][] {{1, 0, 1}, {0, 1, 1}, {1, 1, 1}};
        r.setNumberEqualityConstraint(3);
        fails(r, "More equality constraints than independent variables");

        fails(new Problem(new double[0]), "BRAVORA Error:  len(x0)!=0");
        Problem s = new Problem(new double[] {0, 0}, 0, 0);
        // One lower bound for two variables.
        s.setXl(new double[] {0});
        fails(s, "BRAVORA Error:  len(lowerBounds) != len(x0)");
        s.setXl(new double[] {0, 1});
        // Index 1 has lower bound 1 above upper bound 0.
        s.setXu(new double[] {1, 0});
        fails(s, "BRAVORA Error: lb > ub for index 1");
    }

    @Test
    public void secondRunStartsAgainFromX0() throws Exception {
        Problem p = new Problem(new double[] {2, 2}, 0, 0);
        p.ieq = new double[][] {{1, 1, 1}};
        p.setNumberInequalityConstraint(1);
        solves(p, 0.5, 0.5, 0.5);
        // After a run x0 is still (2,2), and the second run reaches the same optimum (0.5,0.5)
        // with f = 0.5.
        assertArrayEquals(new double[] {2, 2}, p.getX0(), 0);
        solves(p, 0.5, 0.5, 0.5);
    }
}
